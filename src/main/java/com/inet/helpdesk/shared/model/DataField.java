package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.io.Serializable;

/**
 * For serializing a field-value pair. The value must be a serializable object.
 * This class is mainly useful for transmitting objects to the client (e.g. field information data) <p>
 */
@JsonData
public class DataField implements Serializable {

  /**
   * Only field and jsonValue are serialized. The resolved enum and its flag are transient and are
   * rebuilt lazily after deserialization.
   */
  private static final long serialVersionUID = 1L;

  /** only set when constructed on server side */
  private transient Field    fieldInstance;

  private String             field;

  private String             jsonValue;

  private transient boolean  fieldResolved = false;

  @SuppressWarnings("unused")
  private DataField() {
    this.field = null;
    this.jsonValue = null;
  }

  /**
   * @param field the field as enum value
   * @param value the value to be mapped to the field.
   *          You can put any type in here, you can do special conversions you just have to take care of the conversion from and back to an object in gson
   */
  public DataField( Field field, Object value ) {
    this.fieldInstance = field;
    this.field = field.name();
    // The value is turned into JSON right away, so later changes to the passed object are not
    // reflected here.
    this.jsonValue = RPCUtils.toJson( value );
  }

  /**
   * @param field the field def key
   * @param value the value to be mapped to the field.
   *          You can put any type in here, you can do special conversions you just have to take care of the conversion from and back to an object in gson
   */
  public DataField( String field, Object value ) {
    this.fieldInstance = null;
    this.field = field;
    this.jsonValue = RPCUtils.toJson( value );
  }

  /**
   * Returns the field associated with this field-value object.
   *
   * @return the field associated with this field-value object.
   */
  public Field getField() {
    // fieldResolved stops repeated valueOf attempts for an unknown key. An unknown key keeps
    // returning null instead of throwing.
    if (fieldInstance == null && !fieldResolved) { // resolve the enum from the key only once
      fieldResolved = true;
      try {
        fieldInstance =  Field.valueOf( field );
      } catch ( IllegalArgumentException e ) {
        // the key is no known field
      }
    }
    return fieldInstance;
  }

  /**
   * Returns the field key associated with this field-value object.
   *
   * @return the field key associated with this field-value object.
   */
  public String getKey() {
    return field;
  }

  /**
   * Returns the value that has been set for this field.
   *
   * @param dataClass the class to deserialize
   * @param <T> type of deserialize object
   * @return the value that has been set for this field.
   */
  public <T> T getValue( Class<T> dataClass ) {
    // The caller must pass the same type that was serialized, because the JSON carries no type
    // information.
    return RPCUtils.fromJson( jsonValue, dataClass );
  }

  /**
   * Get the json from the field.
   *
   * @return The json from the field.
   */
  public String getJsonValue() {
    return this.jsonValue;
  }

  /**
   * Set the json value for this field.
   *
   * @param value the value to set
   */
  public void setJsonValue( String value ) {
    this.jsonValue = value;
  }

  @Override
  public String toString() {
    return field + '=' + jsonValue;
  }

}
