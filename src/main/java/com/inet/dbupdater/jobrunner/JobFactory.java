package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.jobrunner.jobs.JobAlterTable;
import com.inet.dbupdater.jobrunner.jobs.JobCopyData;
import com.inet.dbupdater.jobrunner.jobs.JobCreateDB;
import com.inet.dbupdater.jobrunner.jobs.JobCreateData;
import com.inet.dbupdater.jobrunner.jobs.JobCreateFunction;
import com.inet.dbupdater.jobrunner.jobs.JobCreateProcedure;
import com.inet.dbupdater.jobrunner.jobs.JobCreateSequence;
import com.inet.dbupdater.jobrunner.jobs.JobCreateTable;
import com.inet.dbupdater.jobrunner.jobs.JobCreateTrigger;
import com.inet.dbupdater.jobrunner.jobs.JobCreateView;
import com.inet.dbupdater.jobrunner.jobs.JobPrepareTables;
import com.inet.dbupdater.jobrunner.jobs.JobTestTables;
import com.inet.dbupdater.jobrunner.jobs.JobVersionScript;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.List;

/**
 * This class gets the parsed instructions and parses them to generate the actual commands sent to the database.
 *
 */
public class JobFactory {

    private static Logger logger = LogManager.getLogger("DB Updater");

    private DatabaseInfos targetDB;
    private DatabaseInfos sourceDB;

    private Node fromModel;
    private Node toModel;

    private final boolean isUpdate;

    /**
     * Creates the factory context and instructs it to execute in the targetDB.
     *
     * @param targetDB
     *            to execute the commands on
     * @param sourceDB
     *            to copy the data from, may be null
     * @param fromModel
     *            the parsed configuration of the database in this state
     * @param toModel
     *            the parsed configuration of the database to bring it to this state
     * @param applyUpdates
     *            whether this is an update, passed on to the version scripts
     */
    public JobFactory(DatabaseInfos targetDB, DatabaseInfos sourceDB, Node fromModel, Node toModel, boolean applyUpdates) {
        this.targetDB = targetDB;
        this.sourceDB = sourceDB;
        this.fromModel = fromModel;
        this.toModel = toModel;
        isUpdate = applyUpdates;
    }

    /**
     * Create a list of IJobs that should be executed on the target database.
     * <p>
     * With a {@link JobCopyData} job from the source database if one is given.
     *
     * @param model
     *            the parsed structure configuration
     * @return the list of commands that should be executed
     * @throws IllegalStateException
     *             when factory was used incorrectly
     */
    public JobStructure createJobList(Node model) throws IllegalStateException {
        logger.info("Job Factory starting");
        JobStructure jobList = new JobStructure();

        logger.info("Creating Jobs from structure");

        // A null model still yields a list, which may hold only the copy job.
        if (model != null) {
            crawlNode(jobList, model);
        }
        // do copy data if source db exists
        if (sourceDB != null) {
            // Added after the tree walk. Its position in execution order comes from the job's own
            // evaluation time, not from insertion order.
            jobList.add(new JobCopyData(sourceDB, targetDB, fromModel, toModel));
        }

        logger.info("Job Factory finished");
        return jobList;
    }

    /**
     * Maps each model node to jobs by tag and state. State 0 creates, state 1 alters, and state 2
     * is skipped for most tags. Tags with no branch here add nothing.
     */
    private void crawlNode(JobStructure jobList, Node currentNode) {
        // go through tree
        TAG name = currentNode.getName();
        int state = currentNode.getState();
        if (name == TAG.dbupdater) {
            crawlAllChildren(jobList, currentNode);
            return;
        }

        if (name == TAG.database) {
            // A database in state 2 is skipped together with all of its children.
            if (state == 2) {
                return;
            }
            if (state == 0) {
                JobStructure createCommands = new JobCreateDB().createCommands(targetDB, currentNode);
                jobList.addAll(createCommands);
            }
            // prepare the structure of the database
            jobList.addAll(new JobPrepareTables().createCommands(targetDB, currentNode));

            crawlAllChildren(jobList, currentNode);
            return;
        }

        if (name == TAG.table) {
            // Tables are the only tag that does not return early on state 2. Such tables still get
            // the test-table jobs below.
            if (state == 0) {
                jobList.addAll(new JobCreateTable().createCommands(targetDB, currentNode));
            }
            if (state == 1) {
                jobList.addAll(new JobAlterTable().createCommands(targetDB, currentNode));
            }
            jobList.addAll(new JobTestTables().createCommands(targetDB, currentNode));
            return;
        }

        if (name == TAG.trigger) {
            if (state == 2) {
                return;
            }
            // The node state is handed to the job so it can tell create from alter.
            jobList.addAll(new JobCreateTrigger(currentNode.getState()).createCommands(targetDB, currentNode));
            return;
        }

        if (name == TAG.view) {
            if (state == 2) {
                return;
            }
            jobList.addAll(new JobCreateView(currentNode.getState()).createCommands(targetDB, currentNode));
            return;
        }
        if (name == TAG.procedure) {
            if (state == 2) {
                return;
            }
            jobList.addAll(new JobCreateProcedure(currentNode.getState()).createCommands(targetDB, currentNode));
            return;
        }
        if (name == TAG.function) {
            if (state == 2) {
                return;
            }
            jobList.addAll(new JobCreateFunction(currentNode.getState()).createCommands(targetDB, currentNode));
            return;
        }

        if (name == TAG.customscripts) {
            crawlAllChildren(jobList, currentNode);
            return;
        }

        if (name == TAG.version) {

            if (state == 2) {
                return;
            }
            // The source database is passed on, so version scripts can behave differently when
            // data is also copied.
            jobList.addAll(new JobVersionScript(isUpdate, sourceDB).createCommands(targetDB, currentNode));
            return;
        }

        if (name == TAG.data) {
            if (state == 2) {
                return;
            }
            jobList.addAll(new JobCreateData().createCommands(targetDB, currentNode));
            return;
        }

        if (name == TAG.sequence) {
            if (state == 2) {
                return;
            }
            // Last branch, so no return is needed.
            jobList.addAll(new JobCreateSequence(currentNode.getState()).createCommands(targetDB, currentNode));
        }
    }

    private void crawlAllChildren(JobStructure jobList, Node currentNode) {
        if (currentNode == null) {
            return;
        }
        List<? extends Node> children = currentNode.getAllChildren();
        if (children == null) {
            return;
        }

        for (Node child : children) {
            crawlNode(jobList, child);
        }
    }

}
