package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.dbconnection.DryRunConnection;
import com.inet.dbupdater.jobrunner.JobFactory;
import com.inet.dbupdater.jobrunner.JobRunner;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.ModelWriterXML;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.modules.ModuleFactory;
import com.inet.dbupdater.modules.ModulesRunner;
import com.inet.dbupdater.modules.MySQLAdaptionModule;
import com.inet.dbupdater.modules.ScriptSchemaPatcher;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Wrapper Class around the different modules of the db updater
 */
public class UpdaterCore {
    /**
     * flag that determines if the updater is ready to run an update
     */
    private boolean                             canRun             = false;

    /**
     * the possible types of operation the updater provides
     */
    public static enum USECASE {
        scan, update, migrateUpdate, /** @deprecated use migrateUpdate */ 
        @Deprecated updateMigrate
    };

    /**
     * determine the current mode of operation of the updater; initialized to scan, the
     * prepare() method chooses the correct option
     */
    private USECASE                             mode               = USECASE.scan;

    /** logger */
    private static Logger                       logger             = LogManager.getLogger("DB Updater");

    /**
     * flag that determines if the updater should update the target db or do a "dry run"
     */
    private boolean                             dryRun             = false;

    /** reference to the event dispatcher */
    private UpdaterEventDispatcher              dispatcher;

    /** reference to the modul factory */
    private ModuleFactory                       modulFactory;

    /** the module runner */
    private ModulesRunner                       moduleRunner;

    /**
     * list of the catched exceptions during execution
     */
    private List<Exception>                     catchedExceptions  = new ArrayList<>();
    
    private StateDescription source;
    private StateDescription target;

    public UpdaterCore(StateDescription source, StateDescription target) {
        setSourceState(source);
        setTargetState(target);

        // create a new dispatcher
        dispatcher = new UpdaterEventDispatcher();
        dispatcher.setJobCount(0);
        dispatcher.setCurrentJob(0);
    }

    /**
     * set the state to be used as the source and log its settings
     *
     * @param source
     *            the source state, may be null
     */
    private void setSourceState(final StateDescription source) {
        logger.debug("Register Source State:");
        if(source!=null) {
            source.logSettings(logger);
        } else {
            logger.debug("none");
        }
        this.source = source;
    }
    
    /**
     * set the state to be used as the target and log its settings
     *
     * @param target
     *            the target state, may be null
     */
    private void setTargetState(final StateDescription target) {
        logger.debug("Register Target State:");
        if(target!=null) {
            target.logSettings(logger);
        } else {
            logger.debug("none");
        }
        this.target = target;
    }
    
    public void prepare() throws SQLException {
        if (source==null) {
            throw new IllegalStateException("The updater requires a source state!");
        } else {
            // Passing true discards any previously registered custom modules and starts again from
            // the defaults.
            ModuleFactory m = getModulFactory(true);
            try {
                // do essential initialisation
                source.setEventDispatcher(this.dispatcher);
                source.initialize();
                boolean hasSourceFile = (source.getSourceFile()!=null);
                boolean hasSourceDb = (source.getConnection() != null);          
                
                if(!hasSourceDb) {
                    throw new IllegalStateException("The updater requires a source database!");
                }
                
                // load necessary modules
                m.scanModel(source.getModel());
                
                boolean hasTargetDb = false;
                boolean hasTargetFile = false;
                if(target!=null) {
                    target.setEventDispatcher(this.dispatcher);
                    target.initialize();
                    // load necessary modules for target
                    m.scanModel(target.getModel());
                    
                    hasTargetFile = (target.getSourceFile()!=null);
                    hasTargetDb = (target.getConnection() != null);     
                   
                    // A target with a database but no XML file falls back to the source XML file,
                    // rebuilt with the target's connection settings, so the final state is still
                    // checked against a file.
                    if(!hasTargetFile) {
                        if(hasSourceFile && !hasTargetFile && hasTargetDb) {
                            logger.info("Using source XML file '"+source.getSourceFile().getName()+"' as target state");
                            DBConnection con = target.getConnection();
                            // The target description is replaced here, so later calls use this
                            // rebuilt object rather than the one passed to the constructor.
                            target = new StateDescription(con.getDatabaseName(), con.getJdbcDriverClass(), con.getJdbcUser(), con.getJdbcPassword(), con.getJdbcUrl(), source.getSourceFile(), null, con.getAccountUser(), con.getAccountPassword());
                            hasTargetFile = true;
                        }   
                    }
                    if(!hasTargetFile) {
                        throw new IllegalStateException("A database copy/migration requires an XML file to establish and verify the final state on the target database.");
                    }
                    
                    // Mode is only changed when a target exists; without one it stays scan and
                    // execute just writes the model.
                    this.mode = hasTargetDb? USECASE.migrateUpdate : USECASE.update;
                }
                
                // signal now the class is ready
                canRun = true;
            } catch (SAXException e1) {
                logger.fatal("Could not parse the input file");
                logger.fatal(e1);
            } catch (IOException e1) {
                logger.fatal("Failed to open the input file");
                logger.fatal(e1);
            }
            
            
        }
        
    }

