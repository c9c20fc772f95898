package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;

/**
 * Status information for a import job
 */
@JsonData
public class DataImportJob
{
    /**
     * Identifies the job; getJobs looks jobs up by the uid of the import config.
     */
    private String uid;

    private int entriesAdded;

    private int entriesUpdated;

    private int entriesDeleted;

    private int entriesReactivated;

    private int entriesDuplicates;

    private int entriesAddedSupervisors;

    private int entriesDeletedSupervisors;

    private int entriesError;

    /**
     * Counts processed entries via incrementDataCount, independently of the added, updated and
     * deleted counts, so these need not sum to it.
     */
    private int entriesCount;

    /**
     * E.g. Failed to connect to server or similar
     */
    private String error;

    /**
     * Milliseconds; 0 means the job has not started.
     */
    private long startTime;

    /**
     * Stays 0 while the job runs; isRunning depends on that, so set a nonzero end time once the
     * job finishes.
     */
    private long endTime;

    /**
     * @param uid the uid
     */
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    /**
     * @param entriesAdded the entriesAdded to set
     */
    public void setEntriesAdded( int entriesAdded )
    {
        this.entriesAdded = entriesAdded;
    }

    /**
     * @param entriesAddedSuperviors the entriesAddedSupervisors to set
     */
    public void setEntriesAddedSuperviors( int entriesAddedSuperviors )
    {
        this.entriesAddedSupervisors = entriesAddedSuperviors;
    }

    /**
     * @param entriesDeleted the entriesDeleted to set
     */
    public void setEntriesDeleted( int entriesDeleted )
    {
        this.entriesDeleted = entriesDeleted;
    }

    /**
     * @param entriesDeletedSuperviors the entriesDeletedSupervisors to set
     */
    public void setEntriesDeletedSuperviors( int entriesDeletedSuperviors )
    {
        this.entriesDeletedSupervisors = entriesDeletedSuperviors;
    }

    /**
     * @param entriesUpdated the entriesUpdated to set
     */
    public void setEntriesUpdated( int entriesUpdated )
    {
        this.entriesUpdated = entriesUpdated;
    }

    /**
     * @param string the error to set
     */
    public void setError( String string )
    {
        this.error = string;
    }

    /**
     * @return the uid
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * @return the entriesAdded
     */
    public int getEntriesAdded()
    {
        return entriesAdded;
    }

    /**
     * @return the entriesAddedSuperviors
     */
    public int getEntriesAddedSupervisors()
    {
        return entriesAddedSupervisors;
    }

    /**
     * @return the entriesDeleted
     */
    public int getEntriesDeleted()
    {
        return entriesDeleted;
    }

    /**
     * @return the entriesDeletedSuperviors
     */
    public int getEntriesDeletedSupervisors()
    {
        return entriesDeletedSupervisors;
    }

    /**
     * @return the entriesUpdated
     */
    public int getEntriesUpdated()
    {
        return entriesUpdated;
    }

    /**
     * @return the error
     */
    public String getError()
    {
        return error;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the reactivatedCount
     */
    public int getEntriesReactivated()
    {
        return entriesReactivated;
    }

    /**
     * @param entriesReactivated the reactivatedCount to set
     */
    public void setEntriesReactivated( int entriesReactivated )
    {
        this.entriesReactivated = entriesReactivated;
    }

    /**
     * @return the duplicatesCount
     */
    public int getEntriesDuplicates()
    {
        return entriesDuplicates;
    }

    /**
     * @param entriesDuplicates the duplicatesCount to set
     */
    public void setEntriesDuplicates( int entriesDuplicates )
    {
        this.entriesDuplicates = entriesDuplicates;
    }

    /**
     * @return the entries
     */
    public int getEntriesCount()
    {
        return entriesCount;
    }

    /**
     * @param entriesCount the entries to set
     */
    public void setEntriesCount( int entriesCount )
    {
        this.entriesCount = entriesCount;
    }

    /**
     * @param entriesError the entriesError to set
     */
    public void setEntriesError( int entriesError )
    {
        this.entriesError = entriesError;
    }

    /**
     * @return the entriesError
     */
    public int getEntriesError()
    {
        return entriesError;
    }

    /**
     * increase the updates count
     */
    public void incrementUpdatedCount()
    {
        // The counters are plain ints with no synchronization, so increments from several threads
        // on one job can be lost.
        entriesUpdated++;
    }

    /**
     * increase the rectivated count
     */
    public void incrementReactivatedCount()
    {
        entriesReactivated++;
    }

    /**
     * increase the added count
     */
    public void incrementAddedCount()
    {
        entriesAdded++;
    }

    /**
     * increase the added supervisors count
     */
    public void incrementAddedSuperviorsCount()
    {
        entriesAddedSupervisors++;
    }

    /**
     * increase the processed count
     */
    public void incrementDataCount()
    {
        entriesCount++;
    }

    /**
     * increase the duplicates count
     */
    public void incrementDuplicatesCount()
    {
        entriesDuplicates++;
    }

    /**
     * increase the deleted count
     */
    public void incrementDeletedCount()
    {
        entriesDeleted++;
    }

    /**
     * increase the deleted supervisors count
     */
    public void incrementDeletedSupervisorsCount()
    {
        entriesDeletedSupervisors++;
    }

    /**
     * increase the error count
     */
    public void incrementErrorsCount()
    {
        entriesError++;
    }

    /**
     * decrement the error count
     */
    public void decrementErrorsCount()
    {
        // Nothing stops this from going below zero, so call it only after a matching
        // incrementErrorsCount.
        entriesError--;
    }

    /**
     * Check if the job is still running.
     * 
     * @return true if the job is running
     */
    public boolean isRunning()
    {
        // A job that never started also counts as running, since its end time is still 0.
        return getEndTime() == 0L;
    }
}
