package srv.mail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The black list of the mail handling, kept in memory while the server runs.
 * <ul>
 * <li>An address whose mail bounced (a delivery status with a temporary or permanent failure) is
 * listed: automatic mails to it are dropped, except for a size problem, where they are still sent. An
 * entry of a temporary failure lasts one day, of a permanent failure {@link #PERMANENT_DAYS} days.</li>
 * <li>A mail loop: when a ticket receives more than {@link #MAX_MAILS_PER_TICKET} mails within
 * {@link #LOOP_WINDOW_MINUTES} minutes, the mail that crosses the limit gives
 * {@link ResponseType#ERROR} (the sender is told once), and the ticket gets no automatic mails and no
 * answers for one day.</li>
 * </ul>
 */
public class BlackListHandler
{
    /**
     * How a received mail is to be answered.
     */
    public enum ResponseType
    {
        /** answer as usual */
        VALID,
        /** give no automatic answer */
        SUPPRESS_ANSWER,
        /** a mail loop was found with this mail: tell the sender once, give no other answer */
        ERROR
    }

    /**
     * An entry of the black list.
     */
    public static class BlackListEntry
    {
        private final DeliveryStatusInformation info;

        private final int                       ticketId;

        private final boolean                   suppressAutomailing;

        private final long                      expires;

        BlackListEntry( DeliveryStatusInformation info, int ticketId, boolean suppressAutomailing, long expires )
        {
            this.info = info;
            this.ticketId = ticketId;
            this.suppressAutomailing = suppressAutomailing;
            this.expires = expires;
        }

        /**
         * @return a text about the reason of the entry, for the log
         */
        public String getBlackListInformation()
        {
            String recipient = info.getRecipient();
            return (recipient == null || recipient.isEmpty() ? "" : recipient + " ") + "ticket " + ticketId + ": " + info.getDiagnosticCode();
        }

        /**
         * @return true if the mail bounced for its size; mails are still sent then
         */
        public boolean isSizeProblem()
        {
            return info.isSizeProblem();
        }

        /**
         * @return true if the entry stops all automatic mails of its ticket (mail loop)
         */
        public boolean isSuppressAutomailing()
        {
            return suppressAutomailing;
        }
    }

    /** the number of mails to one ticket within {@link #LOOP_WINDOW_MINUTES} above which a loop is assumed */
    static final int                              MAX_MAILS_PER_TICKET = 20;

    /** the time window of the loop check */
    static final int                              LOOP_WINDOW_MINUTES  = 60;

    /** how long the entry of a permanent failure lasts */
    static final int                              PERMANENT_DAYS       = 30;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Being long, it keeps
     * PERMANENT_DAYS * DAY = 2,592,000,000 from overflowing int.
     */
    private static final long                     DAY                  = 24L * 60 * 60 * 1000;

    /**
     * Keys are trimmed, lower-case addresses, so case and surrounding spaces make no separate
     * entries.
     */
    private static final Map<String, BlackListEntry> ADDRESSES         = new HashMap<>();

    private static final Map<Integer, BlackListEntry> TICKETS          = new HashMap<>();

    /**
     * Receive times per ticket, oldest first, as used by the loop check.
     */
    private static final Map<Integer, Deque<Long>> RECEIVED            = new HashMap<>();

    /**
     * Lists the recipient of a failed delivery. A delivery status without recipient (the loop blocker)
     * stops the automatic mails of the ticket instead.
     *
     * @param ticketId the ticket the bounced mail belonged to
     * @param info the delivery status
     */
    public static synchronized void addToBlackList( int ticketId, DeliveryStatusInformation info )
    {
        long now = System.currentTimeMillis();
        String recipient = info.getRecipient();
        // A blank recipient counts as none, too.
        if( recipient == null || recipient.trim().isEmpty() )
        {
            // A new loop entry replaces the old one, so the day starts again.
            TICKETS.put( Integer.valueOf( ticketId ), new BlackListEntry( info, ticketId, true, now + DAY ) );
            return;
        }
        long lifetime = info.isPermanentFailure() ? PERMANENT_DAYS * DAY : DAY;
        // Replaces any entry of the same address, so the lifetime runs from the latest failure. A
        // temporary failure after a permanent one leaves one day.
        ADDRESSES.put( recipient.trim().toLowerCase(), new BlackListEntry( info, ticketId, false, now + lifetime ) );
    }

    /**
     * @param address a mail address an automatic mail should go to
     * @param ticketId the ticket of the mail
     * @return the entry that stands against the mail: the ticket's loop entry first, else the address's
     *         entry; null if there is none
     */
    public static synchronized BlackListEntry checkForBlackListEntry( String address, int ticketId )
    {
        long now = System.currentTimeMillis();
        BlackListEntry entry = TICKETS.get( Integer.valueOf( ticketId ) );
        // Expired entries are removed only here, when they are looked up.
        if( entry != null && entry.expires > now )
        {
            return entry;
        }
        // Reached only when the entry is missing or expired.
        TICKETS.remove( Integer.valueOf( ticketId ) );
        // A null address still gets the ticket's loop check above.
        if( address == null )
        {
            return null;
        }
        String key = address.trim().toLowerCase();
        entry = ADDRESSES.get( key );
        if( entry != null && entry.expires > now )
        {
            return entry;
        }
        ADDRESSES.remove( key );
        return null;
    }

    /**
     * Counts a mail received for a ticket and decides how to answer it.
     *
     * @param ticketId the ticket
     * @param senderAddress the sender of the mail
     * @return {@link ResponseType#ERROR} for the mail that crosses the loop limit,
     *         {@link ResponseType#SUPPRESS_ANSWER} while the ticket is blocked or the sender is listed
     *         (unless for size), else {@link ResponseType#VALID}
     */
    public static synchronized ResponseType mailRecieved( int ticketId, String senderAddress )
    {
        long now = System.currentTimeMillis();
        Deque<Long> times = RECEIVED.computeIfAbsent( Integer.valueOf( ticketId ), id -> new ArrayDeque<>() );
        times.addLast( Long.valueOf( now ) );
        // Drops times at least 60 minutes old (now minus 3,600,000 ms). The current mail was added
        // first, so it counts in times.size().
        while( !times.isEmpty() && times.peekFirst().longValue() <= now - LOOP_WINDOW_MINUTES * 60000L )
        {
            times.removeFirst();
        }
        BlackListEntry entry = checkForBlackListEntry( senderAddress, ticketId );
        // The loop entry is checked before the count. Further mails to a blocked ticket then give
        // SUPPRESS_ANSWER, not another ERROR, so the sender is told once per block.
        if( entry != null && entry.isSuppressAutomailing() )
        {
            return ResponseType.SUPPRESS_ANSWER;
        }
        // The 21st mail within the window crosses the limit of 20. The blocker has no recipient,
        // so addToBlackList puts it under the ticket.
        if( times.size() > MAX_MAILS_PER_TICKET )
        {
            addToBlackList( ticketId, DeliveryStatusInformation.getAutoMailCountBlocker() );
            return ResponseType.ERROR;
        }
        // A listed sender whose mail only bounced for its size is still answered.
        if( entry != null && !entry.isSizeProblem() )
        {
            return ResponseType.SUPPRESS_ANSWER;
        }
        return ResponseType.VALID;
    }
}
