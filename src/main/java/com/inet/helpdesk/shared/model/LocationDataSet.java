package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;

/**
 * The data of a location (customer) as the client sends it for changing or adding.
 */
@JsonData
public class LocationDataSet
{
    /**
     * Only this field has a setter; the others are filled from the client's JSON.
     */
    private int     gebId;

    private String  name;

    private String  comment;

    private String  address;

    /**
     * All further values in one string.
     */
    private String  values;

    /**
     * 0 when the JSON has no value, the int default.
     */
    private int     slaPriority;

    /**
     * False when the JSON has no value.
     */
    private boolean deleted;

    /**
     * @return the id of the location
     */
    public int getGebId()
    {
        return gebId;
    }

    /**
     * @param gebId the id of the location
     */
    public void setGebId( int gebId )
    {
        this.gebId = gebId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the comment
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * @return the address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @return the further values
     */
    public String getValues()
    {
        return values;
    }

    /**
     * @return the id of the SLA priority
     */
    public int getSlaPriority()
    {
        return slaPriority;
    }

    /**
     * @return true if the location is deleted
     */
    public boolean isDeleted()
    {
        return deleted;
    }
}
