// Stand-in for the platform's com.inet.report.cache.EngineFactoryImpl, written from its callers in this tree.
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Creates the engine for a report request.
 */
public class EngineFactoryImpl {

    /**
     * @param props the properties of the report request
     * @return a new engine for them
     * @throws ReportException if the engine can not be created
     */
    public Engine createEngine( Properties props ) throws ReportException {
        if( props == null ) {
            throw new ReportException( "No report properties", 0 );
        }
        return new Engine();
    }
}
