package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Adds a mapping between an arbitrary identifier and a database field. The identifier is only used to query for a
 * database column and should be the same string as defined to the database. Custom IDs are needed to match database
 * fields to {@link FieldExtension} header keys.
 *
 */
public class DatabaseCustomIdMappingExtension extends AbstractExtension
{
  private final String columnName;

  private final String customId;

  /**
   * Private constructor to overcome null value constructor
   */
  private DatabaseCustomIdMappingExtension()
  {
    // The fields are final, so they must be assigned here as well, even though they stay null for
    // deserialization.
    super( null );

    this.columnName = null;
    this.customId = null;
  }

  /**
   * @param extensionID an id that describes this extension point uniquely
   * @param columnName the column name used by the database
   * @param customId the id used instead the column name, often used by translation
   */
  public DatabaseCustomIdMappingExtension( String extensionID, String columnName, String customId )
  {
    super( extensionID );

    // The extension id is checked only after super has run, because Java requires the super call
    // first; a null id still reaches the base constructor.
    if( columnName == null || customId == null || extensionID == null )
    {
      throw new IllegalArgumentException( "mapping fields may not be null!" );
    }

    // Both values are stored in lower case, so lookups are case-insensitive: "TicketID" and
    // "ticketid" map to the same entry.
    this.columnName = columnName.toLowerCase();
    // The returned custom id is therefore always lower case, whatever case the caller passed in.
    this.customId = customId.toLowerCase();
  }

  /**
   * Returns the customId for a given column name or null if no customId could be find. This method does a comparison of
   * lowercase strings.
   *
   * @param columnName
   *          database column name
   * @return custom id for a database column
   */
  public String getCustomId( String columnName )
  {
    if( columnName == null )
    {
      return null;
    }

    // Only the argument needs lowering, since the stored column name is already lower case.
    if( columnName.toLowerCase().equals( this.columnName ) )
    {
      return this.customId;
    }

    return null;
  }

}
