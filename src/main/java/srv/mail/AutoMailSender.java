package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector.MailNotification;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * Decides which automatic mail a ticket change gives and sends it through {@link Mail#send(int, int, String)},
 * which checks the server's mail settings for each receiver. The mail types are the public ones of
 * {@link Mail}.
 */
public class AutoMailSender
{
    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_USER );

    private static final ConfigValue<Boolean> MAIL_BEENDEN_USER       = new ConfigValue<>( HDConfigKeys.MAIL_BEENDEN_USER );

    /**
     * @param account a user account, may be null
     * @return the mail address of the account, null if there is no account or no address
     */
    @Nullable
    public static String getEmailFrom( @Nullable UserAccount account )
    {
        if( account == null )
        {
            return null;
        }
        String email = account.getValue( UsersAndGroups.FIELD_EMAIL );
        return email == null || email.trim().isEmpty() ? null : email.trim();
    }

    /**
     * The mail type of an action applied to a ticket: dispatching (authorize) gives {@link Mail#AUTORISIEREN},
     * closing an open ticket {@link Mail#BEENDEN}, an inquiry {@link Mail#ANFRAGE}, a manual escalation
     * {@link Mail#MANU_ESCALATION}, an automatic escalation {@link Mail#AUTO_ESCALATION} and a received
     * mail {@link Mail#SIGNIFICANT_CHANGE_RES}; anything else 0 (no mail). For the mail to the end user
     * on dispatching and closing, a notification other than the server setting turns the server's
     * choice around: ALWAYS when the server setting is off, NEVER when it is on, give the
     * "user default change" types {@link Mail#AUTORISIEREN_USER_DEFAULT_CHANGE} and
     * {@link Mail#BEENDEN_USER_DEFAULT_CHANGE}.
     *
     * @param notification whether the end user should get a mail
     * @param actionID the id of the applied action
     * @param actionIsOpenToCloseTransition true if the action closes an open ticket
     * @param actionResultsInClosedTicket true if the ticket is closed after the action
     * @return the mail type, 0 for none
     */
    public static int getMailType( MailNotification notification, int actionID, boolean actionIsOpenToCloseTransition, boolean actionResultsInClosedTicket )
    {
        // Closing is checked before the action id, so a closing action gives the closing mail
        // whatever its id, even AKTION_AUTORISIEREN. Both flags must hold; an open-to-close
        // transition that leaves the ticket open falls through to the switch.
        if( actionIsOpenToCloseTransition && actionResultsInClosedTicket )
        {
            return turnsServerSettingAround( notification, MAIL_BEENDEN_USER.get() ) ? Mail.BEENDEN_USER_DEFAULT_CHANGE : Mail.BEENDEN;
        }
        switch( actionID )
        {
            case Actions.AKTION_AUTORISIEREN:
                return turnsServerSettingAround( notification, MAIL_AUTORISIERUNG_USER.get() ) ? Mail.AUTORISIEREN_USER_DEFAULT_CHANGE : Mail.AUTORISIEREN;
            case Actions.AKTION_ANFRAGEN:
                return Mail.ANFRAGE;
            case Actions.AKTION_MANUELL_ESKALIEREN:
                return Mail.MANU_ESCALATION;
            case Actions.AKTION_ESKALIEREN:
                return Mail.AUTO_ESCALATION;
            case Actions.AKTION_EMAIL_EMPFANGEN:
                return Mail.SIGNIFICANT_CHANGE_RES;
            default:
                return 0;
        }
    }

    private static boolean turnsServerSettingAround( MailNotification notification, Boolean serverSetting )
    {
        // A missing server setting counts as off, so ALWAYS then gives the user default change
        // type.
        boolean on = serverSetting != null && serverSetting.booleanValue();
        // Only ALWAYS and NEVER can turn the setting around; any other notification keeps the
        // server's choice. E.g. setting on with NEVER gives the change type, setting on with
        // ALWAYS the plain type.
        return notification == MailNotification.ALWAYS && !on || notification == MailNotification.NEVER && on;
    }

    /**
     * Sends the automatic mails of the type for the ticket, as far as the server's mail settings ask for
     * them.
     *
     * @param ticketId the ticket
     * @param mailType the mail type, see {@link Mail}; 0 or less sends nothing
     * @param producerEmail the mail address of the user who caused the mail, may be null
     */
    public static void sendIfNeeded( int ticketId, int mailType, @Nullable String producerEmail )
    {
        // 0 is the "no mail" result of getMailType; negative types are dropped too.
        if( mailType > 0 )
        {
            Mail.send( mailType, ticketId, producerEmail );
        }
    }

    /**
     * Sends the automatic mails of the type and tells the members of the ticket's resource about a new
     * or changed ticket if the type asks for it.
     *
     * @param ticketId the ticket
     * @param mailType the mail type, see {@link Mail}
     * @param lastEditor the user who changed the ticket, may be null
     */
    public static void sendAutoMailAndNotifyResourceIfNeeded( int ticketId, int mailType, @Nullable UserAccount lastEditor )
    {
        sendIfNeeded( ticketId, mailType, getEmailFrom( lastEditor ) );
        // -1 stands for "no producer" when no editor is known.
        int producerId = lastEditor == null ? -1 : HDUsersAndGroups.getUserID( lastEditor );
        ServerUtilities.getOpenOrderController().notifyResourceIfNeeded( ticketId, mailType, producerId );
    }
}
