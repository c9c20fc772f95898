// Stand-in for the platform's com.inet.cache.internal.HardDiskExternalDataWriterFactory, written from its callers in this tree.
package com.inet.cache.internal;

import java.io.File;

/**
 * Where caches put data on disk that does not fit into memory.
 */
public class HardDiskExternalDataWriterFactory {

    /**
     * @return the folder for cache data on disk: the temporary folder of the system
     */
    public static File getDefaultDir() {
        return new File( System.getProperty( "java.io.tmpdir" ) );
    }

    /**
     * The space that can be used on the disk of the given folder.
     * @param dir the folder; if it does not exist, the nearest folder above it that does
     * @return the free bytes, 0 if unknown
     */
    public static long freeSpace( File dir ) {
        File existing = dir.getAbsoluteFile();
        while( existing != null && !existing.exists() ) {
            existing = existing.getParentFile();
        }
        return existing == null ? 0 : existing.getUsableSpace();
    }
}
