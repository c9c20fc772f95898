package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Priority of a ticket.
 * 
 */
@JsonData
public class PriorityVO extends FieldVO implements Deletable
{

    private String PriBezeichnung;

    private double EskaZeit;

    private double DeadLine;

    private String PriImage;

    private boolean geloescht;

    /**
     * Create priority VO.
     * 
     * @param id of the priority
     * @param name of the priority
     * @param escalationTimeout in hours
     * @param deadline in hours
     * @param imageName name of the image
     */
    public PriorityVO(int id, String name, double escalationTimeout, double deadline, String imageName)
    {
        super( id );
        this.PriBezeichnung = name;
        // Priorities made with this constructor always start not deleted.
        this.geloescht = false;
        this.EskaZeit = escalationTimeout;
        this.DeadLine = deadline;
        this.PriImage = imageName;
    }

    /**
     * Create priority VO.
     * 
     * @param id of the priority
     * @param name of the priority
     * @param escalationTimeout in hours
     * @param deadline in hours
     * @param imageName name of the image
     * @param deleted true if this priority is deleted
     */
    public PriorityVO(int id, String name, double escalationTimeout, double deadline, String imageName, boolean deleted)
    {
        super( id );
        this.PriBezeichnung = name;
        this.EskaZeit = escalationTimeout;
        this.DeadLine = deadline;
        this.PriImage = imageName;
        this.geloescht = deleted;
    }

    /**
     * Create priority VO.
     * 
     * @param id of the priority
     * @param name of the priority
     */
    public PriorityVO(int id, String name)
    {
        // Escalation timeout and deadline are 0 hours, and there is no image.
        this( id, name, 0, 0, null );
    }

    private PriorityVO()
    {
        // used for deserialization
    }

    @Override
    public String getDisplayValue()
    {
        return PriBezeichnung;
    }

    /**
     * Get escalation timeout.
     * 
     * @return escalation timeout in hours
     */
    public double getEscalationTimeout()
    {
        return EskaZeit;
    }

    /**
     * Get time until the deadline.
     * 
     * @return hours until deadline.
     */
    public double getDeadline()
    {
        return DeadLine;
    }

    /**
     * Get image name of the symbol of the priority (empty for no symbol).
     * 
     * @return image name
     */
    public String getImageName()
    {
        return PriImage;
    }

    /**
     * Set image name of the symbol of this priority (empty for no symbol).
     * 
     * @param priImage image name
     */
    public void setImageName( String priImage )
    {
        PriImage = priImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof PriorityVO ) )
        {
            return false;
        }
        PriorityVO other = (PriorityVO)obj;
        // Doubles are compared with ==, so NaN never equals itself, while 0.0 equals -0.0.
        // hashCode uses their bit patterns, so 0.0 and -0.0 hash differently despite being equal.
        return getId() == other.getId() && EskaZeit == other.EskaZeit && DeadLine == other.DeadLine && geloescht == other.geloescht
            && Objects.equals( PriBezeichnung, other.PriBezeichnung ) && Objects.equals( PriImage, other.PriImage );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits( DeadLine );
        // Folds the 64-bit bit pattern into an int, the same way Double.hashCode does.
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( EskaZeit );
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + (PriBezeichnung == null ? 0 : PriBezeichnung.hashCode());
        result = prime * result + (PriImage == null ? 0 : PriImage.hashCode());
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }
}
