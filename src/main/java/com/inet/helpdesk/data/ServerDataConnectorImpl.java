/*
 * Reads and writes helpdesk configuration data through JDBC connections that every database method
 * takes from the server object given to the constructor, always under the name "HDS". Each such
 * method opens a connection, runs either a statement looked up by name from the server or a fixed
 * SQL constant, maps the rows to model objects, and releases everything through closeAll in a
 * finally block, wrapping failures in ServerDataException. Field labels and maximum lengths come
 * from the plugin manager's localization plus the additional field settings, which stay empty
 * until init is called. Default user view settings live in the single Config column of tblOptionen
 * as properties with prefixed keys: reading strips the prefix, and saving keeps the unprefixed
 * keys while rewriting the prefixed ones from a fixed allow-list.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

public class ServerDataConnectorImpl implements ServerDataConnector {

    /**
     * Parameterized single-row lookup used by getAction, so the id is bound rather than
     * concatenated.
     */
    private static final String SQL_GET_ACTION_FOR_AKTID = "SELECT * FROM tblAktionen WHERE AktID=?";

    /**
     * Used by saveUserPropertiesAsDefault to read one user's stored properties blob.
     */
    private static final String SQL_GET_USERPROPERTIES =  "SELECT Properties FROM tblUser WHERE UsrID=?";

    /**
     * Has no WHERE clause, so both the reading and the saving code look only at the first row the
     * database returns.
     */
    static final String SQL_GET_DEFAULTUSERVIEWPROPERTIES = "SELECT Config FROM tblOptionen";

    /**
     * Also has no WHERE clause, so the new Config value is written to every row of tblOptionen.
     */
    static final String SQL_UPDATE_USERVIEWPROPERTIES = "UPDATE tblOptionen Set Config=?";

    /**
     * Marks view keys inside Config; for example "QtView" is stored as "USERVIEWCONFIG_QtView",
     * and any key without this prefix belongs to other settings.
     */
    static final String PREFIX_USERVIEWCONFIG =  "USERVIEWCONFIG_";

    // names of the user view properties that are stored as defaults
    private static HashSet<String> USERVIEWCONFIG_PROPNAMES = new HashSet<String>()
        {
            {
                // saveDefaultUserViewProperties copies only keys in this set and drops every other
                // key it is given; the set is filled by an instance initializer of an anonymous
                // HashSet subclass.
                this.add( "allAttCols" );
                this.add( "AuthView" );
                this.add( "EBViewOption" );
                this.add( "QtView" );
                this.add( "btool" );
                this.add( "dtool" );
                this.add( "etool" );
                this.add( "EListS" );
                this.add( "EPView" );
                this.add( "ETreeSel" );
                this.add( "Eown" );
                this.add( "PanelConfig" );
                this.add( "SUshowTyp" );
            }
        };

    /**
     * Supplies both the named database connections and the named SQL commands ("DialogSettings",
     * "AktionenAll", "GerTypen") used below.
     */
    private final JJServer hdServerConnector;


    /**
     * Filled only by init; until then getFieldInformation reports the standard fields alone.
     */
    private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<>();

    /**
     * Default constructor.
     *
     * @param hdServerConnector access to the local db and more data
     */
    public ServerDataConnectorImpl(JJServer hdServerConnector) {
        this.hdServerConnector = hdServerConnector;
    }

    /**
     * Close connection and result set and statement.
     *
     * @param con
     * @param pst
     * @param rs
     */
    public static void closeAll(Connection con, Statement pst, ResultSet rs) {
        // Each resource is closed in its own try, in reverse order of creation, so a failing or
        // null argument cannot stop the others from closing; a null argument just raises an
        // exception that is swallowed, which is why callers pass null for resources they have
        // already closed or never opened.
        try {
            rs.close();
        } catch (Throwable t) {
            //do nothing
        }
        try {
            pst.close();
        } catch (Throwable t) {
            //do nothing
        }
        try {
            con.close();
        } catch (Throwable t) {
            //do nothing
        }
    }

    @Override
    public FieldInformation getFieldInformation(String language) throws ServerDataException {
        // Builds labels and maximum lengths for the standard fields first and then the plugin
        // fields, all translated with the same Localization instance.
        FieldInformation fieldInformation = new FieldInformation(language);

        try {
            LocalizationBundle localization = ServerPluginManager.getInstance().getSingleInstance(LocalizationBundle.class);
            TranslationTextConnector conFactory = ServerPluginManager.getInstance().getSingleInstance(TranslationTextConnector.class);
            // Only the language part is used, so a value like "de" gives a locale without a
            // country.
            Locale locale = new Locale(language);
            Localization instance = localization.getInstance(locale, conFactory);

            //add all default field names and there maximum length
            for (Field field : Field.values()) {
                // A field without a translation gets no display name, but its maximum length is
                // still recorded below.
                final String labelText = instance.getTranslation(field);
                if (labelText != null) {
                    fieldInformation.addFieldDisplayName(field.name(), labelText);
                }

                fieldInformation.addFieldMaxLength(field.name(), field.getMaxLength());
            }

            //add the additional fields displayname, so all the labels are translated
            for (AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings) {
                // A setting that returns null contributes nothing; entries without a display name
                // still record their maximum length.
                List<AdditionalFieldSetting.FieldData> fieldData = additionalFieldSetting.getFieldData(instance);
                if (fieldData != null) {
                    for (AdditionalFieldSetting.FieldData fd : fieldData) {
                        String fieldName = fd.getName();
                        final String labelText = fd.getDisplayName();
                        if (labelText != null) {
                            fieldInformation.addFieldDisplayName(fieldName, labelText);
                        }

                        fieldInformation.addFieldMaxLength(fieldName, fd.getMaxLength());
                    }
                }
            }

            return fieldInformation;
        } catch (Exception ex) {
            // Any exception, including a failed plugin lookup, is wrapped so callers see only
            // ServerDataException.
            throw new ServerDataException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC" , justification = "statement has no parameters" )
    public Map<Integer, FieldSetting> getFieldSettings() throws ServerDataException {
        Connection connection = null;
        PreparedStatement stm = null;
        ResultSet result = null;
        Map<Integer, FieldSetting> settings = new HashMap<>();
        try {
            connection = hdServerConnector.getConnection("HDS");
            // The SQL comes from the server's command table by name; its result columns are read
            // by position (1 id, 2 text, 4 and 5 integers), so column 3 is skipped and the
            // command's column order must stay fixed.
            String command = (String)hdServerConnector.getCommand("DialogSettings");
            stm = connection.prepareStatement(command);
            // An empty map is returned early here and when the result is null; the finally block
            // still runs closeAll.
            if (stm == null) {
                return settings;
            }
            result = stm.executeQuery();
            if (result == null) {
                return settings;
            }
            while (result.next()) {
                int id = result.getInt(1);
                // Rows with a repeated id replace the earlier entry, since the map is keyed by the
                // first column.
                settings.put(id, new FieldSetting(
                        id,
                        result.getString(2),
                        result.getInt(4),
                        result.getInt(5)
                ));
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here; other exceptions, such as a failing cast of the
            // command to String, reach the caller unwrapped.
            throw new ServerDataException(e);
        } finally {
            closeAll(connection, stm, result);
        }
        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "statement has no parameters" )
    public ArrayList<Action> getAllActions() throws ServerDataException {

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        ArrayList<Action> result = new ArrayList<>();

        try {

            con = hdServerConnector.getConnection("HDS");

            // A missing "AktionenAll" command fails in toString with a NullPointerException, which
            // the catch below wraps.
            pst = con.prepareStatement(hdServerConnector.getCommand("AktionenAll").toString());
            rs = pst.executeQuery();

            while (rs.next()) {

                int aktID      = rs.getInt("AktID");
                String displayName = rs.getString("AktBezeichnung");
                int status     = rs.getInt("Status");
                int intern     = rs.getInt("intern");
                int deleted    = rs.getInt("geloescht");
                int spezial    = rs.getInt("Spezial");

                // Here any non-zero intern or geloescht value counts as true; for example a stored
                // 2 gives true, whereas getAction treats only 1 as true.
                result.add(new Action(aktID, displayName, status, Action.isSystemStep(aktID), intern != 0, deleted != 0, spezial));
            }
        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, pst, rs);
        }

        return result;
    }


    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "statement has no statements" )
    public ArrayList<DeviceType> getDeviceTypes() throws ServerDataException {

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        ArrayList<DeviceType> result = new ArrayList<>();

        try {

            con = hdServerConnector.getConnection("HDS");

            // Rows are mapped by column name, so the order of columns in the "GerTypen" command
            // does not matter.
            pst = con.prepareStatement(hdServerConnector.getCommand("GerTypen").toString());

            rs = pst.executeQuery();

            while (rs.next()) {
                String displayName = rs.getString("Bezeichnung");
                String image       = rs.getString("Symbol");
                int id            = rs.getInt("GTyID");

                result.add(new DeviceType(id, displayName, image));
            }
        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, pst, rs);
        }

        return result;
    }

    @Override
    public Action getAction(int aktID) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {

            con = hdServerConnector.getConnection("HDS");

            pst = con.prepareStatement(SQL_GET_ACTION_FOR_AKTID);
            pst.setInt(1, aktID);
            rs = pst.executeQuery();

            // An unknown id yields null rather than an exception; the finally block still closes
            // the connection.
            if (!rs.next()) {
                //There is no Action available with the given ID
                return null;
            }

            String displayName = rs.getString("AktBezeichnung");
            int status     = rs.getInt("Status");
            int intern     = rs.getInt("intern");
            int deleted    = rs.getInt("geloescht");
            int spezial    = rs.getInt("Spezial");
            Action action = new Action(aktID, displayName, status, Action.isSystemStep(aktID), intern == 1, deleted == 1, spezial);
            return action;

        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, pst, rs);
        }

    }

    /**
     * Get billing information for the action and the corresponding member user.
     *
     * @param actionId the action id
     * @param user     the logged in user
     * @return the billing information
     */
    public static BillingInformation getBilling(final int actionId, final UserAccount user) {
        // Billing type 0 means no lump sum; otherwise lump-sum type 0 takes the action's fixed
        // charge, 1 to 3 take the user's matching lump-sum field with the fixed charge as
        // fallback, any other value except -1 also ends at the fixed charge, and -1 gives none.
        BillingInformation billing = new BillingInformation();
        // The action comes from ActionManager, not from the database queries above, and an unknown
        // id returns null before anything is filled in.
        ActionVO actionVO = ActionManager.getInstance().get(actionId);
        if (actionVO == null)
            return null;

        int billingType = actionVO.getBillingType();
        if (billingType == 0) {
            billing.setLumpSum(null);
        } else {
            int lumpSumType = actionVO.getLumpSumType();
            double actionLumpSum = actionVO.getFixedCharge();
            if (lumpSumType == 0) {
                // fixed value
                billing.setLumpSum(new BigDecimal(actionLumpSum));
            } else if (lumpSumType != -1) {
                // lump sum of the user, falls back to the fixed value
                Double lumpSum = null;
                switch (lumpSumType) {
                    case 1:
                        lumpSum = user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_1);
                        break;
                    case 2:
                        lumpSum = user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_2);
                        break;
                    case 3:
                        lumpSum = user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_3);
                        break;
                    default:
                        break;
                }
                if (lumpSum != null) {
                    actionLumpSum = lumpSum;
                }
                // Example: fixed charge 30 and lump-sum type 2 with the user's second lump sum 45
                // gives 45, while a null user value keeps 30; new BigDecimal(double) keeps the
                // exact binary value, so 0.1 becomes a long decimal.
                billing.setLumpSum(new BigDecimal(actionLumpSum));
            } else {
                // none
                billing.setLumpSum(null);
            }
        }

        // Hourly billing applies to every billing type except 1, including type 0.
        billing.setHourlyRated(billingType != 1);
        return billing;
    }

    @Override
    public void checkForInvalidatedSessions() {
        // Delegates directly to the server-wide ServerUtilities.conti object.
        ServerUtilities.conti.checkForInvalidatedSessions();
    }

    @Override
    public Properties getDefaultUserViewProperties() throws ServerDataException {
        // Returns an empty Properties rather than null when there is no row, the Config value is
        // null or empty, or it cannot be parsed.
        Connection con = null;
        Statement pst = null;
        ResultSet rs = null;
        Properties properties = null;

        try {
            con = hdServerConnector.getConnection("HDS");

            pst = con.createStatement();

            rs = pst.executeQuery(SQL_GET_DEFAULTUSERVIEWPROPERTIES);
            if (rs.next()) {
                String configString = rs.getString("Config");
                if (configString != null) {
                    // getBytes uses the platform default charset, matching the new String used
                    // when saving.
                    byte[] bytes = configString.getBytes();
                    if (bytes != null && bytes.length > 0) {
                        Properties configProperties = UtilityFunctions.loadConfigProperties(bytes);
                        if (configProperties != null) {
                            properties = new Properties();
                            // Now remove the prefix from keys
                            Enumeration<?> propertyNames = configProperties.propertyNames();
                            while (propertyNames.hasMoreElements()) {
                                String key = (String) propertyNames.nextElement();
                                // Only prefixed keys are returned, with the prefix removed; for
                                // example "USERVIEWCONFIG_QtView=1" becomes "QtView=1" and
                                // "Other=x" is dropped.
                                if (key != null && key.startsWith(PREFIX_USERVIEWCONFIG)) {
                                    String value = configProperties.getProperty(key);
                                    if (value != null) {
                                        properties.setProperty(key.substring(PREFIX_USERVIEWCONFIG.length()),
                                                               value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, pst, rs);
        }
        return properties == null ? new Properties() : properties;
    }

    @Override
    public void saveDefaultUserViewProperties(Properties properties) throws ServerDataException {
        PreparedStatement stm = null;
        Statement st = null;
        ResultSet rs = null;
        Connection con = null;
        try {

            // A null argument is treated as empty, so all stored view keys are removed while the
            // other Config keys remain.
            if (properties == null) {
                // Clear the values, but should not happen
                properties = new Properties();
            }
            // Collects the merged result: existing non-view keys first, then the allowed view keys
            // from the argument.
            Properties databaseProperties = new Properties();

            con = hdServerConnector.getConnection("HDS");
            st = con.createStatement();
            rs = st.executeQuery(SQL_GET_DEFAULTUSERVIEWPROPERTIES);
            if (rs.next()) {
                String stringValue = rs.getString("Config");
                byte[] configProperties = null;
                if (stringValue != null) {
                    configProperties = stringValue.getBytes();
                }
                // Save the existing Properties
                if (configProperties != null && configProperties.length > 0) {
                    Properties props = UtilityFunctions.loadConfigProperties(configProperties);
                    if (props != null) {
                        Enumeration<?> propertyNames = props.propertyNames();
                        while (propertyNames.hasMoreElements()) {
                            String key = (String) propertyNames.nextElement();
                            // Old prefixed keys are discarded so a view key left out of the
                            // argument disappears from the database instead of keeping its old
                            // value.
                            if (!key.startsWith(PREFIX_USERVIEWCONFIG)) {
                                String value = props.getProperty(key);
                                databaseProperties.setProperty(key, value);
                            }
                        }
                    }
                }
            }
            // Only the statement and result set are closed here; the connection stays open for the
            // update and is closed in finally.
            closeAll(null, st, rs);
            Enumeration<?> propertyNames = properties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = (String) propertyNames.nextElement();
                // Keys outside the allow-list are ignored; for example "QtView=2" is stored as
                // "USERVIEWCONFIG_QtView=2", while "foo=1" is not stored.
                if (USERVIEWCONFIG_PROPNAMES.contains(key)) {
                    String value = properties.getProperty(key);
                    if (value != null) {
                        databaseProperties.setProperty(PREFIX_USERVIEWCONFIG + key, value);
                    }
                }
            }
            stm = con.prepareStatement(SQL_UPDATE_USERVIEWPROPERTIES);
            stm.setString(1,
                          new String(UtilityFunctions.getEncodedBytesFromProperties(databaseProperties)));
            stm.execute();
        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, stm, null);
        }

    }

    @Override
    public void saveUserPropertiesAsDefault(int userID) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        Properties properties = null;
        try {
            con = hdServerConnector.getConnection("HDS");
            pst = con.prepareStatement(SQL_GET_USERPROPERTIES);
            pst.setInt(1, userID);
            rs = pst.executeQuery();
            if (rs.next()) {
              // If the user has no row, properties stays null and the save below clears all stored
              // view defaults.
              properties = UtilityFunctions.loadConfigProperties(rs.getBytes("Properties"));
            }
        } catch (Exception ex) {
            throw new ServerDataException(ex);
        } finally {
            closeAll(con, pst, rs);
        }
        // Runs after the read connection is closed and opens its own connection, so the read and
        // the write are separate database operations.
        saveDefaultUserViewProperties(properties);
    }

    public void init() {
        // Appends every AdditionalFieldSetting plugin; calling init more than once adds the same
        // settings again.
        this.additionalFieldSettings.addAll(ServerPluginManager.getInstance().get(AdditionalFieldSetting.class));
    }
}
