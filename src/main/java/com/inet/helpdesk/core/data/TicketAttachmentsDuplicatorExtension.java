package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;

import java.sql.Connection;

/**
 * Extension point with a callback that duplicates attachments of this plugin to a new ticket.
 */
@InternalApi
public interface TicketAttachmentsDuplicatorExtension
{

    /**
     * Is called to duplicate the attachments of duplicated tickets.
     *
     * @param con the current connection to the database
     * @param sourceId the id of the ticket to be duplicated
     * @param newTicketNr the ID of the generated ticket
     * @param srcStepID if it's a ticket actions this will be ID of the step of the source ticket, to which the new one refers, -1 otherwise
     * @param targetStepID the ID of the target step
     * @return the result of the needed duplication
     */
    public AttachmentDuplicationResult duplicateAttachments( Connection con, int sourceId, int newTicketNr,
                                                             int srcStepID, int targetStepID );

    /**
     * Result of the duplicateAttachments callback
     */
    public static class AttachmentDuplicationResult
    {
        /**
         * Both flags are set once in the constructor and cannot change afterwards.
         */
        private boolean atLeastOneAttDuplicated;

        private boolean nonEmbeddedAttIncluded;

        /**
         * Create a new result for the duplication task
         *
         * @param atLeastOneAttDuplicated if at least one attachment was duplicated
         * @param nonEmbeddedAttIncluded if the new ticket has non-embedded attachments
         */
        public AttachmentDuplicationResult( boolean atLeastOneAttDuplicated,
                                            boolean nonEmbeddedAttIncluded )
        {
            this.atLeastOneAttDuplicated = atLeastOneAttDuplicated;
            this.nonEmbeddedAttIncluded = nonEmbeddedAttIncluded;
        }

        /**
         * Determine if at least one attachment was duplicated
         *
         * @return true if at least one attachment was duplicated
         */
        public boolean isAtLeastOneAttDuplicated()
        {
            return atLeastOneAttDuplicated;
        }

        /**
         * Determine if the new ticket has non-embedded attachments
         *
         * @return if the new ticket has non-embedded attachments
         */
        public boolean isNonEmbeddedAttIncluded()
        {
            return nonEmbeddedAttIncluded;
        }
    }
}
