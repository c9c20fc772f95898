/*
 * Wraps a received mail as the argument passed to the ticket manager's email-received extension.
 * The constructor copies every value once, taking the receiver addresses and attachments from the
 * raw mail data and everything else from the processed mail data. The getters then return those
 * copies. Only the description getter computes anything: it joins the acknowledge prefix and the
 * subject and caps the result length.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nullable;

/**
 * implements {@link EmailReceivedArgument} for calling the {@link TicketManager}
 */
public class TMReceivedMailDataArgument implements EmailReceivedArgument {

    /**
     * Null unless the processed mail data reports a status change made by a trigger; the getter is
     * marked nullable for that case.
     */
    private Integer ticketStatusChangedByTrigger = null;

    private long receivedDate;

    private String senderMail;

    private String senderName;

    private UserAccount senderAccount;

    private String receiverMail;

    private String receiverCCMail;

    private MutableReaStepText contentText;

    private String subject;

    /**
     * In most cases, only requests are made. But there are also acknowledgments in the form of Out of Office, etc.
     * In order to recognize it as an acknowledgment and process it accordingly, this value is given.
     */
    private String acknowledgeString;

    private MutableTicketData changedTicketFields;

    private List<AttachedFile> attachments;

    /**
     * @param mailData all data which we computed
     * @param rawData raw mail data which we read from mail
     */
    public TMReceivedMailDataArgument( ProcessingMailData mailData, RawReadMailData rawData ) {
        this.ticketStatusChangedByTrigger = mailData.getTicketStatusChangedByTrigger();
        this.receivedDate = mailData.getReceivedDate();
        this.senderMail = mailData.getSenderMail();
        this.senderName = mailData.getSenderName();
        this.receiverMail = rawData.getReceiverMail();
        this.receiverCCMail = rawData.getReceiverCCMail();
        this.contentText = mailData.getContentText();
        this.subject = mailData.getSubject();
        this.acknowledgeString = mailData.getAcknowledgeString();
        this.changedTicketFields = mailData.getChangedTicketFields();
        this.senderAccount = mailData.getSenderUserAccount();
        this.attachments = rawData.getAttachments();
    }

    @Override
    public @Nullable Integer getTicketStatusChangedByTrigger() {
        return ticketStatusChangedByTrigger;
    }

    @Override
    public long getReceivedDate() {
        return receivedDate;
    }

    @Override
    public String getSenderMail() {
        return senderMail;
    }

    @Override
    public @Nullable String getSenderName() {
        return senderName;
    }

    @Override
    public String getReceiverMail() {
        return receiverMail;
    }

    @Override
    public String getReceiverCCMail() {
        return receiverCCMail;
    }

    @Override
    public MutableReaStepText getContentText() {
        return contentText;
    }

    @Override
    public MutableTicketData getChangedTicketFields() {
        return changedTicketFields;
    }

    @Override
    public String getReaStepDescriptionString() {
        String description;
        if (acknowledgeString != null) {
            description = acknowledgeString + " " + subject;
        } else {
            description = subject;
        }
        // The result is cut to its first 255 characters. A 300 character subject returns
        // characters 0 to 254. The null check keeps a missing subject without a prefix from
        // failing here.
        if (description != null && description.length() > 255) {
            description = description.substring(0, 255);
        }
        return description;
    }

    @Override
    public @Nullable UserAccount getSenderAccount() {
        return senderAccount;
    }

    @Override
    public List<AttachedFile> getAttachments() {
        return attachments;
    }

}
