// Stand-in for the platform's server start (the host), written from the plug-in's needs in this tree.
package com.inet.plugin.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.collaboration.bot.BotServlet;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.usersandgroups.UsersAndGroupsManagerServlet;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerUtilities;

/**
 * Starts the helpdesk plug-in as the platform would: reads a settings file, fills the configuration, loads the plug-in
 * (preInit, registerExtension, registerHelp), brings the database to the current structure where needed, lets the veto
 * powers run (the plug-ins' init is a step of its own after the server start veto), and serves on 127.0.0.1 the plug-in
 * servlets, the web API (/api/&lt;extension&gt;/...), the service methods (POST /service/&lt;name&gt; with a JSON
 * body) and the configuration pages (/config, see {@link #serveConfig}). Users log in with HTTP basic authentication: "Master" with the master password of the settings, or a login
 * of the login source "product" whose login data is the hex SHA-256 of the password.
 */
public class HelpdeskLauncher
{
    /** The platform plug-ins this host stands in for. */
    private static final String[] PLATFORM_PLUGINS    = { "reporting", "mail", "webapi.core", "remotegui", "configuration",
                                                          "usersandgroupsmanager", "statistics", "collaboration", "promptdialog" };

    /** The platform's own configuration groups that the plug-ins' providers fill. */
    private static final String[] PLATFORM_CONFIG_GROUPS = { "categorygroup.system", "categorygroup.components" };

    /** The host's own step: the plug-ins' init, after the server start veto and before the search index veto. */
    private static final VetoType PLUGIN_INIT         = new VetoType( "Plug-in init", 300 );

    private static final Logger   LOG                 = LogManager.getApplicationLogger();

    private static final String   SESSION_LOGIN       = "host.login";

    /**
     * @param args the path of the settings file
     * @throws Exception if the server can not start
     */
    public static void main( String[] args ) throws Exception
    {
        if( args.length != 1 ) {
            System.err.println( "Usage: java com.inet.plugin.host.HelpdeskLauncher <settings file>" );
            System.exit( 2 );
        }
        Properties settings = new Properties();
        try( Reader reader = Files.newBufferedReader( Paths.get( args[0] ), StandardCharsets.UTF_8 ) ) {
            settings.load( reader );
        }
        start( settings ).join();
    }

