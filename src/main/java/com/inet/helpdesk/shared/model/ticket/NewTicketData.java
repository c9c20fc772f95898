package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * <b>Name: NewTicketData</b><br> This class holds the data of a new ticket.<br>
 *
 */
@JsonData
public class NewTicketData
{
    private int status;

    private int userId;

    private int priorityId;

    private int resourceId;

    private int classificationId;

    private int itilId;

    private int workflowId;

    /**
     * Kept as int here, while deadline is a long.
     */
    private int targetTime;

    /**
     * No relation to targetTime is enforced. Both are stored exactly as set.
     */
    private long deadline;

    /**
     * Integer rather than int, so null means no processor was chosen, as distinct from 0.
     */
    private Integer processor = null;

    /**
     * The five customization fields accept null and empty strings unchanged.
     */
    private String customizationField1;

    private String customizationField2;

    private String customizationField3;

    private String customizationField4;

    private String customizationField5;

    private String ticketText;

    private String subject;

    /**
     * Nullable like processor. Null means no category, while the other ids fall back to 0.
     */
    private Integer categoryId;

    private String identifier;

    private String ticketType;

    /**
     * Plain flag kept beside ticketText. Setting it does not change the text.
     */
    private boolean html;

    /**
     * @return the html
     */
    public boolean isHtml()
    {
        return html;
    }

    /**
     * @param html the html to set
     */
    public void setHtml( boolean html )
    {
        this.html = html;
    }

    /**
     * @return the ticketType
     */
    public String getTicketType()
    {
        return ticketType;
    }

    /**
     * @param ticketType the ticketType to set
     */
    public void setTicketType( String ticketType )
    {
        this.ticketType = ticketType;
    }

    /**
     * @return the deadline
     */
    public long getDeadline()
    {
        return deadline;
    }

    /**
     * @param deadline the deadline to set
     */
    public void setDeadline( long deadline )
    {
        this.deadline = deadline;
    }

    /**
     * @return the targetTime
     */
    public int getTargetTime()
    {
        return targetTime;
    }

    /**
     * @param targetTime the targetTime to set
     */
    public void setTargetTime( int targetTime )
    {
        this.targetTime = targetTime;
    }

    /**
     * @return the workflowId
     */
    public int getWorkflowId()
    {
        return workflowId;
    }

    /**
     * @param workflowId the workflowId to set
     */
    public void setWorkflowId( int workflowId )
    {
        this.workflowId = workflowId;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    /**
     * @return the category
     */
    @Nullable
    public Integer getCategoryId()
    {
        return categoryId;
    }

    /**
     * @param category the category to set
     */
    public void setCategoryId( @Nullable Integer category )
    {
        this.categoryId = category;
    }

    /**
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    /**
     * @return the ticketText
     */
    public String getTicketText()
    {
        return ticketText;
    }

    /**
     * @param ticketText the ticketText to set
     */
    public void setTicketText( String ticketText )
    {
        this.ticketText = ticketText;
    }

    /**
     * @return the itilId
     */
    public int getItilId()
    {
        return itilId;
    }

    /**
     * @param itilId the itilId to set
     */
    public void setItilId( int itilId )
    {
        this.itilId = itilId;
    }

    /**
     * @return the classificationId
     */
    public int getClassificationId()
    {
        return classificationId;
    }

    /**
     * @param classificationId the classificationId to set
     */
    public void setClassificationId( int classificationId )
    {
        this.classificationId = classificationId;
    }

    /**
     * @return the resourceId
     */
    public int getResourceId()
    {
        return resourceId;
    }

    /**
     * @param resourceId the resourceId to set
     */
    public void setResourceId( int resourceId )
    {
        this.resourceId = resourceId;
    }

    /**
     * @return the customizationField1
     */
    public String getCustomizationField1()
    {
        return customizationField1;
    }

    /**
     * @param customizationField1 the customizationField1 to set
     */
    public void setCustomizationField1( String customizationField1 )
    {
        this.customizationField1 = customizationField1;
    }

    /**
     * @return the customizationField2
     */
    public String getCustomizationField2()
    {
        return customizationField2;
    }

    /**
     * @param customizationField2 the customizationField2 to set
     */
    public void setCustomizationField2( String customizationField2 )
    {
        this.customizationField2 = customizationField2;
    }

    /**
     * @return the customizationField3
     */
    public String getCustomizationField3()
    {
        return customizationField3;
    }

    /**
     * @param customizationField3 the customizationField3 to set
     */
    public void setCustomizationField3( String customizationField3 )
    {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return the customizationField4
     */
    public String getCustomizationField4()
    {
        return customizationField4;
    }

    /**
     * @param customizationField4 the customizationField4 to set
     */
    public void setCustomizationField4( String customizationField4 )
    {
        this.customizationField4 = customizationField4;
    }

    /**
     * @return the customizationField5
     */
    public String getCustomizationField5()
    {
        return customizationField5;
    }

    /**
     * @param customizationField5 the customizationField5 to set
     */
    public void setCustomizationField5( String customizationField5 )
    {
        this.customizationField5 = customizationField5;
    }

    /**
     * @return the priorityId
     */
    public int getPriorityId()
    {
        return priorityId;
    }

    /**
     * @param priorityId the priorityId to set
     */
    public void setPriorityId( int priorityId )
    {
        this.priorityId = priorityId;
    }

    /**
     * @return the userId
     */
    public int getUserId()
    {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * @return the processor
     */
    @Nullable
    public Integer getProcessor()
    {
        return processor;
    }

    /**
     * @param processor the processor to set
     */
    public void setProcessor( @Nullable Integer processor )
    {
        this.processor = processor;
    }

    /**
     * @return the status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus( int status )
    {
        this.status = status;
    }

}
