package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Keeps user properties as a list of DataField entries. The add and set methods keep at most one
 * entry per field.
 */
@JsonData
public class User implements UserReadOnly, Serializable
{

    /**
     * Fixed so serialized forms stay compatible while the class shape does not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * List of all properties
     */
    private ArrayList<DataField> data;

    /**
     * standard constructor
     */
    public User()
    {
        data = new ArrayList<DataField>();
    }

    /**
     * Add a data field to this user
     *
     * @param field field name
     * @param value value of data
     */
    public void addData( Field field, Object value )
    {
        for( DataField dataField : data )
        {
            if( dataField.getField() == field )
            {
                data.remove( dataField );
                break;
            }
        }
        data.add( new DataField( field, value ) );
    }

    /**
     * Set a data field to this user, remove old data field
     * 
     * @param field field name
     * @param value value of data
     */
    public void setData( Field field, Object value )
    {
        for( DataField dataField : data )
        {
            if( dataField.getField() == field )
            {
                data.remove( dataField );
                break;
            }
        }
        data.add( new DataField( field, value ) );
    }

    /**
     * remove the given dataField from the user data object
     * 
     * @param dataField data to remove
     */
    public void removeData( DataField dataField )
    {
        data.remove( dataField );
    }

    /**
     * remove the given field from the user data object
     * 
     * @param field field name
     */
    public void removeField( Field field )
    {
        for( int i = 0; i < data.size(); i++ )
        {
            DataField dataField = data.get( i );
            if( dataField.getField() == field )
            {
                data.remove( dataField );
            }
        }
    }

    /**
     * Add a data field to this user
     *
     * @param dataField data field
     */
    public void addData( DataField dataField )
    {
        for( DataField fields : data )
        {
            if( fields.getField() == dataField.getField() )
            {
                data.remove( fields );
                break;
            }
        }
        data.add( dataField );
    }

    /**
     * @return display name of the user
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        Object result = getValue( Field.USERDATA_DISPLAYNAME, String.class );
        if( result != null )
        {
            return result.toString();
        }
        throw new NullPointerException( "DisplayName is null" );
    }

    /**
     * @return user name of the user
     */
    @Override
    @Nonnull
    public String getUserName()
    {
        Object result = getValue( Field.USERDATA_USERNAME, String.class );
        if( result != null )
        {
            return result.toString();
        }
        throw new NullPointerException( "UserName is null" );
    }

    /**
     * @return internal user ID
     */
    @Override
    public int getUserID()
    {
        Object result = getValue( Field.USERDATA_USERID, Integer.class );
        if( result != null )
        {
            return (Integer)result;
        }
        throw new NullPointerException( "UserID is null" );
    }

    /**
     * @return A list of all data fields
     */
    public ArrayList<DataField> getData()
    {
        return data;
    }

    /**
     * @param <T> Type of the returned value
     * @param field the database field
     * @param dataClass Class instance of the returned value e.g. String.class
     * @return the value of the field or null
     */
    @Override
    public <T> T getValue( Field field, Class<T> dataClass )
    {
        for( DataField dField : data )
        {
            if( field.equals( dField.getField() ) )
            {
                return dField.getValue( dataClass );
            }
        }
        return null;
    }
}
