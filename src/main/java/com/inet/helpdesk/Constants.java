package com.inet.helpdesk;

/**
 * Some global constants, mostly for release management
 *
 */
public class Constants
{
    /**
     * The version of the helpdesk
     */
    public static final String VERSION = "21.10.280";

    /**
     * The date of the last release.
     */
    public static final String CURRENT_RELEASE = "2022-01-20";

    /**
     * Database version.
     */
    public static final int CURRENT_DB_RELEASE = 252;


    /**
     * Key for accessing the messages concerning the GrabAccess button.
     */
    public static final char BUTTON_KEY_GRABACCESS = 1;

    /**
     * Key for accessing the messages concerning the start process button.
     */
    public static final char BUTTON_KEY_PROCESS = 2;

    /**
     * checks if the given version has the same major and minor version as the current helpdesk version
     * @param version to check
     * @return true, if its the same major and minor version
     */
    public static boolean isValidVersion(String version)
    {
        // Not replaced by scriptlet
        if( CURRENT_RELEASE.startsWith( "${" ) || version.startsWith( "${" ) )
        {
            // A version string still holding an unreplaced "${" placeholder cannot be compared, so
            // it is accepted as matching.
            return true;
        }
        else
        {
            // Extract the major and minor version numbers
            // Actually just compare the first two version fields.
            int pos1 = VERSION.indexOf( '.' );
            // Position of the second dot; the prefix before it is "major.minor", e.g. "21.10.280"
            // gives "21.10".
            int pos2 = VERSION.indexOf( '.', pos1 + 1 );
            int pos3 = version.indexOf( '.' );
            int pos4 = version.indexOf( '.', pos3 + 1 );
            // A version with fewer than two dots has no comparable prefix and is rejected.
            if( pos2 != -1 && pos4 != -1 )
            {
                String pVersion = VERSION.substring( 0, pos2 );
                String pCheckversion = version.substring( 0, pos4 );
                // Exact string comparison, so "21.1.5" does not match "21.10.280".
                return pVersion.equals( pCheckversion );
            }
            else
            {
                return false;
            }
        }
    }
}
