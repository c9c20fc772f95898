package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.notification.NotificationManager;

import srv.ServerUtilities;
import srv.mail.MailConnectionErrorNotification;
import srv.mail.MailErrorHandler;

/**
 * Handles various error cases of the email reader.
 */
public class EmailReader_ErrorHandler {

    public EmailReader_ErrorHandler() {
    }

    /**
     * Registers a notification if the connection to an account failed.
     * This is now only for cases where connecting and reading failed before as well.
     * Otherwise, we ignore transient errors.
     */
    public void connectFailed(EmailAccount account, String errorMessage) {
        // A notification is raised only when the account already held a non-empty error, so a
        // first failure is only recorded, not reported.
        boolean wasAlreadyErrorOnce = account.getErrorMessage() != null && account.getErrorMessage().length() > 0;
        if (wasAlreadyErrorOnce) {
            NotificationManager.getInstance().registerGenerator(
                new MailConnectionErrorNotification( account, errorMessage ) );
        }
    }

    /**
     * Each handler runs on its own thread so the calling job or terminate call is not blocked by
     * it.
     */
    public void stopHangingMail( EmailAccount emailAccount, String errorMessage ){
        new Thread( () -> {
            new MailErrorHandler( emailAccount.getAccount(), errorMessage, ServerUtilities.conti.getCurrentConnectedSessions(), emailAccount.getResID() );
        } ).start();
    }

    public void readMailFailed( EmailAccount emailAccount, String errorMessage ){
        new Thread( () -> {
            new MailErrorHandler( emailAccount.getAccount(), errorMessage, ServerUtilities.conti.getCurrentConnectedSessions(), emailAccount.getResID() );
        } ).start();
    }

    public void unexpectedReadError( EmailAccount emailAccount, String message ) {
        new Thread( () -> {
            new MailErrorHandler( emailAccount.getAccount(), message, ServerUtilities.conti.getCurrentConnectedSessions(), emailAccount.getResID() );
        } ).start();
    }
}
