/*
 * A scheduled timeline job that, at a stored time, applies action -24 to one ticket under a
 * privileged user scope and then sends a mail with the ticket ID and the formatted time.
 * stillValid turns false once the ticket is missing or no longer in status 150. getExecutionTime
 * gives the due time in epoch milliseconds.
 */
package srv.automatic;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import srv.controller.ticket.timeline.TimelineJob;
import srv.mail.Mail;

/**
 * When called will execute the Action "Resubmit" with ID -24
 */
public class ResubmissionExecuter implements TimelineJob {
	
	private static final int FLAG_NO_SPECIAL_OPTION = 0;
	private static final int READ_OPTION = 2;
	
	/**
	 * Day-first pattern with a 24-hour clock, used only for the mail text.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	
	private final int ticketID;
	private final Timestamp resubmissionTime;
	
	
	/**
	 * creates a task for scheduling
	 * */
	public ResubmissionExecuter(int aTicketID, Timestamp resubmissionTime)
	{
		ticketID = aTicketID;
		this.resubmissionTime = resubmissionTime;
	}

	@Override
	public boolean stillValid(boolean reload) {
		TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
		if (ticket == null) {
			return false;
		}
		
		// 150 is the status "waiting for resubmission"
		return ticket.getStatusID() == 150;
	}

	@Override
	public long getExecutionTime() {
		// Epoch milliseconds taken from the timestamp given to the constructor.
		return resubmissionTime.getTime();
	}

	@Override
	public void execute() {
		// try-with-resources closes the privileged scope before the mail is sent, so the mail call
		// runs without it.
		try(UserAccountScope s = UserAccountScope.createPrivileged()) {
			TicketManipulator tm = TicketManager.getManipulator();
			ActionVO terminAction = ActionManager.getInstance().get(-24);
			// Empty step data and empty text are passed, so the action carries no extra field
			// values or note.
			MutableReaStepData reaStepData = new MutableReaStepData();
			ReaStepTextVO text = ReaStepTextVO.empty();
			tm.applyAction(ticketID, reaStepData, text, terminAction, null);
		}
		
		// Reached only if applyAction returns normally; an exception there skips the mail.
		Mail.sendWV(String.valueOf(ticketID), formatter.format(resubmissionTime));
	}
	
	@Override
	public String toString(){
		return ticketID + " resubmission " + resubmissionTime;
	}

}
