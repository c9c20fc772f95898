package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Notification for connection errors to EMail accounts
 */
public class MailConnectionErrorNotification extends PermissionNotificationGenerator
{

    /**
     * Error IDs from last time
     */
    private static Set<GUID> PREVIOUS_ERROR_IDS = new HashSet<>();

    /**
     * Error ID used in the current period
     */
    private static Set<GUID> USED_ERROR_IDS = new HashSet<>();

    /**
     * Id for this error.
     */
    private GUID id;

    /**
     * Host name of the failed account.
     */
    private String emailHost;

    /**
     * Error message for this error.
     */
    private String errorMessage;

    /**
     * Creates a new instance.
     * 
     * @param postfach Account that failed.
     * @param errorMessage error message
     */
    public MailConnectionErrorNotification( EmailAccount postfach, String errorMessage )
    {
        super( new Permission[]{ Permission.CONFIGURATION, HdPermissions.TICKET_RESOURCES_READ_WRITE } );
        this.errorMessage = errorMessage;

        // The id is derived from account, host and port, so repeated failures of the same account
        // reuse one generator id.
        id = getNotificationIdFor( postfach );
        emailHost = postfach.getHost();

        // Marks this id as active in the current round; clearUnusedErrors unregisters ids from the
        // last round that were not used again.
        USED_ERROR_IDS.add( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPeriodKey()
    {
        // The error message is the period key, so a change in the message counts as a new period.
        return this.errorMessage;
    }

    /**
     * Returns the id of this failed account.
     * 
     * @return the id.
     */
    @Override
    public GUID getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification createNotification()
    {
        String title = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_FAIL", new Object[]{ this.emailHost } );
        Notification notification = new Notification( title, this.errorMessage );
        notification.setCritical( true );
        return notification;
    }

    /**
     * Generate an id for a email account.
     * 
     * @param postfach the EMail account.
     * @return the id of the account.
     */
    public static GUID getNotificationIdFor( EmailAccount postfach )
    {
        // Fixed numbers stand in for a null account or host so the id can still be computed.
        // Different accounts can still end up with the same hash.
        int hashCode1 = ( postfach.getAccount() == null ) ? 23684 : postfach.getAccount().hashCode();
        int hashCode2 = ( postfach.getHost() == null ) ? 3564567 : postfach.getHost().hashCode();
        return GUID.generateFor( 723 + 31 * hashCode1 + 11 * postfach.getPort() + 13 * hashCode2 );
    }

    /**
     * Remove all email errors that was not used in the previous notification update.
     */
    public static void clearUnusedErrors()
    {
        List<GUID> toRemove = new ArrayList<>( PREVIOUS_ERROR_IDS );
        toRemove.removeAll( USED_ERROR_IDS );
        for( GUID guid : toRemove )
        {
            NotificationManager.getInstance().unregisterGenerator( guid );
        }
        // The current set becomes the previous one, so a generator stays registered through one
        // round without errors and is removed after the next.
        PREVIOUS_ERROR_IDS = USED_ERROR_IDS;
        USED_ERROR_IDS = new HashSet<>();
    }

    /**
     * @return the previous ids (just for unit tests);
     */
    static Set<GUID> getPrevious_ERROR_IDS()
    {
        return PREVIOUS_ERROR_IDS;
    }
}
