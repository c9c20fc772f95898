package com.inet.dbupdater;

import com.inet.dbupdater.i18n.DBUpdaterLocalization;

import java.util.Locale;

/**
 * Event to be fired by the updater process. The updater uses such events to fire notifications about the operation
 * being done.
 */
public class UpdaterEvent {
    /** number of jobs to be executed in total */
    private int jobCount = -1;

    /** index of the current job */
    private int currentJob = -1;

    /** description of current job */
    private String currentJobKey = null;

    private Object[] parameters;

    /**
     * constructor
     * 
     * @param currentJobKey
     *            key of the name to display
     */
    public UpdaterEvent(String currentJobKey, Object... parameters) {
        // Minus one marks job count and current job as unset, so the dispatcher fills them from
        // its own state.
        this(-1, -1, currentJobKey, parameters);
    }

    /**
     * constructor
     * 
     * @param currentJob
     *            current job number
     * @param currentJobKey
     *            key of the name to display
     */
    public UpdaterEvent(int currentJob, String currentJobKey, Object... parameters) {
        // Job count stays unset and is filled in by the dispatcher.
        this(-1, currentJob, currentJobKey, parameters);
    }

    /**
     * private bulk constructor
     * 
     * @param jobCount
     *            total number of jobs
     * @param currentJob
     *            current job number
     * @param currentJobKey
     *            key of the name to display
     */
    private UpdaterEvent(int jobCount, int currentJob, String currentJobKey, Object... parameters) {
        this.jobCount = jobCount;
        this.currentJob = currentJob;
        this.currentJobKey = currentJobKey;
        this.parameters = parameters;
    }

    /**
     * @return the currentJob
     */
    public int getCurrentJob() {
        return currentJob;
    }

    /**
     * @param currentJob
     *            the currentJob to set
     */
    public void setCurrentJob(int currentJob) {
        this.currentJob = currentJob;
    }

    /**
     * @return the currentJobName
     */
    public String getCurrentJobName(Locale locale) {
        // The key is looked up with the stored parameters in the requested locale at call time,
        // not when the event is created.
        return DBUpdaterLocalization.getInstance(locale).getTranslation(currentJobKey, parameters);
    }

    /**
     * @return the currentJobKey
     */
    public String getCurrentJobKey() {
        return currentJobKey;
    }

    /**
     * @param currentJobKey
     *            the currentJobKey to set
     */
    public void setCurrentJobKey(String currentJobKey) {
        this.currentJobKey = currentJobKey;
    }

    /**
     * @param parameters
     *            the parameter for the internationalization string
     */
    public void setCurrentJobParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * @return the parameters for the internationalization string
     */
    public Object[] getCurrentJobParameters() {
        return parameters;
    }

    /**
     * @return the jobCount
     */
    public int getJobCount() {
        return jobCount;
    }

    /**
     * @param jobCount
     *            the jobCount to set
     */
    public void setJobCount(int jobCount) {
        this.jobCount = jobCount;
    }
}
