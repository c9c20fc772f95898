package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copies attachments to another owner. A copy is a new row that shares the stored content of its source, so no file
 * is copied. Also copies the attachments of a ticket that is split off or duplicated
 * ({@link TicketAttachmentsDuplicatorExtension}).
 */
public class AttachmentDuplicator implements TicketAttachmentsDuplicatorExtension
{
    private final AttachmentService service;

    /**
     * Creates the duplicator.
     * @param service the service that reads and writes the attachments
     */
    public AttachmentDuplicator( AttachmentService service )
    {
        this.service = service;
    }

    /**
     * Copies attachments to the given owner and step. A copy keeps the file name unless the target already has a file
     * of that name; then it gets a free name ("name_1.ext", ...).
     * @param keys the keys of the attachments to copy
     * @param type the type of the new owner
     * @param ownerId the id of the new owner
     * @param stepId the id of the new step or -1
     * @param additionalId a further id of the new owner or -1
     * @return the keys of the copies, in the order of the given keys; keys of attachments that do not exist are left out
     * @throws SQLException if the database fails
     */
    public List<AttachmentKey> duplicateAttachments( List<AttachmentKey> keys, AttachmentOwnerType type, int ownerId, int stepId, int additionalId )
                    throws SQLException
    {
        // One connection for all copies, so each free name is computed with the copies already
        // written in this call. Two sources named "a.txt" become "a.txt" and "a_1.txt" in an empty
        // target.
        try( Connection con = service.getConnection() )
        {
            List<AttachmentKey> copies = new ArrayList<>();
            for( AttachmentKey key : keys )
            {
                AttachmentRow source = service.getAttachment( con, key );
                if( source != null )
                {
                    // A source that does not exist is skipped without error, so the result can be
                    // shorter than keys.
                    copies.add( copy( con, source, type, ownerId, stepId, additionalId ).getAttachmentKey() );
                }
            }
            return copies;
        }
    }

    /**
     * Copies the attachments of a ticket to a new ticket: those of the source step, or all if the source step is -1.
     * All copies belong to the target step.
     * {@inheritDoc}
     */
    @Override
    public AttachmentDuplicationResult duplicateAttachments( Connection con, int sourceId, int newTicketNr, int srcStepID, int targetStepID )
    {
        boolean duplicated = false;
        boolean nonEmbedded = false;
        try
        {
            // Rows of all steps of the source ticket; the step filter follows.
            for( AttachmentRow source : service.getFullAttachmentDataFor( con, AttachmentOwnerType.TicketAttachment, Collections.singletonList( sourceId ) ).keySet() )
            {
                if( srcStepID != -1 && source.getStepId() != srcStepID )
                {
                    continue;
                }
                // The additionalId of the source is kept. Owner and step become the new ticket and
                // the target step.
                copy( con, source, AttachmentOwnerType.TicketAttachment, newTicketNr, targetStepID, source.getAdditionalId() );
                duplicated = true;
                // Tells the caller whether any copied attachment is a regular file rather than an
                // embedded image.
                nonEmbedded |= !source.isEmbedded();
            }
        }
        catch( SQLException e )
        {
            // A failure is logged, not thrown. The result still reports the copies made before it.
            AttachmentsServerPlugin.LOGGER.error( e );
        }
        return new AttachmentDuplicationResult( duplicated, nonEmbedded );
    }

    private AttachmentRow copy( Connection con, AttachmentRow source, AttachmentOwnerType type, int ownerId, int stepId, int additionalId )
                    throws SQLException
    {
        // A free name first, because writeRow replaces a row with the same key and would overwrite
        // an attachment of the target.
        String fileName = service.getFreeFileName( con, type, ownerId, stepId, source.getFileName() );
        // Same checksum and length as the source, so the copy refers to the same stored file.
        AttachmentRow copy = new AttachmentRow( new AttachmentKey( type, ownerId, stepId, fileName ), additionalId, source.getFileLength(),
                                                source.getChecksum(), source.getLastModified(), source.isEmbedded() );
        service.writeRow( con, copy );
        return copy;
    }
}
