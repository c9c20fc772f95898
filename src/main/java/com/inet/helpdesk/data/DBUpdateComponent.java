package com.inet.helpdesk.data;

import com.inet.dbupdater.UpdaterCore;
import com.inet.dbupdater.UpdaterListener;
import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMsSQL;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.DatabaseInfosOracle;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

/**
 * Components that wraps the functionality to migrate the os application database
 */
public class DBUpdateComponent implements DBUpdateBackdoor {

    /**
     * An artificial connection name for the os application that is used to
     * test database connections.
     */
    private static final String TEST_DB_UPDATE = "TestDBUpdate";

    /**
     * Update the os application database to the current version.
     * 
     * @param sourceInfo the connection info to database
     * @param systemUser a user with permission to change the database
     * @param systemPassword the password for the systemUser
     * @param ulistener a listener for logging committed sqls
     * @throws SQLException if the database update failed
     */
    @Override
    public void updateDB( DatabaseConfigInfo sourceInfo, String systemUser, String systemPassword, 
            UpdaterListener ulistener ) throws SQLException {
        // Passing no target info selects the in-place update path, so the database described by
        // sourceInfo is itself brought to the bundled default structure.
        updateorMigrateDBWithDefaultStructure( sourceInfo, null, systemUser, systemPassword, ulistener );
    }
    
    /**
     * Update the os application database to a specific hd version
     * 
     * @param sourceInfo the connection info to database
     * @param structureResource a resource path to a hd structure of a specific version
     * @param systemUser a user with permission to change the database
     * @param systemPassword the password for the systemUser
     * @param ulistener a listener for logging committed sqls
     * @throws SQLException if the database update failed
     */
    @Override
    @SuppressFBWarnings(
        value = "URLCONNECTION_SSRF_FD",
        justification = "Internal API, resource is copied to temp file"
    )
    public void updateDB( DatabaseConfigInfo sourceInfo, URL structureResource, String systemUser, String systemPassword , 
            UpdaterListener ulistener ) throws SQLException {
        // Held outside the inner try so the finally block can delete the copy even when extraction
        // or the update throws.
        File installFile = null;
        try {
            try {
                // The resource is copied to a local file because the updater takes a File, and a
                // URL may point into a jar that has no file path.
                installFile = File.createTempFile( "DBUpdateDatabaseStructure", "xml" );
                try(InputStream input = structureResource.openStream();
                        FileOutputStream output = new FileOutputStream( installFile )) {
                    IOFunctions.copyData( input, output );
                }
            } catch( IOException ex ) {
                // IO problems are reported as SQLException so callers of this interface only have
                // to handle one failure type.
                throw new SQLException( "Cannot extract the given database structure file", ex );
            }

            // Passing null as the target means an in-place update of the source database to the
            // copied structure.
            updateorMigrateDB( sourceInfo, null, installFile, systemUser, systemPassword, ulistener );
        } finally {
            if( installFile != null ) {
                installFile.delete();
            }
        }
    }

    /**
     * Migrate the os application database to a new database
     * 
     * @param sourceInfo the connection info to database
     * @param targetInfo the connection info to a new database
     * @param systemUser a user with permission to change the new database
     * @param systemPassword the password for the systemUser
     * @param ulistener a listener for logging committed sqls
     * @throws SQLException if the database update failed
     */
    @Override
    public void migrateDB(DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, String systemUser, String systemPassword, 
            UpdaterListener ulistener )
        throws SQLException {
        // The target info selects migration: the source structure is recreated in the target
        // database rather than updated in place.
        updateorMigrateDBWithDefaultStructure( sourceInfo, targetInfo, systemUser, systemPassword, ulistener );
    }

