package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Basis for Data from the Database.
 */
@JsonData
public abstract class AbstractData implements Serializable {

    /** Resource group types */
    public final static int TYPE_STATUS = 0;
    public final static int TYPE_RESOURCE = 1;
    public final static int TYPE_PRIORITAET = 2;
    public final static int TYPE_KLASSIFIZIERUNG = 3;
    public final static int TYPE_KATEGORIE = 4;
    public final static int TYPE_ORT = 5;
    public final static int TYPE_BENUTZERGRUPPE = 6;
    public final static int TYPE_ITIL = 7;
    public final static int TYPE_FREI = 8;
    public final static int TYPE_LAST_EDITOR = 9;
    public final static int TYPE_PREDEFINED_TICKETFIELD1 = 10;
    public final static int TYPE_PREDEFINED_TICKETFIELD2 = 11;
    public final static int TYPE_PREDEFINED_TICKETFIELD3 = 12;
    public final static int TYP_OWNER = 13;
    public final static int TYPE_DEVICE_TYPE = 14;

    private final static long serialVersionUID = 1L;

    /** The type the Object belongs to. */
    private int groupType;

    /** Internal id. */
    private int typeId;

    /**
     * The user visible name.
     */
    private String displayName;

    /**
     * Extra attributes live in this list as Field/value pairs; setData keeps at most one entry per
     * Field.
     */
    private ArrayList<DataField> data = new ArrayList<DataField>();

    /**
     * Creates an empty AbstractData instance.
     */
    public AbstractData() {
    }

    /**
     * Constructor of Superclass with all necessary Information
     *
     * @param type the type the object belongs to
     * @param id the internal id
     * @param name the user visible name
     */
    public AbstractData( int type, int id, String name ) {
        super();
        this.groupType = type;
        this.typeId = id;
        this.displayName = name;
    }

    /**
     * @return the type
     */
    public int getTypeId() {
        // Returns groupType, the TYPE_ constant of the object; the id comes from getId().
        return groupType;
    }

    /**
     * @param type the type to set
     */
    public void setTypeId( int type ) {
        this.groupType = type;
    }

    /**
     * @return the ID
     */
    public int getId() {
        return typeId;
    }

    /**
     * @param id the id to set
     */
    public void setId( int id ) {
        this.typeId = id;
    }

    /**
     * Get the name that will be shown to the user.
     * @return the display name, or an empty string if none is set
     */
    public String getDisplayName() {
        if( displayName == null )
            return "";
        return displayName;
    }

    /**
     * @param name the name to set
     */
    public void setDisplayName( String name ) {
        this.displayName = name;
    }

    public void setDeleted(boolean deleted) {
        setData( Field.RESOURCE_DELETED, deleted);
    }

    public boolean isDeleted() {
        // A missing field or a null value yields the default, so an entry never set counts as not
        // deleted.
        return (Boolean) getData( Field.RESOURCE_DELETED, Boolean.FALSE);
    }

    public void setWriteable(boolean writeable) {
        setData( Field.RESOURCE_WRITABLE, writeable);
    }

    public void setReadable(boolean readable) {
        setData( Field.RESOURCE_READABLE, readable);
    }

    public void setImageName(String s) {
        setData( Field.RESOURCE_IMAGEURL, s);
    }

    public String getImageName() {
        return (String) getData(Field.RESOURCE_IMAGEURL, null);
    }

    /**
     * @return true if the data is editable, else false
     */
    public boolean isWriteable() {
        // Unset means writable; Entry.updateTreeData relies on an absent value, not false, to mark
        // "not decided".
        return (Boolean) getData(Field.RESOURCE_WRITABLE, Boolean.TRUE);
    }

    /**
     * @return true if the data is readable, else false
     */
    public boolean isReadable() {
        return (Boolean) getData(Field.RESOURCE_READABLE, Boolean.TRUE);
    }

    public void setStringKey( String key )
    {
        setData( Field.RESOURCE_GROUPTYPEID, key );
    }

    public String getStringKey()
    {
        return (String) getData( Field.RESOURCE_GROUPTYPEID, null );
    }

    public void setDataFields(ArrayList<DataField> datafields) {
        // A null list is replaced with an empty one so getData and setData never iterate null.
        if (datafields == null)
            this.data = new ArrayList<DataField>();
        else
            this.data = datafields;
    }

    public ArrayList<DataField> getDataFields() {
        return this.data;
    }

    /**
     * Fields compare by identity, and the stored value is read as field.getClassType(); a stored
     * null returns defaultValue, as if absent.
     */
    public Object getData( Field field, Object defaultValue) {
        for (DataField df : this.data) {
            if (df.getField() == field) {
                Object o = df.getValue( field.getClassType() );
                if (o != null)
                    return o;
                else
                    return defaultValue;
            }
        }
        return defaultValue;
    }

    private void setData( Field field, Object value)
    {
        // The old entry is removed before the new one is added, so repeated sets leave one entry
        // per field, now at the end of the list.
        for (DataField df : this.data) {
            if (df.getField() == field) {
                this.data.remove( df );
                break;
            }
        }
        this.data.add( new DataField(field, value));
    }

    /**
     * Updates the tree below this data, e.g. the order of the children and the inherited writable state.
     */
    public abstract void updateTreeData( Boolean parentWritable, String userDisplayName);

    @Override
    public String toString() {
        return "Data: type=" + groupType + ", id=" + getId() + ", name=" + getDisplayName();
    }
}
