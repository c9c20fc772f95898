package srv.mail;

import com.inet.helpdesk.config.EmailAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds mails that are the same mail again: same subject, same sender, read in by the same account.
 * The mail reader notes the ticket it created for a mail; a same mail read in during this or the
 * previous reading cycle goes to that ticket instead of making a new one.
 */
public class CombinationCheck
{
    private Map<String, Integer> current  = new HashMap<>();

    private Map<String, Integer> previous = new HashMap<>();

    private static String key( String subject, EmailAccount account, String sender )
    {
        // Account and sender are compared without case; the sender is also trimmed. A missing part
        // counts as empty.
        String accountName = account == null || account.getAccount() == null ? "" : account.getAccount().toLowerCase();
        String senderName = sender == null ? "" : sender.trim().toLowerCase();
        // The line breaks keep the parts apart, e.g. account "ab" with sender "c" differs from "a"
        // with "bc".
        return accountName + '\n' + senderName + '\n' + (subject == null ? "" : subject.trim());
    }

    /**
     * @param subject the subject of the mail
     * @param account the account that read the mail in
     * @param sender the sender of the mail
     * @return the ticket made for the same mail in this or the previous cycle, null if there is none
     */
    public synchronized Integer gotTheSameBefore( String subject, EmailAccount account, String sender )
    {
        String key = key( subject, account, sender );
        Integer ticketId = current.get( key );
        // The current cycle wins over the previous one for the same key.
        return ticketId != null ? ticketId : previous.get( key );
    }

    /**
     * Notes the ticket made for a mail.
     *
     * @param subject the subject of the mail
     * @param account the account that read the mail in
     * @param sender the sender of the mail
     * @param ticketId the new ticket
     */
    public synchronized void noticeNewTicket( String subject, EmailAccount account, String sender, int ticketId )
    {
        current.put( key( subject, account, sender ), Integer.valueOf( ticketId ) );
    }

    /**
     * Called when all accounts were read: the notes of this cycle become the previous ones, older notes
     * are dropped.
     */
    public synchronized void cycleFinished()
    {
        // A note lives at most two cycles: the next cycleFinished drops it.
        previous = current;
        current = new HashMap<>();
    }
}
