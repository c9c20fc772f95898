/*
 * Shows a slave ticket to an end user by joining the slave with its master ticket. For each
 * attribute or field read, the key itself chooses which of the two tickets supplies the value
 * through getValueSourceForSlaveTicketForEnduser, and the call is delegated to that ticket. The
 * included key sets are the union of both tickets' keys, filtered to those the chosen source
 * actually holds. The ID always comes from the slave.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a slave ticket for an end user, taking each value either from the slave or from its master ticket
 * 
 */
public class TicketVOSlaveForEnduser extends TicketVO
{

    /**
     * The slave ticket; it supplies the ID and is passed second to each value-source lookup.
     */
    private final TicketVOSingle ticket;

    private final TicketVOSingle master;

    /**
     * Rejects null with IllegalArgumentException up front, so every later delegation can call both
     * tickets freely.
     */
    private TicketVOSlaveForEnduser( TicketVOSingle ticket, TicketVOSingle master )
    {
        if( ticket == null )
        {
            throw new IllegalArgumentException( "ticket must not be null" );
        }
        if( master == null )
        {
            throw new IllegalArgumentException( "master must not be null" );
        }
        this.ticket = ticket;
        this.master = master;
    }

    public static TicketVOSlaveForEnduser create( TicketVOSingle ticket, TicketVOSingle master )
    {
        return new TicketVOSlaveForEnduser( ticket, master );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute )
    {
        // The master is passed first and the slave second; swapping them would change which ticket
        // the key picks.
        return attribute.getValueSourceForSlaveTicketForEnduser( master, ticket ).getAttribute( attribute );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute )
    {
        return attribute.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasAttributeKey( attribute );
    }

    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        // Starts from the union of both tickets' attributes; the HashSet keeps a key present in
        // both only once.
        Set<TicketAttribute<Object>> attributes = new HashSet<>();
        attributes.addAll( master.getIncludedAttributes() );
        attributes.addAll( ticket.getIncludedAttributes() );
        // Drops keys whose chosen source lacks them, e.g. a key held only by the slave but sourced
        // from the master is removed because the master's hasAttributeKey is false.
        attributes.removeIf( att -> !att.getValueSourceForSlaveTicketForEnduser( master, ticket )
                                        .hasAttributeKey( att ) );
        // A new set is built on each call, so changes to it do not reach either ticket.
        return attributes;
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> field )
    {
        return field.getValueSourceForSlaveTicketForEnduser( master, ticket ).getValue( field );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> field )
    {
        return field.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasFieldKey( field );
    }

    @Override
    public Set<TicketField<Object>> getIncludedFields()
    {
        Set<TicketField<Object>> fields = new HashSet<>();
        fields.addAll( master.getIncludedFields() );
        fields.addAll( ticket.getIncludedFields() );
        // Same filter as for attributes: a field stays only if the ticket chosen for it holds that
        // field.
        fields.removeIf( f -> !f.getValueSourceForSlaveTicketForEnduser( master, ticket ).hasFieldKey( f ) );
        return fields;
    }

    @Override
    public int getID()
    {
        // The slave's ID, not the master's.
        return ticket.getID();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( master == null ? 0 : master.hashCode() );
        result = prime * result + ( ticket == null ? 0 : ticket.hashCode() );
        return result;
    }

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
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        TicketVOSlaveForEnduser other = (TicketVOSlaveForEnduser)obj;
        if( master == null )
        {
            if( other.master != null )
            {
                return false;
            }
        }
        else if( !master.equals( other.master ) )
        {
            return false;
        }
        if( ticket == null )
        {
            if( other.ticket != null )
            {
                return false;
            }
        }
        else if( !ticket.equals( other.ticket ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "Slave ticket for endsuer:" + ticket.getID() + "\n Slave=" + ticket.toString() + " \nmaster="
            + master.toString();
    }

}
