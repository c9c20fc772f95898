package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.io.Serializable;

/**
 * A block of data to get informations about how the fields of answer-formulas and
 * ticket-informations are made
 * <UL>
 * <LI>{@link #getField()} gets information of the field</LI>
 * <LI>{@link #getValue()} gets the value of the field</LI>
 * <LI>{@link #getOptions()} gets the options of this field</LI>
 * <LI>{@link #getImageURL()} gets the imageID of an image which is stored in
 * database</LI>
 * <LI>{@link #getDisplayType()} gets the display type of the value </LI>
 * </UL>
 */
@JsonData
public class FormField implements Serializable
{
  /**
   * The FiledOptions
   */
  public static class Option
  {
    /**
     * einstufige User-Datenauswahl
     */
    public static final int FIRSTLEVEL           = 0x0000001;

    /**
     * Pflichtfeld(MANDATORY)
     */
    public static final int MANDATORY            = 0x0000002 + FIRSTLEVEL;

    /**
     * Readonly
     */
    public static final int READONLY             = 0x0000004;

    /**
     * verlangt eine Veraenderung gegenueber "notAllowedValue"
     */
    public static final int NEEDSCHANGE          = 0x0000008 + FIRSTLEVEL;

    /**
     * Serverseitige Validierung (vor dem Speichern)
     */
    public static final int SERVERVALIDATION     = 0x0000010;

    /**
     * Hidden
     */
    public static final int HIDDEN               = 0x0000020;

    /**
     * If the content contains HTML
     */
    public static final int HTMLCONTENT          = 0x0000040;

    /**
     * Allow to enter a date in the past
     */
    public static final int ALLOWDATEINPAST      = 0x0000080;

    /**
     * Multi-Line field
     */
    public static final int MULTILINE            = 0x0000100;

  }

  /**
   * Display types
   */
  public static class DisplayType
  {
    public static final int TEXTFIELD   = 0;

    public static final int TEXTAREA    = 1;

    public static final int SELECT      = 2;

    public static final int DURATIONINMINUTES   = 3;

    public static final int DATE        = 4;

    public static final int DATETIME    = 5;

    public static final int CURRENCY    = 6;

    /**
     * User data which can be edited by user.
     */
    public static final int EDITABLESELECT = 7;

    public static final int MULTISELECT = 8;
  }

  private static final long serialVersionUID = 1L;

  private String  field;

  private String  value;

  private String  display;

  private String  notAllowed;

  private String  image;

  /**
   * Bit field made of Option constants.
   */
  private int     options;

  private int     typeId;

  /**
   * One of the DisplayType constants; not checked.
   */
  private int     displayType;

  /**
   * Empty constructor for JSON.
   */
  public FormField(){
    //JSON Constructor!
  }

  /**
   * create a new data block which is a field
   * 
   * @param field field information
   * @param value value of the field
   * @param displayName displayed name
   * @param notAllowed value which is not allowed
   * @param imageURL name of image ({@link #getImageURL()})
   * @param options options of the field ({@link #getOptions()})
   * @param displayType type of the field ({@link #getDisplayType()})
   * @param typeId a typeId
   */
  public FormField( String field, String value, String displayName, String notAllowed, String imageURL, int options, int displayType, int typeId )
  {
    this.field = field;
    this.value = value;
    this.display = displayName;
    this.notAllowed = notAllowed;
    this.image = imageURL;
    this.options = options;
    this.displayType = displayType;
    this.typeId = typeId;
  }

  /**
   * gets the value of the field
   * 
   * @return {@link #value}
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Setter for the field value
   * 
   * @param fieldValue text value
   */
  public void setValue( String fieldValue )
  {
    this.value = fieldValue;
  }

  /**
   * gets the information of the field
   * 
   * @return {@link #field}
   */
  public String getField()
  {
    return field;
  }

  /**
   * get a not allowed value for this field
   * 
   * @return {@link #notAllowed}
   */
  public String getNotAllowedValue()
  {
    return notAllowed;
  }

  /**
   * get the imageID of this field
   * 
   * @return {@link #image}
   */
  public String getImageURL()
  {
    return image;
  }

  /**
   * Set the image-URL for the field value.
   * 
   * @param imageURL the URL.
   */
  public void setImageUrl( String imageURL )
  {
    // Writes the same field as setImage.
    this.image = imageURL;
  }

  /**
   * Set the not allowed value for this field
   * 
   * @param notAllowedValue value which is not allowed
   */
  public void setNotAllowedValue( String notAllowedValue )
  {
    this.notAllowed = notAllowedValue;
  }

  /**
   * gets the display type of this field
   * 
   * @return {@link #displayType}
   */
  public int getDisplayType()
  {
    return displayType;
  }

  /**
   * gets the displayname of the field
   * 
   * @return {@link #display}
   */
  public String getDisplayName()
  {
    return display;
  }

  /**
   * Sets the display-name for the field
   * 
   * @param displayname the displayname
   */
  public void setDisplay( String displayname )
  {
    this.display = displayname;
  }

  /**
   * Set the image for the field display.
   * 
   * @param image the imageURL.
   */
  public void setImage( String image )
  {
    // Same field as setImageUrl and getImageURL.
    this.image = image;
  }

  /**
   * 
   * @return typeID {@link #typeId}
   */
  public int getTypeId()
  {
    return typeId;
  }

  /**
   * For Data-fields: Get a bit field with options, bits defined in {@link Option}
   * 
   * @return bit field
   */
  public int getOptions()
  {
    return options;
  }

  /**
   * Adds a new option
   * 
   * @param option is a option defined in {@link Option}
   */
  public void addOption( int option )
  {
    // Adding MANDATORY also sets FIRSTLEVEL, because that bit is part of the constant.
    options |= option;
  }

  /**
   * Removes a option
   * 
   * @param option is a option defined in {@link Option}
   */
  public void removeOption( int option )
  {
    // Removing MANDATORY or NEEDSCHANGE also clears FIRSTLEVEL, even if it was added on its own.
    options &= ~option;
  }

  /**
   * Checks, if that field has this option
   * 
   * @param option is a option defined in {@link Option}
   * @return true, if the option exists; otherwise false
   */
  public boolean hasOption( int option )
  {
    // True only when every bit of the option is set. Example: options 0x1 gives
    // hasOption(MANDATORY 0x3) false. Zero always gives true.
    return (options & option) == option;
  }

  /**
   * String output
   */
  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder( "field: " );
    b.append( this.field );
    b.append( "\nValue: " ).append( this.value );
    b.append( "\nOptions: " ).append( this.options );
    b.append( "\ndisplayName: " ).append( this.display );
    b.append( "\ntypeId: " ).append( this.typeId );
    b.append( "\nDisplayType: " ).append( this.displayType );
    b.append( "\nimageURL: " ).append( this.image );
    b.append( "\nnotAllowedValue: " ).append( this.notAllowed );
    b.append( "\n" );

    return b.toString();
  }
}
