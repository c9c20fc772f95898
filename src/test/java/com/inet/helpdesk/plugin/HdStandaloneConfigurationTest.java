package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recovery configuration command: it works on a copy of the configuration of the installation (named after the
 * parent of the working folder), shows the copy's values and changes the recovered configuration; the database
 * settings, licence key and data path follow the change into the copy, other values do not.
 */
class HdStandaloneConfigurationTest
{
    /**
     * This runs the command in its own JVM, with this class path, the given working folder and the
     * data folder. The input is closed after writing so the command sees its end. The output is
     * read fully before waiting so a full pipe cannot stall the child. Exit value 0 is required.
     */
    private static String run( Path dir, Path data, String input ) throws Exception
    {
        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                                              "-Djava.awt.headless=true", "-Dhelpdesk.datadir=" + data, HdStandaloneConfiguration.class.getName() )
                        .directory( dir.toFile() ).redirectError( ProcessBuilder.Redirect.INHERIT ).start();
        process.getOutputStream().write( input.getBytes( StandardCharsets.UTF_8 ) );
        process.getOutputStream().close();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( process.waitFor( 1, TimeUnit.MINUTES ) );
        assertEquals( 0, process.exitValue(), output );
        return output;
    }

    @Test
    void recoverACopy( @TempDir Path temp ) throws Exception
    {
        Path bin = Files.createDirectories( temp.resolve( "helpdesk" ).resolve( "bin" ) );
        Path data = temp.resolve( "data" );
        // This first run only learns the copy's name from its first line. The regex keeps the
        // token after "copy of".
        String name = run( bin, data, "" ).replaceAll( "(?s)Recovery mode: working on a copy of ([^\\s]+).*", "$1" );
        Path file = data.resolve( "config" ).resolve( name + ".properties" );
        Files.createDirectories( file.getParent() );
        // ISO-8859-1 is the encoding of java.util.Properties files.
        Files.write( file, "dbsConfigs=[{\"dbName\":\"HDS\"}]\nlicensekey=KEY\nappdatapath=/srv\nmail.timer=3\n".getBytes( StandardCharsets.ISO_8859_1 ) );

        // The input reads three keys, sets two, reads them again, and an empty line ends it.
        String output = run( bin, data, "dbsConfigs\nlicensekey\nappdatapath\ndbsConfigs=[]\nmail.timer=7\ndbsConfigs\nmail.timer\n\n" );
        // dbsConfigs shows the new value in the copy, while mail.timer still shows 3.
        assertTrue( output.contains( "dbsConfigs=[{\"dbName\":\"HDS\"}]\nlicensekey=KEY\nappdatapath=/srv\ndbsConfigs=[]\nmail.timer=3\n" ), output );
        String saved = Files.readString( file, StandardCharsets.ISO_8859_1 );
        // Both changes reach the recovered file.
        assertTrue( saved.contains( "dbsConfigs=[]" ) && saved.contains( "mail.timer=7" ), saved );
    }
}
