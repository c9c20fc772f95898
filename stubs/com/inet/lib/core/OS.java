// Stand-in for the platform's com.inet.lib.core.OS, written from its callers in this tree.
package com.inet.lib.core;

import java.util.Locale;

/**
 * The operating system this runs on.
 */
public class OS {

    private static final String NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return NAME.startsWith( "windows" );
    }

    /**
     * @return true on macOS
     */
    public static boolean isMac() {
        return NAME.startsWith( "mac" );
    }
}
