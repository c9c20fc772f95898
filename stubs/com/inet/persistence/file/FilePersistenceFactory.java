// Stand-in for the platform's com.inet.persistence.file.FilePersistenceFactory, written from its callers in this tree.
package com.inet.persistence.file;

/**
 * Helpers for names of entries in a {@link FilePersistence}.
 */
public class FilePersistenceFactory {

    /**
     * Makes a name usable as a file name: characters that file systems do not allow are replaced with "_".
     * @param name the name
     * @param allowSlash true if "/" may stay, to separate folders
     * @return the usable name
     */
    public static String normalizeName( String name, boolean allowSlash ) {
        StringBuilder builder = new StringBuilder( name.length() );
        for( int i = 0; i < name.length(); i++ ) {
            char c = name.charAt( i );
            boolean bad = c < 32 || "\\:*?\"<>|".indexOf( c ) >= 0 || (c == '/' && !allowSlash);
            builder.append( bad ? '_' : c );
        }
        return builder.toString();
    }
}
