package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.automatic.deviceimport.AbstractDeviceImporter;
import srv.automatic.deviceimport.DbDeviceImporter;
import srv.automatic.deviceimport.LdapDeviceImporter;
import srv.automatic.deviceimport.MappingHandler;

/**
 * Unser LdapImport
 */
public class GeraeteImporter {

    private static final ConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIGS =    new ConfigValue<>(HDConfigKeys.DEVICE_IMPORT_CONFIGS);
    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(HDConfigKeys.LDAP_CONNECTION_INFOS);
    private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

    private static boolean killed = false;

    private final Logger logger;
    protected Map<Integer, Integer> userGebs = null;

    private static final Object MONITOR_OBJECT = new Object();

    private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", GeraeteImporter.class);

    /**
     * @param conHD Verbindung zur HelpDesk Datenbank
     * @param importConfig Konfiguration des zu importierenden DeviceImport
     * @param name Name des Imports
     * @param invoker der Invoker, der den Import ausfuehrt
     * @param dataImportJob the import job instance
     */
    public GeraeteImporter(Connection conHD, DeviceImportConfigInfo importConfig, String name, Invoker invoker, DataImportJob dataImportJob) {
        this();
        runImport(conHD, importConfig, name, invoker, dataImportJob);
    }

    /**
     * Konstruktor zum manuellen Anstossen eines Imports
     *
     * @param conHD Verbindung zur HelpDesk Datenbank
     * @param importConfig Konfiguration des zu importierenden DeviceImport
     * @param name Name des Imports
     * @param dataImportJob the import job instance
     */
    public GeraeteImporter(Connection conHD, DeviceImportConfigInfo importConfig, String name, DataImportJob dataImportJob) {
        // Unlike the other constructors, this one leaves the static killed flag as it is, so a
        // kill that is still pending stays in effect for the scheduler loop.
        logger = LogManager.getLogger("Data Import");
        runImport(conHD, importConfig, name, new ImportInvoker(), dataImportJob);
    }

    public GeraeteImporter() {
        // killed is static and shared by all instances, so creating any importer this way cancels
        // a pending kill for every running loop.
        killed = false;
        logger = LogManager.getLogger("Data Import");
    }

    /**
     * Runs the importer. A sample invoker only collects a preview of the data, the import invoker executes the import.
     */
    private interface Invoker {

        /**
         * Gets the importer, the user lookups and the next import version number. A sample run
         * returns a preview and does not count as a finished import.
         */
        void run(AbstractDeviceImporter importer,
                 DataImportJob dataImportJob,
                 Map<Integer, Integer> userGebs,
                 HashMap<String, Integer> userHm,
                 Connection conHD,
                 DeviceImportConfigInfo importConfig,
                 String name,
                 String filter,
                 int newVersID,
                 int gerTyp,
                 MappingHandler columnMapping,
                 String selektionUserMain,
                 boolean indirekt) throws Exception;

        boolean isSample();
    }

    private static class ImportInvoker implements Invoker {

        @Override
        public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob, Map<Integer, Integer> userGebs, HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping, String selektionUserMain, boolean indirekt) throws Exception {
            // The selektionUserMain argument is ignored and read again from the config. The null
            // row limit means every source row is processed.
            importer.doImport(dataImportJob, userGebs, userHm, conHD, importConfig, name, filter, newVersID, gerTyp, columnMapping, importConfig.getSelektionUserMain(), indirekt, null);
        }

