// Stand-in for the platform's com.inet.report.cache.EngineFactoryImpl, written from its callers in this tree.
package com.inet.report.cache;

import java.io.File;
import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Creates the engine for a report request from the report file that the property "report" names (the form is
 * described at {@link Engine}).
 */
public class EngineFactoryImpl {

    /**
     * @param props the properties of the report request
     * @return a new engine for them
     * @throws ReportException if the engine can not be created
     */
    public Engine createEngine( Properties props ) throws ReportException {
        String report = props.getProperty( "report" );
        if( report == null ) {
            throw new ReportException( "No report given", 0 );
        }
        return new Engine( new File( report ) );
    }
}
