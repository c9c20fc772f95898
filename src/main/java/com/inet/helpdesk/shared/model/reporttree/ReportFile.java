package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * Info about a Report in the report tree
 */
@JsonData
public class ReportFile extends ReportTreeItem
{
    private String reportFile;

    /**
     * @param title title
     * @param reportFile reportFile
     * @param description description
     */
    public ReportFile( String title, String reportFile, String description )
    {
        super( title );
        this.reportFile = reportFile;
        setDescription( description );
    }

    /**
     * constructor for internal use only
     */
    private ReportFile()
    {
    }

    /**
     * @return internal field reportFile
     */
    public String getReportFile()
    {
        return reportFile;
    }

    /**
     * @param reportFile reportFile
     */
    public void setReportFile( String reportFile )
    {
        this.reportFile = reportFile;
    }
}
