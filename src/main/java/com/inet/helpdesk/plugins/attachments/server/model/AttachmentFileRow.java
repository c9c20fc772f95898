package com.inet.helpdesk.plugins.attachments.server.model;

/**
 * A stored content: attachments with the same checksum and length share one file in the attachment folder.
 */
public class AttachmentFileRow
{
    private final String checksum;

    private final long   fileLength;

    /**
     * Creates the description of a stored content.
     * @param checksum the SHA-256 checksum of the content, in hex
     * @param fileLength the length of the content in bytes
     */
    public AttachmentFileRow( String checksum, long fileLength )
    {
        this.checksum = checksum;
        this.fileLength = fileLength;
    }

    /**
     * @return the path of the file, relative to the attachment folder, see
     *         {@link com.inet.helpdesk.config.AppDataLocation#getAttachmentFile(String)}
     */
    public String getFilePath()
    {
        // Files are grouped into subfolders by the first two characters of the checksum: checksum
        // "ab12..." of 512 bytes gives "ab/ab12..._512". The checksum needs at least two
        // characters.
        return checksum.substring( 0, 2 ) + "/" + checksum + "_" + fileLength;
    }
}
