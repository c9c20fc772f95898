// Stand-in for the platform's com.inet.config.ConfigurationManagerImpl, written from its callers in this tree.
package com.inet.config;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the configurations of a scope are stored.
 */
public class ConfigurationManagerImpl {

    /**
     * @param scope the scope
     * @return true if the configurations of this scope can be written
     */
    public static boolean isWriteable( int scope ) {
        if( ConfigurationManager.getScopeName( scope ) == null ) {
            return false;
        }
        Path dir = ConfigurationManager.getScopeFolder( scope ).toAbsolutePath();
        while( dir != null && !Files.exists( dir ) ) {
            dir = dir.getParent();
        }
        return dir != null && Files.isDirectory( dir ) && Files.isWritable( dir );
    }
}