    /**
     * start the actual update process
     *
     * @return true on success and false on failure
     */
    public boolean execute() {
        if (canRun) {
            if (mode == USECASE.scan) {
                // nothing much to do than dump the scanned model to the
                // specified file
                printModelToFile(source.getTargetFile(), source.getModel());
                return true;
            }

            if (mode == USECASE.update) {
                if (dispatcher != null) {
                    dispatcher.notifyListeners(
                                               new UpdaterEvent(dispatcher.getCurrentJob() + 1, "updatingDatabase"));
                }
                return updateDatabase(source.getModel(), target.getModel(), source.getConnectionInfo());
                
            }
            // Never chosen by prepare; reached only if the mode is set elsewhere.
            if (mode == USECASE.updateMigrate) {
                return updateMigrate(source, target);
            }
            if (mode == USECASE.migrateUpdate) {
                return migrateUpdate(source, target);
            }
        } else {
            // Thrown whenever prepare has not completed successfully, including after an XML parse
            // or read error.
            throw new IllegalStateException("Please call the initialize step first.");
        }
        return false;
    }

    /**
     * Factory method to create some instance of {@link JobFactory}
     *
     * @param dbToUpdate
     *            the database to be updated
     * @param dbToRead
     *            the database to read data from
     * @param fromModel
     *            the old model
     * @param newModel
     *            the new model
     * @param isUpdate updater active or in install mode
     * @return the new instance.
     */
    private JobFactory getJobFactory(
                                        DatabaseInfos dbToUpdate, DatabaseInfos dbToRead, Node fromModel, Node newModel, boolean isUpdate) {
        return new JobFactory(dbToUpdate, dbToRead, fromModel, newModel, isUpdate);
    }

    /**
     * Factory method to create some instance of {@link JobRunner}
     *
     * @param dbToUpdate
     *            database to run jobs on
     * @return the new instance.
     */
    private JobRunner getJobRunner(
                                      DatabaseInfos dbToUpdate) {
        return new JobRunner(dbToUpdate);
    }

    /**
     * update given database using the provided source and destination structures
     * 
     * @param source
     *            the source model
     * @param target
     *            the target model
     * @param dbToUpdate
     *            the database to be updated
     * @return true if operation was successful, false otherwise
     */
    public boolean updateDatabase(Node source, Node target, DatabaseInfos dbToUpdate) {
        return updateDatabase(source, target, dbToUpdate, null, null, null);
    }

