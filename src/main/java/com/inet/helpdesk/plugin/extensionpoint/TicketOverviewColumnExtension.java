package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.TableColumnExtension;

/**
 * Proxy extension to changes or create a new column header or column content.
 */
public class TicketOverviewColumnExtension extends TableColumnExtension
{
    /**
     * Default constructor for de-serialization purposes.
     */
    private TicketOverviewColumnExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null, null, null );
    }

    /**
     * Standard argumented constructor. It create a new column header in results table.
     *
     * @param extensionID has to be unique per plugin
     * @param columnDefinitionClass the provider of column content and renderer
     * @param headerString the column headline
     * @param headerImageName the column headline image exists if not null
     */
    public TicketOverviewColumnExtension( String extensionID,
                                          String columnDefinitionClass,
                                          String headerString,
                                          String headerImageName )
    {
        // A null headerImageName means the header shows no image.
        super( extensionID, columnDefinitionClass, headerString, headerImageName );
    }

}
