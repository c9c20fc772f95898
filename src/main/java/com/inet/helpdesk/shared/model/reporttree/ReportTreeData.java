package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * Info about a Report tree
 */
@JsonData
public class ReportTreeData extends ReportDir
{
    /**
     * private constructor for internal use only
     */
    private ReportTreeData()
    {
        super();
    }

    /**
     * @param title title
     */
    public ReportTreeData( String title )
    {
        super( title );
    }

}
