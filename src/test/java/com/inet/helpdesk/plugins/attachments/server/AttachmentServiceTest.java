/*
 * Tests the attachment plug-in's server instances, each fetched by
 * ServerPluginManager.getSingleInstance. ExternalImageAttachmentAdder stores, AttachmentService
 * reads rows and content records, and AttachmentDuplicator copies; AutoTextAttachmentHelper lists,
 * converts and deletes autotext attachments. Each row is keyed by owner type, owner id, -1 and
 * file name, while the content file is found by checksum and length. A copy shares that content,
 * and the deletion test shows the file is removed only after the last row using it is gone. Owner
 * ids above 900000 are reserved for these tests and cleared before each one.
 */
package com.inet.helpdesk.plugins.attachments.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.host.TestServer;
import com.inet.shared.http.upload.AttachmentType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stores, finds, copies and deletes attachments of autotexts through the extensions that the attachments plug-in
 * registers in the test server, and through the autotext helper.
 */
public class AttachmentServiceTest
{
    /**
     * Fixed bytes used as every attachment's content, so stored length and content can be compared
     * with the original.
     */
    private static final byte[]   CONTENT  = "\u0089PNG not really an image".getBytes( StandardCharsets.UTF_8 );

    /**
     * Gets the test server once before any test so the attachment plug-in instances are available.
     */
    @BeforeAll
    public static void setUp() throws Exception
    {
        TestServer.get();
    }

    @BeforeEach
    public void clean() throws Exception
    {
        // Removes only autotext attachment rows with owner ids above 900000, the range every test
        // here uses, so each test starts without leftovers.
        try( Connection con = TestServer.get().connection(); PreparedStatement st = con.prepareStatement( "DELETE FROM tblAttachments WHERE type = ? AND ownerId > 900000" ) )
        {
            st.setInt( 1, AttachmentOwnerType.AutoTextAttachment.getId() );
            st.execute();
        }
    }

    @Test
    public void store() throws Exception
    {
        AttachmentDescription desc = add( 900007, "my logo.png" );
        // The REST path holds owner kind, owner id, -1 and the file name, with the space encoded
        // as %20.
        assertEquals( "Attachments/autotext/900007/-1/my%20logo.png", desc.getRESTfulFilePath() );
        AttachmentRow row = service().getAttachment( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 900007, -1, "my logo.png" ) );
        assertEquals( CONTENT.length, row.getFileLength() );
        // The row keeps the embedded flag from the EmbeddedImage content type and the last
        // modified time 1234 that add sets.
        assertTrue( row.isEmbedded() );
        assertEquals( 1234L, row.getLastModified() );
        // The content record is found by checksum and length, not by file name, and its path leads
        // to the stored bytes.
        AttachmentFileRow file = service().getAttachmentFile( row.getChecksum(), row.getFileLength() );
        try( InputStream in = AppDataLocation.getAttachmentFile( file.getFilePath() ).getInputStream() )
        {
            assertArrayEquals( CONTENT, in.readAllBytes() );
        }
        // a second file of that name gets a free name
        assertEquals( "Attachments/autotext/900007/-1/my%20logo_1.png", add( 900007, "my logo.png" ).getRESTfulFilePath() );
    }

    @Test
    public void find() throws Exception
    {
        String path = add( 900008, "a.txt" ).getRESTfulFilePath();
        // A leading "../" and a trailing "/" around the REST path still convert to the same key.
        AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( "../" + path + "/" );
        assertEquals( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 900008, -1, "a.txt" ), key );
        assertNotNull( service().getAttachment( key ) );

        List<SavedAttachmentData> found = AutoTextAttachmentHelper.getAutoTextAttachments( 900008 );
        assertEquals( 1, found.size() );
        assertEquals( "a.txt", found.get( 0 ).getFileName() );
        assertEquals( AttachmentOwnerType.AutoTextAttachment.getId(), found.get( 0 ).getTypeId() );
        // Converting the listed attachment back to LargeContent yields the original bytes.
        LargeContent content = AutoTextAttachmentHelper.convertToLargeContent( found.get( 0 ) );
        try( InputStream in = content.getContent() )
        {
            assertArrayEquals( CONTENT, in.readAllBytes() );
        }
        // Another owner id lists nothing, so the lookup is scoped to the owner.
        assertTrue( AutoTextAttachmentHelper.getAutoTextAttachments( 900009 ).isEmpty() );
    }

    @Test
    public void copy() throws Exception
    {
        add( 900010, "b.png" );
        AttachmentKey source = new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 900010, -1, "b.png" );
        AttachmentDuplicator duplicator = ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );
        // Copies to owner 900011 under the same file name, and the answer is the list of new keys.
        List<AttachmentKey> copies = duplicator.duplicateAttachments( Collections.singletonList( source ), AttachmentOwnerType.AutoTextAttachment, 900011, -1, -1 );
        assertEquals( Collections.singletonList( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 900011, -1, "b.png" ) ), copies );
        AttachmentRow original = service().getAttachment( source );
        AttachmentRow copy = service().getAttachment( copies.get( 0 ) );
        // the copy shares the content
        assertEquals( original.getChecksum(), copy.getChecksum() );
        assertEquals( original.getFileLength(), copy.getFileLength() );
        assertEquals( 1, AutoTextAttachmentHelper.getAutoTextAttachments( 900011 ).size() );
    }

    @Test
    public void delete() throws Exception
    {
        add( 900012, "c.png" );
        AttachmentKey key = new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 900012, -1, "c.png" );
        ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class )
                        .duplicateAttachments( Collections.singletonList( key ), AttachmentOwnerType.AutoTextAttachment, 900013, -1, -1 );
        AttachmentRow row = service().getAttachment( key );
        // Builds the content record's path from checksum and length before the row is deleted, so
        // the file can still be checked afterwards.
        String filePath = new AttachmentFileRow( row.getChecksum(), row.getFileLength() ).getFilePath();

        // Deleting by owner id and file name removes only the original row.
        AutoTextAttachmentHelper.deleteAutoTextAttachments( 900012, Collections.singletonList( "c.png" ) );
        assertNull( service().getAttachment( key ) );
        // the copy still uses the content
        assertTrue( AppDataLocation.getAttachmentFile( filePath ).exists() );

        // Removing the last row that uses the content also deletes the file and its content
        // record.
        AutoTextAttachmentHelper.deleteAllAutoTextAttachments( 900013 );
        assertTrue( service().getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, 900013, -1 ).isEmpty() );
        assertFalse( AppDataLocation.getAttachmentFile( filePath ).exists() );
        assertNull( service().getAttachmentFile( row.getChecksum(), row.getFileLength() ) );
    }

    /**
     * The attachment service instance registered in the test server.
     */
    private static AttachmentService service()
    {
        return ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
    }

    /**
     * Stores CONTENT under the given autotext id and file name with last modified 1234 and type
     * EmbeddedImage, and returns the description with its REST path.
     */
    private static AttachmentDescription add( int autoTextId, String name ) throws Exception
    {
        LargeContent data = new LargeContent( CONTENT );
        data.setName( name );
        data.setLastModified( 1234L );
        data.setContentType( AttachmentType.EmbeddedImage );
        return ServerPluginManager.getInstance().getSingleInstance( ExternalImageAttachmentAdder.class )
                        .addAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, data );
    }
}
