package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;

/**
 * Interface for all jobs
 * 
 */
public interface IJob {
    /**
     * Creates the commands of this job
     * 
     * @param targetCon the target
     * @param model the model
     * @return the job structure
     */
	public JobStructure createCommands(DatabaseInfos targetCon, Node model);

}
