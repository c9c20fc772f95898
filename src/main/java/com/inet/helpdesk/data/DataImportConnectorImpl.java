/*
 * Backs the data-import settings and jobs: it reads and writes device and user import
 * configurations, lists LDAP and database connections, and finds the object classes or tables and
 * the attributes or columns they offer. Both discovery paths gather names into a StringIntHashMap
 * and hand it to sortElements, which returns them in alphabetical order. Sample records come from
 * UserImporter and GeraeteImporter. Actual runs and their job records go through the
 * DataImportRunner held by each instance, and isTimeForJob reads those records to decide when a
 * scheduled run is due. The remaining methods query or delete the rows in the helpdesk database
 * that carry a given import name, using connections from the ConnectionFactory plugin.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import srv.ServerUtilities;
import srv.automatic.GeraeteImporter;
import srv.automatic.LdapUtilities;
import srv.automatic.StringIntHashMap;
import srv.automatic.UserImporter;
import srv.controller.MetaController;

/**
 * Class to provide access to available data connections
 */
public class DataImportConnectorImpl implements DataImportConnector
{
    /** 30 minutes, in Millisekunden ---> 1000 * 60 * 30 */
    private static final long JOB_SCHEDULE_INTERVAL_IN_MS = 60L * 30L * 1000L;

    /**
     * Read by getDeviceImports. saveDeviceImports does not write through this value: it puts the
     * map's string form under the same key directly in the current configuration.
     */
    private static final RecoveryConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIG_INFO_MAP = new RecoveryConfigValue<>(HDConfigKeys.DEVICE_IMPORT_CONFIGS);

    /**
     * Read by getUserImports. saveUserImports writes the string form under the same key through
     * ConfigurationManager.
     */
    private static final RecoveryConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIG_INFO_MAP = new RecoveryConfigValue<>(HDConfigKeys.USER_IMPORT_CONFIGS);

    /**
     * Looked up by connection name in getTables, getColumns and getExamples; a missing name yields
     * null, which the first two turn into a ServerDataException.
     */
    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(HDConfigKeys.LDAP_CONNECTION_INFOS);

    /**
     * Holds the external database connections, looked up by name. getConnections filters out the
     * entry named "HDS".
     */
    private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONNECTION_INFOS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

    /**
     * Import names are read from the user table and from the device table alone, so an import name
     * that is configured but has never written a row is not returned.
     */
    private static final String SQL_GETUSERIMPORTNAMES = "SELECT DISTINCT ImpName from tblUser";

    private static final String SQL_GETDEVICEIMPORTNAMES = "SELECT DISTINCT ImpName from tblGeraeteBestand";

    /**
     * Selects every column, but getDevicesFromImport reads only the named columns it needs for the
     * example entries.
     */
    private static final String SQL_GETDEVICESFORIMPORTNAME = "SELECT * from tblGeraeteBestand WHERE ImpName=?";

    /**
     * Selects only the ids, so deleteDevicesFromImport can delete in batches and pass the same ids
     * to the deletion listeners.
     */
    private static final String SQL_IDS_OF_DEVICES_FOR_IMPORT_NAME = "SELECT GerID from tblGeraeteBestand WHERE ImpName=?";

    /**
     * MSG constant for {@link DataImportConnectorImpl}
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", DataImportConnectorImpl.class);

    /**
     * One runner per connector instance; every job started, created or listed through this class
     * goes through it.
     */
    private DataImportRunner runner = new DataImportRunner();

    private static final Logger logger = LogManager.getLogger("Data Import");

    /**
     * Get all configured device imports
     *
     * @return The config infos
     */
    @Override
    public DeviceImportConfigInfoMap getDeviceImports()
    {
        return DEVICE_IMPORT_CONFIG_INFO_MAP.get();
    }

    /**
     * Get all configured user imports
     *
     * @return The config infos
     */
    @Override
    public UserImportConfigInfoMap getUserImports()
    {
        return USER_IMPORT_CONFIG_INFO_MAP.get();
    }

    /**
     * Save the configured device imports
     *
     * @param deviceImports The config infos
     */
    @Override
    public void saveDeviceImports( DeviceImportConfigInfoMap deviceImports )
    {
        // The value is stored as the map's string form, which the recovery config value then
        // parses on the next getDeviceImports.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(), deviceImports.toString() );
    }

