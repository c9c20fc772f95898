/*
 * Builds the ticket-action extension that merges slave tickets into a master ticket's bundle
 * whenever the action arguments carry bundle data. The extension first writes a description
 * listing every affected ticket ID into the master's new step, then handles each direct slave and
 * each ticket that slave previously mastered. For each of them it sets the bundle ID to the
 * master's ID, reassigns qualifying steps to the master and adds their durations to a shared
 * minute counter. Every slave and second-level ticket also gets its own step, which reuses the
 * master step's processing time. Last, the master's own step durations are added and the total is
 * stored as the master's sum time, while cache clearing and attachment-flag updates are queued to
 * run after the write.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.ticketmanager.model.OperationChangedTicketImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Extension for {@link ExtensionArguments#EXTARG_BUNDLE_TICKETS}. Ticket-Bundles are 2-levels-deep. The bundle is
 * represented by {@link Tickets#ATTRIBUTE_BUNDLE_ID} for each participating ticket, including the bundle master.
 */
public class BundleTicketActionExtensionFactory implements TicketActionExtensionFactory
{

	@Override
	public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, int actionID,
			ExtensionArguments arguments, MutableReaStepData reaStepData )
	{
		// A missing value, or one of another type, fails the instanceof test, so null is returned
		// and no bundling runs for this action.
		Object extData = arguments.get( ExtensionArguments.EXTARG_BUNDLE_TICKETS );
		if( extData instanceof ExtensionArguments.BundleTicketActionExtensionData )
			return new BundleTicketActionExtension( (ExtensionArguments.BundleTicketActionExtensionData)extData );
		else
			return null;
	}

	/**
	 * The executed extension on the master of the ticket bundle.
	 */
	private class BundleTicketActionExtension implements TicketActionExtension
	{
		/**
		 * Direct slaves of the master, in the order they are listed in the master's step
		 * description and processed.
		 */
		private final List<Integer> slaveTicketIDs;

		/**
		 * Maps a direct slave to the tickets it previously mastered; slaves with no entry are read
		 * through getOrDefault as having none.
		 */
		private final Map<Integer, List<Integer>> slaveToBundledTicketsMap;

		/**
		 * 
		 * @param extData The {@link com.inet.helpdesk.core.ticketmanager.ExtensionArguments.BundleTicketActionExtensionData}
		 */
		public BundleTicketActionExtension( ExtensionArguments.BundleTicketActionExtensionData extData )
		{
			slaveTicketIDs = extData.getSlaveTicketIDs();
			slaveToBundledTicketsMap = extData.getSlaveToBundledTicketsMap();
		}

		/**
		 * Extend reaStep
		 */
		@Override
		public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
				TicketSubOperations operations )
		{
			// Fallback timestamp; when the step already carries a processing time, its end
			// replaces this so the slaves' last-changed values match the step.
			long lastModified = System.currentTimeMillis();
			MutableReaStepData fields = reaStep.getFields();
			ProcessingTime processingTime = fields.get( ReaStepVO.FIELD_PROCESSING_TIME );
			if( null == processingTime )
			{
				processingTime = ProcessingTime.of( lastModified );
			}
			else
			{
				// reuse the processing time supplied with the step
				lastModified = processingTime.getEnd();
			}
			// Written back so that a newly created processing time is also stored on the master's
			// step.
			fields.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );

			// Example: slaves [5, 8] with 8 mapped to [11, 12] yield 5, 8, 11, 12, which is joined
			// into "5, 8, 11, 12".
			List<Integer> listOfIDs = new ArrayList<Integer>();
			for( int slaveID : slaveTicketIDs )
			{
				listOfIDs.add( slaveID );
				listOfIDs.addAll( slaveToBundledTicketsMap.getOrDefault( slaveID, Collections.emptyList() ) );
			}
			// The fact that this is not locale aware can of course be discussed
			String commaSeparatedSlaveTicketIDs = listOfIDs.stream().map( val -> val.toString() )
					.collect( Collectors.joining( ", " ) );
			String desc = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.master",
					new Object[] { commaSeparatedSlaveTicketIDs } );
			// A long ID list can push the message past the 255-character step description limit.
			desc = shortenReaStepDescIfNeeded( desc );
			reaStep.getFields().put( ReaStepVO.FIELD_DESC, desc );

			bundleTickets( ticket, lastModified, processingTime );
		}

		private void bundleTickets( OperationChangedTicket masterTicket, long lastModified,
				ProcessingTime processingTime )
		{
			// State of the master before this operation; its ID becomes the bundle ID for every
			// slave, including second-level ones, which keeps bundles two levels deep.
			TicketVO masterTicketVO = masterTicket.getOldTicket().get();
			Integer bundleId = masterTicketVO.getID();
			// Shared minute counter, filled by the moved slave steps first and then by the
			// master's own steps.
			AtomicLong sumTimeOfMaster = new AtomicLong();
			for( int slaveId : slaveTicketIDs )
			{
				// handle direct slave
				OperationChangedTicket slaveTicket = makeTicketSlaveInBundle( masterTicket, lastModified, bundleId,
						sumTimeOfMaster, slaveId );

				// handle tickets that once were already in a bundle and were their own master but are now bundled into
				// this one
				for( int formerSlave : slaveToBundledTicketsMap.getOrDefault( slaveId, Collections.emptyList() ) )
				{
					// The direct slave is passed as the owning ticket, so these tickets come from
					// the slave's model, and their cache clearing is queued on the slave rather
					// than on the master.
					makeTicketSlaveInBundle( slaveTicket, lastModified, bundleId, sumTimeOfMaster, formerSlave );
				}
				addReaStepForSlaveTicket( masterTicketVO.getID(), slaveId, slaveTicket, processingTime );
				addReaStepsForTicketsBundledToSlaveTicket( masterTicketVO.getID(), slaveId, processingTime,
						masterTicket.getParentModel() );
			}

			/*
			 * Handle master itself.
			 */
			Integer previousBunOfMaster = masterTicketVO.getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
			// A previous bundle of this master ticket is kept as it is.
			if( null == previousBunOfMaster )
				masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleId );
			// Only steps with both a positive start and a positive end count; integer division
			// drops partial minutes, so 10:00 to 10:45.30 adds 45.
			TicketManager.extending().getTicketInnerOperations()
					.getReaStepsForTicket( masterTicketVO.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS ).forEach( ticketStep -> {
						if( ticketStep.getStartDate() > 0 && ticketStep.getEndDate() > 0 )
						{
							sumTimeOfMaster.addAndGet( ((ticketStep.getEndDate() - ticketStep.getStartDate()) / 60_000) );
						}
					} );
			// Queued rather than run now, so the master's bundle cache is cleared and its
			// attachment flag is recomputed only after the changes are written.
			masterTicket.getAfterWriteOperations().add( ( ) -> {
				TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending()
						.getTicketInnerOperations();
				ticketInnerOperationsImpl.clearCachedBundleTickets( masterTicket.getTicketId() );
				ticketInnerOperationsImpl.updateAttachmentFlagForTicket( masterTicket.getTicketId() );
			} );
			// Total minutes from the moved slave steps plus the master's own steps.
			masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_SUM_TIME, sumTimeOfMaster.intValue() );
		}

		private OperationChangedTicket makeTicketSlaveInBundle( OperationChangedTicket masterTicket, long lastModified,
				Integer bundleId, AtomicLong sumTimeOfMaster, int slaveId )
		{
			// Opens a change for the slave inside the same operation model as the owning ticket.
			OperationChangedTicket slaveTicket = masterTicket.getParentModel().changeExistingTicket( slaveId );
			slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID,
					TicketManipulatorInternal.getCurrentUserAccountOrThrowISE().getID() );
			// Uses the processing-time end when one was supplied, so every slave in one bundling
			// shares the same last-changed value.
			slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, lastModified );
			slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleId );

			List<ReaStepVO> reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket( slaveId,
					BundleStepsFilter.WITH_BUNDLE_STEPS );
			for( ReaStepVO slaveReaStep : reaStepsForTicket )
			{
				// Only steps whose action qualifies are reassigned to the bundle ID, and only
				// those add their duration to the master's total.
				if( Actions.isMoveReaStepWithActionFromBundleSlaveToMaster( slaveReaStep.getActionID() ) )
				{
					((OperationChangedTicketImpl)slaveTicket).changeReaStep( slaveReaStep.getID(), bundleId );
					if( slaveReaStep.getStartDate() > 0 && slaveReaStep.getEndDate() > 0 )
					{
						sumTimeOfMaster.addAndGet( ((slaveReaStep.getEndDate() - slaveReaStep.getStartDate()) / 60_000) );
					}
				}
			}
			// The slave's bundle cache is cleared after the owning ticket's write, not the
			// slave's.
			masterTicket.getAfterWriteOperations().add( ( ) -> {
				((TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations())
						.clearCachedBundleTickets( slaveId );
			} );
			// A slave that was a bundle master itself also gets its attachment flag recomputed
			// after its own write.
			if( slaveTicket.getOldTicket().get().isMasterInBundle() )
				slaveTicket.getAfterWriteOperations().add( ( ) -> {
					((TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations())
							.updateAttachmentFlagForTicket( slaveTicket.getTicketId() );
				} );
			return slaveTicket;
		}

		/*
		 * Add a RA step for the new bundle slave ticket.
		 */
		private void addReaStepForSlaveTicket( int masterTicketID, int slaveTicketID, OperationChangedTicket ticket,
				ProcessingTime processingTime )
		{
			List<Integer> bundledTickets = slaveToBundledTicketsMap.getOrDefault( slaveTicketID,
					Collections.emptyList() );
			String stepDescription;
			// A plain slave gets a message naming only the master; a slave that brings its own
			// bundle also lists those tickets, and only that longer message is shortened.
			if( bundledTickets.isEmpty() )
			{
				stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slave",
						new Object[] { masterTicketID } );
			}
			else
			{
				// The fact that this is not locale aware can of course be discussed
				String commaSeparatedIDs = bundledTickets.stream().map( val -> val.toString() )
						.collect( Collectors.joining( ", " ) );
				stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slaveisbundle",
						new Object[] { masterTicketID, commaSeparatedIDs } );
				stepDescription = shortenReaStepDescIfNeeded( stepDescription );
			}
			MutableReaStepData slaveTicketStepData = new MutableReaStepData();
			slaveTicketStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
			slaveTicketStepData.put( ReaStepVO.FIELD_DESC, stepDescription );
			ticket.addReaStep( -1, slaveTicketStepData, MutableReaStepText.empty() );
		}

		/*
		 * Add RA step in all tickets bundled to the new bundle slave of the master ticket (second level bundling).
		 */
		private void addReaStepsForTicketsBundledToSlaveTicket( int masterTicketID, int slaveTicketID,
				ProcessingTime processingTime, TicketOperationModel model )
		{
			List<Integer> bundledTickets = slaveToBundledTicketsMap.getOrDefault( slaveTicketID,
					Collections.emptyList() );
			for( int ticketID : bundledTickets )
			{
				// Each second-level ticket is told the master ID and the direct slave it came
				// through, not the full list.
				String stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slaveisbundle",
						new Object[] { masterTicketID, slaveTicketID } );
				MutableReaStepData bundledTicketStepData = new MutableReaStepData();
				bundledTicketStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
				bundledTicketStepData.put( ReaStepVO.FIELD_DESC, stepDescription );
				OperationChangedTicket ticket = model.changeExistingTicket( ticketID );
				ticket.addReaStep( -1, bundledTicketStepData, MutableReaStepText.empty() );
			}
		}
	}

	/*
	 * Shorten ReaStep desc if > 255.
	 */
	private String shortenReaStepDescIfNeeded( String desc )
	{
		// Example: a 300-character text becomes its first 252 characters plus "...", exactly 255.
		if( desc.length() > 255 )
		{
			String dots = "...";
			return desc.substring( 0, 255 - dots.length() ) + dots;
		}
		return desc;
	}
}
