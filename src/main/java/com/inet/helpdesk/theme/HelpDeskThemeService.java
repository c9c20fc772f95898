package com.inet.helpdesk.theme;

import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.ReflectionThemeService;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

/**
 * Special helpdesk and helpdesk remote theme service.
 */
public class HelpDeskThemeService extends ReflectionThemeService
{

    /**
     * Used both as the service app key and as the name of the main theme resource.
     */
    private final static String THEME_APP_KEY = "helpdesk";

    /**
     * Created lazily under the class lock in getInstance; a failed construction leaves it null so
     * the next call retries.
     */
    private static HelpDeskThemeService instance;

    /**
     * Creates the theme service for the given application key.
     * 
     * @param appKey the application key of the theme
     * @throws Throwable if the theme service can not be created
     */
    private HelpDeskThemeService( String appKey ) throws Throwable
    {
        super( appKey, true );
    }

    /**
     * Hold instance of theme service.
     * 
     * @return Instance of theme service
     * @throws Throwable if the theme service can not be created
     */
    public synchronized static HelpDeskThemeService getInstance() throws Throwable
    {
        if( instance == null )
        {
            instance = new HelpDeskThemeService( THEME_APP_KEY );
        }
        return instance;
    }

    /**
     * Register theme resources for ServerPluginManager.
     * 
     * @param spm active ServerPluginManager
     * @throws Throwable if the theme resources can not be created
     */
    public static void registerResources( ServerPluginManager spm ) throws Throwable
    {
        // ThemeResource is loaded reflectively from the theme class loader, so this class needs no
        // compile-time dependency on it.
        ClassLoader themeClassloader = getThemeClassloader();
        Class themeResourceClass = themeClassloader.loadClass( "com.inet.shared.plugins.theme.server.ThemeResource" );
        Constructor themeResourceConstructor = themeResourceClass.getConstructor( String.class, URL.class );
        URL resource = HelpDeskThemeService.class.getResource( "css/helpdesk.less" );
        spm.register( themeResourceClass, themeResourceConstructor.newInstance( THEME_APP_KEY, resource ) );

        URL remoteResource = HelpDeskThemeService.class.getResource( "css/helpdeskremote.less" );
        // Two resources are registered under "remotegui", the main stylesheet and its sprite
        // sheet.
        spm.register( themeResourceClass, themeResourceConstructor.newInstance( "remotegui", remoteResource ) );
        URL spritesResource = HelpDeskThemeService.class.getResource( "css/helpdeskremote_sprites.less" );
        spm.register( themeResourceClass, themeResourceConstructor.newInstance( "remotegui", spritesResource ) );
    }

    /**
     * Write correct css file to response.
     */
    @Override
    public boolean serveDefaultTheme( HttpServletResponse response ) throws Throwable
    {
        // getClass() resolves relative to the runtime class's package, which differs from
        // serveDefaultCss if this class is subclassed.
        URL resource = getClass().getResource( "css/helpdesk.css" );
        // If the stylesheet is not on the classpath, resource is null and openStream throws a
        // NullPointerException.
        try(InputStream resourceStream = resource.openStream() )
        {
            IOFunctions.copyData(resourceStream, response.getOutputStream());
        }
        // Always true; failures surface as exceptions, not false.
        return true;
    }

    /**
     * Write correct css file to response.
     * @param response the response to write the css to
     * @return true if css was delivered
     * @throws Throwable if loading stylesheets fails
     */
    public static boolean serveDefaultCss( HttpServletResponse response ) throws Throwable
    {
        URL resource = HelpDeskThemeService.class.getResource( "css/helpdesk.css" );
        try(InputStream resourceStream = resource.openStream() )
        {
            IOFunctions.copyData(resourceStream, response.getOutputStream());
        }
        return true;
    }
}
