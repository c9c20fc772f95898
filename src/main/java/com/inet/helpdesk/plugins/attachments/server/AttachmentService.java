package com.inet.helpdesk.plugins.attachments.server;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores, finds and deletes attachments. Each attachment is a row of tblAttachments (owner type, owner id, step id,
 * file name, additional id, length, checksum, last modified, embedded flag). The content lies in the attachment folder
 * of the data folder, once per checksum and length, so copies of an attachment share one file; the file is deleted
 * with the last row that refers to it. The database is reached through the help desk's {@link ConnectionFactory}.
 */
public class AttachmentService
{
    /**
     * The order matters: the INSERT binds its values in this order, and setKey fills the first
     * four.
     */
    private static final String COLUMNS    = "type, ownerId, stepId, fileName, additionalId, fileLength, checksum, lastModified, isEmbedded";

    /**
     * Placeholders in the order setKey binds them.
     */
    private static final String KEY_WHERE  = " WHERE type = ? AND ownerId = ? AND stepId = ? AND fileName = ?";

    /**
     * At most this many owner ids per IN list, plus one parameter for the type.
     */
    private static final int    CHUNK_SIZE = 500;

    /**
     * Returns the attachments of the owners with the files of their contents.
     * @param type the type of the owners
     * @param ownerIds the ids of the owners
     * @return the rows, ordered by owner, step and file name, each with its file
     * @throws SQLException if the database fails
     */
    public Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataFor( AttachmentOwnerType type, List<Integer> ownerIds ) throws SQLException
    {
        try( Connection con = getConnection() )
        {
            return getFullAttachmentDataFor( con, type, ownerIds );
        }
    }

