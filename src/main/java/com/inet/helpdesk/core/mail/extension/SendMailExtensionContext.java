package com.inet.helpdesk.core.mail.extension;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Context handed to send mail extensions, holding the mail text and the attachments of a mail.
 */
public class SendMailExtensionContext {

    private List<SendMailExtension.AttachmentInfo> attachmentsForMail = new ArrayList<>();
    private String mailContextText;
    private ReaStepTextVO reaStepText;

    public SendMailExtensionContext(ReaStepTextVO reaStepText) {
        this.reaStepText = reaStepText;
        // The constructor reads the text at once, so a null reaStepText throws here; later changes
        // to the step text do not reach mailContextText.
        mailContextText = reaStepText.getText();
    }


    /**
     * Add attachments here, that should be added to the mail
     * @return mutable list of attachments for the mail
     */
    public List<SendMailExtension.AttachmentInfo> getAttachmentsForMail()
    {
        // The live list is returned, so extensions add attachments by mutating it directly; there
        // is no setter.
        return attachmentsForMail;
    }


    /**
     * The mail text that will be send
     * @return the mailContextText
     */
    public String getMailContextText()
    {
        return mailContextText;
    }


    /**
     * Returns the ReaStepText used on creating the {@link SendMailExtensionContext} object.
     *
     * @return the ReaStepText of this context
     */
    public ReaStepTextVO getReaStepText()
    {
        return reaStepText;
    }


    /**
     * Sets a new mail context text after the extensions was initialized. The mail context text is first set to the text of the incoming Realizierung in the {@link SendMailExtensionContext}.
     *
     * @param mailContextText The text that will be send
     */
    public void setMailContextText( String mailContextText )
    {
        // Replaces the text only for the mail; the text held by getReaStepText() is not changed by
        // this call.
        this.mailContextText = mailContextText;
    }
}
