/*
 * Starts one EmailReader_Job per configured account on each readMails call and skips accounts
 * whose previous job is still active. activeJobs and the map of recorded message indexes are
 * guarded by activeJobs' monitor, because completion callbacks remove entries from other threads.
 * When the last active job finishes, unused connection error notifications are cleared and the
 * shared CombinationCheck finishes its cycle. A job still active on two successive calls whose
 * message index has not changed is terminated and a thread dump is written.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.logging.Logger;
import com.inet.thread.job.manager.JobManager;

import java.util.HashMap;
import java.util.Map;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.WriteThreadDump;
import srv.mail.CombinationCheck;
import srv.mail.MailConnectionErrorNotification;

/**
 * EmailReader
 * This class searches for incoming Emails in given email accounts and create Tickets base on the content of those emails
 *
 *
 */
public class EmailReader_Main {

    private static final ConfigValue<Boolean> MAIL_ACCOUNTS_DISABLED = new ConfigValue<>( HDConfigKeys.MAIL_ACCOUNTS_DISABLED );
    /**
     * Each time the value is set from its string form, ServerUtilities.realizeImapChange runs
     * after parsing.
     */
    public static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS = new ConfigValue<EmailAccountList>( HDConfigKeys.MAIL_ACCOUNTS )
    {
        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException {
            super.setValue( strValue );
            ServerUtilities.realizeImapChange();
        }
    };

    public static final Logger LOGGER = EmailReader_HDProcessing.LOGGER;
    public static final String ERROR_MAILS = "HD_Error_Messages";

    /**
     * One CombinationCheck is shared by all jobs this instance starts; cycleFinished is called
     * once every job has completed.
     */
    private CombinationCheck mailCombiner = new CombinationCheck();
    public static final ThreadLocal<Integer> usersCount;

    //initialisation
    static {
        // JVM-wide JavaMail properties, set once when this class is initialized.
        System.setProperty("mail.mime.encodefilename", "true");
        System.setProperty("mail.mime.encodeparameters", "false");
        System.setProperty("mail.mime.charset", "UTF-8");
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.mime.base64.ignoreerrors", "true"); //This property indicates whether errors in the encoded data cause an exception while decoding. If set to false, an exception will be thrown.

        // Computed lazily per thread on the first get; a count of -1 makes that get throw
        // IllegalStateException.
        usersCount = new ThreadLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                int currentActiveUserCount = HdLicenseObserver.getCurrentActiveUserCount();
                if (currentActiveUserCount == -1) {
                    EmailReader_Main.LOGGER.fatal("Error trying to count active users");
                    throw new IllegalStateException( "Error trying to count active users" );
                }
                return currentActiveUserCount;
            }
        };
    }

    private Map<String, EmailReader_Job> activeJobs = new HashMap<>();
    private Map<String, Integer> hangingJobsWithMessageIndexOfLastIteration = new HashMap<>();
    /**
     * read the mails from all mail accounts
     */
    public void readMails() {
        // When disabled, no job is started and no completion callback runs.
        if ( MAIL_ACCOUNTS_DISABLED.get() ) {
            return;
        }
        LOGGER.debug( "Start Mail Debug " + LOGGER.isDebug() );

        final EmailAccountList accounts = MAIL_ACCOUNTS.get();
        for( EmailAccount account : accounts ) {
            String accountAccount = account.getAccount();

            JobManager jobManager = JobManager.instance();
            // Check and hang handling happen under the same lock the completion callback uses, so
            // an entry cannot vanish between containsKey and get.
            synchronized (activeJobs) {
                if( activeJobs.containsKey( accountAccount ) ){
                    handleHangingJob( account, jobManager );
                    continue;
                }
            }
            EmailReader_Job job = new EmailReader_Job(account, mailCombiner );
            // The put is made under the same lock that the completion callback uses to remove
            // entries from another thread.
            synchronized (activeJobs) {
                activeJobs.put(accountAccount, job );
            }
            JobManager.JobSubmitData<Void> data = jobManager.submitManagedJob( job );
            // Must be set before the next readMails call can treat the job as hanging, since
            // handleHangingJob reads the UUID from it.
            job.setJobData( data );
            // whenComplete fires on normal and exceptional completion alike, so the account is
            // always freed for the next cycle.
            data.getFuture().whenComplete( (R, E) -> {
                synchronized (activeJobs) {
                    activeJobs.remove( accountAccount );
                    hangingJobsWithMessageIndexOfLastIteration.remove( accountAccount );
                    // The cycle ends only when jobs from this call and from earlier calls have all
                    // finished.
                    if ( activeJobs.isEmpty() ) {
                        MailConnectionErrorNotification.clearUnusedErrors();
                        mailCombiner.cycleFinished();
                    }
                }
            } );
        }
    }

    /**
     * Two-strike check: the first call records the index, e.g. 42; if the next call still sees 42,
     * the job is terminated, otherwise the new index is recorded. The entry is removed when the
     * job completes.
     */
    private void handleHangingJob( EmailAccount account, JobManager jobManager ) {
        LOGGER.error( String.format( "Email reading process for account %s is still running!",  account.getAccount() ) );
        EmailReader_Job hanging = activeJobs.get( account.getAccount() );
        Integer lastMessageIndex = hangingJobsWithMessageIndexOfLastIteration.get( account.getAccount() );
        if( lastMessageIndex != null && hanging.getCurrentMessageIndex() == lastMessageIndex ){
            jobManager.terminateJob( hanging.getJobData().getUuid() );
            new WriteThreadDump();
        } else {
            hangingJobsWithMessageIndexOfLastIteration.put( account.getAccount(), hanging.getCurrentMessageIndex() );
        }
    }
}
