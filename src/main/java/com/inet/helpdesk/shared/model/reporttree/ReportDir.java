package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Info about a directory in the report tree
 */
@JsonData
public class ReportDir extends ReportTreeItem
{
    /**
     * Never null after either constructor, but setFiles can replace it with null.
     */
    private ArrayList<ReportFile> files;

    private ArrayList<ReportDir> dirs;

    public ReportDir()
    {
        super();
        this.files = new ArrayList<ReportFile>();
        this.dirs = new ArrayList<ReportDir>();
    }

    /**
     * @param title title
     */
    public ReportDir( String title )
    {
        super( title );
        this.files = new ArrayList<ReportFile>();
        this.dirs = new ArrayList<ReportDir>();
    }

    /**
     * @return internal field filesList
     */
    public ArrayList<ReportFile> getFiles()
    {
        return files;
    }

    /**
     * @param files files
     */
    public void setFiles( ArrayList<ReportFile> files )
    {
        this.files = files;
    }

    /**
     * @return internal field dirs list
     */
    public ArrayList<ReportDir> getDirs()
    {
        return dirs;
    }

    /**
     * @param dirs dirs
     */
    public void setDirs( ArrayList<ReportDir> dirs )
    {
        this.dirs = dirs;
    }

}