    /**
     * Migrate the os application database to a new database or update to current version
     * 
     * @param sourceInfo the connection info to database
     * @param targetInfo the connection info to a new database or null
     * @param systemUser a user with permission to change the new database
     * @param systemPassword the password for the systemUser
     * @param ulistener a listener for logging committed sqls
     * @throws SQLException if the database update failed
     */
    private void updateorMigrateDBWithDefaultStructure( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, String systemUser, String systemPassword, 
                                         UpdaterListener ulistener )
        throws SQLException {
        File installFile = null;
        // Only a temp copy may be deleted; when the resource resolves to a real file on disk it
        // must be left untouched.
        boolean deleteFileAtTheEnd = false;
        try {
            try {
                // toURI gives a plain file when the class path is a directory; for a resource
                // inside a jar, new File rejects the non-file URI with IllegalArgumentException,
                // which is the case the fallback handles.
                installFile = new File( this.getClass().getClassLoader().getResource("cmd/installHD71.xml").toURI() );
            } catch( URISyntaxException | IllegalArgumentException e ) {
                try {
                    installFile = File.createTempFile( "DBUpdateInstallHD71", "xml" );
                    URL resource = this.getClass().getClassLoader().getResource("cmd/installHD71.xml");
                    try(InputStream input = resource.openStream();
                            FileOutputStream output = new FileOutputStream( installFile )) {
                        IOFunctions.copyData( input, output );
                    }
                } catch( IOException ex ) {
                    // IllegalStateException rather than SQLException here, since a missing bundled
                    // resource is a packaging problem and not a database one.
                    throw new IllegalStateException( "Cannot extract the installHD71.xml file", ex );
                }
                deleteFileAtTheEnd = true;
            }

            // Executed inside the outer try so a temp copy is removed whether the update succeeds
            // or throws.
            updateorMigrateDB( sourceInfo, targetInfo, installFile, systemUser, systemPassword, ulistener );
        } finally {
            if( deleteFileAtTheEnd && installFile != null ) {
                installFile.delete();
            }
        }
    }
    
    /**
     * Migrate the os application database to a new database or update to a specific version
     * 
     * @param sourceInfo the connection info to database
     * @param targetInfo the connection info to a new database or null
     * @param structureFile the source database structure file to migrate to
     * @param systemUser a user with permission to change the new database
     * @param systemPassword the password for the systemUser
     * @param ulistener a listener for logging committed sqls
     * @throws SQLException if the database update failed
     */
    private void updateorMigrateDB( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, File structureFile,
                                    String systemUser, String systemPassword,
                                    UpdaterListener ulistener ) throws SQLException 
     {
        String url = sourceInfo.getUrl();
        String user = sourceInfo.getUser();
        String pwd = sourceInfo.getDecodedPassword();
        // Null credentials are replaced by empty strings before being passed to addUDS and, in the
        // fallback, to the StateDescription.
        if (user == null) {
            user = "";
        }
        if (pwd == null) {
            pwd = "";
        }
        
        // The temporary data source must be removed again in finally, otherwise the fixed name
        // stays registered.
        ServerUtilities.getJJServer().addUDS( TEST_DB_UPDATE, null, url, user, pwd );
        Connection dbCon = null;
        try {
            //test if a connection can be established
            StateDescription currentDB;
            try {
                dbCon = ServerUtilities.getJJServer().getConnection( TEST_DB_UPDATE );
                // Reading the current state as the application user is tried first; on
                // SQLException the description is built from connection settings instead, so the
                // updater can connect by itself, possibly as the system user.
                currentDB = createCurrentStateDescription( sourceInfo, dbCon, null );
            } catch(SQLException sql) {            
                String jdbcUser, jdbcPassword;
                String accountUser, accountPassword;
                // The system account is used only when a non-empty name and a non-null password
                // are given; the application account is then passed along separately.
                if (systemUser != null && !systemUser.isEmpty() && systemPassword != null) {
                     // connection to database is only allowed as system user
                     jdbcUser = systemUser;
                     jdbcPassword = systemPassword;
                     accountUser = user;
                     accountPassword = pwd;
                } else {
                    // for oracle the both accounts are the same, so no system account is required
                    if (DatabaseConfigInfo.DatabaseType.inetora.equals( sourceInfo.getDriver() )) {
                        // For Oracle the application user is also the schema owner, so retrying
                        // with the same credentials cannot help and the original failure is
                        // rethrown.
                        throw sql;
                    }
                    jdbcUser = user;
                    jdbcPassword = pwd;
                    accountUser = null;
                    accountPassword = null;
                }
                
                // now do again with system user account, this will not fail if connection infos are correct
                String catalog = DatabaseConfigInfo.DatabaseType.inetora.equals( sourceInfo.getDriver() ) ? 
                        sourceInfo.getUser() : sourceInfo.getCatalogForConnection();
                currentDB = new StateDescription( catalog, sourceInfo.getDriverClassName(), jdbcUser, jdbcPassword,
                        sourceInfo.getUrlWithoutDB(), null, null, accountUser, accountPassword );
            
            }
            // Checked after the source connection attempt but before any target state is built, so
            // an unreadable structure fails before the updater starts.
            if( structureFile == null || !structureFile.canRead() ) {
                throw new IllegalStateException( "DB-Update: no structure file " + 
                        (structureFile == null ? "provided" : "'"+structureFile.getAbsolutePath()+"'") );
            }
            
            StateDescription targetState = null;
            if (targetInfo == null) {
                // A target with only a structure file and no connection data tells the updater to
                // change the source database in place.
                targetState = new StateDescription( null, null, null, null, null, structureFile, null, null, null );
            } else {
                String catalog = DatabaseConfigInfo.DatabaseType.inetora.equals( targetInfo.getDriver() ) ? 
                        targetInfo.getUser() : targetInfo.getCatalogForConnection();
                String jdbcUser, jdbcPassword;
                String accountUser, accountPassword;
                // Unlike the source case, a null system password is accepted here and sent as an
                // empty string.
                if (systemUser != null && !systemUser.isEmpty()) {
                     // connection to database is only allowed as system user
                     jdbcUser = systemUser;
                     jdbcPassword = systemPassword == null ? "" : systemPassword;
                     accountUser = targetInfo.getUser();
                     accountPassword = targetInfo.getDecodedPassword();
                } else {
                    jdbcUser = targetInfo.getUser();
                    jdbcPassword = targetInfo.getDecodedPassword();
                    accountUser = null;
                    accountPassword = null;
                }
                targetState = new StateDescription( catalog, targetInfo.getDriverClassName(), jdbcUser, jdbcPassword,
                        targetInfo.getUrlWithoutDB(), structureFile, null, accountUser, accountPassword );
            }
            
            UpdaterCore updater = new UpdaterCore( currentDB, targetState );
            if( ulistener != null ) {
                updater.addUpdaterListener( ulistener );
            }
            updater.prepare();
            HDLogger.info( "Db Update: executing" );
            // execute reports failure by return value; the collected exceptions are turned into an
            // SQLException below so callers see a thrown error.
            boolean success = updater.execute();
            HDLogger.info( "Db Update: " + ( success ? "success" : "FAILED" ) );
            if( !success ) {
                List<Exception> ex = updater.getCatchedExceptions();
                if( ex != null && !ex.isEmpty() ) {
                    // Only the first collected exception is kept as the cause; any further ones
                    // are dropped.
                    throw new SQLException( ex.get(0) );
                } else {
                    throw new SQLException( "Db Update failed" );
                }
            }
        } finally {
            // Removed before the connection is closed; both steps run even if the update threw.
            ServerUtilities.getJJServer().removeUDS( TEST_DB_UPDATE );
            if( dbCon != null ) {
                try {
                    dbCon.close();
                } catch( SQLException e ) {
                    // nothing todo
                }
            }  
        }
     }
    
