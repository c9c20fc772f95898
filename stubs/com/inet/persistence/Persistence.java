// Stand-in for the platform's com.inet.persistence.Persistence, written from its callers in this tree.
package com.inet.persistence;

import java.nio.file.Paths;

import com.inet.persistence.file.FilePersistence;

/**
 * The store of the server's data files. Here it is always a {@link FilePersistence} on the data folder named
 * by the system property "helpdesk.datadir" (default: the folder "data" in the working directory).
 */
public abstract class Persistence {

    private static volatile Persistence instance;

    /**
     * @return the store, created on first use
     */
    public static Persistence getInstance() {
        if( instance == null ) {
            synchronized( Persistence.class ) {
                if( instance == null ) {
                    String dir = System.getProperty( "helpdesk.datadir" );
                    instance = new FilePersistence( Paths.get( dir == null || dir.trim().isEmpty() ? "data" : dir ).toAbsolutePath().normalize() );
                }
            }
        }
        return instance;
    }

    /**
     * The entry at the given path, which need not exist yet.
     * @param path the path with "/" between the parts, relative to the root; "" for the root
     * @return the entry
     * @throws IllegalArgumentException if the path leaves the store
     */
    public abstract PersistenceEntry resolve( String path );
}
