/*
 * Builds the config-manager list property that edits all database connections as flat string maps,
 * and converts those maps to and from DatabaseConfigInfo objects. The constructor gets the list
 * value from getObjectListValue. If the form sent changed values, each entry is normalized,
 * converted and tested in its own daemon thread, with at most 10 seconds of waiting in total.
 * Otherwise the stored JSON is read and every entry except the one named "HDS" is flattened.
 * convertToEntry and convertToHashmap move the single "port" value between the per-driver port
 * fields, and getRowAction defines the form whose field visibility depends on the "driver" value.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import srv.ServerUtilities;

/**
 * The DatabaseConfigInfoListConfigProperty is used for optimized database list editing 
 * form in the configmanager.
 */
@JsonData
public class DatabaseConfigInfoListConfigProperty extends ItemListConfigProperty
{

    /**
     * Key of the test button on the form's only property group; the button label is translated
     * from the same key.
     */
    private static final String ACTION_TEST_DB_NEW = "helpdesk.db.testdb.new";

    /**
     * Creates the property for the database connection list.
     * 
     * @param settings the current config settings
     * @param translator the translator for the labels
     */
    @SuppressWarnings("hiding")
    public DatabaseConfigInfoListConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        // The list value is computed here, so when changed values exist the constructor blocks
        // until the connection checks finish or the 10-second wait ends.
        super( 0, HDConfigKeys.DB_CONFIGS.getKey(), "DB_CONFIGS",
               getObjectListValue( settings ), translator.translate( "dbconfigs.add.new" ),
               new ConfigRowAction[] { getRowAction( settings, translator ) } );
    }

    /**
     * Returns the list value for the form. Changed values are tested for a working connection,
     * otherwise the stored connections without HDS are returned.
     * 
     * @param settings the current config settings
     * @return the list of flat entries
     */
    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConfigStructureSettings settings )
    {
        // A null result means the form has no changes for this key, and the stored JSON below is
        // used instead.
        HashMap<String, String>[] db = (HashMap<String, String>[])settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class);
        if( db != null )
        {
            List<Thread> checkingThreads = new ArrayList<>();
            int index = 0;
            for( HashMap<String, String> account: db )
            {
                String driver = account.get( "driver" );
                // Only "other" entries keep a custom URL; for every other driver "url" is dropped
                // before conversion, so setCustomUrl in convertToEntry receives null for them.
                if( !"other".equals( driver ) )
                {
                    account.remove( "url" );
                }
                
                // Copies the driver's own port field into "port" before conversion, e.g. driver
                // "mysql" with portmysql "3306" gives port "3306".
                setPortForDatabase(account);

                // convertToEntry also rewrites the "host" and port keys of account, so the
                // returned map holds normalized values; the result is final so the check lambda
                // can capture it.
                final DatabaseConfigInfo hds = convertToEntry(account);

                // Starts as Invalid, so an entry whose check has not finished when the wait ends
                // is returned as Invalid.
                account.put("status", DatabaseConfigInfo.Status.Invalid.name());
                
                Runnable runnable = () -> {
                    // testDB returning null counts as a working connection; any non-null result
                    // marks the entry Invalid. Each thread writes only to its own account map.
                    if( ServerUtilities.testDB(hds.getUrl(), hds.getDecodedPassword(),
                            hds.getUser(), hds.getDriverClassName(), null, false) == null )
                    {
                        account.put("status", DatabaseConfigInfo.Status.Valid.name());
                    }
                    else
                    {
                        account.put("status", DatabaseConfigInfo.Status.Invalid.name());
                    }
                };
                
                index++;
                // Threads are named connectionChecker1, connectionChecker2, and so on; as daemon
                // threads they cannot keep the JVM alive.
                Thread checkingThread = new Thread(runnable, "connectionChecker" + index);
                checkingThread.setDaemon(true);
                checkingThread.start();
                checkingThreads.add(checkingThread);
            }
            
            
            
            // wait for the checks, at most 10 seconds in total
            long restZeit = 10000;
            long startingToWaitTime = System.currentTimeMillis();
            for (Thread t : checkingThreads)
            {
                // The 10 seconds are shared by all threads, not given to each one. If the first
                // join took 7000 ms, the second waits at most 3000 ms, and every later thread is
                // interrupted without waiting.
                restZeit = 10000 - (System.currentTimeMillis() - startingToWaitTime);
                if (restZeit <= 0)
                {
                    // interrupt only signals the thread; whether testDB stops early depends on how
                    // it reacts to interruption.
                    t.interrupt();  // end the thread now
                }
                else
                {
                    try
                    {
                        t.join(restZeit);
                        
                        if (t.isAlive())
                        {
                            t.interrupt();    // end the thread now
                        }
                    }
                    catch( InterruptedException e )
                    {
                        // If this thread is itself interrupted while waiting, the error is logged
                        // and the loop moves on to the next checker.
                        HDLogger.error(e);
                    }
                }
            }
            
            // Returns the same array it received, now with normalized keys and a status on every
            // entry.
            return db;
        }

        String value = settings.getValue( HDConfigKeys.DB_CONFIGS );
        DatabaseConfigInfoList dbConfigInfoList = new Json().fromJson( value, DatabaseConfigInfoList.class );

        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        for( DatabaseConfigInfo dbc: dbConfigInfoList )
        {
            // The entry named "HDS" is left out of the editable list.
            if( "HDS".equals(dbc.getDbName()) )
            {
                // never add HDS here
                continue;
            }
            
            // Each stored entry becomes a flat map with isNewlyCreated "false", which keeps its
            // dbName field read-only in the form.
            HashMap<String, String>  entry = convertToHashmap( dbc );
            result.add(entry);

        }
        return result;
    }

    /**
     * The port entry in the helpdesk.properties depends on the protocol
     * therefore in the flat edit view an extra port field is shown for each db
     * type, however this need to be transferred to one port entry in the real
     * hdb entry
     * 
     * @param account
     */
    private static void setPortForDatabase(HashMap<String, String> account)
    {
        // The port is copied only if the driver is known, its per-driver field exists, and that
        // field is not the text "null". For "odbc", "other" or unknown drivers "port" stays
        // unchanged.
        if( account.get("driver") != null )
        {
            String protocol = account.get("driver");
            String portField = portFieldForDatabase(protocol);
            if( portField != null && account.get(portField) != null )
            {
                String portString = account.get(portField);
                if( !"null".equals(portString.trim()) )
                {
                    account.put("port", portString);
                }
            }
        }
    }
    
    /**
     * Maps a driver value to the form field that holds its port. Drivers not listed get null,
     * meaning they have no separate port field. A null protocol makes the switch throw
     * NullPointerException, which is why setPortForDatabase checks for a driver first.
     */
    private static String portFieldForDatabase(String protocol)
    {
        String portField = null;
        switch( protocol )
        {
            case "inetora":
                portField = "portoracle";
                break;
            case "inetdae7":
                portField = "portmssql";
                break;
            case "mysql":
                portField = "portmysql";
                break;
        }
        return portField;
    }

    /**
     * Converts a {@link DatabaseConfigInfo} to the flat form values.
     * 
     * @param dbc the database config
     * @return the flat entry
     */
    public static HashMap<String, String> convertToHashmap(DatabaseConfigInfo dbc)
    {
        // Fills the duplicate form fields too: catalog also goes into "odbcsource" and host into
        // "hostmssql", so whichever field the form shows for the driver already holds the stored
        // value.
        HashMap<String, String>  entry = new HashMap<>();
        entry.put("catalog", dbc.getCatalog());
        entry.put("odbcsource", dbc.getCatalog());
        entry.put("dbName", dbc.getDbName());
        // The form map carries the decoded password; convertToEntry reads it back through
        // setDecodedPassword.
        entry.put("password", dbc.getDecodedPassword());
        entry.put("driver", dbc.getDriver().name());
        entry.put("host", dbc.getHost());
        entry.put("hostmssql", dbc.getHost());
        entry.put("port", dbc.getPort());

        entry.put("status", dbc.getStatus().name());
        
        // All three per-driver port fields are cleared first, then only the current driver's field
        // gets the port. For example, inetora with port "1521" gives portoracle "1521" and empty
        // portmysql and portmssql.
        entry.put("portoracle", "");
        entry.put("portmysql", "");
        entry.put("portmssql", "");
        String portField = portFieldForDatabase( entry.get("driver") );
        if( portField != null )
        {
            entry.put( portField, entry.get( "port" ));
        }

        entry.put("sid", dbc.getSid());
        entry.put("url", dbc.getUrl());
        entry.put("user", dbc.getUser());
        entry.put("isNewlyCreated", "false");
        return entry;
    }
    
    
    /**
     * Converts the string to an object list.
     * 
     * @param value the JSON string
     * @return {@link DatabaseConfigInfoList}
     */
    public static DatabaseConfigInfoList convertToList(String value)
    {
        // Expects a JSON array of flat string maps that use the same keys convertToHashmap writes.
        HashMap<String, String>[] result = new Json().fromJson(value, HashMap[].class);
        return convertToList(result);
    }

    /**
     * Converts an object list to a {@link DatabaseConfigInfoList}.
     * 
     * @param result {@link HashMap}[]
     * @return {@link DatabaseConfigInfoList}
     */
    public static DatabaseConfigInfoList convertToList(HashMap<String, String>[] result)
    {
        DatabaseConfigInfoList list = new DatabaseConfigInfoList();
        // Entries are converted in array order, so the list keeps the form's order.
        for( HashMap<String, String> entry: result )
        {
            DatabaseConfigInfo dbc = convertToEntry(entry);
            list.add(dbc);
        }
        return list;
    }

    /**
     * Convert one entry from the {@link HashMap} to the {@link DatabaseConfigInfo}.
     * 
     * @param entry {@link HashMap} with the keys from the {@link ConfigRowAction}
     * @return {@link DatabaseConfigInfo}
     */
    private static DatabaseConfigInfo convertToEntry(HashMap<String, String> entry)
    {
        // Works in both directions at once: it builds the config object and also normalizes host
        // and port keys in the given map.
        DatabaseConfigInfo dbc = new DatabaseConfigInfo();
        dbc.setCatalog(entry.get("catalog"));
        dbc.setDbName(entry.get("dbName"));
        // Requires a "password" key; without it toCharArray throws NullPointerException.
        dbc.setDecodedPassword(entry.get("password").toCharArray());
        DatabaseConfigInfo.DatabaseType driver = DatabaseConfigInfo.DatabaseType.inetdae7;
        try
        {
            // A missing or unknown driver falls back to inetdae7; the thrown exception, including
            // the one for a null name, is only logged.
            driver = DatabaseConfigInfo.DatabaseType.valueOf(entry.get("driver"));
        }
        catch( Exception e )
        {
            HDLogger.error( e.getMessage() );
        }
        dbc.setDriver(driver);
        
        // For ODBC the catalog comes from the "odbcsource" field, because the form shows that
        // field instead of "catalog" for this driver.
        if( "odbc".equals(entry.get("driver")) )
        {
            dbc.setCatalog(entry.get("odbcsource"));
        }
        
        // MS SQL uses its own host field, and the chosen host is written back to "host" so the map
        // matches the object.
        if( "inetdae7".equals( entry.get("driver")) )
        {
            dbc.setHost(entry.get("hostmssql"));
        }
        else
        {
            dbc.setHost(entry.get("host"));
        }
        entry.put("host", dbc.getHost());
        
        // The per-driver port field is copied into "port" first, so dbc gets the edited port.
        setPortForDatabase( entry );
        String portString = entry.get("port");
        dbc.setPort(portString);
        
        // The per-driver fields are cleared and then refilled from the object's port only when a
        // non-blank port was given. For example, inetora with portoracle "1522" ends with port and
        // portoracle "1522" and empty portmysql and portmssql.
        entry.put("portoracle", "");
        entry.put("portmysql", "");
        entry.put("portmssql", "");
        if( portString != null && portString.trim().length() > 0 )
        {
            entry.put( "port", dbc.getPort() );
            entry.put( portFieldForDatabase( entry.get("driver")), dbc.getPort());
        }
        
        // A missing status becomes Unknown; an unrecognized status name throws
        // IllegalArgumentException from valueOf.
        dbc.setStatus(DatabaseConfigInfo.Status.valueOf( entry.get("status") == null ? "Unknown" : entry.get("status") ));

        dbc.setSid(entry.get("sid"));
        dbc.setCustomUrl(entry.get("url"));
        dbc.setUser(entry.get("user"));
        return dbc;
    }


    /**
     *  Defines the form looks like and some specific conditions on how to show some fields
     *  
     * @param settings the current config settings
     * @param translator the translator for the labels
     * @return the row action
     */
    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
    {
        // Defines the form for one connection: a save action, a category for new entries and a
        // single property group carrying the test-connection action.
        ConfigAction saveAction = new ConfigAction("dbconfig.new", translator.translate("AddDatabaseConnection"));
        ConfigCategory newCat = new ConfigCategory(0, "dbconfig.new", translator.translate("Datenbankverbindung"), "system.database.new-dbconfig");
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add(new ConfigPropertyGroup(0, "dbconfig.new.group", "", new ConfigAction(ACTION_TEST_DB_NEW, translator.translate( ACTION_TEST_DB_NEW ))));

        HashMap<String, List<ConfigProperty>> propertiesMap = new HashMap<>();
        List<ConfigProperty> properties = new ArrayList<>();
        // The list is put into the map before it is filled further below.
        propertiesMap.put("dbconfig.new.group", properties);

        ArrayList<ConfigConditionAction> conditionActions = new ArrayList<>();
        ConditionGenerator g = new ConditionGenerator();
        ConfigCondition oracleCondition = g.createCondition().property("driver").equals().value("inetora");
        ConfigCondition mssqlCondition = g.createCondition().property("driver").equals().value("inetdae7");
        ConfigCondition mysqlCondition = g.createCondition().property("driver").equals().value("mysql");
        ConfigCondition otherCondition = g.createCondition().property("driver").equals().value("other");
        ConfigCondition odbcCondition = g.createCondition().property("driver").equals().value("odbc");
        // Matches the drivers that have no plain host field: "other", "odbc" and MS SQL.
        ConfigCondition othersCondition = g.createCondition().or(otherCondition, odbcCondition, mssqlCondition);
        // The generic host field is shown only for inetora and mysql; MS SQL uses hostmssql
        // instead.
        conditionActions.add(g.visibleActionFor(g.createCondition().not(othersCondition), "host"));
        conditionActions.add(g.visibleActionFor(mssqlCondition, "hostmssql"));
        conditionActions.add(g.visibleActionFor(mssqlCondition, "portmssql"));
        conditionActions.add(g.visibleActionFor(mysqlCondition, "portmysql"));
        conditionActions.add(g.visibleActionFor(oracleCondition, "portoracle"));
        // The catalog field is shown only for inetdae7 and mysql.
        conditionActions.add(g.visibleActionFor(g.createCondition().not(g.createCondition().or(odbcCondition, oracleCondition, otherCondition)), "catalog"));
        conditionActions.add(g.visibleActionFor(odbcCondition, "odbcsource"));
        // ODBC entries show neither user nor password.
        conditionActions.add(g.visibleActionFor(g.createCondition().not(odbcCondition), "user"));
        conditionActions.add(g.visibleActionFor(g.createCondition().not(odbcCondition), "password"));
        conditionActions.add(g.visibleActionFor(oracleCondition, "sid"));
        conditionActions.add(g.visibleActionFor(otherCondition, "url"));
        // dbName is editable only for new rows, where the hidden isNewlyCreated field defaults to
        // "true".
        conditionActions.add(g.enableActionFor(g.createCondition().property("isNewlyCreated").equals().value("true"), "dbName"));
        ConfigRowAction dbRowAction = new ConfigRowAction(saveAction, null, newCat, propertyGroups, propertiesMap, conditionActions);

        // dbName
        properties.add( propWith( "SimpleText", translator.translate( "DBName" ), "dbName", "DB1" ));

        // driver
        properties.add(new SelectConfigProperty(123, "driver", "SimpleText", translator.translate("Treiber"), "", null, new ArrayList<LocalizedKey>()
        {
            {
                // The keys are the driver values that the conditions above and
                // portFieldForDatabase compare against.
                add(new LocalizedKey("inetdae7", "MS SQL Server"));
                add(new LocalizedKey("mysql", "MySQL"));
                add(new LocalizedKey("inetora", "Oracle"));
                add(new LocalizedKey("odbc", "ODBC"));
                add(new LocalizedKey("other", translator.translate( "Other" )));
            }
        }));

        // host mssql
        properties.add( propWith( "SelectEdit", translator.translate( "DatabaseHost" ), "hostmssql", "" ));
        
        // host mysql and oracle
        properties.add(propWith("SimpleText", translator.translate("DatabaseHost"), "host", ""));

        // port
        properties.add(propWith("SimpleText", translator.translate("Port_oder_Instanz"), "portmssql", settings.getValue("portmssql"), "1433"));
        // The placeholder shows the usual default port, while the default value is read from
        // settings under the field's own key.
        properties.add(propWith("SimpleText", translator.translate("Port"), "portmysql", settings.getValue("portmysql"), "3306"));
        properties.add(propWith("SimpleText", translator.translate("Port"), "portoracle", settings.getValue("portoracle"), "1521"));
        
        // odbc source
        properties.add( propWith("SimpleText", translator.translate("ODBCSource"), "odbcsource", ""));

        // database
        properties.add(propWith("SimpleText", translator.translate("Catalog"), "catalog", ""));

        // sid
        properties.add( propWith("SimpleText", translator.translate("SID"), "sid", ""));

        // custom url
        properties.add(propWith("SimpleText", translator.translate("URL"), "url", ""));

        // user
        properties.add(propWith("SimpleText", translator.translate("Benutzername"), "user", ""));

        // password
        properties.add(propWith("Password", translator.translate("Passwort"), "password", ""));

        // internal: if an entry was newly created
        properties.add(propWith("Hidden", "isNewlyCreated", "isNewlyCreated", "true"));
        // The same properties list that was put into propertiesMap is returned inside the row
        // action, now filled with all fields.
        return dbRowAction;
    }

    /**
     * Creates a form property without placeholder.
     * 
     * @param type
     * @param title
     * @param keyname
     * @param defaultValue
     * @return {@link ConfigProperty}
     */
    private static ConfigProperty propWith(String type, String title, String keyname, String defaultValue)
    {
        // Passes null as the placeholder; the other overload passes the given one.
        return new ConfigProperty( 0, keyname, type, title, defaultValue, null, null );
    }
    
    private static ConfigProperty propWith(String type, String title, String keyname, String defaultValue, String placeholder)
    {
        return new ConfigProperty( 0, keyname, type, title, defaultValue, null, placeholder );
    }

}
