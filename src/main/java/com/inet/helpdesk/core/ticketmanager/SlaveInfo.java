/*
 * Holds one slave ticket's two int ids and two GUIDs, set by the public constructor; equality
 * compares all four fields, while the hash uses only aufID.
 */
package com.inet.helpdesk.core.ticketmanager;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Objects;

/**
 * A Data object with information about a slave ticket
 *
 */
@JsonData
public class SlaveInfo
{
    private int aufID;
    private int bunID;
    private GUID ownerID;
    private GUID resID;
    
    /**
     * Leaves both ints at 0 and both GUIDs null until the fields are filled some other way.
     */
    private SlaveInfo()
    {
        // default
    }

    public SlaveInfo(int aufID, int bunID, GUID ownerID, GUID resID)
    {
        this.aufID = aufID;
        this.bunID = bunID;
        this.ownerID = ownerID;
        this.resID = resID;
    }

    /**
     * @return the aufID
     */
    public int getAufID()
    {
        return aufID;
    }

    /**
     * @return the bunID
     */
    public int getBunID()
    {
        return bunID;
    }

    /**
     * @return the ownerID
     */
    public GUID getOwnerID()
    {
        return ownerID;
    }

    /**
     * @return the resID
     */
    public GUID getResID()
    {
        return resID;
    }
    
    /**
     * Stays consistent with equals, since equal instances share aufID; instances differing only in
     * bunID or GUIDs land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return aufID;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj==null) {
            return false;
        }
        if(obj==this) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a plain SlaveInfo.
        if(getClass() != obj.getClass()) {
            return false;
        }
        SlaveInfo info = ((SlaveInfo)obj);
        // Objects.equals treats two null GUIDs as equal.
        return aufID == info.aufID 
                && bunID == info.bunID
                && Objects.equals(ownerID, info.ownerID)
                && Objects.equals(resID, info.resID);
    }
    
}
