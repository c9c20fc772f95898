package com.inet.helpdesk.plugins.attachments.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stores, finds, copies and deletes attachments through the registered extensions and the autotext helper, on a
 * MariaDB database (settings: test.mariadb.url/user/password, as .ci/run creates them) and a data folder in a temp
 * folder. Skipped if the database can not be reached.
 */
public class AttachmentServiceTest
{
    private static final String   DATABASE = "hdattachmentstest";

    private static String         url;

    private static String         user;

    private static String         password;

    private static final byte[]   CONTENT  = "\u0089PNG not really an image".getBytes( StandardCharsets.UTF_8 );

    @BeforeAll
    public static void setUp() throws Exception
    {
        String server = setting( "test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/" );
        user = setting( "test.mariadb.user", "dbtest" );
        password = setting( "test.mariadb.password", "dbtest" );
        try( Connection con = DriverManager.getConnection( server, user, password ); Statement st = con.createStatement() )
        {
            st.execute( "CREATE DATABASE IF NOT EXISTS " + DATABASE );
        }
        catch( SQLException e )
        {
            Assumptions.abort( "no database: " + e );
        }
        url = server + DATABASE;
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() )
        {
            // the table as the schema file describes it
            st.execute( "DROP TABLE IF EXISTS tblAttachments" );
            st.execute( "CREATE TABLE tblAttachments (type INT NOT NULL, ownerId INT NOT NULL, stepId INT NOT NULL, additionalId INT NOT NULL, "
                            + "fileName VARCHAR(255) NOT NULL, fileLength BIGINT NOT NULL, checksum VARCHAR(64) NOT NULL, lastModified BIGINT NOT NULL, "
                            + "isEmbedded INT NOT NULL, PRIMARY KEY (type, ownerId, stepId, fileName))" );
            st.execute( "CREATE INDEX IX_tblAttachments_content ON tblAttachments (checksum, fileLength)" );
        }
        System.setProperty( "helpdesk.datadir", Files.createTempDirectory( "attachmentstest" ).toString() );