    /**
     * Save the configured user imports
     *
     * @param userImports The config infos
     */
    @Override
    public void saveUserImports( UserImportConfigInfoMap userImports )
    {
        // Same pattern as saveDeviceImports, stored under the user-import key.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.USER_IMPORT_CONFIGS.getKey(), userImports.toString() );
    }

    /**
     * Get all configured connections (Ldap and DatabaseConnection)
     *
     * @return The config infos
     */
    @Override
    public ArrayList<ConnectionEntry> getConnections()
    {
        // LDAP entries come first, in map iteration order, followed by database entries in list
        // order.
        ArrayList<ConnectionEntry> entries = new ArrayList<>();

        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        for( Map.Entry<String, LdapConnectionInfo> entry : ldapConns.entrySet() )
        {
            // The display name comes from the info object, not from the map key; getTables later
            // looks the map up with this name.
            entries.add( new ConnectionEntry( ConnectionType.ldap, entry.getValue().getName() ) );
        }

        DatabaseConfigInfoList dbConns = DATABASE_CONNECTION_INFOS.get();
        for( DatabaseConfigInfo dbConnection : dbConns )
        {
            // The comparison is exact and case-sensitive, so only an entry named exactly "HDS" is
            // hidden from the choice of import sources.
            if( "HDS".equals( dbConnection.getDbName() ) )
                continue;
            entries.add( new ConnectionEntry( ConnectionType.database, dbConnection.getDbName() ) );
        }

        return entries;
    }

