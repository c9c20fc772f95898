package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.IEventDispatchable;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.i18n.DbUpdaterLocalizedParameter;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class processes the generated commands by executing them. It also contains the logic for "when to retry", and "when to print errors".
 *
 */
public class JobRunner {

    private static Logger logger = LogManager.getLogger("DB Updater");

    // control which point in time should be retried to adjust the execution
    private List<TIME> retryPoints = new ArrayList<TIME>();

    // execution time at which running the jobs stops
    private TIME stopAt = null;

    private UpdaterEventDispatcher dispatcher;

    private final DatabaseInfos dbToUpdate;

    private List<Exception> catchedExceptions = new ArrayList<>();

    /**
     * Create the JobRunner which will update the specified database.
     *
     * @param dbToUpdate
     *            to run the jobs on
     */
    public JobRunner(DatabaseInfos dbToUpdate) {
        this.dbToUpdate = dbToUpdate;

        // Reaching one of these times first reruns the jobs that failed earlier, so structure that
        // now exists can satisfy them. Errors from jobs run at these times are printed.
        retryPoints.add(TIME.createdata);
        retryPoints.add(TIME.copydata);
        retryPoints.add(TIME.createroutines);
        retryPoints.add(TIME.finalize);
    }

    /**
     * Run these Jobs.
     *
     * @param jobs
     *            to run
     * @return true if the job was run entirely, otherwise false
     */
    public boolean runJobs(JobStructure jobs) {
        stopAt = null;
        // Success means zero failures, counting retried jobs that still failed.
        return runJobs(jobs, false) == 0;
    }

    /**
     * @param jobs
     *            to run
     * @param stopAt
     *            evaluation time when to stop the execution
     * @param dispatcher
     *            event dispatcher to notify listeners (the UI) about the progress
     * @return true if succeeded, otherwise false
     */
    public boolean runJobs(JobStructure jobs, TIME stopAt, UpdaterEventDispatcher dispatcher) {
        this.stopAt = stopAt;
        this.dispatcher = dispatcher;
        return runJobs(jobs, false) == 0;
    }

    private int runJobs(JobStructure jobs, boolean isRetry) {
        int successTotal = 0;
        int failTotal = 0;
        int retrysPassed = 0;

        if (!isRetry && dispatcher != null) {
            // Only the top-level call adds to the progress total; retry passes must not count the
            // same jobs twice.
            dispatcher.setJobCount(dispatcher.getJobCount() + jobs.totalSize(stopAt));
        }

        JobStructure retry = new JobStructure();

        // Runs in enum declaration order of TIME, so that order defines the execution phases.
        for (TIME executionTime : TIME.values()) {
            boolean isRetryPoint = false;
            if (retryPoints.contains(executionTime)) {
                // time to update errors?
                retrysPassed++;
                isRetryPoint = true;
                // Retries run at most once per job: nested runs have isRetry set and never queue
                // jobs again.
                if (!isRetry && retry.totalSize(stopAt) > 0) {
                    // this is no retry, so still jobs left, run these again
                    logger.info("Retrying failed jobs");
                    int failed = runJobs(retry, true);
                    failTotal += failed;
                    // Counted from the retry structure's total, which includes futile jobs that
                    // the nested run filtered out and never executed.
                    successTotal += retry.totalSize(stopAt) - failed;
                    retry = new JobStructure();
                }
            }

            // The check comes after the retry step, so queued failures are still retried when the
            // stop time is itself a retry point. The stop time's own jobs are excluded.
            if (executionTime == stopAt) {
                break;
            }
            if(executionTime == TIME.alterstructure){
                try {
                    dbToUpdate.prepareAlter();
                } catch (SQLException e) {
                    logger.warn("Prepare alter failed: " + e.getMessage());
                }
            }

            // Failures in ordinary phases are silent at first, because a later retry may make them
            // succeed. The first clause cannot be true with the four retry points here.
            boolean printErrors = retrysPassed > retryPoints.size() || isRetry || isRetryPoint;

            List<IComposedCommand> jobGroup = jobs.get(executionTime);

            if (jobGroup != null) {
                jobGroup = jobGroup.stream().filter(j -> !j.isFutile()).collect(Collectors.toList());
            }

            int jobCount = jobGroup != null ? jobGroup.size() : 0;
            logger.info("Running " + jobCount + " job" + (jobCount != 1 ? "s" : "") + " for execution time " + executionTime);

            if (jobGroup != null && jobCount > 0) {
                int success = 0;
                int fail = 0;
                for (IComposedCommand job : jobGroup) {

                    try {
                        if (dispatcher != null) {
                            dispatcher.notifyListeners(
                                new UpdaterEvent(dispatcher.getCurrentJob() + 1, "runningJob", new Object[] { new DbUpdaterLocalizedParameter("executionTime." + executionTime) }));
                        }
                        if(job instanceof IEventDispatchable){
                            ((IEventDispatchable)job).setDispatcher(dispatcher);
                        }
                        if (job.execute() >= 0) {
                            success++;
                        } else {
                            // the command did not execute properly - known failes will not be printed
                            if (printErrors || IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                                logger.error("Execution of command '" + job + "' failed.");
                                failTotal++;
                            }
                            fail++;
                            if (!isRetry && !isRetryPoint && !IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) && !IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                                retry.add(job);
                            }
                            // init errors are fatal
                            if (IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                                // Failures at init or addstructure stop the whole run at once, and
                                // later phases are not executed.
                                return fail + failTotal;
                            }
                        }
                    } catch (SQLException e) {
                        // the command did not execute properly - known failes will not be printed
                        if (printErrors || IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                            logger.error("Runner got Exception");
                            logger.error(e);
                            logger.error("Execution of command '" + job + "' failed.");
                            failTotal++;
                        }
                        fail++;
                        if (!isRetry && !isRetryPoint && !IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) && !IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                            retry.add(job);
                        } else {
                            // Only failures that will not be retried are kept, so
                            // getCatchedExceptions holds final failures only.
                            catchedExceptions.add(e);
                        }
                        // init errors are fatal
                        if (IDatabaseCommand.TIME.init.equals(job.getEvaluationTime()) || IDatabaseCommand.TIME.addstructure.equals(job.getEvaluationTime())) {
                            return fail + failTotal;
                        }
                    }
                }
                successTotal += success;
                logger.info("Successful " + success + ", failed " + fail);
            }
        }
        // add still un-retried commands into failed commands
        failTotal += retry.totalSize(stopAt);
        if (!isRetry) {
            logger.info("Overall result of job execution: ");
            logger.info("Successful " + successTotal + ", failed " + failTotal);
        } else {
            logger.info("Retry done, summary: Successful " + successTotal + ", failed " + failTotal);
        }
        return failTotal;
    }

    public List<Exception> getCatchedExceptions() {
        return catchedExceptions;
    }

}