        ServerPluginManager spm = new ServerPluginManager( "helpdesk", Arrays.asList( "helpdesk", AttachmentsServerPlugin.PLUGIN_ID ), null, null );
        ServerPluginManager.setInstance( spm );
        spm.register( ConnectionFactory.class, new TestConnectionFactory() );
        new AttachmentsServerPlugin().registerExtension( spm );
    }

    @BeforeEach
    public void clean() throws SQLException
    {
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() )
        {
            st.execute( "DELETE FROM tblAttachments" );
        }
    }

    @Test
    public void store() throws Exception
    {
        AttachmentDescription desc = add( 7, "my logo.png" );
        assertEquals( "Attachments/autotext/7/-1/my%20logo.png", desc.getRESTfulFilePath() );
        AttachmentRow row = service().getAttachment( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 7, -1, "my logo.png" ) );
        assertEquals( CONTENT.length, row.getFileLength() );
        assertTrue( row.isEmbedded() );
        assertEquals( 1234L, row.getLastModified() );
        AttachmentFileRow file = service().getAttachmentFile( row.getChecksum(), row.getFileLength() );
        try( InputStream in = AppDataLocation.getAttachmentFile( file.getFilePath() ).getInputStream() )
        {
            assertArrayEquals( CONTENT, in.readAllBytes() );
        }
        // a second file of that name gets a free name
        assertEquals( "Attachments/autotext/7/-1/my%20logo_1.png", add( 7, "my logo.png" ).getRESTfulFilePath() );
    }

    @Test
    public void find() throws Exception
    {
        String path = add( 8, "a.txt" ).getRESTfulFilePath();
        AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( "../" + path + "/" );
        assertEquals( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 8, -1, "a.txt" ), key );
        assertNotNull( service().getAttachment( key ) );

        List<SavedAttachmentData> found = AutoTextAttachmentHelper.getAutoTextAttachments( 8 );
        assertEquals( 1, found.size() );
        assertEquals( "a.txt", found.get( 0 ).getFileName() );
        assertEquals( AttachmentOwnerType.AutoTextAttachment.getId(), found.get( 0 ).getTypeId() );
        LargeContent content = AutoTextAttachmentHelper.convertToLargeContent( found.get( 0 ) );
        try( InputStream in = content.getContent() )
        {
            assertArrayEquals( CONTENT, in.readAllBytes() );
        }
        assertTrue( AutoTextAttachmentHelper.getAutoTextAttachments( 9 ).isEmpty() );
    }

    @Test
    public void copy() throws Exception
    {
        add( 10, "b.png" );
        AttachmentKey source = new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 10, -1, "b.png" );
        AttachmentDuplicator duplicator = ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );
        List<AttachmentKey> copies = duplicator.duplicateAttachments( Collections.singletonList( source ), AttachmentOwnerType.AutoTextAttachment, 11, -1, -1 );
        assertEquals( Collections.singletonList( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 11, -1, "b.png" ) ), copies );
        AttachmentRow original = service().getAttachment( source );
        AttachmentRow copy = service().getAttachment( copies.get( 0 ) );
        // the copy shares the content
        assertEquals( original.getChecksum(), copy.getChecksum() );
        assertEquals( original.getFileLength(), copy.getFileLength() );
        assertEquals( 1, AutoTextAttachmentHelper.getAutoTextAttachments( 11 ).size() );
    }

    @Test
    public void delete() throws Exception
    {
        add( 12, "c.png" );
        AttachmentKey key = new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 12, -1, "c.png" );
        ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class )
                        .duplicateAttachments( Collections.singletonList( key ), AttachmentOwnerType.AutoTextAttachment, 13, -1, -1 );
        AttachmentRow row = service().getAttachment( key );
        String filePath = new AttachmentFileRow( row.getChecksum(), row.getFileLength() ).getFilePath();

        AutoTextAttachmentHelper.deleteAutoTextAttachments( 12, Collections.singletonList( "c.png" ) );
        assertNull( service().getAttachment( key ) );
        // the copy still uses the content
        assertTrue( AppDataLocation.getAttachmentFile( filePath ).exists() );

        AutoTextAttachmentHelper.deleteAllAutoTextAttachments( 13 );
        assertTrue( service().getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, 13, -1 ).isEmpty() );
        assertFalse( AppDataLocation.getAttachmentFile( filePath ).exists() );
        assertNull( service().getAttachmentFile( row.getChecksum(), row.getFileLength() ) );
    }

    private static AttachmentService service()
    {
        return ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
    }

    private static AttachmentDescription add( int autoTextId, String name ) throws Exception
    {
        LargeContent data = new LargeContent( CONTENT );
        data.setName( name );
        data.setLastModified( 1234L );
        data.setContentType( AttachmentType.EmbeddedImage );
        return ServerPluginManager.getInstance().getSingleInstance( ExternalImageAttachmentAdder.class )
                        .addAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, data );
    }

    private static String setting( String property, String def )
    {
        String value = System.getProperty( property );
        if( value == null )
        {
            value = System.getenv( property.toUpperCase().replace( '.', '_' ) );
        }
        return value != null ? value : def;
    }

    /**
     * The help desk's connection factory, reduced to plain JDBC connections to the test database.
     */
    private static class TestConnectionFactory implements ConnectionFactory
    {
        @Override
        public Connection getConnection() throws SQLException
        {
            return DriverManager.getConnection( url, user, password );
        }

        @Override
        public boolean isHelpDeskDatabaseConnectionValid()
        {
            return true;
        }

        @Override
        public Connection getConnection( String datasourceName ) throws SQLException
        {
            return getConnection();
        }

        @Override
        public Object getCommand( String commandName )
        {
            return null;
        }

        @Override
        public CallableStatement getCallableStatement( String procedureSql, Connection connection ) throws SQLException
        {
            return connection.prepareCall( procedureSql );
        }

        @Override
        public String testDBConnection( String dbType, String host, String name, String user, String pass )
        {
            return null;
        }

        @Override
        public String testDBConnection( String dbType, String host, String name, String user, String pass, boolean forVersionTest )
        {
            return null;
        }
    }
}