    /**
     * extract metainformation from an database
     * 
     * @param dbInfo database connection information
     * @param dbCon database connection 
     * @param modelFile the structure file that should be updated
     * @return a description of a database
     */
    private StateDescription createCurrentStateDescription(DatabaseConfigInfo dbInfo, Connection dbCon, File modelFile) {
        DBConnection connectionInfo = new DBConnection(dbCon);
        DatabaseConfigInfo.DatabaseType driver = dbInfo.getDriver();
        // Same rule as for the state descriptions: Oracle uses the user as database name, the
        // others use the connection catalog.
        connectionInfo.setDatabaseName( DatabaseConfigInfo.DatabaseType.inetora.equals( driver ) ? 
                dbInfo.getUser() : dbInfo.getCatalogForConnection() );                  
        connectionInfo.setJdbcDriverClass( null );
        connectionInfo.setJdbcPassword( dbInfo.getDecodedPassword() );
        connectionInfo.setJdbcUrl( dbInfo.getUrl() );
        connectionInfo.setJdbcUser( dbInfo.getUser() );
        DatabaseInfos dbInfos;
        // Drivers without a dedicated class get the generic DatabaseInfos.
        switch (driver) {
        case mysql:
            dbInfos = new DatabaseInfosMySQL( connectionInfo );
            break;
        case inetora:
            dbInfos = new DatabaseInfosOracle( connectionInfo );
            break;
        case inetdae7:
            dbInfos = new DatabaseInfosMsSQL( connectionInfo );
            break;
        default:
            dbInfos = new DatabaseInfos( connectionInfo );
            break;
        }
        StateDescription currentDB = modelFile == null ? new StateDescription( dbInfos ) : new StateDescription( dbInfos, modelFile );
        return currentDB;
    }

}
