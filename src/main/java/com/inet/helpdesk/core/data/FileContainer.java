package com.inet.helpdesk.core.data;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Container class for the file import
 */
public class FileContainer
{
    private final String name;

    private final String path;

    /**
     * Kept as a provider so that each getInputStream call can open a fresh stream instead of
     * sharing one that has already been consumed.
     */
    private final InputStreamProvider inputStreamProvider;

    /**
     * new instance
     * 
     * @param name name
     * @param path path
     * @param inputStreamProvider inputStreamProvider
     */
    public FileContainer( @Nonnull String name, @Nonnull String path, @Nonnull InputStreamProvider inputStreamProvider )
    {
        this.name = name;
        this.path = path;
        this.inputStreamProvider = inputStreamProvider;
    }

    /**
     * new instance
     * 
     * @param persistenceEntry persistenceEntry
     */
    public FileContainer( @Nonnull PersistenceEntry persistenceEntry )
    {
        // The lambda defers opening the stream until it is needed and keeps a reference to the
        // persistence entry for the lifetime of this container.
        this( persistenceEntry.getName(), persistenceEntry.getPath(), () -> persistenceEntry.getInputStream() );
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the input stream
     * @throws IOException if anything failed
     */
    public InputStream getInputStream() throws IOException
    {
        // Every call opens a new stream, and the caller must close it.
        return inputStreamProvider.getInputStream();
    }

    /**
     * Interface to provide a input stream
     */
    public interface InputStreamProvider
    {
        /**
         * @return the input stream
         * @throws IOException if anything failed
         */
        public InputStream getInputStream() throws IOException;
    }

}
