package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A ticket with its data fields.
 */
@JsonData
public class Ticket implements Serializable
{
  private static final long serialVersionUID = 1L;

  private ArrayList<DataField> data = new ArrayList<>();

  private int version = -1;

  private boolean htmlContent = false;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private Ticket()
  {
    //JSON Constructor
  }

  /**
   * 
   * @param version
   * @param id
   * @param resourceId
   * @param subject
   * @param lastModified
   * @param statusId
   * @param prioValue
   */
  public Ticket( int version, int id, int resourceId, String subject, Date lastModified, int statusId, int prioValue )
  {
    // A ticket built this way holds these six fields; the JSON constructor starts with none.
    this.version = version;

    addData( new DataField( Field.TICKETDATA_TICKETID, id ) );
    addData( new DataField( Field.TICKETDATA_RESOURCEID, resourceId ) );
    addData( new DataField( Field.TICKETDATA_STATUSID, statusId ) );
    addData( new DataField( Field.TICKETDATA_PRIORITYID, prioValue ) );
    addData( new DataField( Field.TICKETDATA_SUBJECT, subject ) );
    addData( new DataField( Field.TICKETDATA_LASTMODIFIED, lastModified ) );
  }

  /**
   * Getter for the ticketId
   * 
   * @return ticketId see: {@link #getValue(Field, Class)}
   */
  public int getId()
  {
    // Throws NullPointerException on unboxing if no ticket id field exists.
    return getValue( Field.TICKETDATA_TICKETID, Integer.class );
  }

  /**
   * Get the version.
   * 
   * @return the version number.
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * add a new data blog to the ticket
   * 
   * @param field field of the new data block
   * @param value value of the field
   */
  public void addData( Field field, Object value )
  {
    // Appends without checking, so a field can appear twice; getValue then returns the first
    // match.
    data.add( new DataField( field, value ) );
  }

  /**
   * Update a value of another field. If the value was not available yet, the value will be added.
   * 
   * @param field the field, where you want to modify the value.
   * @param value the new value.
   */
  public void setData( Field field, Object value )
  {
    // Only the first match is removed, and it is compared by reference. The new field goes to the
    // end. Removing inside the loop is safe only because break follows at once.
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
   * Removes the given data field.
   * 
   * @param dataField the field to remove
   */
  public void removeData( DataField dataField )
  {
    data.remove( dataField );
  }

  /**
   * Adds the field, use this method with caution e.g. {@link Ticket#addData(Field, Object)} is a better way
   * 
   * @param dataField the datafield to add
   */
  public void addData( DataField dataField )
  {
    data.add( dataField );
  }

  /**
   * Getter for all data fields
   * 
   * @return datafields
   */
  public ArrayList<DataField> getData()
  {
    return data;
  }

  /**
   * Get the value of the first data field with the given field.
   * 
   * @param field the field
   * @param clazz e.g. String.class
   * @return the value or null if the field is not available
   */
  public <T> T getValue( Field field, Class<T> clazz )
  {
    // Equality is checked via equals; the first matching field wins, and null means absent.
    for( DataField dField : data )
    {
      if( field.equals( dField.getField() ) )
      {
        return dField.getValue( clazz );
      }
    }
    return null;
  }

  /**
   * 
   * @return true if the conent contains HTML
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * Set, if the content contains HTML
   * 
   * @param htmlContent true, if the content contains HTML-Code.
   */
  public void setHtmlContent( boolean htmlContent )
  {
    this.htmlContent = htmlContent;
  }

}
