/*
 * Rewrites the port number in the client script files in the folder ../Client/scripts.
 * setClientPorts passes a non-null port to writePort2InScripts. That method lists the folder twice
 * with ClientFileFilter: once for names starting with default. or clientproxy., and once for names
 * ending in .php, .aspx, .cs or .txt. It hands each list, with its own patterns, to
 * replaceContent, which edits the files in place.
 */
package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class writes the last port2 to the client scripts.
 * 
 */
public class ClientScriptsWriter
{
    private static final String CHARSET = "ISO8859_1";

    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private static File clientScripts = new File( "../Client/scripts" );

    /**
     * Updates the HTML-client files scripts folder. Replaces the old html2 port number with the new one.
     * 
     * @param htmlPort the new port2 number
     */
    public static void setClientPorts( String htmlPort )
    {
        // A null port leaves all files untouched.
        if( htmlPort != null )
        {
            writePort2InScripts( htmlPort, clientScripts );
        }
    }

    /**
     * search for localhost and the port2 number.
     * 
     * @param newPort2
     * @param dir 
     */
    private static void writePort2InScripts( String newPort2, File dir )
    {
        if( !dir.exists() )
        {
            HDLogger.debug( "Port change: No Client files available" );
            return;
        }
        HDLogger.debug( "write Port2 " + newPort2 + " to files in " + dir.getAbsolutePath() );
        // The first pass uses prefix matching. A null result from listFiles is treated like an
        // empty folder.
        File[] allFiles = dir.listFiles( new ClientFileFilter( false ) );
        if( allFiles != null && allFiles.length != 0 )
        {
            Pattern patterns[] = new Pattern[2];
            // The lookbehind keeps the host text and replaces only the digits, e.g. localhost:8002
            // with port 9000 becomes localhost:9000.
            patterns[0] = Pattern.compile( "(?<=localhost:)[0-9]+", Pattern.CASE_INSENSITIVE );
            patterns[1] = Pattern.compile( "\\$\\{Port2\\}", Pattern.CASE_INSENSITIVE );
            replaceContent( patterns, allFiles, newPort2, CHARSET );
        }
        else
        {
            HDLogger.debug( "Port change: No Client files available" );
        }

        // The second pass uses suffix matching. A name like default.txt passes both filters and is
        // processed in both passes.
        allFiles = dir.listFiles( new ClientFileFilter( true ) );
        if( allFiles != null && allFiles.length > 0 )
        {
            Pattern patterns[] = new Pattern[5];
            patterns[0] = Pattern.compile( "(?<=name=\"hds.port2\"\\svalue=\")[0-9]+", Pattern.CASE_INSENSITIVE );
            patterns[1] = Pattern.compile( "(?<=\\$port2\\s=\\s)[0-9]+", Pattern.CASE_INSENSITIVE );
            patterns[2] = Pattern.compile( "(?<=port2\\s)[0-9]+", Pattern.CASE_INSENSITIVE );
            patterns[3] = Pattern.compile( "(?<=\\String port2\\s=\\s\")[0-9]+", Pattern.CASE_INSENSITIVE );
            patterns[4] = Pattern.compile( "\\$\\{Port2\\}", Pattern.CASE_INSENSITIVE );
            replaceContent( patterns, allFiles, newPort2, CHARSET );
        }
    }

    /**
     * Each file is read whole and decoded with charset. Only the first pattern, in array order,
     * that finds a match is applied, replacing all of its matches. Later patterns are skipped for
     * that file.
     */
    private static void replaceContent( Pattern[] patterns, File[] files, String newValue, String charset )
    {
        for( File file : files )
        {
            String fileContent;
            try
            {
                boolean contentChanged = false;
                FileInputStream fileIn = new FileInputStream( file );
                byte[] buffer = new byte[fileIn.available()];
                new DataInputStream( fileIn ).readFully( buffer );
                fileIn.close();
                fileContent = new String( buffer, charset );
                for( Pattern pattern : patterns )
                {
                    Matcher matcher = pattern.matcher( fileContent );
                    if( matcher.find() )
                    {
                        fileContent = matcher.replaceAll( newValue );
                        contentChanged = true;
                        break;
                    }
                }
                // Files without any match are never opened for writing.
                if( contentChanged )
                {
                    FileOutputStream fileOut = new FileOutputStream( file );
                    fileOut.write( fileContent.getBytes( charset ) );
                    fileOut.close();
                }
            }
            catch( IOException e )
            {
                // A failure on one file is logged, and the loop goes on with the next file.
                HDLogger.error( e );
            }
        }
    }
}
