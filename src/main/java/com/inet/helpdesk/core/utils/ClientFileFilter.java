package com.inet.helpdesk.core.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Diese Klasse implementiert einen filewalker welcher beim end client die richtigen dateien einliest.
 * 
 */
public class ClientFileFilter implements FilenameFilter
{
    private static final String[] BROWSER_CLIENT_FILE_TYPS = new String[]
        {
                ".php", ".aspx", ".cs", ".txt"
        };
    private static final String[] LOCALHOST_PORT2 = new String[]
        {
                "default.", "clientproxy."
        };

    private final String[] toUse;

    /**
     * Constructor.
     * 
     * @param browserClient <t>true</t> if we are at a browser client.
     * <t>false</t> if we are not.
     */
    public ClientFileFilter( boolean browserClient )
    {
        // The array reference chosen here also decides in accept whether names are matched by
        // suffix or by prefix.
        toUse = browserClient ? BROWSER_CLIENT_FILE_TYPS : LOCALHOST_PORT2;
    }


    /**
     * Checks the lower case name against the suffixes or prefixes of the String-Array (toUse)
     * that was set in the constructor.
     *
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept( File dir, String name )
    {
        for( int i = 0; i < this.toUse.length; i++ )
        {
            // Lowercasing makes the match case-insensitive; a pattern entry containing capitals
            // would never match.
            name = name.toLowerCase();
            // Compared by identity, not content, so toUse must always be one of the two static
            // arrays.
            if( this.toUse == BROWSER_CLIENT_FILE_TYPS && name.endsWith( this.toUse[i] ) )
            {
                return true;
            }
            if( this.toUse == LOCALHOST_PORT2 && name.startsWith( this.toUse[i] ) )
            {
                return true;
            }
        }
        return false;
    }

}
