/*
 * Reads one email account as a managed job: it connects, walks the folder from the highest message
 * number down to 1 in blocks, and passes each message through the plugin InMailProcessors, the raw
 * reader and the helpdesk processing. Depending on the ReadMailResult, a message is deleted or
 * moved to an error folder, or for POP3 written to an error file. The connection error text is
 * saved into the shared account configuration only when it changes. terminate runs on another
 * thread while call is active: it aborts the reader, moves the current message away, closes folder
 * and store, and waits for the running flag to drop.
 */
package com.inet.helpdesk.mail.reader;

import static com.inet.helpdesk.mail.reader.EmailReader_HDProcessing.LOGGER;
import static com.inet.helpdesk.mail.reader.EmailReader_Main.ERROR_MAILS;
import static com.inet.helpdesk.mail.reader.EmailReader_Main.MAIL_ACCOUNTS;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.InMailProcessor;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobStore;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import srv.mail.CombinationCheck;
import srv.mail.MailConnectionCreator;
import srv.mail.MailFileMethods;

/**
 * One instance covers one run for one account; its fields hold per-run state, and EmailReader_Main
 * creates a new job for every cycle.
 */
public class EmailReader_Job implements Job<Void> {

    /**
     * The same MailFileMethods instance goes to the raw reader, so tryAbortEmailReading can close
     * the output stream the reader is writing into.
     */
    private MailFileMethods mailFileMethods = new MailFileMethods();
    private EmailReader_RawReader rawRaeder = new EmailReader_RawReader(mailFileMethods);
    private EmailReader_HDProcessing readLogic = new EmailReader_HDProcessing();
    private EmailReader_ErrorHandler errorHandler = new EmailReader_ErrorHandler();

    private final EmailAccount emailAccount;
    private final CombinationCheck mailCombiner;

    /**
     * Filled by getConnectedFolder with session and store; readSingleMail passes the session to
     * the processors and closeEmailFolderAndStore closes the store.
     */
    private final MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();
    private Folder folder;
    /**
     * Folder number of the message being processed; EmailReader_Main reads it between cycles to
     * tell whether the job is still making progress.
     */
    private int currentMessageIndex;
    private Message currentMessage;
    private boolean running;
    /**
     * Set by terminate so that the finally block of call does not close folder and store a second
     * time.
     */
    private boolean terminating;
    private BaseRunnableSession session = new BaseRunnableSession();
    private JobManager.JobSubmitData<Void> jobData;
    /**
     * progress gains progressPerMail per message; with 8 messages each step adds 12.5 and the last
     * reaches 100.
     */
    private double progress = 0 ;
    private double progressPerMail;

    /**
     * Static, so jobs of all accounts serialize their writes of the account list.
     */
    private static final Object LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT = new Object();


    public EmailReader_Job( EmailAccount emailAccount, CombinationCheck mailCombiner ) {
        this.emailAccount = emailAccount;
        this.mailCombiner = mailCombiner;
    }

    @Override
    public Void call() throws Exception {
        running = true;
        try {
            // A HelpDeskServerException thrown here ends in the connection-error branch below,
            // which records the message in the account configuration.
            folder = MailConnectionCreator.getConnectedFolder( emailAccount, status,  30000,  30000 );

            int messageCount = folder.getMessageCount();
            if( messageCount > 0 ){
                if( messageCount > 1 ) {
                    LOGGER.info( "EMail: " + messageCount + " neue E-Mails in " + emailAccount.getAccount() );
                } else {
                    LOGGER.info( "EMail: eine neue E-Mail in " + emailAccount.getAccount() );
                }

                progressPerMail = (double)100 / messageCount;

                // ids of processed tickets for combining
                Set<Integer> idsOfProcessedTickets = new HashSet<>();

                // Blocks run from the newest number down; with 120 messages the ranges are
                // 70..120, 19..69 and 1..18. Working from the high end means expunging a message
                // does not renumber the ones still to be read.
                int start;
                for( int end = messageCount; end > 0; end = start - 1 ){
                    start = end > 50 ? end - 50 : 1;
                    Message[] msgs = folder.getMessages( start, end );
                    // false means a mail returned ERROR_STOP_READING; the rest of the folder is
                    // left for a later run.
                    if (!process50Mails( msgs, emailAccount, idsOfProcessedTickets, end)) {
                        // processAborted
                        break;
                    }
                }
            }
            // A successful run stores "" as the error, which clears an earlier connection error in
            // the configuration.
            saveErrorMessageInEmailAccountIfHasChanged("");

        } catch ( HelpDeskServerException connectError ) {
            // Called before the new error is saved, so the notification check sees the state left
            // by the earlier run; only a repeated failure registers a notification.
            errorHandler.connectFailed( emailAccount, connectError.getMessage() );
            saveErrorMessageInEmailAccountIfHasChanged( connectError.getMessage() );

            LOGGER.error( connectError ); // registers in Log file for developer
            return null;
        } catch( Exception e ) {
            // this catches all unexpected errors from processing
            LOGGER.error( String.format( "Exception while reading E-mails from %s. Reading of emails stopped!", emailAccount.getAccount() ) );
            LOGGER.error( e );
            // Unexpected errors are not saved into the account configuration; the handler reports
            // them on its own thread.
            errorHandler.unexpectedReadError( emailAccount, e.getMessage() );
            return null;
        } finally {
            // After terminate, folder and store have already been closed by the terminating
            // thread.
            if( !terminating ){
                closeEmailFolderAndStore();
            }
            running = false;
        }
        return null;
    }

