package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides methods to write changes to the database.
 */
public interface TicketDataWriter {

	/**
	 * Add a new reastep to the database for the ticket with the number bunID.
	 *
	 * @param bunID ticket
	 * @param authorID number of the user that has created the reastep
	 * @param reaStepData the data for the new reastep
	 * @param reaStepTextVO the optional ReaStepTextVO
	 * @return number of the generated reastep
	 */
	public int addReaStep(int bunID, int authorID, MutableReaStepData reaStepData, @Nullable ReaStepTextVO reaStepTextVO);

	/**
	 * Updates the reso_reso_id-Value of a ticket.
	 * 
	 * @param bunID      the number of the ticket
	 * @param newResoResoID the new value for reso_reso_id
	 */
	public void updateTicketResID(int bunID, int newResoResoID);

    /**
     * Bundles the tickets in the db - the master and the slave tickets are connected in the db.
     * @param masterAufID the ticket id which will be the master one
     * @param slaveAufIDs the ticket ids which will be connected to the master and removed as an own ticket
     * @param resoResoID set to some resoResoID to define the master
     */
    public void bundleTickets(int masterAufID, List<Integer> slaveAufIDs, long resoResoID);

    /**
     * End the bundle - change aufBun_ID from not null to null.
     * @param masterOfSlavesID the aufID of the master ticket
     * @param slaveAufIDs  the ticket ids which master should be removed. Existing, not null tickets.
     * @param resoResoNewResoResoIDForSlaves set to some resoResoID to define the master
     * @param setInitialStateAndStatus flag if status shall be set to 'open'
     */
    public void unbundleTickets(int masterOfSlavesID, List<Integer> slaveAufIDs, long resoResoNewResoResoIDForSlaves, boolean setInitialStateAndStatus);


	/**
	 * Updates the sum time of a ticket.
	 * 
	 * @param bunID      the number of the ticket
	 */
	public void updateTicketSumTime(int bunID);
	
    
    /**
     * Updates the last changed of a ticket.
     * 
     * @param bunID      the number of the ticket
     * @param timestamp the new time
     */
    public void updateLastChanged(int bunID, long timestamp);

    /**
     * Update the ticket status and the last editor if it is not null.
     *
     * @param bunID     the number of the ticket
     * @param statusNo  the new status
     * @param newEditor the last editor of the reastep or null if no editor exists
     * @param timestamp the new time
     */
    public void updateStatusAndLastEditor(int bunID, int statusNo, @Nullable UserAccount newEditor, long timestamp);

    /**
	    * Update the ticket data.
	    * 
	    * @param bunID      the id of the ticket
	   * @param mutableTicketAttributes The new values which do not apply to attributesVO.getData().
	  *                    In the Form {designerName : new Value, 'fieldTypServeMaster' : new Area, ...}
	     * @param mutableTicketData the new values which shall be set in the ticket.
	     */
	public void updateTicketData(int bunID, MutableTicketAttributes mutableTicketAttributes, MutableTicketData mutableTicketData);

	/**
	 * Writes the attachment flag on the ticket specified by aufID depending on whether there are attachments on the complete ticket or not.
	 * Same for slaves.
	 * @param aufID the ticket id where the master of slaves has the id of aufID
	 */
	public void updateAttachmentFlagForBundle(int aufID);

    /**
     * Update the content for an existing reastep.
     * 
     * @param reaStepID     the reastep id
     * @param aufID         the id of the ticket the reastep is bound to
     * @param reaStepTextVO the reastep content
     * @param updateExisting true: if a reastep exists the content is updated. False to force the creation of a new reastep.
     */
    public void updateReaStepText(int reaStepID, int aufID, ReaStepTextVO reaStepTextVO, boolean updateExisting);
}
