package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.SQLException;

import srv.ServerUtilities;

/**
 *
 * File: Timer.java
 *
 * <b>Description: </b> File implements Timers, wich are used for automatic
 * checks on defined actions for tickets.
 *
 * */
public class Timer extends Thread
{
	private boolean listener = false;
	private EmailReader_Main emailReader = new EmailReader_Main();
	private AutoProcess autoProc = null;
	private boolean stop = false;
	private static int minutes;

	/**
	 * loop counter
	 */
	private int counter = 0;

	/**
	 * tick value of the last started watchdog
	 */
	private int watchdogCounter = -1;

	/**
	 * Timer execution time in seconds.
	 */
	private static final int AUTO_PROCESS_HEARTBEAT = 60;

	/**
	 * Values below 0 or above 60 fall back to 10, e.g. "90" gives 10 and "30" stays 30.
	 */
	private static final ConfigValue<Integer> MAIL_TIMER = new ConfigValue<Integer>(HDConfigKeys.MAIL_TIMER)
	{
		@Override
		protected Integer convert(String strValue) throws IllegalArgumentException
		{
			Integer normalValue = super.convert(strValue);
			if (normalValue < 0 || normalValue > 60)
			{
				// Zero passes this check and is later used as a modulus in run().
				normalValue = 10;
			}
			return normalValue;
		}
	};

