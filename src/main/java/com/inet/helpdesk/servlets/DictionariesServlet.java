/*
 * Serves spellchecking dictionary files to the client under /dictionaries. A path containing
 * /custom/ selects a custom dictionary from a configured folder below the application data
 * location, chosen by the language code at the end of the path, with an empty text reply if no
 * such file exists. Any other path is served from ../Client/dictionaries only when it has an
 * allowed extension and no "..". Every remaining case reaches the final send with no file chosen.
 */
package com.inet.helpdesk.servlets;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This serves as provider of the client spellchecking files
 */
public class DictionariesServlet extends HttpServlet implements PluginServlet
{
    
    /**
     * Checked with endsWith, and only for non-custom paths.
     */
    private static final String[] ALLOWED_EXTENSIONS = new String[]{".cnf", ".txt", ".bin", ".properties"};

    /**
     * Read again on each custom request, so the folder is resolved at request time.
     */
    private ConfigValue<String> CUSTOM_DICT_LOCATION = new ConfigValue<String>( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION );
    
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/dictionaries";
    }

    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="the file name comes not from the user")
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        String path = req.getPathInfo();
        File file = null;
        if( path != null )
        {
            if( req.getPathInfo().contains( "/custom/" ) )
            {
                // the client requested the custom dictionary data
                // 1. parse the client locale
                String lang = req.getPathInfo().substring( req.getPathInfo().lastIndexOf( '/' ) + 1 );
                boolean firstTryDefaultLocale = false;
                // The comparison uses the bare code, before the underscore is added below.
                if( Locale.getDefault().getLanguage().equals( lang ) )
                {
                    firstTryDefaultLocale = true;
                }
                // An empty code stays empty, so "de" leads to custom_de.txt and "" leads to
                // custom.txt.
                if( lang.length() > 0 )
                {
                    lang = "_" + lang;
                }
                // 2. find the custom dictionary resource
                String dictLocation = CUSTOM_DICT_LOCATION.get();
                Path appDataLocation = AppDataLocation.getBaseLocationPath();
                File dictDir = appDataLocation.resolve( dictLocation ).toFile();
                
                // For the default language, e.g. "de", custom.txt is tried first and custom_de.txt
                // only if custom.txt is missing.
                if( firstTryDefaultLocale )
                {
                    // if the client language equals the default locale, then the custom.txt is the default
                    // we will use this version first if possible
                    file = new File( dictDir, "custom.txt" );
                    if( !file.exists() )
                    {
                        file = new File( dictDir, "custom" + lang + ".txt" );
                    }
                }
                else
                {
                    // use the client specific custom dictionary as first priority
                    file = new File( dictDir, "custom" + lang + ".txt" );
                }
                // A missing custom file is not an error: the client gets a zero-length text/plain
                // reply stamped with the current time.
                if( !file.exists() )
                {
                    // no custom dict found, return an empty file
                    ServletUtils.sendStaticContent( "text/plain", System.currentTimeMillis(), 0, new ByteArrayInputStream(new byte[0]), req, res );
                    return;
                }
            }
            else
            {
                // The first matching extension sends the file and returns; a path with ".." or
                // another extension leaves file null and falls through.
                for( String ext : ALLOWED_EXTENSIONS )
                {
                    if( path.endsWith( ext ) && !path.contains( ".." ) )
                    {
                        file = new File( new File( "../Client/dictionaries" ), path );
                        ServletUtils.sendStaticContent( file, req, res );
                        return;
                    }
                }
            }
        }
        
        // Reached for a found custom dictionary, or with file still null when the path is missing
        // or was rejected above.
        ServletUtils.sendStaticContent( file, req, res );
    }
}
