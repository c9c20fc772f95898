package com.inet.helpdesk.core.mail.extension;

/**
 * Extension for plug-ins that change a mail sent for a ticket step before it goes out: they may
 * replace the text and add attachments through the {@link SendMailExtensionContext}. Registered at the
 * ServerPluginManager; at most one is used.
 */
public interface SendMailExtension
{
    /**
     * A file to attach to the mail.
     */
    class AttachmentInfo
    {
        private final String filePath;

        private final String fileName;

        /**
         * @param filePath the path of the file, relative to the attachment directory with a leading
         *            separator
         * @param fileName the name of the attachment in the mail
         */
        public AttachmentInfo( String filePath, String fileName )
        {
            this.filePath = filePath;
            this.fileName = fileName;
        }

        /**
         * @return the path of the file, relative to the attachment directory with a leading separator
         */
        public String getFilePath()
        {
            return filePath;
        }

        /**
         * @return the name of the attachment in the mail
         */
        public String getFileName()
        {
            return fileName;
        }
    }

    /**
     * Changes the mail of a ticket step.
     *
     * @param context the text of the mail and the list of attachments to add to
     * @param ticketId the id of the ticket
     * @param reaStepId the id of the step
     */
    void doExtendMailMessage( SendMailExtensionContext context, int ticketId, int reaStepId );
}
