/*
 * Tests the plug-in's file servlets over real HTTP on the test server's port. It covers images
 * under /images and /rpc/images with optional size scaling and authentication, the built-in splash
 * image and autotext icon, client jars under /content and dictionaries under /dictionaries. Test
 * files go into the application data image folder and into ../Client relative to the working
 * directory. The imageWidth helpers turn each answer into one int, so one assertEquals can check
 * either a status or an image width.
 */
package com.inet.helpdesk.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.plugin.host.TestServer;

/**
 * The file servlets of the plug-in: /images and /rpc/images, /content, /dictionaries.
 */
class FileServletsTest
{
    /**
     * Random eight-character suffix shared by all test file names of one run.
     */
    private static final String ID = UUID.randomUUID().toString().substring( 0, 8 );

    /** The width of the image that a GET answers, or -1 if it is no image. */
    private static int imageWidth( String path, String authorization ) throws Exception
    {
        return imageWidth( "GET", path, authorization );
    }

    /** The width of the image that a request answers, or -1 if it is no image, minus the status if it is not 200. */
    private static int imageWidth( String method, String path, String authorization ) throws Exception
    {
        // A raw connection, so the body can be read as bytes and decoded as an image.
        HttpURLConnection con = (HttpURLConnection)new URL( "http://127.0.0.1:" + TestServer.get().port() + path ).openConnection();
        con.setRequestMethod( method );
        if( authorization != null ) {
            con.setRequestProperty( "Authorization", authorization );
        }
        if( con.getResponseCode() != 200 ) {
            // Negating the status keeps it apart from widths, which are positive: 404 becomes
            // -404.
            return -con.getResponseCode();
        }
        // ImageIO.read returns null when no reader recognizes the bytes, which gives -1.
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( con.getInputStream().readAllBytes() ) );
        return image == null ? -1 : image.getWidth();
    }

    @Test
    void imagesByNameDataAndDeviceType() throws Exception
    {
        TestServer server = TestServer.get();
        Path images = AppDataLocation.getClientImageDirectoryPath();
        Files.createDirectories( images );
        // A 20 by 20 PNG, requested both by its file name and as a device type's symbol.
        ImageIO.write( new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB ), "png", images.resolve( "t" + ID + ".png" ).toFile() );
        // the client's own image for user groups (data type 6) in place of the product's
        ImageIO.write( new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB ), "png", images.resolve( "benutzergr_16.gif" ).toFile() );
        int deviceType;
        // Inserts a device type whose Symbol is the test image and reads back its generated id for
        // the devicetype URL.
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "INSERT INTO tblGeraeteTypen (Bezeichnung, Symbol) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) ) {
            st.setString( 1, "Type " + ID );
            st.setString( 2, "t" + ID + ".png" );
            st.executeUpdate();
            try( ResultSet keys = st.getGeneratedKeys() ) {
                keys.next();
                deviceType = keys.getInt( 1 );
            }
        }

        assertEquals( 20, imageWidth( "/images/t" + ID + ".png", null ) );
        // The size parameter scales the 20-pixel image, so a width of 32 or 48 shows that scaling
        // took place.
        assertEquals( 32, imageWidth( "/images/t" + ID + ".png?size=32", null ) );
        assertEquals( 48, imageWidth( "/rpc/images/t" + ID + ".png?size=48", null ) );
        assertEquals( -404, imageWidth( "/images/missing" + ID + ".png", null ) );
        // Mime type icons come 16 wide when no size is given.
        assertEquals( 16, imageWidth( "/images/mimetype/application/pdf", null ) );
        assertEquals( 16, imageWidth( "/images/mimetypebyname/a.pdf", null ) );

        // Device type and data images need credentials; the same requests with the master's
        // credentials succeed.
        assertEquals( -401, imageWidth( "/images/devicetype/" + deviceType, null ) );
        assertEquals( 32, imageWidth( "/images/devicetype/" + deviceType + "?size=32", TestServer.master() ) );
        assertEquals( -401, imageWidth( "/images/data/6/0", null ) );
        assertEquals( 24, imageWidth( "/images/data/6/0?size=24", TestServer.master() ) );
        // An id of data type 6 that does not exist still answers an image, 16 wide.
        assertEquals( 16, imageWidth( "/images/data/6/987654", TestServer.master() ) );
    }

    @Test
    void builtInSplashAndAutotextIcon() throws Exception
    {
        assertEquals( 480, imageWidth( "/images/splash/", null ) );
        // A requested size of 30 gives a 32-pixel autotext icon, not 30.
        assertEquals( 32, imageWidth( "POST", "/service/getautotexticon?size=30", TestServer.master() ) );
    }

    @Test
    void clientJarsAndDictionaries() throws Exception
    {
        TestServer server = TestServer.get();
        // ../Client is resolved against the process's working directory; the folders are created
        // if missing and removed again in finally.
        File content = new File( "../Client/content" );
        File dictionaries = new File( "../Client/dictionaries" );
        File jar = new File( content, "t" + ID + ".jar" );
        File dictionary = new File( dictionaries, "t" + ID + ".txt" );
        // Custom dictionaries live in the application data folder under Client/dictionaries, with
        // the prefix custom_.
        File custom = AppDataLocation.getBaseLocationPath().resolve( "Client/dictionaries/custom_x" + ID + ".txt" ).toFile();
        content.mkdirs();
        dictionaries.mkdirs();
        custom.getParentFile().mkdirs();
        try {
            Files.write( jar.toPath(), "jar".getBytes( StandardCharsets.UTF_8 ) );
            Files.write( dictionary.toPath(), "words".getBytes( StandardCharsets.UTF_8 ) );
            Files.write( custom.toPath(), "custom words".getBytes( StandardCharsets.UTF_8 ) );

            assertEquals( new TestServer.Answer( 200, "jar" ), server.request( "GET", "/content/" + jar.getName(), null, null ) );
            // Each path prefix reads only its own folder: the dictionary's name under /content and
            // the jar's name under /dictionaries both give 404.
            assertEquals( 404, server.request( "GET", "/content/" + dictionary.getName(), null, null ).code() );
            assertEquals( new TestServer.Answer( 200, "words" ), server.request( "GET", "/dictionaries/" + dictionary.getName(), null, null ) );
            assertEquals( 404, server.request( "GET", "/dictionaries/" + jar.getName(), null, null ).code() );
            // /dictionaries/custom/x<ID> is answered from the file custom_x<ID>.txt.
            assertEquals( new TestServer.Answer( 200, "custom words" ), server.request( "GET", "/dictionaries/custom/x" + ID, null, null ) );
            // A custom dictionary without a file answers 200 with an empty body, not 404.
            assertEquals( new TestServer.Answer( 200, "" ), server.request( "GET", "/dictionaries/custom/y" + ID, null, null ) );
        } finally {
            jar.delete();
            dictionary.delete();
            custom.delete();
            // the folders only if they are empty now
            content.delete();
            dictionaries.delete();
            // ../Client goes only if its two subfolders were its whole content and were removed
            // above.
            new File( "../Client" ).delete();
        }
    }
}