        @Override
        public boolean isSample() {
            return false;
        }
    }

    /**
     * The sample invoker of the device importer. At this point the sampling is limited to 20 records.
     */
    public static class SampleInvoker implements Invoker {

        private List<Map<String, String>> result;

        @Override
        public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob, Map<Integer, Integer> userGebs, HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping, String selektionUserMain, boolean indirekt) throws Exception {
            // Null is turned into an empty string for preview runs only. The predicate makes the
            // importer stop once 20 rows have been read, so a preview never holds more than 20
            // records.
            result = importer.doImport(dataImportJob, userGebs, userHm, conHD, importConfig, name, filter, newVersID, gerTyp, columnMapping,
                importConfig.getSelektionUserMain() == null ? "" : importConfig.getSelektionUserMain(),
                indirekt,
                currentRow -> currentRow >= 20
            );
        }

        @Override
        public boolean isSample() {
            return true;
        }

        public List<Map<String, String>> getResult() {
            return result;
        }

    }


    /**
     * Fuehrt den Import in die HelpDesk Geraete Tabelle aus. Importierte
     * Computer erhalten eine Importnummer die einer Versionierung entspricht
     *
     * @param conHD HD Datenbankverbindung
     * @param importConfig die Konfiguration des Geraeteimports
     * @param name of the data import
     * @param invoker the invoker that is used for processing
     * @param dataImportJob the processing job of this import run
     */
    private void runImport(Connection conHD, DeviceImportConfigInfo importConfig, String name, Invoker invoker, DataImportJob dataImportJob) {
        // Exceptions end up in the catch below and are recorded as the job error instead of
        // reaching the caller. The finally block always sets the end time and cleans up the
        // importer.
        final String connectionName = importConfig.getConnectionName();
        final boolean isLdap = importConfig.isLdap();
        AbstractDeviceImporter importer = null;
        try {

            long startZeit = System.currentTimeMillis();
            dataImportJob.setStartTime(startZeit);

            String filter = "";
            //Get elements of LDAP Connection and init Cursor
            if (isLdap) {
                LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
                LdapConnectionInfo ldapConn = ldapConns.get(connectionName);
                if (ldapConn == null) {
                    throw new IllegalArgumentException(MSG.getMsg("dataImport.deviceImport.noSuchConnection", connectionName));
                }
                filter = ldapConn.getSearchContext();
                importer = new LdapDeviceImporter(ldapConn);
            } else {
                DatabaseConfigInfoList list = DB_INFOS.get();
                DatabaseConfigInfo dbConn = list.get(connectionName);
                if (dbConn == null) {
                    throw new IllegalArgumentException(MSG.getMsg("dataImport.deviceImport.noSuchConnection", connectionName));
                }
                importer = new DbDeviceImporter(dbConn);
            }

            // For LDAP the search context is used as the filter. A database source keeps the empty
            // string.
            filter = filter.trim();
            boolean indirekt = importConfig.isIndirekt();
            int gerTyp = importConfig.getGerTyp();

            // This also fills userGebs with each user's location the first time it is called on
            // this instance.
            HashMap<String, Integer> userHm = getAllValidUsersAndInitUserGebs();
            // For indirect imports the importer re-keys the login-name map by a reference key from
            // the source, using the configured object, key and username references.
            if (indirekt) {
                userHm = importer.replaceOwnKey(userHm, importConfig.getIndirectUserReferenceObject(), importConfig.getIndirectUserKeyReference(), importConfig.getIndirectUsernameReference(), filter);
            }
            // When no active user with a login ID is found, nothing is imported, the version is
            // not raised and nothing is deleted. Only the statistic line is logged.
            if (userHm.size() > 0) {
                logger.debug("Users found!");
                PreparedStatement st = conHD.prepareStatement("Select max(ImpFlag) From tblGeraeteBestand Where ImpName = ?");
                st.setString(1, name);
                ResultSet rs = st.executeQuery();
                rs.next();
                // The version number is one higher than the highest ImpFlag so far for this import
                // name. max() returns SQL NULL for a new name, getInt reads that as 0, and so the
                // first run gets version 1.
                int newVersID = rs.getInt(1) + 1;
                try {
                    rs.close();
                } catch (Throwable ignore/**/){/*ignore*/}
                MappingHandler mph = new MappingHandler(importConfig.getSelektionList());
                invoker.run(importer, dataImportJob, userGebs, userHm, conHD, importConfig, name, filter, newVersID, gerTyp, mph, importConfig.getSelektionUserMain(), indirekt);

                // A preview returns before deletion and before the statistic log, so it never
                // deletes devices. The statement st is left open on this path.
                if (invoker.isSample()) {
                    return;
                }

                // Deletes the devices of this import whose ImpFlag is older than this run. It
                // relies on the invoker having stamped every device it saw with newVersID.
                if (importConfig.isDelete()) {
                    logger.debug("Delete Statement");
                    List<Integer> deviceIds = readIdsOfDevicesFromImportBeforeVersion(name, newVersID, conHD);
                    deleteDevices(deviceIds, conHD);
                    // Listeners get exactly the ids that were deleted. If a delete chunk fails an
                    // exception is thrown, so listeners are never called for a partial delete.
                    for (ImportedDeviceDeletionListener listener : ServerPluginManager.getInstance().get(ImportedDeviceDeletionListener.class)) {
                        listener.devicesDeleted(deviceIds);
                    }
                    dataImportJob.setEntriesDeleted(deviceIds.size());
                }

                try {
                    st.close();
                } catch (Throwable ignore/**/){/*ignore*/}
            }

            long endZeit = System.currentTimeMillis();
            long dauer = endZeit - startZeit;
            String msg = importer.getResultStatisticMessage(dataImportJob);
            msg += "  Dauer: " + dauer + "ms";
            logger.info(msg);
        } catch (Exception ex) {
            logger.error(ex);
            String message = ex.getMessage();
            if (message == null) {
                // Exceptions without a message still leave a readable error on the job.
                message = MSG.getMsg("dataImport.serverError");
            }
            dataImportJob.setError(message);
        } finally {
            dataImportJob.setEndTime(System.currentTimeMillis());
            if (importer != null) {
                // A failure while looking up the connection leaves importer null, so this check is
                // needed.
                importer.cleanup();
            }
        }
    }

    /**
     * Reads the ids of all devices of the given import that have an import version lower than the given one.
     *
     * @param importName the name of the import
     * @param versionID the ID of the version. As the tblGeraeteBestand is versioned with an increasing number, every
     *            import run increases this number. Records with a lower version are assumed to be not part of the
     *            current import run.
     * @param con the database connection of the HD core database
     * @return List that holds the ids of all devices to be removed.
     * @throws SQLException thrown on database error
     */
    private List<Integer> readIdsOfDevicesFromImportBeforeVersion(String importName, int versionID, Connection con) throws SQLException {
        // Strict less-than keeps the rows written by the current run (ImpFlag equal to versionID).
        List<Integer> deviceIds = new ArrayList<>();
        final String sql = "SELECT GerID from tblGeraeteBestand WHERE ImpFlag < ? AND ImpName=?";

        try (PreparedStatement pstm = con.prepareStatement(sql)) {
            pstm.setInt(1, versionID);
            pstm.setString(2, importName);
            try (ResultSet rs = pstm.executeQuery()) {
                while (rs.next()) {
                    deviceIds.add(rs.getInt(1));
                }
            }
        }

        return deviceIds;
    }

    /**
     * Deletes the devices with the given ids in chunks.
     *
     * @param deviceIds the ids of the devices to be removed
     * @param con the database connection of the HD core database
     * @throws SQLException thrown on database error
     */
    @SuppressWarnings("all")
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL parameter is integer")
    private void deleteDevices(List<Integer> deviceIds, Connection con) throws SQLException {
        try {
            // Ids are deleted in chunks of 900 so the IN list stays within database limits on list
            // size.
            new SubListTaskExecutor().executeForEachSubList(deviceIds, 900, subList -> {
            String ids = subList.toString();
            // List.toString gives "[1, 2, 3]". Removing the brackets and adding parentheses gives
            // "(1, 2, 3)". These are Integer values only, so the statement text holds nothing but
            // numbers.
            ids = "(" + ids.substring(1, ids.length() - 1) + ")";
            try (PreparedStatement pstm = con.prepareStatement("DELETE from tblGeraeteBestand WHERE GerID IN "+ids)) {
                pstm.execute();
            }
        });
        } catch (Exception ex) {
            // Assumes the executor only fails with an SQLException. Any other exception type
            // causes a ClassCastException here.
            throw (SQLException) ex;
        }
    }

    /**
     * Scheduler-Funktion: startet alle faelligen Geraeteimporte in einem eigenen Thread.
     */
    public void work() {
        // Jobs are created here, on the calling thread, only for imports that are due and have no
        // running job. The worker thread checks due-ness again, so jobs.get(name) can be null for
        // an import that became due in the meantime.
        final DeviceImportConfigInfoMap map = DEVICE_IMPORT_CONFIGS.get();
        DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);
        HashMap<String, DataImportJob> jobs = new HashMap<>();
        for (Map.Entry<String, DeviceImportConfigInfo> entry : map.entrySet()) {
            final String name = entry.getKey();
            final DeviceImportConfigInfo importConfig = entry.getValue();
            if (dataImportConnector.getJobs(importConfig.getUid()).stream().filter(DataImportJob::isRunning).count() > 0) {
                continue;
            }
            if(dataImportConnector.isTimeForJob(importConfig.getUid(), importConfig.getSchedule(), ServerUtilities.getCalendar())) {
                jobs.put(name, dataImportConnector.createJob(importConfig.getUid()));
            }
        }

        new Thread(() -> {
            // Shares the monitor with runNow, so a scheduled run and a manual run never work on
            // the database at the same time.
            synchronized (MONITOR_OBJECT) {
                ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
                try (Connection hdConn = factory.getConnection()) {
                    for (Map.Entry<String, DeviceImportConfigInfo> entry : map.entrySet()) {
                        final String name = entry.getKey();
                        final DeviceImportConfigInfo importConfig = entry.getValue();

                        if (!dataImportConnector.isTimeForJob(importConfig.getUid(), importConfig.getSchedule(), ServerUtilities.getCalendar())) {
                            continue;
                        }

                        try {
                            // Checked before each import. A kill stops later imports but does not
                            // interrupt the one that is running.
                            if (killed) {
                                break;
                            }
                            new GeraeteImporter(hdConn, importConfig, name, jobs.get(name));
                        } catch (Exception ex) {
                            LogManager.getLogger("Data Import").error(ex);
                        }
                    }
                } catch (SQLException e) {
                    logger.error(e);
                }
            }
        }, "DeviceImport - Scheduled").start();
        
    }

    /**
     * Manually start a job. The connection should be a new connection.
     *
     * @param connection the HelpDesk database connection
     * @param importConfig the configuration of the device import
     * @param name The name of the import.
     * @param dataImportJob the import job instance
     */
    public void runNow(Connection connection, DeviceImportConfigInfo importConfig, String name, DataImportJob dataImportJob) {
        synchronized (MONITOR_OBJECT) {
            logger.info("Start manual Device Import");
            new GeraeteImporter(connection, importConfig, name, dataImportJob);
        }
    }

    public void kill() {
        try {
            killed = true;
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    /**
     * Speedup Version<br>
     * Diese Funktionen liest alle Benutzer:<br>
     * <li>Aktiv</li>
     * <li>Besitzt einen Benutzer Namen (Computer Namen)</li>
     * Und deren zugehoerige UserId zurueck
     *
     * @return HashMap&lt;String, Integer&gt;
     * @throws SQLException exception
     */
    @SuppressWarnings("java:S3776")
    private HashMap<String, Integer> getAllValidUsersAndInitUserGebs() throws SQLException {
        boolean gebData = userGebs == null;
        if (gebData) {
            userGebs = new HashMap<>();
        }

        HashMap <String, Integer> userHm = new HashMap<>();
            UserManager users = UserManager.getInstance();
            Iterator<GUID> it = users.getIteratorOverUserAccountIDs();
            while (it.hasNext()) {
                UserAccount userAccount=users.getUserAccount(it.next());
                if (userAccount.isActive()) {
                    for(LoginSettings l : userAccount.getLoginSettings()) {
                        String name = l.getLoginID();
                        if (name != null && name.length() > 0) {
                            String simpleName = normalizeName(name);
                            userHm.put(simpleName, HDUsersAndGroups.getUserID(userAccount));
                            if(logger.isDebug()) {
                                logger.debug("Add possible user for devices '"+simpleName+"' - '"+name+"'");
                            }
                            int index;
                            if((index = simpleName.lastIndexOf('/')) > -1) {
                                simpleName = simpleName.substring(index + 1);
                                UserAccount usr = users.findActiveUserAccount("system", simpleName);
                                if (usr == null || !usr.isActive()) {
                                    if(logger.isDebug()) {
                                        logger.debug("Add possible user for devices '"+simpleName+"' - '"+name+"'");
                                    }
                                    userHm.put(simpleName, HDUsersAndGroups.getUserID(userAccount));
                                }
                            }
                            if (gebData) {
                                // Assumes the location field holds an Integer. Any other value
                                // type causes a ClassCastException.
                                userGebs.put(HDUsersAndGroups.getUserID(userAccount), (Integer) userAccount.getValue(users.getField("location")));
                            }
                        }
                    }
                }
            }
        return userHm;
    }

    /**
     * Wandelt den Computername in den Standard um Dh. \ wird zu / und aus Klein-Buchstaben werden grosse.
     */
    public static String normalizeName(String name) {
        // Turns an empty string into null, leaves null as null, and otherwise maps "dom\\pc1" to
        // "DOM/PC1". Note that toUpperCase uses the default locale.
        if(name != null) {
            if(name.length() == 0) {
                return null;
            }
            name = name.replaceAll("\\\\", "/").toUpperCase();
        }
        return name;
    }
}
