// Stand-in for the platform's com.inet.report.Engine, written from its callers in this tree.
package com.inet.report;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A report to run: its prompts, data sources and sub-reports. The renderer itself is not part of this stand-in, so a
 * report file holds only the names of these parts, as a properties file (UTF-8):
 * <pre>
 * datasources=HelpDesk, Other     (names of the data source configurations)
 * prompts=GebID, selfUsrID        (prompt names; the placeholder of GebID is {?GebID})
 * subreports=sub.rpt              (report files beside this one; a sub-report's own sub-reports are not read)
 * </pre>
 * A missing key means none.
 */
public class Engine {

    private final Fields fields;

    private final DatabaseTables databaseTables;

    private final List<Engine> subReports = new ArrayList<>();

    /**
     * Reads a report file.
     * @param report the report file
     * @throws ReportException if the file can not be read
     */
    public Engine( File report ) throws ReportException {
        this( report, true );
    }

    private Engine( File report, boolean main ) throws ReportException {
        Properties props = new Properties();
        try( Reader in = Files.newBufferedReader( report.toPath(), StandardCharsets.UTF_8 ) ) {
            props.load( in );
        } catch( IOException e ) {
            throw new ReportException( "The report can not be read: " + report, 0 );
        }
        fields = new Fields( names( props, "prompts" ) );
        databaseTables = new DatabaseTables( names( props, "datasources" ) );
        if( main ) {
            for( String name : names( props, "subreports" ) ) {
                subReports.add( new Engine( new File( report.getParentFile(), name ), false ) );
            }
        }
    }

    private static List<String> names( Properties props, String key ) {
        return Arrays.stream( props.getProperty( key, "" ).split( "," ) ).map( String::trim ).filter( name -> !name.isEmpty() ).collect( Collectors.toList() );
    }

    /**
     * @return the fields (prompts) of the report
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * @return the data sources of the report
     */
    public DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    /**
     * @return the number of sub-reports
     */
    public int getSubReportCount() {
        return subReports.size();
    }

    /**
     * @param index the index
     * @return the sub-report at the index
     */
    public Engine getSubReport( int index ) {
        return subReports.get( index );
    }
}
