package com.inet.helpdesk.data.itil;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.mail.Mail;

/**
 * Database backed implementation of the {@link ItilLinkManager} with an in memory cache of the links.
 */
public class ItilLinkManagerImpl implements ItilLinkManager, ConnectionCreationListener
{

    /**
     * Prepared statement for database select of the tblItilLinks table. Used by the
     * {@link #linkItilSlavesToItilMaster(int, Set, String)} and {@link #removeLinkFromItilSlaveToItilMaster(int)}
     * method. The table gets selected by the AufID of the slave.
     */
    private final static String SELECT_ITIL_LINK = "Select * From tblItilLinks Where SlaveAufID = ?";

    /**
     * Prepared statement for database update of the itil link count along with the
     * {@link #SELECT_ITIL_LINK select statement}. Expected parameter 1. ticketId of the itil master whose links are
     * counted 2. ticketId of the itil master ticket.
     * 
     * @see #updateItilLinkCount(PreparedStatement, int, int)
     */
    private final static String UPDATE_ITIL_MASTERCOUNT = "Update tblAuftraege Set ItiCount = (Select count(*) From tblItilLinks Where MasterAufID = ?) Where AufID = ?";

    /**
     * Prepared statement for database update of the itil link count along with the
     * {@link #SELECT_ITIL_LINK select statement}. Expected parameter 1. itilLinkCount of an itil slave affected with a
     * change 2. ticketId of the itil slave ticket.
     * 
     * @see #updateItilLinkCount(PreparedStatement, int, int)
     */
    private final static String UPDATE_ITIL_COUNT = "Update tblAuftraege Set ItiCount = ? Where AufID = ?";

