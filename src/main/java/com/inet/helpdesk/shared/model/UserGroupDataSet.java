package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;

/**
 * The data of a user group (department) as exchanged with the client.
 */
@JsonData
public class UserGroupDataSet
{
    /**
     * A negative id marks a new group; a missing JSON value gives 0.
     */
    private int     bgrId;

    private String  name;

    /**
     * The default resource for authorisation; 0 when the JSON has no value.
     */
    private int     resId;

    /**
     * The id of the SLA priority, 0 when the JSON has no value.
     */
    private int     slaPriority;

    /**
     * False when the JSON has no value.
     */
    private boolean deleted;

    /**
     * @return the id of the group, negative for a new group
     */
    public int getBgrId()
    {
        return bgrId;
    }

    /**
     * @param bgrId the id of the group
     */
    public void setBgrId( int bgrId )
    {
        this.bgrId = bgrId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the default resource for authorisation
     */
    public int getResId()
    {
        return resId;
    }

    /**
     * @param resId the default resource for authorisation
     */
    public void setResId( int resId )
    {
        this.resId = resId;
    }

    /**
     * @return the id of the SLA priority
     */
    public int getSlaPriority()
    {
        return slaPriority;
    }

    /**
     * @param slaPriority the id of the SLA priority
     */
    public void setSlaPriority( int slaPriority )
    {
        this.slaPriority = slaPriority;
    }

    /**
     * @return true if the group is deleted
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * @param deleted true if the group is deleted
     */
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }
}
