/*
 * Holds one ticket's ID, attributes and field data, and answers read calls from them. The
 * constructor stores what copy() returns for each container, not the caller's container itself.
 * Each getter passes a non-null value through the key's copyValue before returning it. Equality
 * and hashing combine all three parts, and the memory estimate adds a fixed 24 to the two
 * containers' own estimates.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents a single ticket
 *
 */
public class TicketVOSingle extends TicketVO implements MemorySize
{

    /**
     * Returned by getID and compared in equals and hashCode alongside the two containers.
     */
    private final int ticketID;

    private final MutableTicketAttributes attributes;

    private final MutableTicketData ticketData;

    private TicketVOSingle( int ticketID, @Nonnull MutableTicketAttributes attributes, @Nonnull MutableTicketData ticketData )
    {
        this.ticketID = ticketID;
        // Both containers are used through copy(), so a null argument throws NullPointerException
        // here rather than later.
        this.attributes = attributes.copy();
        this.ticketData = ticketData.copy();
    }

    /**
     * The only way to build an instance, since the constructor is private; both containers must be
     * non-null.
     */
    public static TicketVOSingle create( int ticketID, @Nonnull MutableTicketAttributes attributes,
                                         @Nonnull MutableTicketData ticketData )
    {
        return new TicketVOSingle( ticketID, attributes, ticketData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute )
    {
        return attributes.containsAttribute( attribute );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute )
    {
        VALUE value = attributes.get( attribute );
        // A null or missing value is returned as null without calling copyValue; the cast to VALUE
        // is unchecked.
        return value == null ? null : (VALUE)attribute.copyValue( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        return attributes.getIncludedAttributes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> field )
    {
        return ticketData.containsKey( field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> field )
    {
        VALUE value = ticketData.get( field );
        // Same rule as getAttribute: null is returned as is, and any other value goes through the
        // field's copyValue.
        return value == null ? null : (VALUE)field.copyValue( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<TicketField<Object>> getIncludedFields()
    {
        return ticketData.getIncludedFields();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getID()
    {
        return ticketID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Order of mixing is attributes, then data, then ID, each step multiplying by 31; equal
        // objects under equals give equal results here.
        result = prime * result + ( attributes == null ? 0 : attributes.hashCode() );
        result = prime * result + ( ticketData == null ? 0 : ticketData.hashCode() );
        result = prime * result + ticketID;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain
        // TicketVOSingle.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        TicketVOSingle other = (TicketVOSingle)obj;
        if( attributes == null )
        {
            if( other.attributes != null )
            {
                return false;
            }
        }
        else if( !attributes.equals( other.attributes ) )
        {
            return false;
        }
        if( ticketData == null )
        {
            if( other.ticketData != null )
            {
                return false;
            }
        }
        else if( !ticketData.equals( other.ticketData ) )
        {
            return false;
        }
        if( ticketID != other.ticketID )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "TicketVOSingle: " ).append( "ID=" + ticketID );
        sb.append( " attributes=" ).append( attributes.toString() );
        sb.append( " fields=" ).append( ticketData.toString() );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        // Sums the fixed 24 with both containers' estimates, e.g. attribute size 100 and data size
        // 200 give 324.
        return 24 + attributes.getSizeInMemory() + ticketData.getSizeInMemory();
    }

}
