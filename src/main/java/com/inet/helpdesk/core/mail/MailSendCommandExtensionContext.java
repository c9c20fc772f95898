package com.inet.helpdesk.core.mail;

import java.util.Date;
import java.util.List;

/**
 * A context class for extending the mail send command.
 */
public class MailSendCommandExtensionContext
{
    /**
     * The raw content and the variant with replaced image references are set independently, and
     * neither is derived from the other here.
     */
    private String content;

    private String contentWithReplacedImageReferences;

    /**
     * Defaults to 0, while all the other fields stay null until they are set.
     */
    private int attAufID = 0;

    /**
     * Nothing here keeps the three attachment lists the same length. Code that indexes them in
     * parallel relies on whoever sets them.
     */
    private List<String> attachmentPaths;

    private List<String> attachmentFileNames;

    private List<Date> attachmentLastmodifies;

    /**
     * @return the attachmentLastmodifies
     */
    public List<Date> getAttachmentLastmodifies()
    {
        // Lists are stored and returned as given, without copying.
        return attachmentLastmodifies;
    }

    /**
     * @param attachmentLastmodifies the attachmentLastmodifies to set
     */
    public void setAttachmentLastmodifies( List<Date> attachmentLastmodifies )
    {
        this.attachmentLastmodifies = attachmentLastmodifies;
    }

    /**
     * @return the content
     */
    public String getContent()
    {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent( String content )
    {
        this.content = content;
    }

    /**
     * @return the contentWithReplacedImageReferences
     */
    public String getContentWithReplacedImageReferences()
    {
        return contentWithReplacedImageReferences;
    }

    /**
     * @param contentWithReplacedImageReferences the contentWithReplacedImageReferences to set
     */
    public void setContentWithReplacedImageReferences( String contentWithReplacedImageReferences )
    {
        this.contentWithReplacedImageReferences = contentWithReplacedImageReferences;
    }

    /**
     * @return the attAufID
     */
    public int getAttAufID()
    {
        return attAufID;
    }

    /**
     * @param attAufID the attAufID to set
     */
    public void setAttAufID( int attAufID )
    {
        this.attAufID = attAufID;
    }

    /**
     * @return the attachmentPaths
     */
    public List<String> getAttachmentPaths()
    {
        return attachmentPaths;
    }

    /**
     * @param attachmentPaths the attachmentPaths to set
     */
    public void setAttachmentPaths( List<String> attachmentPaths )
    {
        this.attachmentPaths = attachmentPaths;
    }

    /**
     * @return the attachmentFileNames
     */
    public List<String> getAttachmentFileNames()
    {
        return attachmentFileNames;
    }

    /**
     * @param attachmentFileNames the attachmentFileNames to set
     */
    public void setAttachmentFileNames( List<String> attachmentFileNames )
    {
        this.attachmentFileNames = attachmentFileNames;
    }

}