    /**
     * See {@link #getFullAttachmentDataFor(AttachmentOwnerType, List)}, on a given connection.
     * @param con the connection, stays open
     * @param type the type of the owners
     * @param ownerIds the ids of the owners
     * @return the rows, ordered by owner, step and file name, each with its file
     * @throws SQLException if the database fails
     */
    Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataFor( Connection con, AttachmentOwnerType type, List<Integer> ownerIds ) throws SQLException
    {
        // Nulls and duplicates are dropped. Sorting makes the chunks follow each other, so the map
        // is ordered by owner overall. An empty list runs no query and returns an empty map.
        List<Integer> ids = ownerIds.stream().filter( Objects::nonNull ).distinct().sorted().collect( Collectors.toList() );
        Map<AttachmentRow, AttachmentFileRow> result = new LinkedHashMap<>();
        // e.g. 1203 ids give three queries of 500, 500 and 203 ids.
        for( int from = 0; from < ids.size(); from += CHUNK_SIZE )
        {
            List<Integer> chunk = ids.subList( from, Math.min( ids.size(), from + CHUNK_SIZE ) );
            String sql = "SELECT " + COLUMNS + " FROM tblAttachments WHERE type = ? AND ownerId IN ("
                            + String.join( ",", Collections.nCopies( chunk.size(), "?" ) ) + ") ORDER BY ownerId, stepId, fileName";
            try( PreparedStatement pstm = con.prepareStatement( sql ) )
            {
                pstm.setInt( 1, type.getId() );
                for( int i = 0; i < chunk.size(); i++ )
                {
                    pstm.setInt( i + 2, chunk.get( i ).intValue() );
                }
                try( ResultSet rs = pstm.executeQuery() )
                {
                    while( rs.next() )
                    {
                        AttachmentRow row = readRow( rs );
                        // Derived from the row's checksum and length; the stored file is not
                        // looked at.
                        result.put( row, new AttachmentFileRow( row.getChecksum(), row.getFileLength() ) );
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param key the key of an attachment
     * @return the row of the attachment, or null if there is none
     * @throws SQLException if the database fails
     */
    public AttachmentRow getAttachment( AttachmentKey key ) throws SQLException
    {
        try( Connection con = getConnection() )
        {
            return getAttachment( con, key );
        }
    }

    /**
     * Returns the stored content with this checksum and length.
     * @param checksum the SHA-256 checksum, in hex
     * @param fileLength the length in bytes
     * @return the file, or null if no attachment has this content
     * @throws SQLException if the database fails
     */
    public AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException
    {
        try( Connection con = getConnection() )
        {
            // Only asks whether a row refers to this content; the file itself is not checked. The
            // checksum must be lowercase hex as stored, since it is compared as a string.
            return isContentUsed( con, checksum, fileLength ) ? new AttachmentFileRow( checksum, fileLength ) : null;
        }
    }

    /**
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @return the file names of the attachments of this owner and step
     * @throws SQLException if the database fails
     */
    public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int ownerId, int stepId ) throws SQLException
    {
        try( Connection con = getConnection() )
        {
            return getFileNames( con, type, ownerId, stepId );
        }
    }

    /**
     * Deletes an attachment; its file too if no other attachment has the same content. Nothing happens if there is no
     * such attachment.
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @param fileName the file name
     * @throws IOException if the file can not be deleted
     * @throws PersistenceException if the database fails
     */
    public void deleteAttachment( AttachmentOwnerType type, int ownerId, int stepId, String fileName ) throws IOException
    {
        AttachmentKey key = new AttachmentKey( type, ownerId, stepId, fileName );
        try( Connection con = getConnection() )
        {
            // Read first, because its checksum and length are needed after the row is gone.
            AttachmentRow row = getAttachment( con, key );
            if( row == null )
            {
                return;
            }
            try( PreparedStatement pstm = con.prepareStatement( "DELETE FROM tblAttachments" + KEY_WHERE ) )
            {
                setKey( pstm, 1, key );
                pstm.executeUpdate();
            }
            // After the delete, so the count no longer includes this row.
            deleteContentIfUnused( con, row.getChecksum(), row.getFileLength() );
        }
        catch( SQLException e )
        {
            // Wrapped so that callers only need to handle IOException.
            throw new PersistenceException( e );
        }
    }

    /**
     * Stores an attachment: the content under its checksum (if not there yet) and the row. An attachment with the
     * same key is replaced.
     * @param key the key of the new attachment
     * @param additionalId a further id of the owner or -1
     * @param content the content; read to the end and closed
     * @param lastModified the time the file was last modified, in milliseconds
     * @param embedded true if the attachment is an image shown inside the HTML text
     * @return the stored row
     * @throws IOException if the content can not be read or written
     * @throws SQLException if the database fails
     */
    AttachmentRow storeAttachment( AttachmentKey key, int additionalId, InputStream content, long lastModified, boolean embedded )
                    throws IOException, SQLException
    {
        // The content goes to a temporary file first, because its storage path depends on the
        // checksum and length, which are known only after reading it all.
        Path temp = Files.createTempFile( "attachment", ".tmp" );
        try
        {
            MessageDigest digest = sha256();
            try( DigestInputStream in = new DigestInputStream( content, digest ) )
            {
                Files.copy( in, temp, StandardCopyOption.REPLACE_EXISTING );
            }
            // HexFormat.of() gives lowercase hex, the form stored and compared in the database.
            String checksum = HexFormat.of().formatHex( digest.digest() );
            long length = Files.size( temp );
            PersistenceEntry entry = AppDataLocation.getAttachmentFile( new AttachmentFileRow( checksum, length ).getFilePath() );
            // Content with the same checksum and length is taken as the same and not written
            // again.
            if( !entry.exists() )
            {
                try( OutputStream out = entry.getOutputStream() )
                {
                    Files.copy( temp, out );
                }
            }
            // The row is written only once its content is in the attachment folder.
            AttachmentRow row = new AttachmentRow( key, additionalId, length, checksum, lastModified, embedded );
            try( Connection con = getConnection() )
            {
                writeRow( con, row );
            }
            return row;
        }
        finally
        {
            // Removed on success and on failure alike.
            Files.deleteIfExists( temp );
        }
    }

    /**
     * Writes a row: replaces the row with the same key or inserts it. The file of a replaced content is deleted if no
     * attachment uses it any more.
     * @param con the connection
     * @param row the row
     * @throws SQLException if the database fails
     */
    void writeRow( Connection con, AttachmentRow row ) throws SQLException
    {
        AttachmentRow old = getAttachment( con, row.getAttachmentKey() );
        if( old != null )
        {
            try( PreparedStatement pstm = con.prepareStatement( "UPDATE tblAttachments SET additionalId = ?, fileLength = ?, checksum = ?, "
                            + "lastModified = ?, isEmbedded = ?" + KEY_WHERE ) )
            {
                pstm.setInt( 1, row.getAdditionalId() );
                pstm.setLong( 2, row.getFileLength() );
                pstm.setString( 3, row.getChecksum() );
                pstm.setLong( 4, row.getLastModified() );
                pstm.setInt( 5, row.isEmbedded() ? 1 : 0 );
                setKey( pstm, 6, row.getAttachmentKey() );
                pstm.executeUpdate();
            }
            // Checked only after the update, so this row no longer counts. Unchanged content is
            // kept without a query.
            if( !old.getChecksum().equals( row.getChecksum() ) || old.getFileLength() != row.getFileLength() )
            {
                deleteContentIfUnused( con, old.getChecksum(), old.getFileLength() );
            }
            return;
        }
        try( PreparedStatement pstm = con.prepareStatement( "INSERT INTO tblAttachments (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" ) )
        {
            // setKey fills parameters 1 to 4; the other columns follow in COLUMNS order.
            setKey( pstm, 1, row.getAttachmentKey() );
            pstm.setInt( 5, row.getAdditionalId() );
            pstm.setLong( 6, row.getFileLength() );
            pstm.setString( 7, row.getChecksum() );
            pstm.setLong( 8, row.getLastModified() );
            pstm.setInt( 9, row.isEmbedded() ? 1 : 0 );
            pstm.executeUpdate();
        }
    }

    /**
     * @param con the connection
     * @param key the key
     * @return the row or null
     * @throws SQLException if the database fails
     */
    AttachmentRow getAttachment( Connection con, AttachmentKey key ) throws SQLException
    {
        try( PreparedStatement pstm = con.prepareStatement( "SELECT " + COLUMNS + " FROM tblAttachments" + KEY_WHERE ) )
        {
            setKey( pstm, 1, key );
            try( ResultSet rs = pstm.executeQuery() )
            {
                // Only the first matching row is read.
                return rs.next() ? readRow( rs ) : null;
            }
        }
    }

    /**
     * @param con the connection
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @return the file names of the attachments of this owner and step, ordered
     * @throws SQLException if the database fails
     */
    List<String> getFileNames( Connection con, AttachmentOwnerType type, int ownerId, int stepId ) throws SQLException
    {
        List<String> names = new ArrayList<>();
        try( PreparedStatement pstm = con.prepareStatement( "SELECT fileName FROM tblAttachments WHERE type = ? AND ownerId = ? AND stepId = ? ORDER BY fileName" ) )
        {
            pstm.setInt( 1, type.getId() );
            pstm.setInt( 2, ownerId );
            pstm.setInt( 3, stepId );
            try( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    names.add( rs.getString( 1 ) );
                }
            }
        }
        return names;
    }

    /**
     * Returns a file name that no attachment of this owner and step has yet (compared without case, as the database may
     * do): the name itself, else the name with "_1", "_2", ... in front of the extension.
     * @param con the connection
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @param fileName the wanted name
     * @return the free name
     * @throws SQLException if the database fails
     */
    String getFreeFileName( Connection con, AttachmentOwnerType type, int ownerId, int stepId, String fileName ) throws SQLException
    {
        Set<String> used = new HashSet<>();
        for( String name : getFileNames( con, type, ownerId, stepId ) )
        {
            // Lowercased with Locale.ROOT, so the result does not depend on the default locale
            // (e.g. the Turkish dotless i).
            used.add( name.toLowerCase( Locale.ROOT ) );
        }
        int dot = fileName.lastIndexOf( '.' );
        // dot > 0: a name whose only dot is the first character, like ".profile", has no extension
        // and becomes ".profile_1".
        String base = dot > 0 ? fileName.substring( 0, dot ) : fileName;
        String extension = dot > 0 ? fileName.substring( dot ) : "";
        String name = fileName;
        // e.g. "report.pdf" with "Report.pdf" and "report_1.PDF" used gives "report_2.pdf", and
        // "a.tar.gz" gives "a.tar_1.gz". The loop ends because the used names are finite.
        for( int i = 1; used.contains( name.toLowerCase( Locale.ROOT ) ); i++ )
        {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /**
     * @return a new connection to the help desk database
     * @throws SQLException if there is none
     */
    Connection getConnection() throws SQLException
    {
        // A new connection on each call; callers close it.
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    private static boolean isContentUsed( Connection con, String checksum, long fileLength ) throws SQLException
    {
        // Counts rows of all owners and types, since content is shared across them.
        try( PreparedStatement pstm = con.prepareStatement( "SELECT COUNT(*) FROM tblAttachments WHERE checksum = ? AND fileLength = ?" ) )
        {
            pstm.setString( 1, checksum );
            pstm.setLong( 2, fileLength );
            try( ResultSet rs = pstm.executeQuery() )
            {
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
    }

    private static void deleteContentIfUnused( Connection con, String checksum, long fileLength ) throws SQLException
    {
        if( !isContentUsed( con, checksum, fileLength ) )
        {
            PersistenceEntry entry = AppDataLocation.getAttachmentFile( new AttachmentFileRow( checksum, fileLength ).getFilePath() );
            // The file may already be gone; then nothing is deleted.
            if( entry.exists() )
            {
                entry.deleteValue();
            }
        }
    }

    private static void setKey( PreparedStatement pstm, int index, AttachmentKey key ) throws SQLException
    {
        pstm.setInt( index, key.getType().getId() );
        pstm.setInt( index + 1, key.getOwnerId() );
        pstm.setInt( index + 2, key.getStepId() );
        pstm.setString( index + 3, key.getFileName() );
    }

    private static AttachmentRow readRow( ResultSet rs ) throws SQLException
    {
        AttachmentKey key = new AttachmentKey( AttachmentOwnerType.getTypeForId( rs.getInt( "type" ) ), rs.getInt( "ownerId" ), rs.getInt( "stepId" ),
                                               rs.getString( "fileName" ) );
        // isEmbedded is stored as 0 or 1; any non-zero value reads as true.
        return new AttachmentRow( key, rs.getInt( "additionalId" ), rs.getLong( "fileLength" ), rs.getString( "checksum" ), rs.getLong( "lastModified" ),
                                  rs.getInt( "isEmbedded" ) != 0 );
    }

    private static MessageDigest sha256()
    {
        try
        {
            // Every Java platform must support SHA-256, so the exception is not expected.
            return MessageDigest.getInstance( "SHA-256" );
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