    /**
     * update given database using the provided source and destination structures, with data read from the remote
     * database
     * 
     * @param source
     *            the source model
     * @param target
     *            the target model
     * @param dbToUpdate
     *            the database to be updated
     * @param dbToReadFrom
     *            the database to copy data from
     * @param dbModelToReadFrom
     *            structure of database to copy data from
     * @param stopAt
     *            stopping point in the jobs
     * @return true if operation was successful, false otherwise
     */
    public boolean updateDatabase(Node source, Node target, DatabaseInfos dbToUpdate, DatabaseInfos dbToReadFrom, Node dbModelToReadFrom,
                                  IDatabaseCommand.TIME stopAt) {
        // Dry run swaps in a DryRunConnection before the connection is opened below, so no
        // statement reaches the real target database.
        if (isDryRun()) {
            dbToUpdate.setDBConnection(new DryRunConnection());
        }
        DBConnection conn = dbToUpdate.getDBConnection();
        try {
            // A failure while checking or reopening is only logged at debug level; the run
            // continues with whatever connection state results.
            if (conn.getConnection() == null || conn.getConnection().isClosed()) {
                conn.openConnection(dbToUpdate);
            }
        } catch (SQLException e1) {
            logger.debug("Error checking the target database connection");
            logger.debug(e1);
        }
        
        logger.debug("Adapting model to target database");
        
        ModulesRunner modul = getModuleRunner();
        // The read model is adapted to the database it is read from, and the target model to the
        // database being written, before the diff compares them.
        if(dbToReadFrom!=null) {
            modul.run(source, dbToReadFrom);
        }
        modul.run(target, dbToUpdate);

        logger.debug("Starting structure diff");
        // create the diff
        Diff diff = new Diff(source, target, dbToReadFrom, dbToUpdate, null);
        // now execute diff
        Node updateProtocol = diff.run();
        logger.debug("Structure diff complete");
        // A null diff alone does not end the run when a read model is given, since data must still
        // be copied even though the structures already match.
        if (updateProtocol == null && dbModelToReadFrom == null) {
            logger.debug("Database is at requested version");
            return true; // nothing to do
        }

        // check if there have been changes to run
        boolean isUpdate = false;
        if (updateProtocol != null) {
            // create the necessary jobs
            if (updateProtocol.getState() == 0 && dbToReadFrom == null) {
                logger.debug("Setting run mode to: INSTALL");
                isUpdate = false;
            } else {
                logger.debug("Setting run mode to: UPDATE");
                isUpdate = true;
            }
        } else {
            // isUpdate stays false here, so a pure data copy is built like an install against the
            // target model.
            logger.debug("Setting run mode to: COPY DATA");
            
        }
        JobFactory jobFactory = getJobFactory(dbToUpdate, dbToReadFrom, dbModelToReadFrom, target, isUpdate);

        logger.debug("Creating update jobs");
        // now convert the diff into jobs
        JobStructure jobs = jobFactory.createJobList(updateProtocol);
        logger.debug("Update jobs created");
        
        // now execute the jobs
        logger.info("Starting job execution");
        JobRunner jobRunner = getJobRunner(dbToUpdate);
        // On failure the runner's exceptions are appended, so getCatchedExceptions accumulates
        // across every updateDatabase call made by this instance.
        if (!jobRunner.runJobs(jobs, stopAt, dispatcher)) {
            catchedExceptions.addAll(jobRunner.getCatchedExceptions());
            logger.error("Job execution incomplete");
            return false;
        }
        logger.info("All jobs done");

        return true;
    }

    private ModulesRunner getModuleRunner() {
        if (moduleRunner == null) {
            moduleRunner = new ModulesRunner(this.getModulFactory(false));
        }
        return moduleRunner;
    }

