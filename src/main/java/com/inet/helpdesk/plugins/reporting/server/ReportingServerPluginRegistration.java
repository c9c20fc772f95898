/*
 * Hooks the help desk reporting features into the server plugin manager and prepares the report
 * engine's configuration. registerExtension runs first: it registers servlets, the properties
 * checker, the formula functions and the prompt dialog's web resources, then stores this object in
 * the static instance. init runs later: it patches the current configuration, installs the engine
 * factory and writes the "HelpDesk" data source from the "HDS" database settings. After
 * registration, the same data source update also runs whenever the DB_CONFIGS value is set,
 * through the DB_LIST hook.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportRestrictionFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingFieldFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingImageFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingTicketFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingUtilitiesFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.UserDataFunctions;
import com.inet.http.PluginServlet;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registration class for the reporting server plugin
 *
 */
public class ReportingServerPluginRegistration
{
    /** I18n for client data */
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.helpdesk.plugins.reporting.client.i18n.LanguageResources", ReportingServerPluginRegistration.class );

    /**
     * Key for the formula expander classes in the server config.<br>
     * Multiple class names are separated by a comma or semicolon.
     */
    public static final String CONFIG_EXPANDER_CLASS_KEY = "formulaExpanderClass";
    /**
     * Set only at the end of registerExtension and read by the DB_LIST hook, so a configuration
     * change before registration finishes stores the value without touching the data source.
     */
    private static ReportingServerPluginRegistration instance;

