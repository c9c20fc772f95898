/*
 * Holds one resource entry: the ID kept by FieldVO plus name, parent and escalation resource IDs,
 * email, hourly rate, message and permission flags, and a deleted flag. ResourceManager fills it
 * through the full constructor from group attributes and reads it back through the getters when
 * updating a group. Fields are set only by the constructors, since no setters exist. equals and
 * hashCode cover every field declared here, together with the superclass, so equal objects hash
 * alike.
 */
package com.inet.helpdesk.core.ticketmanager.fields.resource;

import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

public class ResourceVO extends FieldVO implements Deletable
{

    private int    ParentRes;

    private String ResBezeichnung;

    private String Email;

    private boolean geloescht;

    private int    Eskalation;

    private double Stundensatz;

    private int    Msg;

    private long   Rechte;

    /**
     * Sets only the ID and name; the parent and escalation IDs, rate and flags stay 0, the email
     * stays null and the deleted flag stays false.
     */
    public ResourceVO( int id, String name )
    {
        super( id );
        ResBezeichnung = name;
    }

    /**
     * Full constructor.
     *
     * @param id the resource id
     * @param name the name
     * @param parentResourceID the id of the parent resource
     * @param email the email
     * @param escalationResourceID the id of escalation resource
     * @param hourlyRate the hourly rate
     * @param message the message flags
     * @param permissions the permission flags
     * @param deleted if the resource is deleted
     */
    public ResourceVO( int id, String name, int parentResourceID, String email, int escalationResourceID,
                       double hourlyRate, int message, long permissions, boolean deleted )
    {
        super( id );
        ResBezeichnung = name;
        ParentRes = parentResourceID;
        Email = email;
        Eskalation = escalationResourceID;
        Stundensatz = hourlyRate;
        Msg = message;
        Rechte = permissions;
        geloescht = deleted;
    }

    /**
     * Leaves every field declared here at its default value, with the name null.
     */
    private ResourceVO()
    {
    }

    @Override
    public boolean isDeleted()
    {
        // ResourceManager sets this flag from the inverse of the group's active state, and update
        // uses it to deactivate the group.
        return geloescht;
    }

    @Override
    public String getDisplayValue()
    {
        // The name serves as the display value; ResourceManager.update compares it with the
        // group's display name to decide whether to rename.
        return ResBezeichnung;
    }

    /**
     * @return the email
     */
    public String getEmail()
    {
        return Email;
    }

    /**
     * @return the parentID
     */
    public int getParentID()
    {
        return ParentRes;
    }

    /**
     * @return the escalationID
     */
    public int getEscalationID()
    {
        return Eskalation;
    }

    /**
     * @return the msg
     */
    public int getMsg()
    {
        return Msg;
    }

    /**
     * @return the hourlyRate
     */
    public double getHourlyRate()
    {
        return Stundensatz;
    }

    /**
     * @return the permission flags
     */
    public long getPermissionFlags()
    {
        return Rechte;
    }

    @Override
    public String toString()
    {
        return "ResourceVO(" + super.toString() + " [ParentRes=" + ParentRes + ", ResBezeichnung=" + ResBezeichnung
               + ", Email=" + Email + ", geloescht=" + geloescht + ", Eskalation=" + Eskalation + ", Stundensatz="
               + Stundensatz + ", Msg=" + Msg + ", Rechte=" + Rechte + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( ( Email == null ) ? 0 : Email.hashCode() );
        result = prime * result + Eskalation;
        result = prime * result + Msg;
        result = prime * result + ParentRes;
        // Folds the 64-bit flags into an int by XOR-ing the high and low halves; for example,
        // Rechte = 1L<<32 contributes 1.
        result = prime * result + (int)( Rechte ^ ( Rechte >>> 32 ) );
        result = prime * result + ( ( ResBezeichnung == null ) ? 0 : ResBezeichnung.hashCode() );
        long temp;
        // Hashes the rate by its bit pattern to match equals, which also compares bits, so 0.0 and
        // -0.0 differ while NaN matches NaN.
        temp = Double.doubleToLongBits( Stundensatz );
        result = prime * result + (int)( temp ^ ( temp >>> 32 ) );
        // Uses the same constants as Boolean.hashCode for true and false.
        result = prime * result + ( geloescht ? 1231 : 1237 );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // The base comparison runs before the cast, and the exact getClass check means an instance
        // of a subclass never equals a ResourceVO.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ResourceVO other = (ResourceVO)obj;
        if( Email == null )
        {
            if( other.Email != null )
            {
                return false;
            }
        }
        else if( !Email.equals( other.Email ) )
        {
            return false;
        }
        if( Eskalation != other.Eskalation )
        {
            return false;
        }
        if( Msg != other.Msg )
        {
            return false;
        }
        if( ParentRes != other.ParentRes )
        {
            return false;
        }
        if( Rechte != other.Rechte )
        {
            return false;
        }
        if( ResBezeichnung == null )
        {
            if( other.ResBezeichnung != null )
            {
                return false;
            }
        }
        else if( !ResBezeichnung.equals( other.ResBezeichnung ) )
        {
            return false;
        }
        // Compares bit patterns rather than using ==, which keeps equals consistent with hashCode
        // for NaN and signed zero.
        if( Double.doubleToLongBits( Stundensatz ) != Double.doubleToLongBits( other.Stundensatz ) )
        {
            return false;
        }
        if( geloescht != other.geloescht )
        {
            return false;
        }
        return true;
    }
}