    /**
     * Get all available tables for a connections (Ldap and DatabaseConnection)
     *
     * @return The available tables for a connection
     * @throws ServerDataException if something goes wrong
     */
    @Override
    public ArrayList<String> getTables( ConnectionEntry connection ) throws ServerDataException
    {
        ArrayList<String> list = new ArrayList<>();

        try
        {
            Vector<String> vec = new Vector<>();
            // A connection type other than ldap or database leaves vec empty, and an empty list is
            // returned without any error.
            if( connection.getConnectionType() == ConnectionType.ldap )
            {
                LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get( connection.getName() );
                if( ldapConnectionInfo == null )
                {
                    throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );
                }
                DataImportConnectorImpl.getObjectClasses( vec, ldapConnectionInfo );
            }
            else if( connection.getConnectionType() == ConnectionType.database )
            {
                // The connection is closed by try-with-resources once the table names have been
                // read. getDatabaseConnection has already thrown if no configuration exists under
                // this name.
                try( Connection dbConnection = getDatabaseConnection( connection ) )
                {
                    DatabaseConfigInfo dbInfo = DATABASE_CONNECTION_INFOS.get().get( connection.getName() );
                    DataImportConnectorImpl.getTables( dbConnection, dbInfo, vec );
                }
            }

            // Copies the sorted or driver-ordered names into the ArrayList required by the
            // interface.
            for( Object table : vec )
                list.add( table.toString() );

            return list;
        }
        catch( SQLException | NamingException e )
        {
            // Only SQL and naming failures are wrapped here; the ServerDataException for an
            // unknown connection passes through unchanged.
            throw new ServerDataException( e );
        }
    }

    /**
     * Opens a directory context, searches every configured search context for all entries with an
     * objectClass, and gathers each class name except "top" and "person". The names are appended
     * to data in case-insensitive alphabetical order. The context is closed at the end, and errors
     * while closing are only logged.
     */
    @SuppressFBWarnings( value = "LDAP_INJECTION", justification = "Internal API structure" )
    public static void getObjectClasses( Vector<String> data, LdapConnectionInfo ldapConnectionInfo ) throws NamingException
    {
        DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );

        // determine search contexts
        String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );

        // object classes
        StringIntHashMap hm = new StringIntHashMap();

        // Reset for each search context; it drives the inner loop over that context's results.
        boolean searchSuccess;
        Attributes attrs = null;
        for( String searchContext : searchContextValues )
        {
            NamingEnumeration<SearchResult> enumeration = ctx.search( searchContext, "objectClass=*", //NOSONAR
                    LdapUtilities.getSearchControls( new String[] {
                                                                   "objectClass" } ) );

            try
            {
                // A NamingException from hasMore is treated as the end of the results, so a
                // failing or empty search adds nothing and the loop moves on to the next context.
                searchSuccess = enumeration.hasMore();
            }
            catch( NamingException ex )
            { // empty result
                searchSuccess = false;
            }

            while( searchSuccess )
            {
                SearchResult si = enumeration.nextElement();

                attrs = si.getAttributes();
                // Entries without an objectClass attribute are skipped.
                Attribute objKlasse = attrs.get( "objectClass" );

                if( objKlasse != null )
                {
                    int attributeCount = objKlasse.size();
                    for( int i = 0; i < attributeCount; i++ )
                    {
                        String attrValue = attrs.get( "objectClass" ).get( i ).toString();
                        // These two generic classes are excluded, so they never appear in the
                        // offered list.
                        if( !attrValue.equals( "top" ) && !attrValue.equals( "person" ) )
                        {
                            // Only the keys reach data. The counts gathered here end up in
                            // counterVec, which is thrown away after sorting.
                            hm.putCounter( attrValue );
                        }
                    }

                }

                try
                {
                    searchSuccess = enumeration.hasMore();
                }
                catch( NamingException ex )
                {
                    searchSuccess = false;
                }
            }

            try
            {
                enumeration.close();
            }
            catch( NamingException e )
            {
                logger.error( e );
            }
        }
        try
        {
            ctx.close();
        }
        catch( NamingException e )
        {
            logger.error( e );
        }

        // sortElements needs a vector for the counts; this one is local and its contents are
        // discarded.
        Vector<String> counterVec = new Vector<>();
        DataImportConnectorImpl.sortElements( hm, data, counterVec );
    }


    /**
     * Runs a SELECT * on the quoted table only to read its result-set metadata: no rows are
     * fetched. The column names are appended to vec in case-insensitive alphabetical order.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Table name is quoted" )
    public static void getColumns( Connection conlocal, Vector<String> vec, String tabelle ) throws SQLException
    {
        // spalten
        StringIntHashMap hm = new StringIntHashMap();
        // JDBC returns a single space here when the driver does not support quoted identifiers.
        // The blank check below then leaves the name unchanged, and the spaces simply surround it.
        String quote = conlocal.getMetaData().getIdentifierQuoteString();
        // double embedded quote characters so the table name cannot end the quoted identifier
        String quotedTable = tabelle != null && quote != null && !quote.trim().isEmpty() ? tabelle.replace( quote, quote + quote ) : tabelle;
        // Example: with quote " and table my"tab, the doubling gives my""tab, and the SQL reads
        // Select * From "my""tab".
        String sql = "Select * From " + quote + quotedTable + quote; //NOSONAR
        // The statement and result set are closed by hand below, with close errors ignored. If
        // executeQuery throws, the exception propagates to the caller.
        Statement st = conlocal.createStatement();
        ResultSet rs = st.executeQuery( sql );
        ResultSetMetaData rsMeta = rs.getMetaData();
        int colCount = rsMeta.getColumnCount();

        for( int i = 1; i <= colCount; i++ )
        {   // spaltennamen zaehlen
            // Column names that occur twice collapse into one key, so each name is listed once.
            hm.putCounter( rsMeta.getColumnName( i ) );
        }
        try
        {
            rs.close();
        }
        catch( Throwable e )
        {
        } // Ok
        try
        {
            st.close();
        }
        catch( Throwable e )
        {
        } // Ok
        Vector<String> counterVec = new Vector<>();
        DataImportConnectorImpl.sortElements( hm, vec, counterVec );
    }
    /**
     * Lists table and view names for the connection, choosing the catalog and schema filter from
     * the configured driver. If no table or view is found, it lists objects of any type instead.
     */
    private static void getTables( Connection conlocal, DatabaseConfigInfo dbInfo, Vector<String> vec ) throws SQLException
    {
        // catalog und schema
        String schema = null;
        String catalog = null;
        // With no configuration, both filters stay null, so getTables is not restricted by catalog
        // or schema.
        if( dbInfo != null )
        {
            switch( dbInfo.getDriver() )
            {
                // For inetora the schema filter is the configured user name and the catalog stays
                // unfiltered.
                case inetora:
                    schema = dbInfo.getUser();
                    break;
                // For inetdae7 and mysql only the connection's current catalog is used, and the
                // schema is not filtered.
                case inetdae7:
                    catalog = conlocal.getCatalog();
                    break;
                case mysql:
                    catalog = conlocal.getCatalog();
                    break;
                // For odbc both filters stay null, so the driver's whole metadata is searched.
                case odbc:
                    break;
                // Any other driver filters by both the current catalog and the current schema.
                default:
                    catalog = conlocal.getCatalog();
                    schema = conlocal.getSchema();
                    break;
            }
        }

        // The first query asks for tables and views only; the fallback below widens it to all
        // types.
        String[] types = { "TABLE", "VIEW" }; //NOSONAR
        DatabaseMetaData dbmd = conlocal.getMetaData();
        HDLogger.info("DatabaseMetaData " + dbmd.getDatabaseProductName() + "-" + dbmd.getDatabaseProductVersion()+ "-" + dbmd.getDriverName() + "-" + dbmd.getDriverVersion() );

        // In JDBC table metadata, column 3 is TABLE_NAME, which is what getString(3) reads below.
        ResultSet tables = dbmd.getTables( catalog, schema, null, types );
        HDLogger.info("DatabaseMetaData.getTables " + catalog + " " + schema );
        // Tabellenliste
        if( !tables.next() )
        {
            try
            {
                tables.close();
            }
            catch( Throwable e )
            {
                HDLogger.debug( e );
            }
            HDLogger.debug( "No tables" );
            // The first result set was empty, so it is replaced. The while loop below starts
            // reading from the first row of this new set.
            tables = conlocal.getMetaData().getTables( catalog, schema, null, null );
        }
        else
        {
            // The next() call in the if has already moved to the first row, so that row has to be
            // taken here or it would be skipped by the while loop.
            String table = tables.getString( 3 );
            HDLogger.info( "Table: " + table );
            vec.addElement( table );
        }
        while( tables.next() )
        {
            String table = tables.getString( 3 );
            HDLogger.info( "Table: " + table );
            vec.addElement( table );
        }
        HDLogger.info( "Number of tables " + vec.size() );
        try
        {
            tables.close();
        }
        catch( Throwable e )
        {
        } // Ok
    }

    /**
     * Looks up the database configuration by the entry's name and opens a connection through
     * UserImporter. The caller owns the returned connection and must close it.
     */
    private Connection getDatabaseConnection( ConnectionEntry connection ) throws SQLException, ServerDataException
    {
        DatabaseConfigInfo dbInfo = DATABASE_CONNECTION_INFOS.get().get( connection.getName() );
        if( dbInfo == null )
        {
            throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );
        }
        return UserImporter.getConnection( dbInfo );
    }

    /**
     * Get available columns for a table.
     *
     * @param connection The connection entry to be used
     * @param tableName The name of the table (or object class for ldap)
     * @param useUserSyntax Indicates whether or not the user syntax for the columns executes
     * @param userSyntax The user syntax for the columns
     * @return The available columns
     * @throws ServerDataException if something goes wrong
     */
    @Override
    public synchronized ArrayList<String> getColumns( ConnectionEntry connection, String tableName, boolean useUserSyntax, String userSyntax ) throws ServerDataException
    {
        // The method is synchronized, so column requests on one connector run one after another;
        // the elapsed time is logged at debug level at the end.
        long start = System.currentTimeMillis();
        ArrayList<String> columns = new ArrayList<>();
        try
        {
            Vector<String> vec = new Vector<>();
            // A null connection returns an empty list rather than throwing.
            if( connection != null )
            {
                if( connection.getConnectionType() == ConnectionType.ldap )
                {
                    LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get( connection.getName() );
                    if( ldapConnectionInfo == null )
                    {
                        throw new ServerDataException( new Exception( MSG.getMsg( "dataImport.noConnectionFound", connection.getName() ) ) );
                    }
                    // For LDAP, tableName is the object class, and the optional user syntax is
                    // passed on to select the attributes.
                    UserImporter.getLdapAttributs( vec, ldapConnectionInfo, tableName, useUserSyntax, userSyntax );
                }
                else if( connection.getConnectionType() == ConnectionType.database )
                {
                    try( Connection dbConnection = getDatabaseConnection( connection ) )
                    {
                        DataImportConnectorImpl.getColumns( dbConnection, vec, tableName );
                    }
                }
                // An unknown connection type leaves vec empty, so nothing is added.
                columns.addAll( vec );
            }
        }
        catch( SQLException | NamingException e )
        {
            throw new ServerDataException( e );
        }

        logger.debug( "Column request: " + ( System.currentTimeMillis() - start ) + "ms" );
        return columns;
    }

    /**
     * Sort the "Hashmap" elements
     *
     * @param hm The HashMap with the elements
     * @param names The result Vector with the element names
     * @param counts The result Vector with the element values
     */
    public static void sortElements( StringIntHashMap hm, Vector<String> names, Vector<String> counts )
    {
        // Sorts hm's keys case-insensitively and appends them, in their original case, to names,
        // with their counts as strings at the same index in counts. Both vectors are appended to,
        // not cleared.
        int size = hm.size();
        int pos = 0;
        // Each row holds the lowercase sort key, the original key and the count. The extra row at
        // index size serves as the swap buffer.
        String[][] all = new String[size + 1][3];

        hm.moveToStart();
        while( hm.hasMore() )
        {
            String theKey = hm.getCurrentKey();
            all[pos][0] = theKey.toLowerCase();
            all[pos][1] = theKey;
            all[pos][2] = String.valueOf( hm.getCurrentValue() );
            pos++;
        }

        // Exchange sort over the lowercase keys; with 0 or 1 entries the loop does not run.
        // Example: keys beta, Alpha, gamma become beta, alpha, gamma; at i=0, beta > alpha swaps
        // them, giving Alpha, beta, gamma.
        for( int i = 0; i < ( size - 1 ); i++ )
        {
            for( int n = i + 1; n < size; n++ )
            {
                if( all[i][0].compareTo( all[n][0] ) > 0 )
                {
                    for( int z = 0; z < 3; z++ )
                    {
                        // All three cells of a row move together through the spare row, so the
                        // original spelling and the count stay with their sort key.
                        all[size][z] = all[i][z];
                        all[i][z] = all[n][z];
                        all[n][z] = all[size][z];
                    }
                }
            }
        }

        for( int i = 0; i < size; i++ )
        {
            names.addElement( all[i][1] );
            counts.addElement( all[i][2] );
        }
    }

    /**
     * Start the import process job for a device import
     *
     * @param deviceConfig The config for the import
     * @param importName Unique identifier of the import process
     * @param connection The connection to be used for import
     */
    @Override
    public void startDeviceImport( DeviceImportConfigInfo deviceConfig, String importName, ConnectionEntry connection )
    {
        // Hands the configuration to the runner; how and when it runs is decided there.
        runner.executeJob( deviceConfig, importName, connection );
    }

    /**
     * Start the import process job for a user import
     *
     * @param userConfig The config for the import
     * @param importName Unique identifier of the import process
     * @param connection The connection to be used for import
     */
    @Override
    public void startUserImport( UserImportConfigInfo userConfig, String importName, ConnectionEntry connection )
    {
        runner.executeJob( userConfig, importName, connection );
    }

    /**
     * Delegates to the runner, which keeps the job records for the given uid.
     */
    @Override
    public DataImportJob createJob( final String uid )
    {
        return runner.createJob( uid );
    }

    /**
     * isTimeForJob reads this list to find the latest start time of the import.
     */
    @Override
    public ArrayList<DataImportJob> getJobs( final String uid )
    {
        return runner.getJobs( uid );
    }

    /**
     * Builds a sample run against the helpdesk database and returns the sampled records. Every
     * exception, including the ServerDataException for a job error, is wrapped in a new
     * ServerDataException by the outer catch.
     */
    @Override
    public List<Map<String, String>> getExamples( DeviceImportConfigInfo dici, String importName ) throws ServerDataException
    {
        try
        {
            ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            try( Connection hdsConnection = connectionFactory.getConnection() )
            {
                GeraeteImporter.SampleInvoker sampleInvoker = new GeraeteImporter.SampleInvoker();
                final DataImportJob job = new DataImportJob();
                // The GeraeteImporter instance is not kept: nothing else is called on it, and the
                // results are read from sampleInvoker and job right after it is constructed.
                new GeraeteImporter( hdsConnection, dici, importName, sampleInvoker, job );
                // An error text recorded on the job turns the call into a failure, even if some
                // samples were collected.
                if( job.getError() != null && !job.getError().isEmpty() )
                {
                    throw new ServerDataException( new Exception( job.getError() ) );
                }
                return sampleInvoker.getResult();
            }
            catch( Exception innerEx )
            {
                throw innerEx;
            }
        }
        catch( Exception e )
        {
            throw new ServerDataException( e );
        }
    }

    /**
     * Reads sample records for a user import from LDAP or a database, depending on isLdap, using
     * the connection named in the configuration. A name that is not found passes null on to
     * UserImporter unchecked.
     */
    @Override
    public List<Map<String, String>> getExamples( UserImportConfigInfo uici ) throws ServerDataException
    {
        DatabaseConfigInfoList list = DATABASE_CONNECTION_INFOS.get();
        final DataImportJob job = new DataImportJob();

        UserImporter.ReadRecordStateWithSamples readRecordStateWithSamples;
        if( uici.isLdap() )
        {
            LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get( uici.getConnectionName() );
            // The cast relies on ReadSampleRecordStateFactory producing ReadRecordStateWithSamples
            // states; runForLdap and runForSqlDb may return null, which is handled below.
            readRecordStateWithSamples = (UserImporter.ReadRecordStateWithSamples)new UserImporter( uici )
                    .runForLdap( job, new UserImporter.ReadSampleRecordStateFactory(), ldapConnectionInfo, false, uici );
        }
        else
        {
            // Database Import
            DatabaseConfigInfo dbConn = list.get( uici.getConnectionName() );
            readRecordStateWithSamples = (UserImporter.ReadRecordStateWithSamples)new UserImporter( uici )
                    .runForSqlDb( job, new UserImporter.ReadSampleRecordStateFactory(), dbConn, uici );
        }

        // Errors on single entries are only logged; only a job-level error makes the call fail.
        if( job.getEntriesError() > 0 )
        {
            logger.warn( "had " + job.getEntriesError() + " issues while importing!" );
        }
        if( job.getError() != null && !job.getError().isEmpty() )
        {
            throw new ServerDataException( new Exception( job.getError() ) );
        }
        // Returns null rather than an empty list when the importer produced no state.
        return readRecordStateWithSamples == null ? null : readRecordStateWithSamples.getSamples();
    }

    /**
     * Returns true when the current time falls in the 30 minutes after the latest scheduled slot
     * and no job for uid started after that slot. Example: a DAILY run at hour 3 is due at 03:10
     * (10 min after the slot) but not at 03:40 (40 min), so the caller must check at least every
     * 30 minutes or it will miss a slot.
     */
    @Override
    public boolean isTimeForJob( final String uid, final DataImportSchedule schedule, final Calendar currentCal )
    {
        ArrayList<DataImportJob> jobs = getJobs( uid );

        // Stays 0 when there are no jobs, so the "already ran" test below never blocks a first
        // run.
        long timeLastRun = 0L;
        for( DataImportJob job : jobs )
        {
            timeLastRun = Math.max( timeLastRun, job.getStartTime() );
        }

        int endHour = schedule.getEndHour();
        int hourOfDay = schedule.getHourOfDay();
        int startHour = schedule.getStartHour();
        DataImportSchedule.MainTimeOption mainOption = schedule.getMainOption();
        DataImportSchedule.SubTimeOption subOption = schedule.getSubOption();

        // startCal starts as a copy of the current time, and each case moves it back to the slot
        // the current time belongs to.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis( currentCal.getTimeInMillis() );

        switch( mainOption )
        {
            // Manual imports are never due by schedule.
            case MANUAL:
                return false;
            // Sub-option ordinals start at Monday == 0: Monday gives (1+0)%7+1 = 2 =
            // Calendar.MONDAY, and Sunday (ordinal 6) gives 7%7+1 = 1 = Calendar.SUNDAY.
            case WEEKLY:
                // subWeek-Option is based on Integer values starting with Monday == 0
                // Calendars DAY_OF_WEEK starts with Sunday == 1
                // so we need to correct the values first
                startCal.set( Calendar.DAY_OF_WEEK, ( 1 + subOption.ordinal() ) % 7 + 1 );
                startCal.set( Calendar.HOUR_OF_DAY, hourOfDay );
                startCal.set( Calendar.MINUTE, 0 );
                startCal.set( Calendar.SECOND, 0 );
                break;
            case DAILY:
                startCal.set( Calendar.HOUR_OF_DAY, hourOfDay );
                startCal.set( Calendar.MINUTE, 0 );
                startCal.set( Calendar.SECOND, 0 );
                break;
            // An hour bound of 0 disables that bound. Example: start 8, end 18: hour 7 and hour 18
            // are refused, and at 12:20 the slot is 12:00. With start 22 and end 6, hour 12 is
            // refused by the second check, while hours 3 and 22 pass.
            case HOURLY:
                // isOnTime ... only if the hour in the interval ( == startHour <= hour <= endHour )
                if( startHour <= endHour )
                { // ( == startHour <= hour <= endHour )
                    if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 )
                        return false;
                    if( startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        return false;
                }
                else
                { // interval wraps around midnight
                    if( startCal.get( Calendar.HOUR_OF_DAY ) > startHour && startHour > 0 && startCal.get( Calendar.HOUR_OF_DAY ) < endHour && endHour > 0 )
                        return false;
                    if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 && startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        return false;
                }
                // The slot is the start of the current hour.
                startCal.set( Calendar.MINUTE, 0 );
                startCal.set( Calendar.SECOND, 0 );
                break;
            // Uses the same hour window as HOURLY, but there are two slots per hour.
            case HALFHOUR:
                // isOnTime
                if( startHour <= endHour )
                { //( == startHour <= hour <= endHour )
                    if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 )
                        return false;
                    if( startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        return false;
                }
                else
                { // interval wraps around midnight
                    if( startCal.get( Calendar.HOUR_OF_DAY ) > startHour && startHour > 0 && startCal.get( Calendar.HOUR_OF_DAY ) < endHour && endHour > 0 )
                        return false;
                    if( startCal.get( Calendar.HOUR_OF_DAY ) < startHour && startHour > 0 && startCal.get( Calendar.HOUR_OF_DAY ) >= endHour && endHour > 0 )
                        return false;
                }
                // Example: at 14:45 the slot is 14:30, so timeSinceStart is 15 min; at 14:10 the
                // slot is 14:00.
                startCal.set( Calendar.MINUTE, startCal.get( Calendar.MINUTE ) >= 30 ? 30 : 0 );
                startCal.set( Calendar.SECOND, 0 );
                break;
            // An option without its own case leaves startCal at the current time, so
            // timeSinceStart is 0 and the method returns false.
            default:
                break;
        }

        // A job that started after the slot means this slot has already been handled.
        if( timeLastRun > startCal.getTimeInMillis() )
        {
            return false;
        }

        // Both bounds are strict: exactly on the slot, or 30 minutes or more after it, is not due.
        long timeSinceStart = currentCal.getTimeInMillis() - startCal.getTimeInMillis();
        return timeSinceStart > 0 && timeSinceStart < JOB_SCHEDULE_INTERVAL_IN_MS;
    }

    /**
     * Collects the distinct non-empty import names stored on users in the helpdesk database.
     * closeAll in finally releases the connection, statement and result set on both success and
     * failure.
     */
    @Override
    public HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> importNames = new HashSet<>();

        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery( SQL_GETUSERIMPORTNAMES );
            while( rs.next() )
            {
                String impName = rs.getString( 1 );
                // Null and empty names are skipped, so users without an import tag are not counted
                // as an import.
                if( impName != null && impName.length() > 0 )
                {
                    importNames.add( impName );
                }
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, st, rs );
        }
        return importNames;
    }

    /**
     * Same as the user variant, but for the device table.
     */
    @Override
    public HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> importNames = new HashSet<>();

        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery( SQL_GETDEVICEIMPORTNAMES );
            while( rs.next() )
            {
                String impName = rs.getString( 1 );
                if( impName != null && impName.length() > 0 )
                {
                    importNames.add( impName );
                }
            }

        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }

        finally
        {
            ServerDataConnectorImpl.closeAll( con, st, rs );
        }
        return importNames;
    }

    /**
     * Counts every device carrying the import name and builds display entries for at most count of
     * them. A count of 0 or less still returns the full total with no examples.
     */
    @Override
    public DevicesFromImport getDevicesFromImport( String importName, int count ) throws ServerDataException
    {
        DevicesFromImport result = new DevicesFromImport();

        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        ServerDataConnector serverDataConnector = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
        // Loaded once so each example can look up its type's display name without another query.
        ArrayList<DeviceType> deviceTypes = serverDataConnector.getDeviceTypes();

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Counts all matching rows, including those past the example limit.
        int resultCount = 0;
        ArrayList<Entry> examples = new ArrayList<>();

        try
        {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement( SQL_GETDEVICESFORIMPORTNAME );
            pst.setString( 1, importName );
            rs = pst.executeQuery();
            while( rs.next() )
            {
                resultCount++;
                if( resultCount <= count )
                {
                    // first count everything, but stop to create examples if max count is reached.
                    int id = rs.getInt( "GerID" );
                    String displayName = rs.getString( "GerBezeichnung" );
                    // getInt returns 0 for SQL NULL, so a device without a type or location gets 0
                    // here.
                    int type = rs.getInt( "GTyID" );
                    int location = rs.getInt( "GebID" );
                    String room = rs.getString( "Zimmer" );
                    String serial = rs.getString( "Seriennummer" );
                    String plant = rs.getString( "Anlagennummer" );
                    String costcenter = rs.getString( "Kostenstelle" );
                    Timestamp purchaseDate = rs.getTimestamp( "KaufDatum" );
                    // getDouble returns 0 for SQL NULL, so a missing price and a zero price are
                    // both left out by the price > 0 check.
                    double price = rs.getDouble( "Preis" );

                    Entry device = new Entry( -1, id, displayName );
                    device.getDataFields().add( new DataField( Field.DEVICEDATA_TYPE, Integer.valueOf( type ) ) );
                    // If several device types share the id, each one adds its own display-name
                    // field.
                    if( deviceTypes != null )
                    {
                        for( DeviceType dType : deviceTypes )
                        {
                            if( dType.getGerTypeId() == type )
                            {
                                device.getDataFields().add( new DataField( Field.DEVICEDATA_TYPE_DISPLAYNAME, dType.getDisplayName() ) );
                            }
                        }
                    }

                    // An unknown location id yields no location field rather than an error.
                    LocationVO locationVO = LocationManager.getInstance().get( location );
                    if( locationVO != null )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_LOCATION_DISPLAYNAME, locationVO.getDisplayValue() ) );
                    // Each optional text field is added only when it is non-null and non-empty, so
                    // the entry carries only the values that are present.
                    if( room != null && !room.isEmpty() )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_ROOM, room ) );
                    if( serial != null && !serial.isEmpty() )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_SERIALNUMBER, serial ) );
                    if( plant != null && !plant.isEmpty() )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_PLANTNUMBER, plant ) );
                    if( costcenter != null && !costcenter.isEmpty() )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_COSTCENTRE, costcenter ) );
                    if( purchaseDate != null )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_PURCHASEDATE, new Date( purchaseDate.getTime() ) ) );
                    if( price > 0.0 )
                        device.getDataFields().add( new DataField( Field.DEVICEDATA_PRICE, Double.valueOf( price ) ) );

                    examples.add( device );
                }
            }

        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }
        result.setCount( resultCount );
        result.setExamples( examples );

        return result;
    }

    /**
     * Deletes every device carrying the import name, tells each ImportedDeviceDeletionListener
     * which ids were removed, and marks devices as changed. Any failure is wrapped in a
     * ServerDataException.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Parameter is only Integer" )
    @Override
    public void deleteDevicesFromImport( final String importName ) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ConnectionFactory connectionFactory = spm.getSingleInstance( ConnectionFactory.class );

        try (Connection con = connectionFactory.getConnection())
        {
            List<Integer> deviceIds = readIdsOfDevicesFromImport( importName, con );

            // With no matching devices, nothing is deleted, no listener is called and the change
            // flag is not set.
            if( deviceIds.isEmpty() )
            {
                return;
            }

            // The ids are handed over with 900 as the sub-list size, and each sub-list the
            // executor passes in becomes one DELETE statement.
            new SubListTaskExecutor().executeForEachSubList( deviceIds, 900, subList ->
            {
                String ids = subList.toString();
                // List.toString gives "[1, 2, 3]"; removing the brackets gives the IN clause "(1,
                // 2, 3)". The values are Integers read from the database, which is why they are
                // concatenated into the SQL.
                ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")";

                try (PreparedStatement pstm = con.prepareStatement( "DELETE from tblGeraeteBestand WHERE GerID IN " + ids ))
                {
                    pstm.execute();
                }
            } );

            // Listeners get the full id list only after all batches have been deleted.
            for( ImportedDeviceDeletionListener listener : spm.get( ImportedDeviceDeletionListener.class ) )
            {
                listener.devicesDeleted( deviceIds );
            }
            ServerUtilities.conti.setChanged( MetaController.CHANGED_DEVICES, true );
        }
        catch( Exception e )
        {
            throw new ServerDataException( e );
        }
    }

    /**
     * Returns the GerID of every device carrying the import name, in result order. The caller
     * keeps ownership of the connection, and only the statement and result set are closed here.
     */
    private List<Integer> readIdsOfDevicesFromImport( final String importName, final Connection con ) throws SQLException
    {
        List<Integer> deviceIds = new ArrayList<>();

        try (PreparedStatement pstm = con.prepareStatement( SQL_IDS_OF_DEVICES_FOR_IMPORT_NAME ))
        {
            pstm.setString( 1, importName );

            try (ResultSet rs = pstm.executeQuery())
            {
                while( rs.next() )
                {
                    // getInt returns 0 for a NULL id, so such a row would add 0 to the list.
                    deviceIds.add( rs.getInt( 1 ) );
                }
            }
        }

        return deviceIds;
    }
}