    /**
     * Subclasses ConfigValue so that setting a new database list also rewrites the reporting data
     * source; the superclass stores the value first, so updateDatasource reads the new list
     * through DB_LIST.get().
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<DatabaseConfigInfoList>( HDConfigKeys.DB_CONFIGS )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Without a registered instance there is nothing to update yet; init calls
            // updateDatasource itself later.
            if( instance != null )
            {
                instance.updateDatasource();
            }
        }
    };

    /**
     * Register all services at the server plugin manager
     *
     * @param spm Instance of the server plugin manager.
     */
    public void registerExtension( @Nonnull ServerPluginManager spm )
    {
        // The "lang" dependency is added through this class's loader only when a "reporting"
        // description exists; otherwise the step is skipped.
        ServerPluginDescription pluginDescription = spm.getPluginDescription( "reporting" );
        if( pluginDescription != null )
        {
            pluginDescription.addDependency( "lang", getClass().getClassLoader() );
        }

        // Override custom property default for the language resource name
        ConfigKey.LANGUAGE_RESOURCE.setDefault( "lang.ReportLang" );

        // Register all functions we want to add
        spm.register( PluginServlet.class, new PrintServlet() );
        spm.register( PluginServlet.class, new ViewerPluginServlet() );
        spm.register( PropertiesChecker.class, new HelpDeskPropertiesChecker() );

        // Each UserDefinedFunction registration adds one more function provider for report
        // formulas; the order here carries no condition.
        spm.register( UserDefinedFunction.class, new HelpDeskConnector() );
        spm.register( UserDefinedFunction.class, new ReportRestrictionFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingFieldFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingImageFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingTicketFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingUtilitiesFunctions() );
        spm.register( UserDefinedFunction.class, new UserDataFunctions() );

        // register webgui js/css
        if( spm.isPluginLoaded( "remotegui" ) )
        {
            // The prompt dialog's service methods and client files are only relevant with the
            // remote GUI, so this block is skipped entirely unless "remotegui" is loaded, and is
            // then handed to runIfPluginLoaded for "promptdialog".
            spm.runIfPluginLoaded( "promptdialog", () -> new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register( ServiceMethod.class, new UserHandler() );
                    spm.register( ServiceMethod.class, new UserHandlerDetails() );

                    // Builds one JavaScript response from the user select renderer script plus the
                    // client messages, served under remotegui as promptdialog-core.js.
                    FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                    combinedFile.add( this.getClass().getResource( "/com/inet/helpdesk/plugins/reporting/client/js/promptuserselectrenderer.js" ) );
                    combinedFile.addMessages( CLIENT_MSG );
                    spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "promptdialog-core.js", combinedFile ) );

                    // A new CSS combined file replaces the variable; it is registered first, and
                    // the stylesheet URL is then added to that same object.
                    combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
                    spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui",
                                  200, "defaulttheme.css",
                                  combinedFile ) );
                    combinedFile.add( this.getClass().getResource( "/com/inet/helpdesk/plugins/reporting/client/css/defaulttheme.css" ) );

                    spm.runIfPluginLoaded( "theme", () -> new Executable()
                    {
                        @Override
                        public void execute()
                        {
                            // The LESS resource is resolved through the class loader, so its path
                            // has no leading slash, unlike the getResource calls above.
                            spm.register( ThemeResource.class, new ThemeResource( 200,
                                          "remotegui",
                                          this.getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/reporting/client/css/promptuserselect.less" ) ) );
                        }
                    } );
                }
            } );
        }

        // Assigned last, so the DB_LIST hook can only reach an instance whose registrations have
        // all been made.
        instance = this;
    }

    /**
     * Initialize the Report data source on startup
     *
     * @param spm Instance of the server plugin manager.
     */
    public void init( @Nonnull ServerPluginManager spm )
    {
        // Custom Config for formula expansion must be patched
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // Both patches work on the current configuration before the data source is written; each
        // checks for a null configuration and does nothing then.
        Configuration config = manager.getCurrent();
        patchUDFconfig( config );
        patchRemoteSettings( config );

        // The engine factory receives the ConnectionFactory singleton from the plugin manager, so
        // that service must be registered before init runs.
        Cache.setEngineFactory( new HdEngineFactory( ( ConnectionFactory )spm.getSingleInstance( ConnectionFactory.class ) ) );

        // Update datasource
        updateDatasource();
    }

    /**
     * Patch the config to remove ServerUtilities as a formula expander
     *
     * @param config HD configurations
     */
    private void patchUDFconfig( Configuration config )
    {
        if( config != null )
        {
            HDLogger.info( "Config to be patched is: " + config );
            // A missing key yields the empty default, which leads to the NONE branch and no
            // change.
            String classes = config.get( CONFIG_EXPANDER_CLASS_KEY, "" ).trim();
            Set<String> classSet;
            boolean changes = false;
            if( classes.length() > 0 )
            {
                HDLogger.info( "Current expander classes: " + classes );
                // Splits on comma or semicolon, then trims and drops empty parts; for example
                // "a.X, srv.ServerUtilities;;b.Y" gives the set {a.X, srv.ServerUtilities, b.Y}.
                String[] parts = classes.split( ",|;" );
                classSet = new HashSet<>( parts.length );
                for( String part : parts )
                {
                    part = part.trim();
                    if( part.length() > 0 )
                    {
                        classSet.add( part );
                    }
                }
                // Only the removal of srv.ServerUtilities counts as a change, so duplicates or
                // extra separators alone never cause a write.
                changes |= classSet.remove( "srv.ServerUtilities" );
            }
            else
            {
                HDLogger.info( "Current expander classes: NONE" );
                classSet = new HashSet<>( 1 );
            }

            // The remaining names are rejoined with semicolons in HashSet order; the example above
            // becomes "a.X;b.Y" or "b.Y;a.X", and an empty set writes an empty string.
            if( changes )
            {
                StringBuilder buffer = new StringBuilder();
                for( String className : classSet )
                {
                    if( buffer.length() > 0 )
                    {
                        buffer.append( ";" );
                    }
                    buffer.append( className );
                }

                try
                {
                    // The write and flush only happen when the configuration's scope is writable;
                    // otherwise a warning is logged and the stored value stays unchanged.
                    if( ConfigurationManager.isWriteable( config.getScope() ) )
                    {
                        HDLogger.info( "Patching expander classes to: " + buffer.toString() );
                        config.put( CONFIG_EXPANDER_CLASS_KEY, buffer.toString() );

                        config.flush();
                    }
                    else
                    {
                        HDLogger.warn( "Can not patch expander classes, config is not writable!" );
                    }
                }
                catch( BackingStoreException e )
                {
                    // A failed flush is logged and startup continues.
                    HDLogger.error( e );
                }

            }
            else
            {
                HDLogger.info( "Config was not patched" );
            }
        }
    }

    /**
     * Updates some report engine settings for all remote report instances.<br>
     * The page and row limits are only set if not already present.
     *
     * @param config HD Config
     */
    private void patchRemoteSettings( Configuration config )
    {
        if( config != null )
        {
            // When the scope is writable, the reload, row source cache and cache type settings are
            // overwritten on every start, while the page and row limits are set only when absent,
            // so values an administrator has set are kept.
            if( ConfigurationManager.isWriteable( config.getScope() ) )
            {
                config.put( ConfigKey.RELOAD_ON_NEW_REQUEST.getKey(), "true" );
                config.put( ConfigKey.ROWSOURCE_CACHE_ENABLED.getKey(), "false" );
                config.put( ConfigKey.CACHE_TYPE.getKey(), "2" );
                // A null result means the key is absent; for example an existing stop after page
                // value of "200" is left as it is instead of becoming "1000".
                if( config.get( ConfigKey.STOP_AFTER_PAGE.getKey() ) == null )
                {
                    config.put( ConfigKey.STOP_AFTER_PAGE.getKey(), "1000" );
                }
                if( config.get( ConfigKey.ROW_LIMIT.getKey() ) == null )
                {
                    config.put( ConfigKey.ROW_LIMIT.getKey(), "50000" );
                }
            }
            else
            {
                HDLogger.warn( "Config remote interface was not patched: no write access" );
            }
        }
    }

    /**
     * Update and register the reporting datasource if possible.<br>
     * The DS is needed for the subreports and drilldowns, but never directly used by the main
     * report.<br>
     * Only the expertmode and the designer need the DS.
     */
    private void updateDatasource()
    {
        // The data source name and scope are fixed, so every update overwrites the same stored
        // configuration.
        String ds_name = "HelpDesk";
        int scope = 4;

        // Without an "HDS" entry in the database list there is nothing to connect to, so the
        // method only warns and returns.
        DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );

        if( hds == null )
        {
            HDLogger.warn( "ReportingServerPlugin: No connection to DB!" );
            return;
        }

        try
        {
            String password = hds.getDecodedPassword();
            String databaseclass = "";
            String driverclass = hds.getDriverClassName();
            // The MySQL and inetora drivers each get their own database class; every other driver
            // falls back to the SQL Server class.
            switch( hds.getDriver() )
            {
                case inetora :
                    databaseclass = "com.inet.report.DatabaseOracle";
                    break;
                case mysql :
                    databaseclass = "com.inet.report.DatabaseMysql";
                    break;
                default :
                    databaseclass = "com.inet.report.DatabaseSqlServer";
                    break;
            }

            DataSourceConfiguration config = null;
            // An existing configuration is loaded when the scope is readable; a new one is only
            // created when none exists and the scope is writable.
            if( DataSourceConfigurationManager.isReadable( scope ) )
            {
                config = DataSourceConfigurationManager.getDataSourceConfiguration( ds_name, scope );
                if( config == null )
                {
                    if( DataSourceConfigurationManager.isWriteable( scope ) )
                    {
                        config = DataSourceConfigurationManager.createDataSourceConfiguration( ds_name, scope );
                    }
                }
            }

            // check writing access
            if( !DataSourceConfigurationManager.isWriteable( scope ) )
            {
                HDLogger.warn( "Could not patch the HelpDesk datasource: no write access. If you want to use the i-net Designer, you have to edit the HelpDesk datasource manually." );
            }
            else
            {
                // In this branch the scope is writable, and the connection settings from the HDS
                // entry replace whatever the stored data source held.
                config.setPassword( password );
                config.setSavePassword( true );                         // be nice and save the pw if allowed
                config.setDatabaseClassname( databaseclass );
                config.setUser( hds.getUser() );
                config.setDriverClassname( driverclass );

                //url and port/instance
                if( hds.getCustomUrl() == null )
                {
                    config.addProperty( "host", hds.getHost() );
                    // The port field holds either a port or an instance name: "1433" parses as a
                    // number and fills port with an empty instance, while a name such as "main"
                    // fails to parse and fills instance with an empty port.
                    String port_instance = hds.getPort();
                    try
                    {
                        // a numeric value is a port, otherwise it is an instance name
                        Integer.valueOf( port_instance );
                        config.addProperty( "port", port_instance );
                        config.addProperty( "instance", "" );
                    }
                    catch( Exception e )
                    {
                        config.addProperty( "port", "" );
                        config.addProperty( "instance", port_instance );
                    }
                    config.addProperty( "catalog", "" );
                    config.addProperty( "database", hds.getCatalog() );

                    // Host, port and database properties are set for every driver; this switch
                    // adds only the driver-specific URL and extra property.
                    switch( hds.getDriver() )
                    {
                        case inetora :
                            config.setUrl( "jdbc:inetora" );
                            config.addProperty( "sid", hds.getSid() );
                            break;
                        case mysql :
                            // The braces in the MySQL URL are placeholders for the properties
                            // added above, and serverTimezone takes the JVM's default zone ID.
                            config.setUrl( "jdbc:mysql://{host}:{port}/{database}" );
                            config.addProperty( "serverTimezone", TimeZone.getDefault().getID() );
                            break;
                        default :
                            config.setUrl( "jdbc:inetdae7" );
                            break;
                    }
                }
                else
                {
                    // A custom URL replaces the host, port and catalog properties entirely.
                    config.setUrl( hds.getCustomUrl() );
                }

                // Saves to the same scope the configuration was read from or created in.
                config.save( scope );
            }
        }
        catch( Exception e )
        {
            // Any failure while building or saving the data source is logged and not rethrown, so
            // plugin startup and configuration changes continue.
            HDLogger.error( e );
        }
    }
}
