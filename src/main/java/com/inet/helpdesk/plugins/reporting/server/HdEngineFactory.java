package com.inet.helpdesk.plugins.reporting.server;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.reporting.server.valueprovider.ProviderManager;
import com.inet.report.DatabaseReportData;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.EngineFactoryImpl;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Use instances of this class in the Helpdesk server to add support for
 * the HelpDesk data source and dynamic value providers.
 * 
 *
 */
public class HdEngineFactory extends EngineFactoryImpl
{
    /**
     * Supplies the connections for HelpDesk data sources in the main report and its subreports.
     */
    private final ConnectionFactory connFactory;

    /**
     * Create a engine factory for HD with the given factory
     * 
     * @param connFactory the factory to generate connections for the reports
     */
    HdEngineFactory( ConnectionFactory connFactory )
    {
        this.connFactory = connFactory;
    }

    @Override
    public Engine createEngine( Properties props ) throws ReportException
    {
        try
        {
            // The engine is created by the base factory first and only then adjusted.
            Engine eng = createDefaultEngine( props );

            // Set value providers instead of prompts
            Fields fields = eng.getFields();
            // The count is read again on each pass. Prompts with no registered provider keep their
            // normal default handling.
            for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
            {
                PromptField pf = fields.getPromptField( i );
                // Providers are looked up by the prompt's placeholder name, not by the prompt's
                // own name.
                DynamicValueProvider dvp = ProviderManager.getInstance().getProviderInstanceForName( pf.getPlaceholderName() );
                if( dvp != null )
                {
                    pf.setDefaultValueProvider( dvp );
                }
            }

            // prepare subreports
            boolean mainHasHdConnection = setupDatasource( eng );
            // Subreports are only set up when the main report has no HelpDesk data source. If the
            // main report has one, its subreports are left unchanged.
            if( !mainHasHdConnection )
            {
                int srCount = eng.getSubReportCount();
                for( int i = 0; i < srCount; i++ )
                {
                    // Each subreport is checked on its own and can throw if it has only foreign
                    // data sources.
                    setupDatasource( eng.getSubReport( i ) );
                }
            }

            return eng;
        }
        catch( SQLException ex )
        {
            // Connection errors are wrapped so that callers only have to handle ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Sets a HelpDesk connection on every data source named "HelpDesk" or like the current configuration.
     *
     * @param eng the engine instance
     * @return true if a HelpDesk connection was set, else false
     * @throws ReportException if the report has only other data sources than HelpDesk
     * @throws SQLException if a connection could not be created
     */
    public boolean setupDatasource( Engine eng ) throws ReportException, SQLException
    {
        DatabaseTables tables = eng.getDatabaseTables();
        int count = tables.getDatasourceCount();
        boolean hasOtherDS = false;
        boolean hasConn = false;
        String detailInfo = null;
        // The current configuration name is accepted as an alias for "HelpDesk".
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        for( int i = 0; i < count; i++ )
        {
            Datasource ds = tables.getDatasource( i );
            // Both name comparisons ignore case. A null configuration name on the data source
            // matches neither.
            if( "HelpDesk".equalsIgnoreCase( ds.getDataSourceConfigurationName() ) || config.getName().equalsIgnoreCase( ds.getDataSourceConfigurationName() ) )
            {
                // Every matching data source receives its own new connection from the factory.
                ds.setConnection( connFactory.getConnection() );
                hasConn = true;
            }
            else if( ds.getDataFactory() instanceof DatabaseReportData )
            {
                // it is ok
            }
            else
            {
                hasOtherDS = true;
                // Only the last foreign data source is named in the error message.
                detailInfo = ds.getDataSourceConfigurationName() + " with " + ds.getHost();
            }
        }
        // Foreign data sources are allowed as long as at least one HelpDesk data source exists. A
        // report with no data sources at all passes and returns false.
        if( !hasConn && hasOtherDS )
        {
            throw new ReportException( "Only reports which contain the datasource 'HelpDesk' (or '" + config.getName() + "') can be executed. Additional data sources are allowed. (" + detailInfo + ")", 0 );
        }
        return hasConn;
    }

    /**
     * Get the default engine.
     * 
     * @param props the properties to create engine
     * @return engine instance
     * @throws ReportException if creation failed
     */
    Engine createDefaultEngine( Properties props ) throws ReportException
    {
        // Kept as a separate method so that createEngine() can obtain the unmodified engine from
        // the base class.
        return super.createEngine( props );
    }

}
