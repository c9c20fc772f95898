// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.TableColumnExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a column to a client table.
 */
public abstract class TableColumnExtension extends AbstractExtension
{
    private final String columnDefinitionClass;

    private final String headerString;

    private final String headerImageName;

    /**
     * @param extensionID the id of the extension
     * @param columnDefinitionClass the class of the column
     * @param headerString the header text
     * @param headerImageName the header image
     */
    protected TableColumnExtension( String extensionID, String columnDefinitionClass, String headerString, String headerImageName )
    {
        super( extensionID );
        this.columnDefinitionClass = columnDefinitionClass;
        this.headerString = headerString;
        this.headerImageName = headerImageName;
    }
}
