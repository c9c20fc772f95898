package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.rpc.RPCUtils;

/**
 * This shows the id, name and display of something.
 */
@JsonData
public class DataObjectDescription {

  /**
   * An immutable combo-box entry. The extra payload is stored as JSON so that it can be sent
   * without its original object.
   */
  private final boolean valid;

  private final String  name;

  private final String  display;

  private final int     id;

  private final String  payload;

  @SuppressWarnings("unused")
  private DataObjectDescription() {
    // For JSON deserialization only: id 0, no name, valid is true.
    this( 0, null );
  }

  /**
   * Creates a new KeyValue with the value and id. It must be <b>only be used to get a value for the combobox</b>. So no values within the
   * database will be linked directly to this DataSet. The value of this DataSet is the ComboDataObject.toString() and the
   * ComboDataObject.getID() is used as primary key.
   *
   * @param id the identifier of this item or {@link Integer#MIN_VALUE} to indicate it as new item.
   * @param val the value of this DataSet i.e. the name of this method
   */
  public DataObjectDescription( final int id, final String val ) {
    this( id, val, null, null, true );
  }

  /**
   * Creates a new KeyValue with the value and id. It must be <b>only be used to get a value for the combobox</b>. So no values within the
   * database will be linked directly to this DataSet. The value of this DataSet is the ComboDataObject.toString() and the
   * ComboDataObject.getID() is used as primary key.
   *
   * @param id the identifier of this item or {@link Integer#MIN_VALUE} to indicate it as new item.
   * @param val the value of this DataSet i.e. the name of this method
   * @param valid set the valid
   */
  public DataObjectDescription( final int id, final String val, boolean valid ) {
    this( id, val, null, null, valid );
  }

  /**
   * Creates a new KeyValue with the value and id. It must be <b>only be used to get a value for the combobox</b>. So no values within the
   * database will be linked directly to this DataSet. The value of this DataSet is the value parameter and the id parameter is the primary
   * key.
   *
   * @param id the identifier of this item or {@link Integer#MIN_VALUE} to indicate it as new item.
   * @param value the value of this DataSet
   * @param extra some extra attribute which might be added as payload. These extras are serialized as JSON at construction so not the
   *          instances themselves get send.
   * @param isValid set the valid
   */
  public DataObjectDescription( final int id, final String value,
                                Object extra, boolean isValid ) {
    this( id, value, null, extra, isValid );
  }

  /**
   * Creates a new KeyValue with the value and id. It must be <b>only be used to get a value for the combobox</b>. So no values within the
   * database will be linked directly to this DataSet. The value of this DataSet is the value parameter and the id parameter is the primary
   * key.
   *
   * @param id the identifier of this item or {@link Integer#MIN_VALUE} to indicate it as new item.
   * @param value the value of this DataSet
   * @param display the lable of the DataSet
   * @param extra some extra attribute which might be added as payload. These extras are serialized as JSON at construction so not the
   *          instances themselves get send.
   * @param isValid set the valid
   */
  public DataObjectDescription( final int id, final String value, final String display,
                                Object extra, boolean isValid ) {
    this.valid = isValid;
    this.name = value;
    this.display = display;
    this.id = id;
    // extra is turned into JSON at construction, so later changes to it do not affect the payload.
    // Whatever RPCUtils.toJson produces for a null extra is stored as is.
    this.payload = RPCUtils.toJson( extra );
  }

  /**
   * Return the valid value.
   *
   * @return each valid value
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Returns the value of this DataSet.
   *
   * @return the value
   */
  public String getValueString() {
    return name;
  }

  /**
   * Returns the ID that has to be provided for example by the server.
   *
   * @return the ID
   */
  public int getKeyValue() {
    return id;
  }

  /**
   * Returns the display text
   *
   * @return the displayString if available, else the value
   */
  public String getDisplayString() {
    // When display is null, the name is shown instead, and this can itself be null.
    return display != null ? display : name;
  }

  /**
   * Returns the deserialized payload
   *
   * @param <T> the type of the payload object.
   * @param type the type to fill
   * @return the payload or null
   */
  public <T> T getPayload( Class<T> type ) {
    return RPCUtils.fromJson( payload, type );
  }

  /**
   * @return toString combines name and display whem available
   */
  @Override
  public String toString() {
    // Same result as getDisplayString, because that method already falls back to the name.
    return getDisplayString() != null ? getDisplayString() : getValueString();
  }

  /**
   * Compares with another DataObjectDescription. To be equal the valid flag, id, value, display
   * and payload must be the same.
   * @param obj the object to compare with
   * @return true if have been equal, otherwise false
   */
  @Override
  public boolean equals( Object obj ) {
    // hashCode uses the same fields, so equal instances land in the same hash
    // buckets.
    if( !( obj instanceof DataObjectDescription ) ) {
      return false;
    }

    DataObjectDescription other = (DataObjectDescription)obj;

    if( this.valid != other.valid ) {
      return false;
    }

    if( this.id != other.id ) {
      return false;
    }

    if( this.name != null ? !this.name.equals( other.name ) : other.name != null ) {
      return false;
    }

    if( this.display != null ? !this.display.equals( other.display ) : other.display != null ) {
      return false;
    }

    // Payloads are compared as JSON strings, so two equal objects serialized with a different
    // field order count as different.
    if( this.payload != null ? !this.payload.equals( other.payload ) : other.payload != null ) {
      return false;
    }

    return true;
  }

  /**
   * Computes a hash code from the same fields that equals compares.
   * @return the hash code
   */
  @Override
  public int hashCode() {
    int result = valid ? 1231 : 1237;
    result = 31 * result + id;
    result = 31 * result + ( name != null ? name.hashCode() : 0 );
    result = 31 * result + ( display != null ? display.hashCode() : 0 );
    result = 31 * result + ( payload != null ? payload.hashCode() : 0 );
    return result;
  }
}
