/*
 * Holds the timing data of one ticket: its id, a reference time, whether it is an escalation or a
 * deadline timeline, two thresholds, a target time, a calculation resource and an expired flag.
 * The public constructor fixes the id, reference time and type, which have no setters. All other
 * values are filled in afterwards through setters. The private no-argument constructor is there
 * only for JSON, and clone() copies every field into a fresh instance.
 */
package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

import java.sql.Timestamp;

/**
 * This class holds informations about deadlines and escalation times of a ticket.<br>
 * 
 */
@JsonData
public class TicketTimelineInformations implements Cloneable
{
    /**
     * Selects which timeline an instance describes; it is passed to the constructor and cannot be
     * changed afterwards.
     */
    public enum TimelineType
    {
        ESCALATION, DEADLINE
    }

    /**
     * The two thresholds and targetTime are set independently of each other and stay 0 until a
     * setter is called.
     */
    private long firstThreshold;

    private long secondThreshold;

    private long targetTime;

    private int ticketId;

    /**
     * Shared by reference with any clone, so changing this Timestamp object also changes it in the
     * copy.
     */
    private Timestamp referenceTime;

    private TimelineType type;

    private int calculationResource;

    /**
     * Stays false until setExpired is called; nothing in this class derives it from the times.
     */
    private boolean expired;

    /**
     * Only for Json
     */
    @SuppressWarnings("unused")
    private TicketTimelineInformations()
    {
        // Only for Json
    }

    /**
     * Creates a new {@link TicketTimelineInformations}.
     * 
     * @param ticketId
     * @param referenceTime
     * @param type
     */
    public TicketTimelineInformations(int ticketId, Timestamp referenceTime, TimelineType type)
    {
        // Only these three fields are set here, so the thresholds, targetTime and
        // calculationResource start at 0.
        this.referenceTime = referenceTime;
        this.ticketId = ticketId;
        this.type = type;
    }

    /**
     * @param first
     */
    public void setFirstThreshold( long first )
    {
        this.firstThreshold = first;
    }

    /**
     * @return firstThreshold
     */
    public long getFirstThreshold()
    {
        return firstThreshold;
    }

    /**
     * @param second
     */
    public void setSecondThreshold( long second )
    {
        this.secondThreshold = second;
    }

    /**
     * @return secondThreshold
     */
    public long getSecondThreshold()
    {
        return secondThreshold;
    }

    /**
     * @param targetTime
     */
    public void setTargetTime( long targetTime )
    {
        this.targetTime = targetTime;
    }

    /**
     * @return targetTime
     */
    public long getTargetTime()
    {
        return targetTime;
    }

    /**
     * @return referenceTime
     */
    public Timestamp getReferenceTime()
    {
        return referenceTime;
    }

    /**
     * @return ticketId
     */
    public int getTicketId()
    {
        return ticketId;
    }

    /**
     * @return type
     */
    public TimelineType getTimelineType()
    {
        return type;
    }

    /**
     * @return boolean
     */
    public boolean isExpired()
    {
        return expired;
    }

    /**
     * @param expired
     */
    public void setExpired( boolean expired )
    {
        this.expired = expired;
    }

    /**
     * @return calculationResource
     */
    public int getCalculationResource()
    {
        return calculationResource;
    }

    /**
     * @param calculationResource int
     */
    public void setCalculationResource( int calculationResource )
    {
        this.calculationResource = calculationResource;
    }

    /**
     * @return a clone of this instance.
     */
    @Override
    public TicketTimelineInformations clone()
    {
        // Builds the copy through the public constructor instead of super.clone(), then copies the
        // five settable fields by hand. A new field must also be copied here, or the clone will
        // hold its default value.
        TicketTimelineInformations clone = new TicketTimelineInformations( ticketId, referenceTime, type );
        clone.firstThreshold = firstThreshold;
        clone.secondThreshold = secondThreshold;
        clone.targetTime = targetTime;
        clone.expired = expired;
        clone.calculationResource = calculationResource;
        return clone;
    }

    @Override
    public String toString()
    {
        // Lists all eight fields; referenceTime prints as "null" when the JSON constructor left it
        // unset.
        return "TicketTimelineInformations [firstThreshold=" + firstThreshold + ", secondThreshold=" + secondThreshold
                + ", targetTime=" + targetTime + ", ticketId=" + ticketId + ", referenceTime=" + referenceTime
                + ", type=" + type + ", calculationResource=" + calculationResource + ", expired=" + expired + "]";
    }

}
