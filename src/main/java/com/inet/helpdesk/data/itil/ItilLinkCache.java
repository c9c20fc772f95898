package com.inet.helpdesk.data.itil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Intern in memory cache object for itil link data.
 */
public class ItilLinkCache
{

    /**
     * Map for saving the linked itil slave ids of the itil master with the id of the master as key.
     */
    private final Map<Integer, Set<Integer>> masterToSlaveIDs;

    /**
     * Set with all ids of the linked itil slave tickets.
     */
    private final Set<Integer> linkedItilSlaves;

    /**
     * Default constructor to initialize the attributes.
     */
    public ItilLinkCache()
    {
        super();
        masterToSlaveIDs = new HashMap<Integer, Set<Integer>>();
        linkedItilSlaves = new HashSet<Integer>();
    }

    /**
     * Add a link from the master to a slave.
     * 
     * @param masterID the id of the itil master ticket
     * @param slaveID the id of the itil slave ticket
     */
    public void addLink( int masterID, int slaveID )
    {
        // A slave is stored both under its master and in the flat slave set, so removeLink and
        // getItilLinkCount must keep both in step.
        masterToSlaveIDs.computeIfAbsent( Integer.valueOf( masterID ), k -> new HashSet<>() ).add( slaveID );
        linkedItilSlaves.add( Integer.valueOf( slaveID ) );
    }

    /**
     * Remove the link from the master to a slave.
     * 
     * @param masterID the id of the itil master ticket
     * @param slaveID the id of the itil slave ticket
     */
    public void removeLink( int masterID, int slaveID )
    {
        // An unknown master or slave is ignored, but the slave id is still dropped from the slave
        // set.
        Set<Integer> slaves = masterToSlaveIDs.get( Integer.valueOf( masterID ) );
        if( slaves != null )
        {
            slaves.remove( Integer.valueOf( slaveID ) );
            // Empty slave sets are removed so that containsKey in getItilLinkCount only matches
            // masters that still have links.
            if( slaves.isEmpty() )
            {
                masterToSlaveIDs.remove( Integer.valueOf( masterID ) );
            }
        }
        linkedItilSlaves.remove( Integer.valueOf( slaveID ) );
    }

    /**
     * Remove all links to the master.
     * 
     * @param masterID the id of the itil master ticket
     */
    public void removeAllLinks( int masterID )
    {
        Set<Integer> slaves = masterToSlaveIDs.get( Integer.valueOf( masterID ) );
        if( slaves != null )
        {
            // Clears every slave of this master from the flat set before dropping the master
            // entry.
            linkedItilSlaves.removeAll( slaves );
            masterToSlaveIDs.remove( Integer.valueOf( masterID ) );
        }
    }

    /**
     * Gets the amount of linked itil tickets of the itil ticket.
     * 
     * @param ticketID the id of the ticket
     * @return if the ticket is a master then the amount of the linked slaves will be returned. If the ticket is a slave
     *         then 1 will be returned. If ticket is no itil then 0 will be returned.
     */
    public int getItilLinkCount( int ticketID )
    {
        // The master check comes first, so an id that is both a master and a slave reports its
        // slave count, not 1.
        if( masterToSlaveIDs.containsKey( Integer.valueOf( ticketID ) ) )
        {
            return masterToSlaveIDs.get( Integer.valueOf( ticketID ) ).size();
        }
        if( linkedItilSlaves.contains( Integer.valueOf( ticketID ) ) )
        {
            return 1;
        }
        return 0;
    }

    /**
     * Gets all itil slave tickets that are linked to the itil ticket.
     * 
     * @param ticketID the id of the ticket
     * @return the new Collection with all ids of the itil slave tickets or an empty if the ticket has no itil slaves.
     */
    public Set<Integer> getItilSlavesLinkedTo( int ticketID )
    {
        Set<Integer> slaveIDs = masterToSlaveIDs.get( Integer.valueOf( ticketID ) );
        if( slaveIDs == null )
        {
            return Collections.emptySet();
        }
        else
        {
            // A copy is returned so callers cannot change the cache outside the lock.
            return new HashSet<Integer>( slaveIDs );
        }
    }

    /**
     * Gets all ids of the itil master ids that have linked itil slaves.
     * 
     * @return the new Collection.
     */
    public Set<Integer> getItilMastersLinkedToSlaves()
    {
        return new HashSet<Integer>( masterToSlaveIDs.keySet() );
    }

}
