package com.inet.helpdesk.core.data;

import com.inet.dbupdater.UpdaterListener;
import com.inet.helpdesk.config.DatabaseConfigInfo;

import java.net.URL;
import java.sql.SQLException;

/**
 * The database update backdoor to update the db without logging in
 */
public interface DBUpdateBackdoor
{

    /**
     * Checks the database and updates it if necessary.
     *
     * @param dbInfo configuration information of the database to update
     * @param user user name, may not be <code>null</code>
     * @param password user password, may be <code>null</code>
     * @param listener the callback for progress status and logging
     * @throws SQLException failed to connect to the database
     */
    void updateDB( DatabaseConfigInfo dbInfo, String user, String password, UpdaterListener listener )
            throws SQLException;

    /**
     * Checks the database and updates it if necessary. This method will use the given script instead of detecting the
     * correct script for the update process.
     * 
     * @param dbInfo configuration information of the database to update
     * @param script the script to use for the update process
     * @param user user name, may not be <code>null</code>
     * @param password user password, may be <code>null</code>
     * @param listener the callback for progress status and logging
     * @throws SQLException failed to connect to the database
     */
    void updateDB( DatabaseConfigInfo dbInfo, URL script, String user, String password, UpdaterListener listener )
            throws SQLException;

    /**
     * Migrates the data form the old database to the new one.
     *
     * @param oldDbInfo configuration information of the old database
     * @param newDbInfo configuration information of the new database
     * @param user user name, may not be <code>null</code>
     * @param password user password, may be <code>null</code>
     * @param listener the callback for progress status and logging
     * @throws SQLException failed to connect to the database
     */
    void migrateDB( DatabaseConfigInfo oldDbInfo,
                    DatabaseConfigInfo newDbInfo,
                    String user,
                    String password,
                    UpdaterListener listener )
            throws SQLException;
}