	public Timer()
	{
		try
		{
			setPriority(Thread.MIN_PRIORITY);
		}
		catch (Exception e)
		{
			ServerUtilities.systemOut("Timer", new HelpDeskServerException(e, HelpDeskErrorCodes.TIMER_THREAD_ERROR),
			        "Could not set the priority of this thread");
		}

		try
		{
			setName("Timer");
		}
		catch (Exception e)
		{
			ServerUtilities.systemOut("Timer", new HelpDeskServerException(e, HelpDeskErrorCodes.TIMER_THREAD_ERROR),
			        "Could not set the name of this thread");
		}

		minutes = MAIL_TIMER.get();
		HDLogger.info("Mail polling " + minutes + " min intervall");

		// The constructor blocks until the first loop pass has bumped counter, or at most about 60
		// seconds (60 one-second sleeps).
		start();
		int loopCount = 0;
		do
		{
			try
			{
				sleep(1000);
			}
			catch (Exception ex)
			{
				HDLogger.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.TIMER_THREAD_ERROR));
			}
			loopCount++;
		}
		while (counter == 0 && loopCount < AUTO_PROCESS_HEARTBEAT);

	}

	public void stopTimer()
	{
		stop = true;

		try
		{
			// Waits up to 10 seconds for run() to notice stop before the thread is forced to end.
			join(10000);
			ThreadUtils.stopThread(this);
		}
		catch (InterruptedException e)
		{
			HDLogger.error(new HelpDeskServerException(e, HelpDeskErrorCodes.TIMER_THREAD_ERROR));
		}
	}

	@Override
	public void run()
	{
		ConnectionFactory factory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
		// Each loop pass counts as one tick; with a valid database a tick is about one minute, so
		// counter is roughly minutes since start.
		counter = 0;
		// Timer runs periodically actions which need no ticket context.
		// Therefore all the actions that are run, are only allowed for system. This is realized by this scope:
		try(UserAccountScope privileged = UserAccountScope.createPrivileged()) {
		while (!stop)
		{
			try
			{
				Connection con = null;
				ServerUtilities.setLoopCount(counter);
				// Starts one watchdog thread per tick value; it reports blocked users if
				// counter stays the same for a full heartbeat.
				if (counter != watchdogCounter)
				{
					watchdogCounter = counter;
					new TimerControlStruktur(counter);
				}
				try
				{
					if (!listener)
					{
						listener = true;
					}
					con = factory.getConnection();
					try
					{

						// check if the mail frequency changed during runtime
						if (minutes != MAIL_TIMER.get())
						{
							minutes = MAIL_TIMER.get();
							HDLogger.info("Mail polling " + minutes + " min intervall");
						}
						// Every 10th tick runs the full automatic processing and deadline and
						// escalation checks; AutoProcess receives the 10-minute cycle number, e.g.
						// counter 30 gives 3.
						if (counter % 10 == 0)
						{
							ServerUtilities.conti.checkOpenOrders(true, con);
							autoProc = new AutoProcess(counter / 10, con);
							autoProc.work();
							
							// check deadlines and escalations approximately every 10 minutes
							TimelineDataHandler tdh = (TimelineDataHandler) ServerPluginManager.getInstance().getSingleInstance(TimelineDataHandler.class);
							tdh.validateNonWorkingPeriods();
							tdh.checkDeadlineDataForExecutions(con);
							tdh.checkEscalationDataForExecutions(con);
						}
						else if (counter % 15 == 14)
						{
							ServerUtilities.getOpenOrderController().checkAllOrders(con);
						}
						else
						{
							ServerUtilities.conti.checkOpenOrders(false, con);
						}

						// minutes is a tick interval: with 10, mails are read on ticks 0, 10, 20;
						// a value of 0 throws ArithmeticException, which the catch below logs.
						if (listener && counter % minutes == 0)
						{
							emailReader.readMails();
						}

						if (ServerUtilities.jtapiObs != null)
						{
							ServerUtilities.jtapiObs.checkCallHolders();
						}
					}
					catch (Exception er)
					{
						if (!stop)
						{
							HDLogger.error(new HelpDeskServerException(er, HelpDeskErrorCodes.TIMER_EXECUTION_ERROR));
						}
					}
				}
				catch (SQLException sqle)
				{
					if (!stop)
					{
						ServerUtilities.systemOut("Timer", sqle, "unable to start Processes");
					}
				}
				finally
				{
					try
					{
						// con stays null if getConnection failed; the resulting exception is
						// swallowed here.
						con.close();
					}
					catch (Throwable e)
					{
						// ignore
					}
				}

				// counter only advances while the database connection is valid, so the modulus
				// schedule pauses during outages and retries every 5 seconds.
				final int sleepTimeCounter;
				if (factory.isHelpDeskDatabaseConnectionValid())
				{
					counter++;
					sleepTimeCounter = AUTO_PROCESS_HEARTBEAT;
				}
				else
				{
					// repeat every 5 seconds
					sleepTimeCounter = 5;
				}
				// Sleeps in one-second steps so stopTimer takes effect within about a second.
				for (int t = 0; t < sleepTimeCounter; t++)
				{
					if (!stop)
					{
						sleep(1000);
					}
				}
			}
			catch (Throwable e)
			{
				if (!stop) ServerUtilities.systemOut("Timer bei Sleep unterbrochen" , e, "");
				// Any unexpected Throwable ends the loop for good.
				stop = true;
			}
		}
		}
	}

	/**
	 * This class provides a controlling structure to inform the user about
	 * blockades within the Helpdesk Server.
	 */
	private class TimerControlStruktur implements Runnable
	{
		private int currentCountValue;
		private AutoProcessErrorHandler errorHandler;

		private TimerControlStruktur(int currentCountValue)
		{
			this.currentCountValue = currentCountValue;
			try
			{
				new Thread(this, "TimerControl").start();
			}
			catch (Exception er)
			{
				HDLogger.error(new HelpDeskServerException(er, HelpDeskErrorCodes.TIMER_THREAD_ERROR));
			}
		}

		@Override
		public void run()
		{
			// counter is read from another thread without synchronization, so a change may be seen
			// late.
			while (currentCountValue == counter)
			{
				try
				{
					Thread.sleep(AUTO_PROCESS_HEARTBEAT * 1000);
				}
				catch (Exception er)
				{
					HDLogger.error(new HelpDeskServerException(er, HelpDeskErrorCodes.TIMER_THREAD_ERROR));
				}
				// Wurde z.B. ein Block ausgeführt, wird zu diesem Zeitpunkt der alte
				// counterwert (currentCountValue) nicht mehr diesem entsprechen.
				if (currentCountValue == counter)
				{
					if (errorHandler == null)
					{
						errorHandler = new AutoProcessErrorHandler();
					}
					errorHandler.checkConnectedUsers(ServerUtilities.conti.getCurrentConnectedSessions());
				}

			}
			// Nun wird eine evtl. gefundene Sperre wieder aufgehoben.
			// Da auf das Feld errorHandler nur hier zugegriffen wird,
			// ist es nicht notwendig hier eine Synchronisation anzubieten.
			if (errorHandler != null)
			{
				// Runs once the tick has advanced, releasing any blockade the handler reported.
				errorHandler.blockadeReversed();
			}
		}
	}
}
