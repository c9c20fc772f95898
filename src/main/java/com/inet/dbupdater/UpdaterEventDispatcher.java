/*
 * Relays progress events to registered listeners and remembers the last job number, message key
 * with its parameters, and job count. notifyListeners fills each unset field of an incoming event
 * (a job number or count of -1, or a null key) from that remembered state. Any field the event
 * does set replaces the stored value, so later events that set fewer fields keep the earlier
 * context.
 */
package com.inet.dbupdater;

import java.util.ArrayList;
import java.util.List;

public class UpdaterEventDispatcher {
    
    /** list of listners to notify */
    private List<UpdaterListener> listener = new ArrayList<UpdaterListener>();
    
    /** jobCount */
    private int jobCount = 0;

    /** index of the current job */
    private int currentJob = 0;

    /** description of current job */
    private String currentJobKey = null;
    
    /**
     * Translation parameters that belong to currentJobKey; they are stored with the key and copied
     * onto an event only when its key is null.
     */
    private Object[] currentJobParameters = null;
    
    public void addUpdaterListener(UpdaterListener ulistener) {
        listener.add(ulistener);
    }
    
    public void removeUpdaterListener(UpdaterListener ulistener) {
        listener.remove(ulistener);
    }

    public void setCurrentJob(int currentJob) {
        this.currentJob = currentJob;
    }
    
    
    public int getCurrentJob() {
        return currentJob;
    }
    
    public void setJobCount(int jobCount) {
        this.jobCount = jobCount;
    }
    
    public int getJobCount() {
        return jobCount;
    }
    
    /**
     * Example: after an event with job 3, a later event built with only a key arrives with job -1,
     * so it is sent as job 3.
     */
    public void notifyListeners(UpdaterEvent updaterEvent) {
        if(updaterEvent.getCurrentJob() == -1) {
            updaterEvent.setCurrentJob(currentJob);
        }else{
            currentJob = updaterEvent.getCurrentJob();
        }
        if(updaterEvent.getCurrentJobKey() == null) {
            updaterEvent.setCurrentJobKey(currentJobKey);
            updaterEvent.setCurrentJobParameters(this.currentJobParameters);
        }else{
            currentJobKey = updaterEvent.getCurrentJobKey();
            currentJobParameters = updaterEvent.getCurrentJobParameters();
        }
        if(updaterEvent.getJobCount() == -1) {
            updaterEvent.setJobCount(jobCount);
        }else{
            jobCount = updaterEvent.getJobCount();
        }
        for(UpdaterListener ulistener : listener) {
            ulistener.notifyDbUpdate(updaterEvent);
        }
    }
}