    /**
     * Starts the server and returns once the HTTP server listens; the vetoes and the plug-ins' init go on in the
     * background.
     * @param settings the settings (see helpdesk.properties.example)
     * @return the running HTTP server
     * @throws Exception if the start fails
     */
    public static Server start( Properties settings ) throws Exception
    {
        // the data folder, before anything reads the persistence
        Path dataDir = Paths.get( settings.getProperty( "datadir", "data" ) ).toAbsolutePath().normalize();
        Files.createDirectories( dataDir );
        System.setProperty( "helpdesk.datadir", dataDir.toString() );
        // what an installation puts into the data folder: the automail templates (resources setup/Templates), where missing
        Path templates = Files.createDirectories( dataDir.resolve( "Templates" ) );
        try( java.nio.file.DirectoryStream<Path> files = Files.newDirectoryStream( Paths.get( HelpdeskLauncher.class.getResource( "/setup/Templates" ).toURI() ) ) ) {
            for( Path file : files ) {
                Path target = templates.resolve( file.getFileName().toString() );
                if( Files.notExists( target ) ) {
                    Files.copy( file, target );
                }
            }
        }
        // the plug-in builds "data:" URLs for images and opens them
        try {
            URL.setURLStreamHandlerFactory( protocol -> "data".equals( protocol ) ? new DataUrlHandler() : null );
        } catch( Error alreadySet ) {
            // a second start in this JVM
        }

        // loading the plug-in class sets the name of the configuration
        List<ServerPlugin> plugins = new ArrayList<>();
        List<String> loaded = new ArrayList<>( List.of( PLATFORM_PLUGINS ) );
        plugins.add( new HelpdeskServerPlugin() );
        loaded.add( HelpdeskServerPlugin.PLUGIN_ID );
        plugins.add( new AttachmentsServerPlugin() );
        loaded.add( "attachments" );
        int httpPort = Integer.parseInt( settings.getProperty( "http.port", "8002" ).trim() );
        writeConfiguration( settings, httpPort );

        // the plug-ins' own files (client plug-ins, viewer): <datadir>/plugins/<plug-in id>/
        ServerPluginManager spm = new ServerPluginManager( HelpdeskServerPlugin.PLUGIN_ID, loaded, settings, dataDir.resolve( "plugins" ).toFile() );
        ServerPluginManager.setInstance( spm );
        // what the configuration plug-in supplies
        spm.register( ConfigAngularApplicationServlet.class, new ConfigAngularApplicationServlet() );
        // the routes of the collaboration bot and of the users and groups manager
        spm.register( PluginServlet.class, new BotServlet() );
        spm.register( PluginServlet.class, new UsersAndGroupsManagerServlet() );
        // the search index step; the user and group managers, created on first use, report to this veto
        SearchIndexVeto searchIndexVeto = new SearchIndexVeto();
        spm.register( SearchIndexVeto.class, searchIndexVeto );
        spm.register( VetoPower.class, new SearchIndexVetoPower( searchIndexVeto ) );

        for( int i = 0; i < plugins.size(); i++ ) {
            plugins.get( i ).preInit( new ServerPluginDescription( loaded.get( PLATFORM_PLUGINS.length + i ) ) );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.registerExtension( spm );
        }
        HelpProviderContainer help = new HelpProviderContainer();
        for( ServerPlugin plugin : plugins ) {
            plugin.registerHelp( help );
        }

        updateDatabaseIfNeeded( spm );

        spm.register( VetoPower.class, new VetoPower() {
            @Override
            public VetoType getType()
            {
                return PLUGIN_INIT;
            }

            @Override
            public VetoSemaphore checkForVeto()
            {
                VetoSemaphore semaphore = new VetoSemaphore( HelpdeskServerPlugin.MSG_SERVER );
                new Thread( () -> {
                    try {
                        for( ServerPlugin plugin : plugins ) {
                            plugin.init( spm );
                        }
                        spm.setState( ServerPluginManager.ServerPluginManagerState.INIT );
                        semaphore.complete( null );
                    } catch( Throwable th ) {
                        LOG.fatal( th );
                        semaphore.complete( th );
                    }
                }, "Plug-in init" ).start();
                return semaphore;
            }
        } );
        spm.register( ServerPluginManagerListener.class, type -> LOG.info( type == null ? "All vetoes lifted, the server runs" : "Veto lifted: " + type ) );
        VetoManager.getInstance().start();

        // served during the vetoes too: the servlets answer 503 until they are lifted
        Server server = serve( spm, httpPort, settings.getProperty( "master.password", "" ) );
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            try {
                server.stop();
            } catch( Exception e ) {
                LOG.error( e );
            }
            plugins.forEach( ServerPlugin::reset );
        } ) );
        LOG.info( "HTTP server listens on http://127.0.0.1:" + httpPort + "/" );
        return server;
    }

    /**
     * Writes the database, the port and the mail server of the settings into the current configuration.
     */
    private static void writeConfiguration( Properties settings, int httpPort )
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( ConfigKey.LISTENER_PORT, String.valueOf( httpPort ) );

        DatabaseConfigInfo hds = new DatabaseConfigInfo();
        hds.setDbName( ServerUtilities.HELPDESK_DB );
        String type = settings.getProperty( "db.type", "mysql" ).trim();
        String host = settings.getProperty( "db.host", "127.0.0.1" ).trim();
        String name = settings.getProperty( "db.name", "helpdesk" ).trim();
        if( "postgresql".equalsIgnoreCase( type ) ) {
            hds.setDriver( DatabaseType.other );
            hds.setCustomUrl( "jdbc:postgresql://" + host + ':' + settings.getProperty( "db.port", "5432" ).trim() + '/' + name );
        } else {
            hds.setDriver( DatabaseType.valueOf( type ) );
            hds.setHost( host );
            hds.setPort( settings.getProperty( "db.port", "3306" ).trim() );
            hds.setCatalog( name );
        }
        if( !settings.getProperty( "db.url", "" ).trim().isEmpty() ) {
            hds.setCustomUrl( settings.getProperty( "db.url" ).trim() );
        }
        hds.setUser( settings.getProperty( "db.user", "" ) );
        hds.setDecodedPassword( settings.getProperty( "db.password", "" ).toCharArray() );
        DatabaseConfigInfoList dbs = new DatabaseConfigInfoList();
        dbs.add( hds );
        config.put( HDConfigKeys.DB_CONFIGS, dbs.toString() );

        String smtp = settings.getProperty( "mail.smtp.host", "" ).trim();
        if( !smtp.isEmpty() ) {
            String user = settings.getProperty( "mail.smtp.user", "" ).trim();
            config.put( ConfigKey.MAIL_SMTPHOST, smtp );
            config.put( ConfigKey.MAIL_SMTPPORT, settings.getProperty( "mail.smtp.port", "25" ).trim() );
            config.put( ConfigKey.MAIL_AUTHENTICATION, user.isEmpty() ? "0" : "1" );
            config.put( ConfigKey.MAIL_USER, user );
            config.put( ConfigKey.MAIL_PASSWORD, settings.getProperty( "mail.smtp.password", "" ) );
            String encryption = settings.getProperty( "mail.smtp.encryption", "" ).trim();
            config.put( ConfigKey.MAIL_ENCRYPTION, encryption.isEmpty() ? "NONE" : encryption );
            config.put( ConfigKey.MAIL_SENDER, settings.getProperty( "mail.sender", "" ).trim() );
        }
        String imap = settings.getProperty( "mail.imap.host", "" ).trim();
        if( !imap.isEmpty() ) {
            EmailAccount account = new EmailAccount();
            account.setProtocol( "IMAP" );
            account.setHost( imap );
            account.setPort( settings.getProperty( "mail.imap.port", "143" ).trim() );
            account.setSSL( Boolean.parseBoolean( settings.getProperty( "mail.imap.ssl", "false" ).trim() ) );
            account.setAccount( settings.getProperty( "mail.imap.user", "" ).trim() );
            account.setPasswordDecoded( settings.getProperty( "mail.imap.password", "" ) );
            account.setFrom( settings.getProperty( "mail.sender", "" ).trim() );
            EmailAccountList accounts = new EmailAccountList();
            accounts.add( account );
            config.put( HDConfigKeys.MAIL_ACCOUNTS, accounts.toString() );
        }
    }

    /**
     * As the platform's setup does: the database (missing, empty, at another release, or at this release with rows or
     * types of the structure file missing) is brought to the current structure by the registered
     * {@link DBUpdateBackdoor}, at every start; the update changes only what differs.
     */
    private static void updateDatabaseIfNeeded( ServerPluginManager spm )
    {
        DatabaseConfigInfo hds = DatabaseConfigInfoList.valueOf( ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS ) )
                                                       .get( ServerUtilities.HELPDESK_DB );
        int release = -1;
        try( Connection con = DriverManager.getConnection( hds.getUrl(), hds.getUser(), hds.getDecodedPassword() );
                        Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT * FROM tblOptionen" ) ) {
            if( rs.next() ) {
                release = rs.getInt( "Release" );
            }
        } catch( Exception e ) {
            LOG.info( "The database can not be read (" + e.getMessage() + ")" );
        }
        LOG.info( "Database release " + release + ", the server needs " + ServerUtilities.getCurrentRelease() + ": updating the database" );
        try {
            spm.getSingleInstance( DBUpdateBackdoor.class ).updateDB( hds, null, null, null );
        } catch( Exception e ) {
            LOG.error( e );
        }
    }

    /**
     * Serves the registered servlets, web API extensions and service methods on 127.0.0.1.
     */
    private static Server serve( ServerPluginManager spm, int port, String masterPassword ) throws Exception
    {
        Server server = new Server( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        EnumSet<DispatcherType> requests = EnumSet.of( DispatcherType.REQUEST );
        context.addFilter( new FilterHolder( new BasicAuthFilter( masterPassword ) ), "/*", requests );
        for( Filter filter : spm.get( Filter.class ) ) {
            context.addFilter( new FilterHolder( filter ), "/*", requests );
        }
        List<PluginServlet> servlets = spm.get( PluginServlet.class );
        servlets.add( new HostServlet( "/api" ) {
            @Override
            public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
            {
                if( !LoginManager.forceLogin( req, resp ) ) {
                    return;
                }
                List<String> tokens = PathTokenizer.convertPathToTokens( rawPathInfo( req ) );
                WebAPIExtension<?> extension = tokens.isEmpty() ? null
                                : spm.getSingleInstanceByName( WebAPIExtension.class, tokens.get( 0 ), true );
                if( extension == null ) {
                    resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                    return;
                }
                extension.dispatch( req, resp, tokens.subList( 1, tokens.size() ), false );
            }
        } );
        servlets.add( new HostServlet( "/service" ) {
            @Override
            public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
            {
                if( !LoginManager.forceLogin( req, resp ) ) {
                    return;
                }
                List<String> tokens = PathTokenizer.convertPathToTokens( rawPathInfo( req ) );
                List<ServiceMethod<?, ?>> methods = new ArrayList<>();
                spm.get( ServiceMethod.class ).forEach( methods::add );
                // the configuration application's own methods
                methods.addAll( spm.getSingleInstance( ConfigAngularApplicationServlet.class ).getServiceMethods() );
                for( ServiceMethod<?, ?> method : methods ) {
                    if( "POST".equals( req.getMethod() ) && tokens.size() == 1 && tokens.get( 0 ).equals( method.getMethodName() ) ) {
                        try( InputStream in = req.getInputStream() ) {
                            method.call( req, resp, new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                        }
                        return;
                    }
                }
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
        } );
        servlets.add( new HostServlet( "/config" ) {
            @Override
            public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
            {
                if( LoginManager.forceLogin( req, resp ) ) {
                    serveConfig( spm, req, resp );
                }
            }
        } );
        MultipartConfigElement multipart = new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) );
        for( PluginServlet servlet : servlets ) {
            ServletHolder holder = new ServletHolder( new PluginServletAdapter( servlet ) );
            holder.getRegistration().setMultipartConfig( multipart );
            String path = servlet.getPathSpec();
            context.addServlet( holder, path.endsWith( "/*" ) ? path : path + "/*" );
        }
        server.setHandler( context );
        server.start();
        return server;
    }

    /**
     * The part of the platform's configuration engine that reads and saves a configuration page through the registered
     * structure providers. GET /config lists the pages; GET /config/&lt;page&gt;[?advanced=true] gives the groups of
     * the page with their categories, property groups, properties and conditions; POST /config/&lt;page&gt; with a
     * JSON object of changed values validates the page's categories (advanced ones too) that a changed key belongs to
     * and each row of a changed list as the values of its row dialog and, without an invalid value, saves each value
     * through the providers (a value no provider handles goes into the configuration as it is); POST
     * /config/&lt;page&gt;/action/&lt;action&gt; runs an action with the changed values. Saves answer the messages,
     * actions the messages and the changed values as the action left them.
     */
    private static void serveConfig( ServerPluginManager spm, HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        List<String> tokens = PathTokenizer.convertPathToTokens( rawPathInfo( req ) );
        Properties changed = new Properties();
        if( "POST".equals( req.getMethod() ) ) {
            try( InputStream in = req.getInputStream() ) {
                Map<?, ?> values = new Json().fromJson( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
                if( values != null ) {
                    putAll( changed, values );
                }
            }
        }
        // after the body, which a form content type would else give to the parameters; a save sees all categories
        boolean advanced = "POST".equals( req.getMethod() ) || Boolean.parseBoolean( req.getParameter( "advanced" ) );
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), changed, req.getLocale() );
        // the page as it is saved: the changed values are checked and saved, not shown
        ConfigStructureSettings stored = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), new Properties(), req.getLocale() );
        List<ConfigStructureProvider> providers = spm.get( ConfigStructureProvider.class );
        Map<String, ConfigGroup> groups = new LinkedHashMap<>();
        for( String key : PLATFORM_CONFIG_GROUPS ) {
            groups.put( key, new ConfigGroup( 0, key, key ) );
        }
        for( ConfigStructureProvider provider : providers ) {
            Set<ConfigGroup> added = new LinkedHashSet<>();
            provider.addGroupsTo( added, advanced, settings );
            added.forEach( group -> groups.putIfAbsent( group.getKey(), group ) );
        }
        ConfigStructure structure = () -> new ArrayList<>( groups.values() );
        List<ConfigPage> pages = new ArrayList<>();
        for( ConfigPage page : spm.get( ConfigPage.class ) ) {
            pages.add( page );
            pages.addAll( page.getChildren( structure ) );
        }
        Object answer;
        if( tokens.isEmpty() ) {
            List<Map<String, Object>> list = new ArrayList<>();
            for( ConfigPage page : pages ) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "key", page.getPageKey() );
                entry.put( "parent", page.getParentKey() );
                entry.put( "name", page.getShortDisplayName() );
                entry.put( "allowed", page.isAccessAllowed() );
                entry.put( "groups", page.getIncludedConfigGroups( structure ) );
                list.add( entry );
            }
            answer = list;
        } else {
            ConfigPage page = pages.stream().filter( p -> p.getPageKey().equals( tokens.get( 0 ) ) ).findFirst().orElse( null );
            if( page == null ) {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            if( !page.isAccessAllowed() ) {
                resp.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
            }
            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            List<Map<String, Object>> read = new ArrayList<>();
            Set<String> categoryKeys = new LinkedHashSet<>(); // the categories of the changed keys
            Map<String, ConfigRowAction[]> rowActions = new LinkedHashMap<>(); // of the changed lists
            for( String groupKey : page.getIncludedConfigGroups( structure ) ) {
                Set<ConfigCategory> categories = new LinkedHashSet<>();
                providers.forEach( provider -> provider.addCategoriesTo( categories, groupKey, advanced, stored ) );
                List<Map<String, Object>> categoryList = new ArrayList<>();
                for( ConfigCategory category : categories ) {
                    if( tokens.size() > 1 ) {
                        continue; // an action reads no properties
                    }
                    Set<ConfigPropertyGroup> propertyGroups = new LinkedHashSet<>();
                    providers.forEach( provider -> provider.addPropertyGroupsTo( propertyGroups, category.getKey(), advanced, stored ) );
                    List<Map<String, Object>> propertyGroupList = new ArrayList<>();
                    for( ConfigPropertyGroup propertyGroup : propertyGroups ) {
                        Set<ConfigProperty> properties = new LinkedHashSet<>();
                        providers.forEach( provider -> provider.addPropertiesTo( properties, propertyGroup.getKey(), advanced, stored ) );
                        for( ConfigProperty property : properties ) {
                            if( changed.containsKey( property.getKey() ) ) {
                                categoryKeys.add( category.getKey() );
                                if( property instanceof ItemListConfigProperty ) {
                                    rowActions.put( property.getKey(), ((ItemListConfigProperty)property).getRowActions() );
                                }
                            }
                        }
                        propertyGroupList.add( Map.of( "propertyGroup", propertyGroup, "properties", properties ) );
                    }
                    List<ConfigConditionAction> conditions = new ArrayList<>();
                    providers.forEach( provider -> provider.addConditionsTo( conditions, category.getKey(), advanced, stored ) );
                    categoryList.add( Map.of( "category", category, "propertyGroups", propertyGroupList, "conditions", conditions ) );
                }
                read.add( Map.of( "group", groups.get( groupKey ), "categories", categoryList ) );
            }
            if( tokens.size() == 3 && "action".equals( tokens.get( 1 ) ) && "POST".equals( req.getMethod() ) ) {
                providers.forEach( provider -> provider.action( tokens.get( 2 ), messages, settings ) );
                answer = Map.of( "messages", messages, "values", changed );
            } else if( tokens.size() == 1 && "POST".equals( req.getMethod() ) ) {
                for( String category : categoryKeys ) {
                    providers.forEach( provider -> provider.validate( category, messages, new ArrayList<>(), settings ) );
                }
                // each row of a changed list as the values of its row dialog
                rowActions.forEach( ( key, actions ) -> {
                    for( Object row : new Json().fromJson( changed.getProperty( key ), List.class ) ) {
                        Properties values = new Properties();
                        putAll( values, (Map<?, ?>)row );
                        ConfigStructureSettings rowSettings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), values, req.getLocale() );
                        for( ConfigRowAction action : actions ) {
                            providers.forEach( provider -> provider.validate( action.getCategory().getKey(), messages, new ArrayList<>(), rowSettings ) );
                        }
                    }
                } );
                if( messages.stream().noneMatch( msg -> msg.getType() == ConfigValidationMsg.Type.Invalid ) ) {
                    for( String key : changed.stringPropertyNames() ) {
                        boolean saved = false;
                        for( ConfigStructureProvider provider : providers ) {
                            saved |= provider.save( key, changed.getProperty( key ), settings ) != SaveState.NONE;
                        }
                        if( !saved ) {
                            settings.save( key, changed.getProperty( key ) );
                        }
                    }
                }
                answer = messages;
            } else if( tokens.size() == 1 ) {
                answer = read;
            } else {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
        }
        resp.setContentType( "application/json" );
        resp.setCharacterEncoding( "UTF-8" );
        resp.getWriter().write( new Json().toJson( answer ) );
    }

    /**
     * Puts the values of a JSON object into the properties, other than texts as JSON.
     */
    private static void putAll( Properties properties, Map<?, ?> values )
    {
        values.forEach( ( key, value ) -> properties.setProperty( String.valueOf( key ), value instanceof String ? (String)value : new Json().toJson( value ) ) );
    }

    /**
     * @return the path after the servlet path, still URL encoded
     */
    private static String rawPathInfo( HttpServletRequest req )
    {
        return req.getRequestURI().substring( req.getContextPath().length() + req.getServletPath().length() );
    }

    /**
     * A servlet of the host: the web API and the service methods.
     */
    private abstract static class HostServlet implements PluginServlet
    {
        private final String path;

        HostServlet( String path )
        {
            this.path = path;
        }

        @Override
        public String getPathSpec()
        {
            return path;
        }

        @Override
        public void init( ServletConfig config )
        {
            // nothing to do
        }

        @Override
        public void destroy()
        {
            // nothing to do
        }
    }

    /**
     * Serves a plug-in servlet with the client's locale for the thread; a refused access asks for a login or is
     * forbidden.
     */
    private static class PluginServletAdapter extends HttpServlet
    {
        private final PluginServlet servlet;

        PluginServletAdapter( PluginServlet servlet )
        {
            this.servlet = servlet;
        }

        @Override
        public void init( ServletConfig config ) throws ServletException
        {
            super.init( config );
            servlet.init( config );
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
        {
            ClientLocale.setThreadLocale( req.getLocale() );
            try {
                servlet.service( req, resp );
            } catch( AccessDeniedException e ) {
                // no login: ask for one; a login without the permission: forbidden
                if( LoginManager.forceLogin( req, resp ) && !resp.isCommitted() ) {
                    resp.sendError( HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
                }
            } finally {
                ClientLocale.setThreadLocale( null );
            }
        }

        @Override
        public void destroy()
        {
            servlet.destroy();
        }
    }

    /**
     * Checks the HTTP basic authentication of a request and sets the request, the login and the current user of the
     * thread for its time. A request without credentials goes on without a login; wrong credentials get 401.
     */
    private static class BasicAuthFilter implements Filter
    {
        private final String masterPassword;

        BasicAuthFilter( String masterPassword )
        {
            this.masterPassword = masterPassword;
        }

        @Override
        public void init( FilterConfig filterConfig )
        {
            // nothing to do
        }

        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
        {
            HttpServletRequest req = (HttpServletRequest)request;
            GUID accountID = null;
            LoginProcessor login = null;
            String header = req.getHeader( "Authorization" );
            if( header != null && header.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
                String credentials;
                try {
                    credentials = new String( Base64.getDecoder().decode( header.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
                } catch( IllegalArgumentException e ) {
                    credentials = "";
                }
                int colon = credentials.indexOf( ':' );
                LoginSettings settings = colon < 0 ? null : check( credentials.substring( 0, colon ), credentials.substring( colon + 1 ) );
                if( settings != null ) {
                    // the master account has its fixed id also before the user manager has stored it
                    UserAccount account = "master".equals( settings.getLoginSource() ) ? null
                                    : UserManager.getInstance().findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
                    accountID = account != null ? account.getID() : "master".equals( settings.getLoginSource() ) ? UserManager.MASTER_ACCOUNT_ID : null;
                }
                if( accountID == null ) {
                    LoginManager.forceLogin( req, (HttpServletResponse)response );
                    return;
                }
                login = new LoginProcessor( settings.getLoginSource(), settings.getLoginID(), accountID );
            }
            SessionStore.setHttpServletRequest( req );
            LoginProcessor.setCurrent( login );
            try( UserAccountScope scope = UserAccountScope.create( accountID ) ) {
                if( accountID != null ) {
                    loggedIn( req.getSession( true ), accountID, login );
                }
                chain.doFilter( request, response );
            } finally {
                LoginProcessor.setCurrent( null );
                SessionStore.setHttpServletRequest( null );
            }
        }

        @Override
        public void destroy()
        {
            // nothing to do
        }

        /**
         * @return the login that the name and password match, null if none
         */
        private LoginSettings check( String name, String password )
        {
            if( "master".equalsIgnoreCase( name ) ) {
                boolean ok = !masterPassword.isEmpty() && MessageDigest.isEqual( masterPassword.getBytes( StandardCharsets.UTF_8 ),
                                                                                 password.getBytes( StandardCharsets.UTF_8 ) );
                return ok ? new LoginSettings( "master", "Master", null ) : null;
            }
            UserAccount account = UserManager.getInstance().findActiveUserAccount( "product", name );
            if( account == null ) {
                return null;
            }
            byte[] hash = sha256Hex( password ).getBytes( StandardCharsets.UTF_8 );
            for( LoginSettings settings : account.getLoginSettingsFor( "product" ) ) {
                if( name.equalsIgnoreCase( settings.getLoginID() ) && settings.getLoginData() != null
                    && MessageDigest.isEqual( settings.getLoginData().toLowerCase().getBytes( StandardCharsets.UTF_8 ), hash ) ) {
                    return settings;
                }
            }
            return null;
        }

        /**
         * Tells the login listeners once per session, as soon as the account exists.
         */
        private static void loggedIn( HttpSession session, GUID accountID, LoginProcessor login )
        {
            if( accountID.equals( session.getAttribute( SESSION_LOGIN ) ) ) {
                return;
            }
            UserManager users = UserManager.getInstance();
            UserAccount account = users.getUserAccount( accountID );
            if( account == null ) {
                return;
            }
            session.setAttribute( SESSION_LOGIN, accountID );
            List<LoginListener> listeners = new ArrayList<>( ServerPluginManager.getInstance().get( LoginListener.class ) );
            if( users instanceof LoginListener ) {
                listeners.add( 0, (LoginListener)users );
            }
            for( LoginListener listener : listeners ) {
                try {
                    listener.userLoggedIn( account, login );
                } catch( RuntimeException e ) {
                    LOG.error( e );
                }
            }
        }

        private static String sha256Hex( String password )
        {
            try {
                return HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( password.getBytes( StandardCharsets.UTF_8 ) ) );
            } catch( NoSuchAlgorithmException e ) {
                throw new IllegalStateException( e );
            }
        }
    }

    /**
     * Opens "data:" URLs (RFC 2397): the media type, ";base64" or not, and the data after the comma.
     */
    private static final class DataUrlHandler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection( URL url )
        {
            String file = url.getFile();
            int comma = file.indexOf( ',' );
            String header = comma < 0 ? "" : file.substring( 0, comma );
            String body = comma < 0 ? "" : file.substring( comma + 1 );
            boolean base64 = header.endsWith( ";base64" );
            byte[] data = base64 ? Base64.getMimeDecoder().decode( body ) : URLDecoder.decode( body, StandardCharsets.UTF_8 ).getBytes( StandardCharsets.UTF_8 );
            String type = base64 ? header.substring( 0, header.length() - ";base64".length() ) : header;
            return new URLConnection( url ) {
                @Override
                public void connect()
                {
                    connected = true;
                }

                @Override
                public String getContentType()
                {
                    return type.isEmpty() ? "text/plain" : type;
                }

                @Override
                public long getContentLengthLong()
                {
                    return data.length;
                }

                @Override
                public InputStream getInputStream()
                {
                    return new ByteArrayInputStream( data );
                }
            };
        }
    }
}