    /**
     * A copy-on-write list lets notifyListeners iterate without a lock while listeners register or
     * unregister.
     */
    private final CopyOnWriteArrayList<ItilLinkChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lock for the {@link #cache cached} data.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The read lock gotten from the {@link #lock}.
     */
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    /**
     * The write lock gotten from the {@link #lock}.
     */
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Replaced on every connectionCreated and read or changed only under readLock or writeLock.
     */
    private ItilLinkCache cache;

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionCreated()
    {
        try
        {
            // The new cache is built under the write lock, so readers never see a half-loaded
            // cache.
            writeLock.lock();
            cache = new ItilLinkCache();
            try (Connection con = getConnection();
                    Statement stm = con.createStatement();
                    ResultSet rs = stm.executeQuery( "Select * From tblItilLinks" ))
            {
                while( rs.next() )
                {
                    int masterID = rs.getInt( "MasterAufID" );
                    int slaveID = rs.getInt( "SlaveAufID" );
                    cache.addLink( masterID, slaveID );
                }
            }
            catch( SQLException ex )
            {
                // On a load error the cache stays partly filled or empty; it is not restored to
                // the earlier state.
                HDLogger.fatal( ex );
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void registerListener( ItilLinkChangeListener listener )
    {
        if( listener != null )
        {
            listeners.add( listener );
        }
    }

    @Override
    public void unregisterListener( ItilLinkChangeListener listener )
    {
        if( listener != null )
        {
            listeners.remove( listener );
        }
    }

    /**
     * Sends the {@link ItilLinkChangeEvent event} to all listeners.
     * 
     * @param changedTicketLinkCountDiff changed ids of the tickets with the amount of the changes.
     */
    private void notifyListeners( Map<Integer, Integer> changedTicketLinkCountDiff )
    {
        Map<Integer, ItilCountChange> changedItils = new HashMap<>();
        for( Map.Entry<Integer, Integer> en : changedTicketLinkCountDiff.entrySet() )
        {
            // Entries that add up to zero are dropped, for example a master that lost one link and
            // gained one.
            if( en.getValue().intValue() != 0 )
            {
                Integer ticketId = en.getKey();
                // The new count is read from the cache after the change, and the old count is
                // derived from it: new 3 with diff +2 gives old 1.
                int newCount = getItilLinkCount( ticketId.intValue() );
                int oldCount = newCount - en.getValue().intValue();

                changedItils.put( ticketId, new ItilCountChange( oldCount, newCount ) );
            }
        }
        ItilLinkChangeEvent event = new ItilLinkChangeEvent( changedItils );
        for( ItilLinkChangeListener l : listeners )
        {
            try
            {
                // Each listener runs on its own, so one failing listener does not stop the rest
                // from being notified.
                l.dataChanged( event );
            }
            catch( Throwable t )
            {
                HDLogger.error( t );
            }
        }
    }

    /**
     * Adds the change of the link count of a ticket to the map. If the ticket has no entry yet then the previous
     * difference is zero. For removed links the change is negative and for added positive. Several changes of the same
     * ticket are summed up.
     * 
     * @param ticketId the modified tickets Id.
     * @param diffChange the difference of the change.
     * @param changedTicketLinkCountDiff the map saving the changes.
     */
    private void storeItilCountDiff( int ticketId, int diffChange, Map<Integer, Integer> changedTicketLinkCountDiff )
    {
        // increase the count of all changed tickets
        Integer diff = changedTicketLinkCountDiff.get( Integer.valueOf( ticketId ) );
        if( diff == null )
        {
            diff = Integer.valueOf( 0 );
        }
        // Repeated changes to the same ticket add up; two moves away from one master give -2.
        diff = Integer.valueOf( diff.intValue() + diffChange );
        changedTicketLinkCountDiff.put( Integer.valueOf( ticketId ), diff );
    }

    /**
     * Bundles all slaves to the given master. Slaves that are linked to another master are moved to the given master,
     * unlinked slaves get a new link. In the end the version of the master and all affected tickets was changed.
     * 
     * @param itilMasterID the Ticket ID of the master ticket to link the slaves to.
     * @param itilSlaveIDs the Ticket IDs of the slave tickets that should link to the master ticket.
     * @param producerEmail the email address of the producer of the current session.
     * @return the max version of all auftrag changed or 0 if nothing was bundled.
     * @throws PersistenceException bundling tickets failed.
     */
    @Override
    public int linkItilSlavesToItilMaster( int itilMasterID,
                                           @Nonnull Set<Integer> itilSlaveIDs,
                                           @Nonnull String producerEmail )
    {
        int retVal = 0;
        // whether an update was done or not
        boolean changes = false;

        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<Integer, Integer>();
        try
        {
            // The write lock covers the database update and the cache update, so readers never see
            // the two out of step.
            writeLock.lock();
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( SELECT_ITIL_LINK,
                                                                         ResultSet.TYPE_SCROLL_SENSITIVE,
                                                                         ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateMasterCount = con.prepareStatement( UPDATE_ITIL_MASTERCOUNT );
                    PreparedStatement pstmUpdateSlaveCount = con.prepareStatement( UPDATE_ITIL_COUNT ))
            {
                for( int slaveID : itilSlaveIDs )
                {
                    // check whether the slave is already linked to a master
                    pstmSelect.setInt( 1, slaveID );
                    try (ResultSet rs = pstmSelect.executeQuery())
                    {
                        // is there an entry for this link ?
                        boolean alreadyLinkedToMaster = rs.next();
                        if( alreadyLinkedToMaster )
                        {
                            // A slave row holds only one master, so the first matching row is
                            // taken as the current link.
                            int previousMasterID = rs.getInt( "MasterAufID" );
                            // is the new master different to the current master
                            if( previousMasterID != itilMasterID )
                            {
                                // link the slave to the new master instead of the previous one
                                rs.updateInt( "MasterAufID", itilMasterID );
                                rs.updateRow();

                                // update the link count of the previous master
                                updateItilLinkCount( pstmUpdateMasterCount, previousMasterID, previousMasterID );

                                storeItilCountDiff( previousMasterID, -1, changedTicketLinkCountDiff );
                                // The slave's own count stays at 1 when it moves, so only the two
                                // masters get a diff.
                                storeItilCountDiff( itilMasterID, 1, changedTicketLinkCountDiff );
                                cache.removeLink( previousMasterID, slaveID );
                                cache.addLink( itilMasterID, slaveID );

                                retVal = Math.max( retVal,
                                                   ServerUtilities.getOpenOrderController()
                                                           .changeBuendelVersion( previousMasterID ) );

                                changes = true;
                            }
                        }
                        else
                        {
                            // no link to an existing master - insert a new one
                            rs.moveToInsertRow();
                            rs.updateInt( "MasterAufID", itilMasterID );
                            rs.updateInt( "SlaveAufID", slaveID );
                            rs.insertRow();
                            // A slave always stores a count of 1.
                            updateItilLinkCount( pstmUpdateSlaveCount, 1, slaveID );

                            storeItilCountDiff( itilMasterID, 1, changedTicketLinkCountDiff );
                            storeItilCountDiff( slaveID, 1, changedTicketLinkCountDiff );
                            cache.addLink( itilMasterID, slaveID );

                            retVal = Math.max( retVal,
                                               ServerUtilities.getOpenOrderController().changeBuendelVersion( slaveID ) );

                            changes = true;
                        }
                    }
                }

                // The new master is recounted once after the loop, not once per slave; if nothing
                // changed, no recount and no mail happen.
                if( changes )
                { // update the master of all updated links
                    updateItilLinkCount( pstmUpdateMasterCount, itilMasterID, itilMasterID );
                    retVal = Math.max( retVal,
                                       ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );

                    // send a mail for the event
                    try
                    {
                        Hashtable ht = new Hashtable();
                        ht.put( "aufid", String.valueOf( itilMasterID ) );
                        // A failed mail is only logged and does not undo the links already
                        // written.
                        Mail.send( ht, 15, producerEmail );
                    }
                    catch( Exception ex )
                    {
                        HDLogger.error( ex );
                    }
                }
            }
            catch( SQLException ex )
            {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        }
        finally
        {
            // realizeAllChanges and the listener calls run after the lock is released, so
            // listeners can call the read methods without waiting on this update.
            writeLock.unlock();
        }
        // A version above 0 means at least one bundle version changed that still has to be
        // applied.
        if( retVal > 0 )
        {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes )
        {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * Removes the connection to the itil master ticket.
     * 
     * @param itilSlaveID the Ticket ID of the slave ticket that was {@link #linkItilSlavesToItilMaster(int, Set, String)
     *            linked} to an master ticket.
     * @return the max version of all auftrag changed or 0 if nothing was bundled.
     */
    @Override
    public int removeLinkFromItilSlaveToItilMaster( int itilSlaveID )
    {
        int retVal = 0;
        boolean changes = false;

        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<Integer, Integer>();
        try
        {
            writeLock.lock();
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( SELECT_ITIL_LINK,
                                                                         ResultSet.TYPE_SCROLL_SENSITIVE,
                                                                         ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateMasterCount = con.prepareStatement( UPDATE_ITIL_MASTERCOUNT );
                    PreparedStatement pstmUpdateSlaveCount = con.prepareStatement( UPDATE_ITIL_COUNT ))
            {
                pstmSelect.setInt( 1, itilSlaveID );
                try (ResultSet rs = pstmSelect.executeQuery())
                {
                    if( rs.next() )
                    {
                        // remove the link by deleting the entry
                        int itilMasterID = rs.getInt( "MasterAufID" );
                        // The row is deleted before the master is recounted, so the count no
                        // longer includes this slave.
                        rs.deleteRow();
                        updateItilLinkCount( pstmUpdateMasterCount, itilMasterID, itilMasterID );
                        // A slave with no link stores a count of 0.
                        updateItilLinkCount( pstmUpdateSlaveCount, 0, itilSlaveID );

                        storeItilCountDiff( itilMasterID, -1, changedTicketLinkCountDiff );
                        // The slave goes from 1 to 0, so its diff is -1.
                        storeItilCountDiff( itilSlaveID, -1, changedTicketLinkCountDiff );
                        cache.removeLink( itilMasterID, itilSlaveID );

                        retVal = Math.max( retVal,
                                           ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );
                        retVal = Math.max( retVal,
                                           ServerUtilities.getOpenOrderController().changeBuendelVersion( itilSlaveID ) );

                        changes = true;
                    }
                }
            }
            catch( SQLException ex )
            {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        }
        finally
        {
            writeLock.unlock();
        }
        if( retVal > 0 )
        {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes )
        {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * Removes all linked itil slaves from the given itil master ticket. In addition, the link will be removed in the
     * slave ticket.
     * 
     * @param itilMasterID the Ticket ID of the master ticket to the remove link from.
     * @return the max version of all auftrag changed or 0 if nothing was bundled.
     */
    @Override
    public int removeAllLinksToItilMaster( int itilMasterID )
    {
        int retVal = 0;
        boolean changes = false;

        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<Integer, Integer>();
        try
        {
            writeLock.lock();
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( "Select * From tblItilLinks Where MasterAufID = ?",
                                                                         ResultSet.TYPE_SCROLL_SENSITIVE,
                                                                         ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateCount = con.prepareStatement( UPDATE_ITIL_COUNT ))
            {
                pstmSelect.setInt( 1, itilMasterID );
                try (ResultSet rs = pstmSelect.executeQuery())
                {
                    // Every slave row of this master is deleted; the master gets -1 for each one,
                    // so with 3 slaves its diff is -3.
                    while( rs.next() )
                    {
                        // remove the link by deleting the entry
                        int itilSlaveID = rs.getInt( "SlaveAufID" );
                        rs.deleteRow();
                        updateItilLinkCount( pstmUpdateCount, 0, itilSlaveID );

                        storeItilCountDiff( itilSlaveID, -1, changedTicketLinkCountDiff );
                        storeItilCountDiff( itilMasterID, -1, changedTicketLinkCountDiff );
                        cache.removeLink( itilMasterID, itilSlaveID );

                        retVal = Math.max( retVal,
                                           ServerUtilities.getOpenOrderController().changeBuendelVersion( itilSlaveID ) );

                        changes = true;
                    }
                    if( changes )
                    { // update the master
                        // No rows are left for this master, so its count is set to 0 directly
                        // instead of recounted.
                        updateItilLinkCount( pstmUpdateCount, 0, itilMasterID );
                        retVal = Math.max( retVal,
                                           ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );
                    }
                }
            }
            catch( SQLException ex )
            {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        }
        finally
        {
            writeLock.unlock();
        }
        if( retVal > 0 )
        {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes )
        {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItilLinkCount( int ticketID )
    {
        try
        {
            readLock.lock();
            // The cache is used without a database call; it is only as current as the last
            // connectionCreated and the changes made through this class.
            return cache.getItilLinkCount( ticketID );
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getItilMastersLinkedToSlaves()
    {
        try
        {
            readLock.lock();
            return cache.getItilMastersLinkedToSlaves();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getItilSlavesLinkedTo( int itilMasterID )
    {
        try
        {
            readLock.lock();
            return cache.getItilSlavesLinkedTo( itilMasterID );
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Updates the count of the links of a auftrag table.
     * 
     * @param pstm the statement used to, needed with at least 2 integer parameters.
     * @param firstParam the value of the first parameter.
     * @param secondParam the AufID to update.
     * @throws SQLException if the update fails.
     */
    private void updateItilLinkCount( PreparedStatement pstm,
                                      int firstParam,
                                      int secondParam ) throws SQLException
    {
        // The meaning of the first parameter depends on the statement: a master id for
        // UPDATE_ITIL_MASTERCOUNT, or a fixed count for UPDATE_ITIL_COUNT.
        pstm.setInt( 1, firstParam );
        pstm.setInt( 2, secondParam );
        pstm.executeUpdate();
    }

    /**
     * Creates a new connection to the db.
     * 
     * @return new connection.
     * @throws SQLException if no connection could be created.
     */
    private Connection getConnection() throws SQLException
    {
        ConnectionFactory conFactory = (ConnectionFactory)ServerPluginManager.getInstance()
                .getSingleInstance( ConnectionFactory.class );
        // Every call opens its own connection, and the caller closes it with try-with-resources.
        return conFactory.getConnection();
    }
}
