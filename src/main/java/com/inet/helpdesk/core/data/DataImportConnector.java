package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Connector to get settings for generic data import. All methods should only work if the current user has the role
 * {@link SymbolManager#ROLE_AGENT}
 */
@InternalApi
public interface DataImportConnector
{
    /**
     * The plugin id of the data import plugin.
     */
    String DATAIMPORT_PLUGINID = "dataimport";

    /**
     * Fields to import in the old order.
     */
    @SuppressWarnings( "javadoc" )
    static final Field[] OLD_DEVICE_IMPORT_ORDER = new Field[]{
                                                                Field.DEVICEDATA_DISPLAYNAME,
                                                                Field.DEVICEDATA_PLANTNUMBER,
                                                                Field.DEVICEDATA_COSTCENTRE,
                                                                Field.DEVICEDATA_DEVICEFIELD1,
                                                                Field.DEVICEDATA_COMPUTERNAME,
                                                                Field.DEVICEDATA_ROOM,
                                                                Field.DEVICEDATA_SERIALNUMBER,
                                                                Field.DEVICEDATA_INVOICENUMBER,
                                                                Field.DEVICEDATA_DEVICEFIELD2,
                                                                Field.DEVICEDATA_DEVICEFIELD3,
                                                                Field.DEVICEDATA_DEVICEFIELD4,
                                                                Field.DEVICEDATA_DEVICEFIELD5,
                                                                Field.DEVICEDATA_DEVICEFIELD6,
                                                                Field.DEVICEDATA_DEVICEFIELD7,
                                                                Field.DEVICEDATA_DEVICEFIELD8,
                                                                Field.DEVICEDATA_DEVICEFIELD9,
                                                                Field.DEVICEDATA_DESCRIPTION
    };

    /**
     * The fields that can be imported for devices.
     */
    static final Field[] DEVICE_IMPORT_FIELDS = new Field[]{
                                                            Field.DEVICEDATA_DISPLAYNAME,
                                                            Field.DEVICEDATA_PLANTNUMBER,
                                                            Field.DEVICEDATA_COSTCENTRE,
                                                            Field.DEVICEDATA_COMPUTERNAME,
                                                            Field.DEVICEDATA_ROOM,
                                                            Field.DEVICEDATA_SERIALNUMBER,
                                                            Field.DEVICEDATA_INVOICENUMBER,
                                                            Field.DEVICEDATA_DEVICEFIELD1,
                                                            Field.DEVICEDATA_DEVICEFIELD2,
                                                            Field.DEVICEDATA_DEVICEFIELD3,
                                                            Field.DEVICEDATA_DEVICEFIELD4,
                                                            Field.DEVICEDATA_DEVICEFIELD5,
                                                            Field.DEVICEDATA_DEVICEFIELD6,
                                                            Field.DEVICEDATA_DEVICEFIELD7,
                                                            Field.DEVICEDATA_DEVICEFIELD8,
                                                            Field.DEVICEDATA_DEVICEFIELD9,
                                                            Field.DEVICEDATA_DESCRIPTION
    };

    /**
     * The fields that can be imported for users.
     */
    static final Field[] USER_IMPORT_FIELDS = new Field[]{
                                                           Field.USERDATA_USERNAME,
                                                           Field.USERDATA_LASTNAME,
                                                           Field.USERDATA_FIRSTNAME,
                                                           Field.USERDATA_LOCATION,
                                                           Field.USERDATA_GROUP,
                                                           Field.USERDATA_TELEPHONE,
                                                           Field.USERDATA_ROOM,
                                                           Field.USERDATA_DEPARTMENT,
                                                           Field.USERDATA_EMAIL,
                                                           Field.USERDATA_COSTCENTRE,
                                                           Field.USERDATA_USERFIELD1,
                                                           Field.USERDATA_USERFIELD2,
                                                           Field.USERDATA_USERFIELD3,
                                                           Field.USERDATA_USERFIELD4,
                                                           Field.USERDATA_USERFIELD5,
                                                           Field.USERDATA_USERFIELD6
    };

    /**
     * The fields that can be imported for users.
     */
    static final UserField<?>[] USER_IMPORT_USERFIELDS = new UserField<?>[]{
                                                                            UsersAndGroups.FIELD_LASTNAME,
                                                                            UsersAndGroups.FIELD_FIRSTNAME,
                                                                            HDUsersAndGroups.FIELD_LOCATION_ID,
                                                                            HDUsersAndGroups.FIELD_GROUP_ID,
                                                                            HDUsersAndGroups.FIELD_TELEPHONE,
                                                                            HDUsersAndGroups.FIELD_ROOM,
                                                                            HDUsersAndGroups.FIELD_DEPARTMENT,
                                                                            UsersAndGroups.FIELD_EMAIL,
                                                                            HDUsersAndGroups.FIELD_COST_CENTRE,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_1,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_2,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_3,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_4,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_5,
                                                                            HDUsersAndGroups.FIELD_CUSTOM_6
    };

    /**
     * The connection types that can be used for importing data from.
     */
    enum ConnectionType
    {

        /**
         * LDAP connection
         */
        ldap,
        /**
         * Database Connection
         */
        database
    }

    /**
     * Get a list of configured connections, usable for device and user import
     * 
     * @return list of configured connections
     */
    ArrayList<ConnectionEntry> getConnections();

    /**
     * Get a list of tables, found in the specified connection
     * 
     * @param connection the connection to read
     * @return list of tables
     * @throws ServerDataException if anything failed
     */
    ArrayList<String> getTables( ConnectionEntry connection ) throws ServerDataException;

    /**
     * Get a list of columns, found in for the specified table.
     *
     * @param connection the connection to read
     * @param tableName the name of the table to read
     * @param useExampleRow use an over the first two rows from the table to query the column names or use the meta data
     *            of the empty table. The first format has better degradation handling but could not fill every table.
     * @param selectQuery the additional sql query to append before the where part. Used to fill out examples from
     *            example
     * @return list of columns
     * @throws ServerDataException if anything failed
     */
    ArrayList<String> getColumns( ConnectionEntry connection, String tableName, boolean useExampleRow,
            String selectQuery ) throws ServerDataException;

    /**
     * Get a list of settings, configured for a device import. Hidden import settings will also be returned.
     * 
     * @return list of import settings
     */
    DeviceImportConfigInfoMap getDeviceImports();

    /**
     * Get a list of settings, configured for a user import. Hidden import settings will also be returned.
     *
     * @return list of import settings
     */
    UserImportConfigInfoMap getUserImports();

    /**
     * Save a list of sttings for a device imports. Hidden imports will not be changed.
     * 
     * @param imports new list of import settings
     */
    void saveDeviceImports( DeviceImportConfigInfoMap imports );

    /**
     * Save a list of sttings for a user imports. Hidden imports will not be changed.
     *
     * @param imports new list of import settings
     */
    void saveUserImports( UserImportConfigInfoMap imports );

    /**
     * Start a device import, based on the given settings.
     * 
     * @param deviceImport the settings to use
     * @param folderId if <code>null</code> or -1 a root type is used
     * @param connection optional test connection, <code>null</code> to use the actual connections
     */
    void startDeviceImport( DeviceImportConfigInfo deviceImport, String folderId, ConnectionEntry connection );

    /**
     * Start a user import, based on the given settings.
     *
     * @param userImport the settings to use
     * @param parameterTypeId if <code>null</code> or -1 a root type is used
     * @param connection optional test connection, <code>null</code> to use the actual connections
     */
    void startUserImport( UserImportConfigInfo userImport, String parameterTypeId, ConnectionEntry connection );

    /**
     * Create a new Job to track information about the runtime.
     * 
     * @param importUid the id of the import
     * @return the new job
     */
    DataImportJob createJob( String importUid );

    /**
     * Get all jobs for a given device import.
     * 
     * @param device the uid of the import config
     * @return all saved jobs
     */
    ArrayList<DataImportJob> getJobs( String device );

    /**
     * Check if a job should be started at the given time.
     * 
     * @param config the job to check
     * @param schedule the job setting
     * @param compare a time for the check, related to "now"
     * @return true if the job should be started
     */
    boolean isTimeForJob( String config, DataImportSchedule schedule, Calendar compare );

    /**
     * Get the first entries, that will be imported by the given configuration.
     * 
     * @param deviceImport the configuration
     * @param lunguage the language to use for messages
     * @return list of entries and the resulting error messages
     * @throws ServerDataException if anything failed
     */
    List<Map<String, String>> getExamples( DeviceImportConfigInfo deviceImport, String lunguage )
            throws ServerDataException;

    /**
     * Get the first entries, that will be imported by the given configuration.
     *
     * @param userImport the configuration
     * @return list of entries and the resulting error messages
     * @throws ServerDataException if anything failed
     */
    List<Map<String, String>> getExamples( UserImportConfigInfo userImport ) throws ServerDataException;

    /**
     * Get a list of names, available in the database, that are related to imports
     * 
     * @return list of names
     * @throws ServerDataException if anything failed
     */
    HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException;

    /**
     * Get a list of names, available in the database, that are related to imports
     * 
     * @return list of names
     * @throws ServerDataException if anything failed
     */
    HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException;

    /**
     * Get all devices belonging to a import config.
     * 
     * @param importName The Name of the import config that is used to find all devices
     * @param exampleLimit The limit of example devices in the result
     * @return a List of example devices and the count of all known devices
     * @throws ServerDataException if anything failed
     */
    DevicesFromImport getDevicesFromImport( String importName, int exampleLimit ) throws ServerDataException;

    /**
     * Delete all devices, that where loaded by the given import.
     * 
     * @param importName the name of the import
     * @throws ServerDataException if anything failed
     */
    void deleteDevicesFromImport( String importName ) throws ServerDataException;

    /**
     * The model if devices from a import.
     */
    class DevicesFromImport
    {
        /**
         * The total count of devices in the database, which is normally larger than the number of
         * entries in examples.
         */
        private int count;

        /**
         * Holds only a limited sample of devices; the limit comes from the caller, as with the
         * exampleLimit of getDevicesFromImport.
         */
        private ArrayList<Entry> examples;

        /**
         * The list of example devices from the import.
         * 
         * @param examples list of example devices
         */
        public void setExamples( ArrayList<Entry> examples )
        {
            // The list is stored as given, so later changes by the caller show through this
            // object.
            this.examples = examples;
        }

        /**
         * The list of example devices from the import.
         * 
         * @return list of example devices
         */
        public ArrayList<Entry> getExamples()
        {
            // May be null if no examples were set.
            return examples;
        }

        /**
         * Set the number of all devices in the database.
         * 
         * @param count number of database devices
         */
        public void setCount( int count )
        {
            this.count = count;
        }

        /**
         * The number of all devices in the database.
         * 
         * @return number of database devices
         */
        public int getCount()
        {
            // Defaults to 0 until setCount is called.
            return count;
        }
    }

    /**
     * The model if users from a import.
     */
    class UsersFromImport
    {
        /**
         * The total count of users, independent of how many examples are held.
         */
        private int count;

        /**
         * A limited sample of users, kept as the caller's list without copying.
         */
        private ArrayList<User> examples;

        /**
         * The list of example users from the import.
         *
         * @param examples list of example users
         */
        public void setExamples( ArrayList<User> examples )
        {
            // Stored by reference, with no copy made.
            this.examples = examples;
        }

        /**
         * The list of example users from the import.
         *
         * @return list of example users
         */
        public ArrayList<User> getExamples()
        {
            // May be null until setExamples is called.
            return examples;
        }

        /**
         * Set the number of all users in the database.
         *
         * @param count number of database users
         */
        public void setCount( int count )
        {
            this.count = count;
        }

        /**
         * The number of all users in the database.
         *
         * @return number of database users
         */
        public int getCount()
        {
            // Stays 0 unless setCount was called.
            return count;
        }
    }

}
