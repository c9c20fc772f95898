package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

/**
 * The data of a new ticket step (processing step) as the client sends it.
 */
@JsonData
public class ReaStepData
{
    /**
     * 0 until the step is written and its id is set.
     */
    private int reaId;

    private int bunId;

    /**
     * Together with bunId this names the request the step belongs to.
     */
    private int slaveId;

    private int actionId;

    private int billingResource;

    /**
     * Milliseconds. bis - von is the length of the step, e.g. 5,400,000 ms is 1.5 hours.
     */
    private long von;

    private long bis;

    /**
     * 0 means no hourly rate. The same holds for lumpSum.
     */
    private double hourlyRate;

    private double lumpSum;

    /**
     * An Integer, so null can mean "no user", unlike the int ids, which default to 0.
     */
    private Integer userID;

    private String displayName;

    private String sender;

    private String emailTo;

    private String emailCC;

    private String emailBCC;

    /**
     * The id of a request whose attachments the step carries; it need not be slaveId.
     */
    private int attachmentsId;

    /**
     * Read as HTML only when html is true, otherwise as plain text.
     */
    private String was;

    private boolean html;

    /**
     * The subject of the step, not its text; the text is in was.
     */
    private String description;

    /**
     * @return the id of the step, set when it is written
     */
    public int getReaId()
    {
        return reaId;
    }

    /**
     * @param reaId the id of the step, set when it is written
     */
    public void setReaId( int reaId )
    {
        this.reaId = reaId;
    }

    /**
     * @return the id of the ticket (bundle)
     */
    public int getBunId()
    {
        return bunId;
    }

    /**
     * @param bunId the id of the ticket (bundle)
     */
    public void setBunId( int bunId )
    {
        this.bunId = bunId;
    }

    /**
     * @return the id of the request in the ticket
     */
    public int getSlaveId()
    {
        return slaveId;
    }

    /**
     * @param slaveId the id of the request in the ticket
     */
    public void setSlaveId( int slaveId )
    {
        this.slaveId = slaveId;
    }

    /**
     * @return the id of the action
     */
    public int getActionId()
    {
        return actionId;
    }

    /**
     * @return the resource the step is billed to
     */
    public int getBillingResource()
    {
        return billingResource;
    }

    /**
     * @return the start of the step in milliseconds
     */
    public long getVon()
    {
        return von;
    }

    /**
     * @return the end of the step in milliseconds
     */
    public long getBis()
    {
        return bis;
    }

    /**
     * @return the hourly rate, 0 if none
     */
    public double getHourlyRate()
    {
        return hourlyRate;
    }

    /**
     * @return the lump sum, 0 if none
     */
    public double getLumpSum()
    {
        return lumpSum;
    }

    /**
     * @return the id of the user of the step, null if none
     */
    public Integer getUserID()
    {
        return userID;
    }

    /**
     * @return the name of the editor shown for the step
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the sender address of an email step
     */
    public String getSender()
    {
        return sender;
    }

    /**
     * @return the receivers of an email step
     */
    public String getEmailTo()
    {
        return emailTo;
    }

    /**
     * @return the CC receivers of an email step
     */
    public String getEmailCC()
    {
        return emailCC;
    }

    /**
     * @return the BCC receivers of an email step
     */
    public String getEmailBCC()
    {
        return emailBCC;
    }

    /**
     * @return the id of the request whose attachments the step has
     */
    public int getAttachmentsId()
    {
        return attachmentsId;
    }

    /**
     * @return the text of the step
     */
    public String getWas()
    {
        return was;
    }

    /**
     * @return true if the text is HTML
     */
    public boolean isHtml()
    {
        return html;
    }

    /**
     * @return the subject of the step
     */
    public String getDescription()
    {
        return description;
    }
}