    private void closeEmailFolderAndStore() {

        if( folder != null && folder.isOpen() ){
            try{
                // Closing with true expunges messages flagged DELETED; for POP3 this is the moment
                // deletions take effect.
                folder.close( true );
            } catch( Throwable mex ){
                LOGGER.error( mex );
            }
        }

        // Checked separately and after the folder, so the store is still closed when closing the
        // folder failed.
        if( status.getStore() != null && status.getStore().isConnected() ){
            try{
                status.getStore().close();
            } catch( Throwable mex ){
                LOGGER.error( mex );
            }
        }
    }


    private void saveErrorMessageInEmailAccountIfHasChanged( String error ) {
        // Objects.equals handles a null stored error; a stored null and a new "" differ, so the
        // first successful run writes once.
        if( !Objects.equals( error, emailAccount.getErrorMessage() )) {
            // serializes the updates of the account list from concurrently running jobs
            synchronized( LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT ) {
                EmailAccountList accounts = MAIL_ACCOUNTS.get();
                // Looked up by account name in a freshly read list; if the account was removed
                // meanwhile, nothing is written. Otherwise the whole list is serialized back under
                // the MAIL_ACCOUNTS key.
                EmailAccount emailAccount2 = accounts.get( emailAccount.getAccount() );
                if( emailAccount2 != null ) {
                    emailAccount2.setErrorMessage( error );
                    ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_ACCOUNTS.getKey(), accounts.toString() );
                }
            }
        }
    }

    /**
     * @param msgs
     *            the messages
     * @param account
     *            the account
     * @param endIndex the index of the last mail
     * @return true to continue processing
     */
    private boolean process50Mails(Message[] msgs, EmailAccount account, Set<Integer> idsOfProcessedTickets, int endIndex) throws MessagingException {
            // endIndex is the folder number of the last message in the block, so it can never be
            // smaller than the block length; for block 70..120 it is 120 with 51 messages.
            if (endIndex < msgs.length) {
                throw new IllegalArgumentException( "endIndex=" + endIndex + " msgs=" + msgs.length );
            }

            List<InMailProcessor> processors = ServerPluginManager.getInstance().get( InMailProcessor.class );

            // Walks the block backwards while endIndex counts down with it, so currentMessageIndex
            // matches msgs[i]: i=50 gives 120, i=0 gives 70.
            for (int i = msgs.length - 1; i >= 0; i--) {
                // Set before the message is read, so a message that hangs leaves the index
                // unchanged for EmailReader_Main to detect.
                currentMessageIndex = endIndex;
                currentMessage = msgs[i];
                Message msg = currentMessage;
                ReadMailResult actionForMail = readSingleMail( msg, account, processors, idsOfProcessedTickets );

                progress += progressPerMail;
                // The fractional progress is truncated to int for the progress display.
                JobStore.get( this ).getJobProgressUpdater().updateProgress( (int)progress );

                if (actionForMail == ReadMailResult.ERROR_STOP_READING) {
                    // reading was cancelled, stop processing
                    return false;
                }

                // ERROR_DROP_MAIL comes from a processor returning null; both it and
                // SUCCESS_REMOVE_MAIL remove the message from the server.
                if (actionForMail == ReadMailResult.ERROR_DROP_MAIL || actionForMail == ReadMailResult.SUCCESS_REMOVE_MAIL) {
                    currentMessage.setFlags( new Flags( Flags.Flag.DELETED ), true );
                    // in POP3 we have not really deleted the message yet. This will happen as soon as we close the folder
                    if( account.getProtocol() != EmailProtocol.POP3 ) {
                        // For non-POP3 protocols the deletion takes effect immediately.
                        folder.expunge();
                    }

                } else { // all other results

                    // All remaining results, including ERROR_MOVE_MAIL_TO_ERROR_FOLDER built from
                    // an unexpected Throwable, move the mail away and notify with the result's
                    // message.
                    String problemMessage = actionForMail.getMessage();
                    // 1. move problematic mail to errorfolder
                    moveProblematicMailToErrorFolder(problemMessage);

                    // 2. send Notification to the User with Error in previous processing
                    errorHandler.readMailFailed(emailAccount, problemMessage);

                }
                endIndex--;
            }
            currentMessage = null;
            return true;
    }

    private ReadMailResult readSingleMail( Message msg, EmailAccount account, List<InMailProcessor> processors, Set<Integer> idsOfProcessesTickets) {
        ReadMailResult actionForMail;

        try {
            LOGGER.info( "Reading email subject: \"" + msg.getSubject() + "\" - at " + new Date().toString()
                         + " size (bytes): " + msg.getSize() + " - received at: " + msg.getReceivedDate() );

            // Each processor receives the previous processor's output; a null result ends the
            // chain and drops the mail, and an empty processor list leaves the message unchanged.
            for ( InMailProcessor processor : processors ) {
                msg = processor.process( msg, status.getSession() );
                if ( msg == null ) {
                    break; // next message
                }
            }

            if ( msg == null ) {
                actionForMail = ReadMailResult.ERROR_DROP_MAIL;
                return actionForMail;
            }

            // idsOfProcessesTickets collects the ticket ids of this whole run and is shared across
            // all blocks for combining.
            RawReadMailData readRawMailData = rawRaeder.readRawMailData( msg, account);
            actionForMail = readLogic.readMail( readRawMailData, mailCombiner, account, idsOfProcessesTickets);

            // the mail was read, but its attachments could not be read
            if( !actionForMail.is_Move_Mail_To_Error_Folder() ) {
                if( readRawMailData.isErrorInAttachments() ) {
                    moveProblematicMailToErrorFolder("Could not read attachments");
                }
            }

        } catch( CancellationException aborted ) {

            LOGGER.error( aborted );
            // Cancellation ends the whole run through process50Mails returning false.
            actionForMail = ReadMailResult.ERROR_STOP_READING;

        } catch( Throwable th ) {

            LOGGER.error( th ); // this catches all unexpected errors from processing
            // Any other failure affects only this mail; reading continues with the next one.
            actionForMail = ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER( th.getMessage() );

        }
        return actionForMail;
    }

    private void moveProblematicMailToErrorFolder( String errorAdditionals ) {
        moveProblematicMailToErrorFolder( currentMessage, errorAdditionals );
    }

    private void moveProblematicMailToErrorFolder(Message currentMessage, String errorAdditionals) {

        // Non-POP3 accounts copy the mail into an "HD Error Messages" folder, tried first beside
        // the inbox and then below it; if both creations fail only a log entry is written and the
        // copy is still attempted, with any exception logged by the catch below.
        if( emailAccount.getProtocol() != EmailProtocol.POP3 ) { // POP3 kennt keine ordner und keinen Ordnerfreien Verschiebevorgang, darum machen wir es selber.

            try{

                String errorFolderName = "HD Error Messages";

                // Versuche den Fehlerregex-Folder als Ordnername an der gleichen Ebene wie der Posteingangs-OrdnerfOlder erstellen Test
                Folder errorFolder = folder.getParent().getFolder( errorFolderName );
                if( !errorFolder.exists() ){
                    if( !errorFolder.create( Folder.HOLDS_MESSAGES ) ){
                        // Versuche den Fehlerregex-Folder als Ordnername unter dem Posteingang-Ordner zu erstellen Test
                        errorFolder = folder.getFolder( errorFolderName );
                        if( !errorFolder.exists() ){
                            if( !errorFolder.create( Folder.HOLDS_MESSAGES ) ){
                                LOGGER.error( "Cannot create folder for error message!!" );
                                // can not stop processing -> we message and go on.
                            }
                        }
                    }
                }

                Message[] msgsToCopy = new Message[1];
                msgsToCopy[0] = currentMessage;
                // The DELETED flag is cleared before copying so that the copy does not carry it,
                // then set again and expunged to remove the original.
                currentMessage.setFlags( new Flags( Flags.Flag.DELETED ), false );
                folder.copyMessages( msgsToCopy, errorFolder );
                currentMessage.setFlags( new Flags( Flags.Flag.DELETED ), true );
                folder.expunge();
            } catch( Throwable errx ){
                LOGGER.error( errx );
            }
        } else {

            //retrieving TargetFolder path
            PersistenceEntry errorMails = AppDataLocation.getAttachmentDirectory().resolve( ERROR_MAILS );
            // POP3 mails are saved as a file named by the current milliseconds with a .mim suffix
            // in the ERROR_MAILS directory below the attachment directory.
            PersistenceEntry file = errorMails.resolve( System.currentTimeMillis() + ".mim" );

            try {
                mailFileMethods.writePartToFile( file, currentMessage, false, null, null );
                // Flagged only after the file was written; the message is removed when the folder
                // is closed with expunge.
                currentMessage.setFlags(new Flags( Flags.Flag.DELETED ), true);
            } catch (Throwable ex){

                try{
                    // When saving fails, the message stays unflagged on the server and only its
                    // subject is logged, not errorAdditionals.
                    LOGGER.error( "Emailreader: : Message: \"" + currentMessage.getSubject() + "\" failed to save in " + ERROR_MAILS );
                    // in the log message the errorAdditional will NOT be printed, not to expose sensibal data into the logfile
                } catch ( Exception logEx ) {
                    LOGGER.error( ex );
                }
            }
        }
    }

    public RunnableSession getSession() {
        return session;
    }

    /**
     * Fixed resource estimates reported to the job manager, independent of folder size.
     */
    public int estimatedMemory() {
        return 1;
    }

    public long memorySize() {
        return 1 * 1024 * 1024; // assume 1MB per task
    }

    public long swapSize() {
        return 0;
    }

    /**
     * The current message is moved before the folder is closed, because moving it needs the open
     * folder; waiting comes last so the reading thread can notice the closed resources and end.
     */
    public void terminate( TerminatedBy terminatedBy ){
        terminating = true;
        LOGGER.error( String.format( "Terminate Email-Reading process for account %s!", emailAccount.getAccount() ) );

        tryAbortEmailReading(currentMessage);

        closeEmailFolderAndStore();
        errorHandler.stopHangingMail( emailAccount, "Forced interruption of the import process" );
        waitForReadingToStop( 60_000 );
        LOGGER.error( String.format( "Termination of hanging E-mail process for account %s ended", emailAccount.getAccount() ) );
    }

    /**
     * Polls the running flag every 100 ms; with 60_000 ms this means about 600 checks before a
     * fatal log entry. An interrupt is only logged and polling continues.
     */
    private void waitForReadingToStop( long timeoutMillis ) {
        long timeout = System.currentTimeMillis() + timeoutMillis;
        while( System.currentTimeMillis() < timeout ){
            if( !running ){
                LOGGER.debug( "Stopped " + name() );
                return;
            }
            try{
                Thread.sleep( 100 );
            } catch( InterruptedException e ){
                LOGGER.error( e );
            }
        }
        LOGGER.fatal( String.format( "Timed out waiting for %s to stop ", name() ) );
    }

    /**
     * Try to abort a reading operation that exceeded the time limit.
     * @param message the message currently in read action
     */
    private void tryAbortEmailReading( Message message ) {

        LOGGER.info( "Try abort email reading" );

        rawRaeder.abortReading();
        
        // Closing the stream the reader writes into is meant to unblock a write that is stuck.
        if (mailFileMethods.isOutputStreamUsed() ) {
            try {
                LOGGER.error( "Killing Outputstream!" );
                mailFileMethods.closeOutputStream();
            } catch( Throwable e ) {
                LOGGER.error( e );
            }
        }

        moveProblematicMailToErrorFolder( message, "Forced interruption of the import process" );
    }

    public long objectHandles() {
        return 10_000;
    }

    public String name() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg( "emailreader.job.name", emailAccount.getAccount() );
    }

    public String jobType() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg( "emailreader.job.type" );
    }

    /**
     * Read by EmailReader_Main from another thread to compare against the value seen in the
     * previous cycle.
     */
    public int getCurrentMessageIndex() {
        return currentMessageIndex;
    }

    public JobManager.JobSubmitData<Void> getJobData() {
        return jobData;
    }

    /**
     * Set by EmailReader_Main after submission; handleHangingJob uses its UUID to terminate the
     * job.
     */
    public void setJobData( JobManager.JobSubmitData<Void> jobData ) {
        this.jobData = jobData;
    }
}
