// Stand-in for the platform's com.inet.persistence.PersistenceEntry, written from its callers in this tree.
package com.inet.persistence;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Stream;

/**
 * A file or folder in the {@link Persistence}. It need not exist.
 */
public interface PersistenceEntry {

    /**
     * @return the last part of the path
     */
    String getName();

    /**
     * @return the full path of the entry
     */
    String getPath();

    /**
     * @return true if there is a file or folder
     */
    boolean exists();

    /**
     * The entry below this one.
     * @param path the relative path with "/" between the parts
     * @return the entry
     * @throws IllegalArgumentException if the path leaves the store
     */
    PersistenceEntry resolve( String path );

    /**
     * @return the entries directly below this one, by name; empty if there are none
     */
    List<PersistenceEntry> getChildren();

    /**
     * All files below this entry, at any depth, whose name matches the pattern.
     * @param pattern a glob such as "*.png"
     * @return the files
     */
    Stream<PersistenceEntry> walk( String pattern );

    /**
     * @return a new stream of the content, or null if there is no such file
     */
    InputStream getInputStream();

    /**
     * Replaces the content; missing folders above are created.
     * @return the stream to write the new content to
     */
    OutputStream getOutputStream();

    /**
     * Deletes the file, or the folder with everything in it.
     */
    void deleteValue();

    /**
     * @return a URL to read the content
     */
    URL toURL();
}
