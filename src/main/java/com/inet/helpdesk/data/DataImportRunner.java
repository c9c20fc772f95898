package com.inet.helpdesk.data;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;

/**
 * This class contains methods to start import jobs.  
 */
public class DataImportRunner {
    
    /**
     * Not synchronized itself; both executeJob methods call createJob from new threads while getJobs
     * may iterate, so access is guarded by the synchronized methods of this runner.
     */
    private ArrayList<DataImportJob> jobs = new ArrayList<>();

    /**
     * This method creates an new job
     * @param uid The config identifier.
     * @return The new job
     */
    public synchronized DataImportJob createJob(String uid) {
        long now = System.currentTimeMillis();
        Iterator<DataImportJob> iterator = jobs.iterator();
        while(iterator.hasNext()) {
            DataImportJob dataImportJob = iterator.next();
            // Finished jobs are kept one day after their end time; an end time of 0 marks a
            // running job and is never pruned. Pruning only happens when a new job is created.
            if(dataImportJob.getEndTime() > 0 && dataImportJob.getEndTime() + TimeUnit.MILLISECONDS.convert( 1, TimeUnit.DAYS ) < now)
              iterator.remove();  
        }
        DataImportJob job = new DataImportJob();
        job.setUid(uid);
        jobs.add(job);
        return job;
    }
    
    /**
     * Returns a list of jobs for the config entry.
     * @param uid The config identifier.
     * @return list of jobs
     */
    public synchronized ArrayList<DataImportJob> getJobs(String uid){
        ArrayList<DataImportJob> result = new ArrayList<DataImportJob>();
        Iterator<DataImportJob> iterator = jobs.iterator();
        while(iterator.hasNext()) {
            DataImportJob dataImportJob = iterator.next();
            if(dataImportJob.getUid().equals(uid)) {
                result.add(dataImportJob);
            }
        }
        Collections.sort( result, new Comparator<DataImportJob>()
        {
            @Override
            public int compare(DataImportJob o1, DataImportJob o2)
            {
                long e1 = o1.getEndTime();
                long s1 = o1.getStartTime();
                long e2 = o2.getEndTime();
                long s2 = o2.getStartTime();
                // Equal end times, including two running jobs with 0, fall back to ascending start
                // time.
                if(e1 == e2) {
                    // compare start time if end time is equal
                    return Long.compare(s1, s2);
                }
                if(e1 == 0 && e2>0) {
                    // always put the job without end time to top
                    return -1;
                }
                if(e2 == 0 && e1>0) {
                    // always put the job without end time to top
                    return 1;
                }
                
                // Finished jobs sort newest end time first; running jobs (end time 0) come before
                // all of them.
                return Long.compare(e2, e1);                   
            }
        });
        return result;
    }
    
    /**
     * This method starts the import job. The log is only available from this runner. 
     * @param deviceConfig The config.
     * @param importName The import name for the log.
     * @param connection The connection to the server. 
     */
    public void executeJob( final DeviceImportConfigInfo deviceConfig, final String importName, final ConnectionEntry connection){
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The job is created inside the worker thread, so it may not yet be visible to
                // getJobs right after executeJob returns.
                DataImportJob job = createJob( deviceConfig.getUid() );
                ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
                // This local connection hides the connection parameter, which is never used; the
                // database connection comes from the ConnectionFactory plugin and is closed after
                // the import.
                try(Connection connection = connectionFactory.getConnection()){
                    (new GeraeteImporter()).runNow( connection, deviceConfig, importName, job );
                } catch( Exception e ) {
                    LogManager.getLogger("Data Import").error(e);
                    String message = StringFunctions.getUserFriendlyErrorMessage(e);
                    if (message == null) {
                        message = "Server error!";
                    }
                    // On failure, start and end times are filled if still 0 so the job counts as
                    // finished, sorts correctly and can be pruned after one day.
                    job.setError(message);
                    if (job.getStartTime() == 0){
                        job.setStartTime(System.currentTimeMillis());
                    }
                    if (job.getEndTime() == 0){
                        job.setEndTime(System.currentTimeMillis());
                    }
                }                 
            }
        }, "DeviceImport - " + importName)).start();
    }
    

    /**
     * This method starts the import job. The log is only available from this runner. 
     * @param userImportConfigInfo The config.
     * @param importName The import name for the log.
     * @param connection The connection to the server. 
     */
    public void executeJob( final UserImportConfigInfo userImportConfigInfo, final String importName, final ConnectionEntry connection){
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The connection parameter is not used on this path; the user importer receives
                // only the config and the job.
                DataImportJob job = createJob( userImportConfigInfo.getUid() );
                try{
                    (new UserImporter()).runNow( userImportConfigInfo, job );
                } catch( Exception e ) {
                    LogManager.getLogger("Data Import").error(e);
                    String message = StringFunctions.getUserFriendlyErrorMessage(e);
                    if (message == null) {
                        message = "Server error!";
                    }
                    job.setError(message);
                    if (job.getStartTime() == 0){
                        job.setStartTime(System.currentTimeMillis());
                    }
                    if (job.getEndTime() == 0){
                        job.setEndTime(System.currentTimeMillis());
                    }
                }                                
            }
        }, "UserImport - " + importName)).start();
    }

}
