package com.inet.helpdesk.core.utils;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class check the version of the sql files that create the databases.<br>
 * The versions are saved as numbers in the configuration.
 * 
 *
 */
@InternalApi
public class DatabaseVersionChecker
{
    /**
     * An empty or missing config value gives an empty map, so every key then counts as changed.
     */
    private static ConfigValue<DatabaseStructureValue> DATABASE_STRUCTURE_VERSIONS = new ConfigValue<DatabaseStructureValue>(
        HDConfigKeys.DATABASESTRUCTURE )
    {

        @Override
        protected DatabaseStructureValue convert( String strValue ) throws IllegalArgumentException
        {
            if( strValue == null || strValue.isEmpty() )
            {
                return new DatabaseStructureValue();
            }
            return (DatabaseStructureValue)new Json().fromJson( strValue, DatabaseStructureValue.class );
        }
    };

    /**
     * Compares the current crc32 with the saved version.<br>
     * The same database structures have the same crc32.
     * 
     * @param structureKey the key of the database structure. This key can be reset.
     * @param structureResource the resource that represent the database structure.
     * @return return true if the structure has changed.
     */
    public boolean isDatabaseStructureChanged( String structureKey, URL structureResource )
    {
        long currentCrc = getCRCFromResource( structureResource );

        long lastCrc = -1;

        Long longObj = DATABASE_STRUCTURE_VERSIONS.get().settings.get( structureKey );
        // -1 stands for never saved; a CRC32 value is always within 0 to 2^32-1, so it cannot
        // clash.
        lastCrc = longObj == null ? -1 : longObj.longValue();
        return lastCrc != currentCrc;
    }

    /**
     * Save the crc32 version of the database structure for the given key.
     * 
     * @param structureKey the key of the database structure. This key can be reset.
     * @param structureResource the resource that represent the database structure.
     */
    public void markDatabaseStructureChanged( String structureKey, URL structureResource )
    {
        long currentCrc = getCRCFromResource( structureResource );
        save( structureKey, currentCrc );
    }

    /**
     * Remove all database structure marker.
     */
    public void resetAllDatabaseStructureMarker()
    {
        // Clears the cached value and writes it back, so every structure counts as changed on the
        // next check.
        DATABASE_STRUCTURE_VERSIONS.get().settings.clear();
        ConfigurationManager.getInstance().getCurrent().put( //
            HDConfigKeys.DATABASESTRUCTURE.getKey(),
            new Json().toJson( DATABASE_STRUCTURE_VERSIONS.get() ) );
    }

    private void save( String structureKey, long currentCrc )
    {
        DATABASE_STRUCTURE_VERSIONS.get().settings.put( structureKey, Long.valueOf( currentCrc ) );
        ConfigurationManager.getInstance().getCurrent().put( //
            HDConfigKeys.DATABASESTRUCTURE.getKey(),
            new Json().toJson( DATABASE_STRUCTURE_VERSIONS.get() ) );
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only by the software created files will be read to calculate a CRC32.")
    private long getCRCFromResource( URL structureResource )
    {
        // On a read error the CRC of the bytes read so far is returned, so it differs from the
        // stored value and reports a change.
        CRC32 crc32 = new CRC32();
        // read the resource as byte array for CRC
        try (InputStream in = structureResource.openStream())
        {
            byte[] bytes = IOFunctions.readBytes( in );
            crc32.update( bytes );
        }
        catch( IOException e )
        {
            LogManager.getApplicationLogger().error( e );
        }

        return crc32.getValue();
    }

    @JsonData
    public static class DatabaseStructureValue
    {
        Map<String, Long> settings = new HashMap<>();
    }


    /**
     * Migrate old version saves to the new format.
     *
     */
    @InternalApi
    public static class DVCMigrator implements ConfigurationMigrator
    {
        public void migrate( Configuration config )
        {
            // Old format kept one file per key holding the CRC as decimal text; it is copied into
            // the config and then deleted.
            for( String structureKey: new String[] { "knowledgebase", "push" } )
            {
                // Assumes the persistence is file based; any other kind fails the cast.
                Path kb = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder()
                    .resolve( String.format( "AllUsers/databasestructure/%s.long", structureKey ) );
                if( Files.isRegularFile( kb ) )
                {
                    try
                    {
                        Long crc = Long.valueOf( new String( Files.readAllBytes( kb ), StandardCharsets.UTF_8 ) );
                        new DatabaseVersionChecker().save( structureKey, crc );
                    }
                    catch( NumberFormatException | IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                    }

                    // The file is deleted even if its content could not be parsed, so the
                    // migration runs only once.
                    try
                    {
                        Files.delete( kb );
                    }
                    catch( IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                    }
                }
            }
        }
    }
}
