package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.shared.http.upload.AttachmentType;

/**
 * Json BaseClass for Attachments
 */
@JsonData
public class AttachmentResponseData extends AttachmentDescription {

    // The ReaStepId is transient because it makes no sense to send over the wire,
    // but internally it is often needed to assign the attachments to the correct data entry
    private transient Integer stepId;
    /**
     * Serialized with the attachment so clients can show the size before downloading; the value is
     * taken as given and not checked.
     */
    private long fileLength;
    private String url;

    /**
     * Create an AttachmentResponse for one single attachment. Attention, when you want to send data for a complete
     * step, prefer {@link TicketStepDetailedEntryResponseData#from(com.inet.helpdesk.core.ticketmanager.model.ReaStepVO, com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO, boolean, java.util.List, java.util.List)} .
     *
     * @param stepID         The ID of the step this attachment belongs to
     * @param name           The name of this attachment
     * @param fileLength     The length in bytes of this data
     * @param lastModified   when the created date
     * @param url            The url where the data for this entry can be downloaded
     * @param isEmbeddedImage true if this attachment was an embedded image from the original ticket/step
     */
    public AttachmentResponseData(Integer stepID, String name, long fileLength, long lastModified, String url, boolean isEmbeddedImage) {
        // The superclass takes the attachment type, so the flag decides whether clients see this
        // as an embedded image or a normal attachment.
        super(name, lastModified, isEmbeddedImage ? AttachmentType.EmbeddedImage : AttachmentType.Attachment);
        this.stepId = stepID;
        this.fileLength = fileLength;
        this.url = url;
    }

    /**
     * Only for server-side grouping of attachments by step, since the field is transient and never
     * reaches the JSON.
     */
    public Integer getStepId() {
        return stepId;
    }

}