    /**
     * updates the source database to the state described by its model and then installs the target database,
     * copying the data from the source database
     * 
     * @param source
     *            the source database state
     * @param target
     *            the target database state
     * @return true if operation was successful, false otherwise
     */
    public boolean updateMigrate(StateDescription source, StateDescription target) {
        // Four progress steps are added: two scans and two database updates, each announced below
        // with currentJob plus one.
        dispatcher.setJobCount(dispatcher.getJobCount() + 4);
        // Connect to source, scan structur
        logger.info("Starting update and migration");
        logger.info("Scanning current database");

        dispatcher.notifyListeners(new UpdaterEvent(dispatcher.getCurrentJob() + 1, "scanningDatabase"));

        Node currentOldState;
        try {
            DBScanner scaner = new DBScanner(dispatcher);
            currentOldState = scaner.scanStructur(source.getConnection());
        } catch (SQLException e) {
            logger.fatal("Update aborted. Could not scan the source database due to an error: " + e.getMessage());
            logger.error(e);
            return false;
        }
        
        logger.info("Scanning target database");
        dispatcher.notifyListeners(new UpdaterEvent(dispatcher.getCurrentJob() + 1, "scanningDatabase"));

        Node currentNewState;
        try {
            DBScanner scaner = new DBScanner(dispatcher);
            currentNewState = scaner.scanStructur(target.getConnection());
        } catch (SQLException e) {
            logger.fatal("Update aborted. Could not scan the source database due to an error: " + e.getMessage());
            logger.error(e);
            return false;
        }

        // now we can update
        logger.info("Updating current database to conform the new structure");
        dispatcher.notifyListeners(new UpdaterEvent(dispatcher.getCurrentJob() + 1, "updatingExistingDatabase"));
        
        if (!updateDatabase(currentOldState, source.getModel(), source.getConnectionInfo())) {
            logger.fatal("Could not set source database to required state, update aborted");
            return false;
        }

        // install the empty db
        logger.info("Installing to new database, copying data from the current one");
        dispatcher.notifyListeners(new UpdaterEvent(dispatcher.getCurrentJob() + 1, "updatingTargetDatabase"));
        Node newModel = target.getModel();
        if (!updateDatabase(currentNewState, newModel, target.getConnectionInfo(), source.getConnectionInfo(), newModel, null)) {
            logger.fatal("Modification of target database incomplete");
            return false;
        }

        logger.info("update and migration done");
        return true;
    }

    /**
     * copies the structure and the data of the source database to the empty target database and then updates the
     * target database to the state described by its model
     * 
     * @param source
     *            the source database state
     * @param target
     *            the target database state
     * @return true if operation was successful, false otherwise
     */
    public boolean migrateUpdate(StateDescription source, StateDescription target) {
        logger.info("update structure on target to old version");

        Node currentOldState = source.getModel();
        // Index names are patched before the identity diff, so a primary key named PRIMARY becomes
        // unique per table, for example PRIMARY on a table keyed orders becomes PRIMARYorders.
        checkPrimaryNames(currentOldState);

        Node currentNewState;
        try {
            DBScanner scaner = new DBScanner();
            currentNewState = scaner.scanStructur(target.getConnection());
        } catch (SQLException e) {
            logger.fatal("Update aborted. Could not scan the source database due to an error: " + e.getMessage());
            logger.error(e);
            return false;
        }
        
        // the target database has to be empty
        if (currentNewState != null && (currentNewState.getName() != NodeFactory.TAG.database || currentNewState.getAllChildren().size()>0)) {
            logger.error("Migration to an existing, not empty database is not supported!");
            logger.fatal("Migration with update FAILED");
            return false;
        }
        IModelComparator patcher = target.getConnectionInfo().getModelPatchComparator();
        // This diff maps the source model onto the target dialect, and its result replaces
        // currentOldState as the structure to build.
        Diff identityPatcher = new Diff(currentOldState, target.getModel(), source.getConnectionInfo(), target.getConnectionInfo(),
                target.getConnectionInfo().getDBMSTypeName(), patcher);
        currentOldState = identityPatcher.run();

        // first create structure
        if (!updateDatabase(currentNewState, currentOldState, target.getConnectionInfo(), null, null, IDatabaseCommand.TIME.copydata)) {
            logger.error("Unable to copy existing structure.");
            logger.fatal("Migration with update FAILED");
            return false;
        }

        logger.info("Copying datasets...");
        // The untouched source model is reloaded because currentOldState now holds the patched
        // result from the identity diff.
        currentOldState = source.getModel();
        try {
            DBScanner scaner = new DBScanner();
            currentNewState = scaner.scanStructur(target.getConnection());
        } catch (SQLException e) {
            logger.fatal("Update aborted. Could not scan the target database due to an error: " + e.getMessage());
            logger.error(e);
            return false;
        }
        
        // the structure stays the same, so currentNewState is used as source and target and
        // currentOldState as the model to read the data from
        if (!updateDatabase(currentNewState, currentNewState, target.getConnectionInfo(), source.getConnectionInfo(), currentOldState, IDatabaseCommand.TIME.createdata)) {
            logger.error("Unable to copy data.");
            logger.fatal("Migration with update FAILED");
            return false;
        }

        // now patch final target to match the given file
        logger.info("full final update of target");
        try {
            DBScanner scaner = new DBScanner();
            currentNewState = scaner.scanStructur(target.getConnection());
        } catch (SQLException e) {
            logger.fatal("Update aborted. Could not scan the target database due to an error: " + e.getMessage());
            logger.error(e);
            return false;
        }
        // Module state from the copy steps is cleared so the final update adapts the target model
        // from scratch.
        getModuleRunner().clean();
        if (!updateDatabase(currentNewState, target.getModel(), target.getConnectionInfo())) {
            logger.error("Unable to update target database.");
            logger.fatal("Migration with update FAILED");
            return false;
        }
        return true;
    }
    
