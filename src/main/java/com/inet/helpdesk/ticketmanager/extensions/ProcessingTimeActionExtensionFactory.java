/*
 * Validates and applies appointment dates for ticket actions. createIfApplicable reads an optional
 * Long from EXTARG_APPOINTMENT. It rejects action -3 when the date is missing or in the past and
 * action 10 when the date is missing, and otherwise returns an extension for any action. The
 * extension fills an empty step description with the formatted date, then decides whether the
 * wiedervorlage date field is set, cleared or left. For actions 10 and -25 it also sets or clears
 * the terminvereinbarung field.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import java.text.SimpleDateFormat;

import javax.annotation.Nullable;

/**
 * Extension to open or close the terminvereinbarung property on create, change or close ticket
 */
public class ProcessingTimeActionExtensionFactory implements TicketActionExtensionFactory
{

    /**
     * An appointment value that is not a Long, including a missing one, is treated as absent.
     */
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, int actionID,
                                                     ExtensionArguments arguments, MutableReaStepData reaStepData )
    {
        Long terminDate = arguments.get( ExtensionArguments.EXTARG_APPOINTMENT ) instanceof Long
                                         ? arguments.get( ExtensionArguments.EXTARG_APPOINTMENT )
                                         : null;

        ActionVO actionVO = ActionManager.getInstance().get( actionID );
        if( actionVO.getId() == -3 && terminDate == null )
        {
            String msg = "For action " + actionID +
                    " a wiedervorlageDate must be specified. Use ExtensionArguments.EXTARG_APPOINTMENT.";
            HDLogger.debug( msg );
            throw new IllegalArgumentException( msg );
        }
        // Only reached with a non-null date for action -3, because the check above throws
        // otherwise; a date equal to the current millisecond still passes.
        if( actionVO.getId() == -3 && terminDate < System.currentTimeMillis() )
        {
            String msg = Tickets.MSG.getMsg( "error.appointmentNotInPast" );
            HDLogger.debug( msg );
            throw new IllegalArgumentException( msg );
        }
        if( actionVO.getId() == 10 && terminDate == null )
        {
            String msg = "For action " + actionID +
                    " a terminVereinbarung must be specified. Use ExtensionArguments.EXTARG_APPOINTMENT.";
            HDLogger.debug( msg );
            throw new IllegalArgumentException( msg );
        }


        // Returned for every action; for actions other than -3 and 10 the date may be null.
        return new ProcessingTimeActionExtension( terminDate );
    }

    private class ProcessingTimeActionExtension implements TicketActionExtension
    {

        /**
         * Three-way outcome for the wiedervorlage date field, chosen in extendTicketAction.
         */
        private static final int UPDATE_DATE = 1; // pointing into the future
        private static final int RESET_DATE = 2; // reset to null, because not in future
        private static final int LEAVE_DATE = 3; // leave the date as is

        /**
         * Appointment time in epoch milliseconds, or null when none was given.
         */
        private final Long termin;

        public ProcessingTimeActionExtension( @Nullable Long termin )
        {
            this.termin = termin;
        }

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            boolean isTerminAction = action.getId() == 10;
            boolean isWiedervorlegenAction = action.getId() == -3;

            // set the description if not set (previous extensions may already have set it)
            if( reaStep.getFields().get( ReaStepVO.FIELD_DESC ) == null ||
                    reaStep.getFields().get( ReaStepVO.FIELD_DESC ).trim().isEmpty() )
            {
                // SimpleDateFormat is not thread-safe, so a new instance per call avoids sharing
                // one; it formats in the JVM default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
                String dateString = null;
                // set description for terminvereinbarung
                if( termin != null && ( isWiedervorlegenAction || isTerminAction ) )
                {
                    dateString = formatter.format( termin );
                }
                // Only actions -3 and 10 that have a date produce text; otherwise the empty
                // description stays as it was.
                if( dateString != null )
                {
                    reaStep.getFields().put( ReaStepVO.FIELD_DESC, dateString );
                }
            }

            // Defaults to leaving the field unchanged.
            int updateTicketWithWiedervorlageDate = LEAVE_DATE;

            // Action -3 always writes termin, which createIfApplicable has already checked to be
            // present and not in the past.
            if( isWiedervorlegenAction )
            {
                updateTicketWithWiedervorlageDate = UPDATE_DATE;
            }
            else if(
                    !isWiedervorlegenAction &&
                            action.getStatusID() != -100 &&
                            action.getStatusID() != 150 )
            {
                // Reached for actions whose status id is neither -100 nor 150; the field is only
                // written when there is an existing date to clear.
                Long wiedervorlageDate = ticket.getFieldValue( Tickets.FIELD_WIEDERVORLAGEDATE );
                if( wiedervorlageDate != null )
                {
                    // remove termin because otherwise it's still in the future even if termin is undefined/null
                    updateTicketWithWiedervorlageDate = RESET_DATE;
                }
                // 3. else leave
            }
            // else:    on unchanged or close, don't change the old termin
            // 1. it might still be in the future
            // 2. it might be in the past to indicate why it was reactivated

            if( updateTicketWithWiedervorlageDate != LEAVE_DATE )
            {
                // UPDATE_DATE writes the appointment, and RESET_DATE writes null.
                ticket.getNewTicketData().put( Tickets.FIELD_WIEDERVORLAGEDATE,
                        updateTicketWithWiedervorlageDate == UPDATE_DATE ? termin : null );
            }

            // Action 10 stores the appointment as terminvereinbarung and action -25 clears it; all
            // other actions leave that field untouched.
            if( isTerminAction || action.getId() == -25 )
            {
                ticket.getNewTicketData().put( Tickets.FIELD_TERMINVEREINBARUNG,
                        action.getId() == -25 ? null : termin );
            }
        }
    }
}
