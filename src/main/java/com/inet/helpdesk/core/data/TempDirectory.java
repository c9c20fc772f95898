package com.inet.helpdesk.core.data;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Container class for needed temporary directories that are created on server startup.
 * Temp directories are created within a parent that is determined via the
 * {@link Files#createTempDirectory(String, java.nio.file.attribute.FileAttribute...)
 * javaTempDir} mechanism.
 * In particular this means that on Unix systems it may be the same directory as
 * &quot;/tmp&quot;.
 */
public class TempDirectory
{

    /**
     * Must be declared before the two directory constants below, because static fields initialize
     * in textual order and they resolve against this parent.
     */
    private static final Path ATTACHMENTS_TEMP_PARENTDIR = createTempAttachmentsParentDir();

    /**
     * Name for the temporary directory storing Attachments
     * @see #ATTACHMENTS_TEMP
     */
    public static final String ATTACHMENTS_TEMP_DIRNAME = "Attachments_Temp";

    /**
     * Temporary directory {@link #ATTACHMENTS_TEMP_DIRNAME}
     */
    public static final Path ATTACHMENTS_TEMP = createDir( ATTACHMENTS_TEMP_PARENTDIR, ATTACHMENTS_TEMP_DIRNAME );

    /**
     * Temporary directory for buffered attachments
     */
    public static final Path ATTACHMENTS_PUFFER = createDir( ATTACHMENTS_TEMP_PARENTDIR, "Attachments_Puffer" );

    /**
     * Creates a parent directory whose name contains the name of the current configuration,
     * or a timestamp if the configuration has scope 4.
     * @return Path to the parent
     */
    private static Path createTempAttachmentsParentDir()
    {
        try
        {
            // Creates and then deletes a throwaway directory only to learn where the platform temp
            // directory is.
            Path dirInTempDir = Files.createTempDirectory( "" );
            Path tempDir = dirInTempDir.getParent();
            Files.deleteIfExists( dirInTempDir );
            Configuration cfg = ConfigurationManager.getInstance().getCurrent();
            String configName;
            // Scope 4 configurations get a time-based name, so each run uses its own parent
            // directory instead of one shared by configuration name.
            if( cfg.getScope() == 4 )
            {
                configName = "TempConfig" + String.valueOf( System.currentTimeMillis() );
            }
            else
            {
                configName = cfg.getName();
            }
            String parentDirName = "i-net HelpDesk Attachments (" + configName + ")";
            Path parentDir = tempDir.resolve( parentDirName );
            // createDirectories does not fail if the directory already exists, so a restart with
            // the same configuration reuses it.
            return Files.createDirectories( parentDir );
        }
        catch( IOException ex )
        {
            // Rethrown unchecked because this runs in a static initializer. A failure there makes
            // the class unusable.
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * Creates a directory with the given name within the given parent dir
     * @param parentDir non-null parent directory
     * @param dirName name of the new directory
     * @return Path to the new directory
     */
    private static Path createDir( Path parentDir, String dirName )
    {
        try
        {
            // Creates any missing parent directories too, and succeeds if the directory already
            // exists.
            return Files.createDirectories( parentDir.resolve( dirName ) );
        }
        catch( IOException ex )
        {
            throw new UncheckedIOException( ex );
        }
    }

}