    /**
     * renames primary key indexes called "PRIMARY" by appending the lower case key of their parent, recursively
     * 
     * @param model the model to check
     */
    private void checkPrimaryNames(Node model) {
        if(model != null) {
            if(model.getName() == NodeFactory.TAG.index && "true".equalsIgnoreCase(model.getParameter(IDatabaseInfos.INDEX_PARAM.isprimarykey.name()))) {
                String name = model.getParameter(IDatabaseInfos.INDEX_PARAM.index_name.name());
                if("PRIMARY".equalsIgnoreCase(name)) {
                    // The parent key is appended in lower case to keep the original name as a
                    // prefix.
                    name = name + model.getParent().getKeyValueLowerCase();
                    model.readParameter(IDatabaseInfos.INDEX_PARAM.index_name.name(), name);
                }
            }
            List<? extends Node> childs = model.getAllChildren();
            if (childs != null) {
                for (Node child : childs) {
                    checkPrimaryNames(child);
                }
            }
        }
    }
    
    /**
     * Prints model to given file
     * 
     * @param file the file to print model to
     * @param model the model to print
     */
    public void printModelToFile(File file, Node model) {
        logger.debug("Exporting structure to file '"+file+"'");
        try {
            // The writer is only closed on success; if ModelWriterXML throws, it stays open.
            PrintWriter out = new PrintWriter(file);
            ModelWriterXML printer = new ModelWriterXML(out, model);
            printer.run();
            out.close();
            logger.debug("Exporting done");
        } catch (FileNotFoundException e1) {
            logger.fatal("Export failed");
            logger.fatal(e1);
        }
    }

    /**
     * 
     * @return true if the updater is set to run the operations on target database in "dry run" mode
     */
    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * Set the updater to run the operations on target database in "dry run" mode
     * 
     * @param dryRun
     *            flag
     */
    public void setDryRun(boolean dryRun) {
        if (dryRun) {
            logger.info("Updater set to 'dry run' mode");
        }
        this.dryRun = dryRun;
    }

    /**
     * add listener for the updater process
     * 
     * @param ulistener
     *            listener to be added
     */
    public void addUpdaterListener(UpdaterListener ulistener) {
        dispatcher.addUpdaterListener(ulistener);
    }

    /**
     * remove a listener form the list of listeners of the updater
     * 
     * @param ulistener
     *            listener to be removed
     */
    public void removeUpdaterListener(UpdaterListener ulistener) {
        dispatcher.removeUpdaterListener(ulistener);
    }

    /**
     * Returns the internal reference to {@link ModuleFactory}. Used to add some additional/custom modules to the
     * default modules
     * 
     * @param reset
     *            if true, a new {@link ModuleFactory} with the default modules is created
     * @return a {@link ModuleFactory} instance ready to populate with custom modules and to be used in
     *            {@link UpdaterCore}.execute()
     */
    public ModuleFactory getModulFactory(boolean reset) {
        if (modulFactory == null || reset) {
            modulFactory = new ModuleFactory();
            loadDefaultModules(modulFactory);
        }
        return modulFactory;
    }

    /**
     * loads the default modules for the modulefactory.
     * 
     * @param modulFactory
     */
    private void loadDefaultModules(ModuleFactory modulFactory) {
        // The ScriptSchemaPatcher is registered with a null key, unlike the MySQL module.
        modulFactory.addModul("MySQL", new MySQLAdaptionModule());
        modulFactory.addModul(null, new ScriptSchemaPatcher());
    }

    /**
     * @return the catched exceptions
     */
    public List<Exception> getCatchedExceptions() {
        return catchedExceptions;
    }
}
