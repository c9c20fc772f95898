/*
 * Resolves the "report" request property against the print directory. checkProperties(Properties,
 * Object) removes a value that IOFunctions flags as path traversal, replaces a value naming an
 * existing file under the print directory with that file's path, and otherwise leaves the value
 * unchanged. The engine-level check does nothing.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.lib.util.IOFunctions;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.Properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The properties checker that resolves reports relative to the print directory.
 * 
 *
 */
class HelpDeskPropertiesChecker implements PropertiesChecker
{
    /**
     * {@inheritDoc}
     */
    public void checkProperties( Engine eng, Properties props, Object req ) throws ReportException
    {
        // currently no check possible
    }

    /**
     * {@inheritDoc}
     */
    public void checkHtmlPageProperties( Properties props ) throws ReportException
    {
        // setProperty overwrites any archive value already present, so every HTML page gets this
        // relative viewer path.
        props.setProperty( "archive", "../viewer/ReportViewer.jar" );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File location si fixed")
    public void checkProperties( Properties props, Object req ) throws ReportException
    {
        String report = props.getProperty( "report" );
        if( report == null )
        {
            return;
        }
        if( IOFunctions.isPathTraversal( report ) )
        {
            // Paths that escape the directory are not accepted, so the report property is removed.
            props.remove( "report" );
            return;
        }
        try
        {
            File reportFile = new File( AppDataLocation.getPrintDirLocationPath().toFile(), report );
            // A missing file or a directory keeps the original, unresolved value in the
            // properties.
            if( !reportFile.isFile() )
            {
                return;
            }
            String url = reportFile.toString();
            // For example, "sub/a.rpt" becomes the print directory path joined with "sub/a.rpt".
            props.put( "report", url );
        }
        catch( InvalidPathException ex )
        {
            // ignore invalid path
        }
    }
}
