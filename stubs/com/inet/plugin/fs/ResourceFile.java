// Stand-in for the platform's com.inet.plugin.fs.ResourceFile, written from its callers in this tree.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file that a plug-in delivers.
 */
public class ResourceFile
{
    private final File file;

    /**
     * @param file the file on disk
     */
    public ResourceFile( File file )
    {
        this.file = file;
    }

    /**
     * @return the file name
     */
    public String getName()
    {
        return file.getName();
    }

    /**
     * @return true if the file exists
     */
    public boolean exists()
    {
        return file.isFile();
    }

    /**
     * @return the length in bytes
     */
    public long length()
    {
        return file.length();
    }

    /**
     * @return the time of the last modification in milliseconds
     */
    public long lastModified()
    {
        return file.lastModified();
    }

    /**
     * @return a new stream of the content
     * @throws IOException if the file can not be read
     */
    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream( file );
    }
}
