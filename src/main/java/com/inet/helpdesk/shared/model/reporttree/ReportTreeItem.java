package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * An entry of the report tree: a directory or a report, with title and description.
 */
@JsonData
public abstract class ReportTreeItem
{
    /**
     * Set only by the constructor; there is no setter.
     */
    private String title;

    /**
     * Stays null until setDescription is called.
     */
    private String description;

    /**
     * For JSON.
     */
    protected ReportTreeItem()
    {
    }

    /**
     * @param title the title
     */
    protected ReportTreeItem( String title )
    {
        this.title = title;
    }

    /**
     * @param description the description
     */
    public void setDescription( String description )
    {
        this.description = description;
    }
}
