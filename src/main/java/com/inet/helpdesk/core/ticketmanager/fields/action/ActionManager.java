/*
 * Stores ticket actions in the tblAktionen table as a single shared manager built on
 * GenericFieldsManager, and adds side effects to inserts. Each insert may add the new action to
 * the supporters group's allowed actions, and always notifies the ActionCreationNotificator
 * plugin. Inserts with a predefined id run in a transaction. On the inetdae7 driver, that insert
 * is wrapped in statements that switch identity insert on and off. The manager also lists the
 * actions a user may use for a ticket, maps an old Action to its ActionVO, and on MySQL assigns
 * new rows the next id after the maximum.
 */
package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.LexicalComperator;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ActionManager extends GenericFieldsManager<ActionVO> {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ActionManager manager = new ActionManager();

    /**
     * Runs before a predefined-id insert so the table accepts an explicit value for its identity
     * column; it is paired with the POST statement.
     */
    private static final String MSSQL_INSERT_STATEMENT_PRE = "SET IDENTITY_INSERT tblAktionen ON;";

    private static final String MSSQL_INSERT_STATEMENT_POST = "; SET IDENTITY_INSERT tblAktionen OFF;";

    private ActionManager() {
        super(ActionVO.class, "tblAktionen");
    }

    /**
     * @return an instance of this manager
     */
    public static ActionManager getInstance() {
        return manager;
    }

    @Override
    public URL getIcon(int id, int size) {
        // Actions have no icon, so the result is null for every id and size.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(ActionVO vo) throws SQLException {
        // The single-argument add grants the new action to supporters by default.
        return add(vo, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int addPredefined(ActionVO vo) throws SQLException {
        return addPredefined(vo, true);
    }

    /**
     * {@inheritDoc}
     * @param grantToSupporters if true given action is added to all supporters
     */
    public int add(ActionVO vo, boolean grantToSupporters) throws SQLException {
        // Inserts with a generated id, because usePredefinedId is false.
        return add(vo, grantToSupporters, false);
    }

    private int add(ActionVO vo, boolean grantToSupporters, boolean usePredefinedId) throws SQLException {
        // The usePredefinedId flag alone selects which superclass insert runs; the grant and
        // notification that follow are the same for both.
        int actionID = usePredefinedId ? super.addPredefined(vo) : super.add(vo);
        if (grantToSupporters) {
            // define that supporters are allowed to use created Action
            Set<Integer> allowedActions = UserGroupManager.getInstance()
                    .getGroup(HDUsersAndGroups.GROUPID_SUPPORTERS)
                    .getValue(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS);
            // Read-modify-write: the group's current set is read, the id is added, and the whole
            // set is written back. An id that is already present leaves the set unchanged.
            allowedActions.add(vo.getId());
            MutableUserGroupData data = new MutableUserGroupData();
            data.put(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, allowedActions);
            UserGroupManager.getInstance().updateGroupData(HDUsersAndGroups.GROUPID_SUPPORTERS, data);
        }

        // notify about the new action
        ActionCreationNotificator acn = ServerPluginManager.getInstance().getSingleInstance(ActionCreationNotificator.class);
        // Runs after the insert whether or not supporters were granted the action.
        acn.notifyAboutNewlyCreatedAction(actionID);

        return actionID;
    }

    /**
     * {@inheritDoc}
     * @param grantToSupporters if true given action is added to all supporters
     */
    public int addPredefined(ActionVO vo, boolean grantToSupporters) throws SQLException {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        return DatabaseTransactionUtils.executeAsTransaction(connectionFactory, connection -> {
            DatabaseConfigInfoList list = HDConfigKeys.DB_CONFIGS.getCurrent();
            // Only the "HDS" entry is checked; if it is absent, the insert runs without the
            // identity statements.
            DatabaseConfigInfo databaseConfigInfo = list.get("HDS");

            if (databaseConfigInfo != null && databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7) {
                try (Statement stm = connection.createStatement()) {
                    stm.execute(MSSQL_INSERT_STATEMENT_PRE);
                }
            }

            // Calls the private add with usePredefinedId set to true, so the grant and the
            // notification also run inside this transaction callback.
            int result = add(vo, grantToSupporters, true);

            // The OFF statement is only reached when the insert returns normally.
            if (databaseConfigInfo != null && databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7) {
                try (Statement stm = connection.createStatement()) {
                    stm.execute(MSSQL_INSERT_STATEMENT_POST);
                }
            }

            // Commits explicitly before the id is returned from the callback.
            connection.commit();
            return result;
        });
    }

    /**
     * @deprecated this must happen in {@link TicketActionFilter}
     */
    @Deprecated
    public ArrayList<ActionVO> getActionsForTicket(int ticketId, boolean includeInternal) {
        // This list already excludes actions the current user may not use, and excludes internal
        // actions unless includeInternal is set.
        ArrayList<ActionVO> availableActions = getAllActions(includeInternal);
        // now filter based on the current ticket through the plugin
        List<TicketActionFilter> actionFilters = ServerPluginManager.getInstance().get(TicketActionFilter.class);
        for (TicketActionFilter filter : actionFilters) {
            try {
                // Each filter changes the list in place. An IOException is logged and the
                // remaining filters still run; the list is then sorted by LexicalComperator.
                filter.filterActions(ticketId, availableActions);
            } catch (IOException e) {
                HDLogger.error(e);
            }
        }

        // sort the list
        Collections.sort(availableActions, LexicalComperator.getComparator());

        return availableActions;
    }

    /**
     * this is a replacement in order to get the matching {@link ActionVO} from an old {@link Action}
     */
    @Deprecated
    public ActionVO getActionfromOldAction(int ticketId, Action action) {
        // Candidates are limited to the actions possible for this ticket, so an action outside
        // that set falls through to the name match or the exception.
        List<ActionVO> allActions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketId);
        for (ActionVO actionVO : allActions) {
            // getUniqueID is the id as a string, so both checks compare the same id value.
            if (actionVO.getId() == action.getId() && actionVO.getUniqueID().equals(String.valueOf(action.getId()))) {
                return actionVO;
            }
        }
        // no match by id, try to find the action by its name
        for (ActionVO actionVO : allActions) {
            // The first candidate with an equal display name wins.
            if (actionVO.getDisplayValue().equals(action.getName())) {
                return actionVO;
            }
        }
        throw new IllegalArgumentException("Unknown action: " + action.toString());
    }

    /**
     * @return a list of all possible actions based on the internal flag and if the current user is allowed to use the action
     */
    private ArrayList<ActionVO> getAllActions(boolean includeInternal) {
        ArrayList<ActionVO> availableActions = new ArrayList<ActionVO>();
        // Passes true to getAll, as getAllValidIds does.
        List<ActionVO> allActions = getAll(true);
        Set<Integer> allowedActionsForCurrentUser = TicketManager.getTicketActionChecker().getEffectiveAllowedActionsForCurrentUser();

        for (ActionVO action : allActions) {
            // Example: the allowed set is {3, 7}. An internal action 7 is kept only when
            // includeInternal is true, and action 5 is always dropped.
            boolean accessible = allowedActionsForCurrentUser.contains(action.getId());
            if ((action.isInternal()) && (!includeInternal)) {
                continue; // Skip internal if we are not allowed to show them
            }
            if (accessible) {
                availableActions.add(action);
            }
        }
        return availableActions;
    }

    /**
     * On MySQL, a newly inserted action gets the id following the current maximum id.
     */
    @Override
    protected void beforeUpdateOrInsertRow(ResultSet mainResultSet, ActionVO vo, Connection con, boolean update) throws SQLException {
        // Reads the raw JSON configuration on every insert or update; without it, the row is left
        // unchanged.
        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
        if (dbConfigs == null) {
            return;
        }

        DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
        DatabaseConfigInfo hdDb = list.get("HDS");

        // Acts only on MySQL and only when inserting, never on update.
        if (hdDb != null && hdDb.getDriver() == DatabaseConfigInfo.DatabaseType.mysql && !update) {
            try (Statement stm = con.createStatement();
                    ResultSet rs = stm.executeQuery("Select Max(AktID) from tblAktionen")) {
                if (rs.next()) {
                    int max = rs.getInt(1);
                    // Example: if the highest AktID is 41, column 1 of the new row becomes 42. On
                    // an empty table MAX returns SQL NULL, getInt yields 0, and the first id is 1.
                    mainResultSet.updateInt(1, max + 1);
                }
            }
        }
    }

    /**
     * returns all valid ids
     * @see #getAll(boolean)
     */
    public Set<Integer> getAllValidIds() {
        // Collecting into a set removes duplicate ids.
        return getAll(true).stream().map(FieldVO::getId).collect(Collectors.toSet());
    }
}
