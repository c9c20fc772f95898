package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Functions to get informations about the field.
 *
 */
@SuppressWarnings("unused")
public class ReportingFieldFunctions implements UserDefinedFunction {

    /**
     * Per-account caches keyed by the logged-in UserAccount; each init sets a timeout of 30 before
     * it stores an entry.
     */
    private static MemoryStoreMap<UserAccount, Map<String, String>> mapTranslation = new MemoryStoreMap<>();

    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblity = new MemoryStoreMap<>();

    private static void initVisibilities(UserAccount currentUserAccount) {
        // An account that is already cached skips the lookup until its entry expires.
        if (mapVisiblity.containsKey(currentUserAccount)) {
            return;
        }
        mapVisiblity.setTimeout(30, false);
        boolean supporter = HDUsersAndGroups.isSupporter(currentUserAccount);
        // Supporters see every registered ticket field, while end users only see the fields
        // visible to end users.
        List<TicketFieldDefinition> ticketFieldDefinitions = supporter ? ServerPluginManager.getInstance().get(TicketFieldDefinition.class) : Tickets.getFieldsVisibleForEnduser();

        List<String> visibleCols = new ArrayList<>();
        ticketFieldDefinitions.forEach(col -> visibleCols.add(col.getKey()));
        mapVisiblity.put(currentUserAccount, visibleCols);
    }

    /**
     * Returns if a field from the reporting data is visible for the actual user.
     * @param column the key of the reporting data the field is mapped to.
     * @return if a field from the reporting data is visible for the actual user.
     */
    public static boolean isFieldVisible(String column) {
        if (column == null) {
            return false;
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        initVisibilities(currentUserAccount);
        // Visibility is an exact match on the field key; a key that is not listed is hidden.
        return mapVisiblity.get(currentUserAccount).contains(column);
    }

    private static void initTranslations(UserAccount currentUserAccount) {
        if (mapTranslation.containsKey(currentUserAccount)) {
            return;
        }
        mapTranslation.setTimeout(30, false);
        List<TicketFieldDefinition> ticketFieldDefinitions = ServerPluginManager.getInstance().get(TicketFieldDefinition.class);
        Map<String, String> translations = new HashMap<>();
        ticketFieldDefinitions.forEach(col -> translations.put(col.getKey(), col.getDisplayName()));
        mapTranslation.put(currentUserAccount, translations);
    }

    /**
     * Returns the translation from the key of the reporting data to the actual column.
     * @param column the key of the reporting data the field is mapped to.
     * @return the translation from the key of the reporting data to the actual column.
     */
    public static String getFieldTranslation(String column) {
        if (column == null) {
            return "";
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        initTranslations(currentUserAccount);
        // Returns null for a key with no field definition; only a null column gives "".
        return mapTranslation.get(currentUserAccount).get(column);
    }

    /**
     * Get the display name of the supporter who created the REA-Step
     *
     * @param userId the user id from the REA-Step
     * @return if visible the display name of the supporter who created the REA-Step or empty if it should not be shown
     */
    public static String getReaStepEditor(int userId) {
        if (isSupporterNameDisplayable()) {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);
            // An unknown id yields the literal "unknownUser" rather than an empty string, so it
            // stays distinct from the hidden case.
            return (userAccount != null) ? userAccount.getDisplayName() : "unknownUser";
        } else {
            return "";
        }
    }

    /**
     * @return if the supporter name is generally displayable
     */
    static public boolean isSupporterNameDisplayable() {
        try {
            ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
            // The end user context decides the setting, so the rule is the same whoever runs the
            // report.
            boolean supporterNameDisplayable = serverValuesConnector.isSupporterNameDisplayable(ContextType.enduser);
            return supporterNameDisplayable;
        } catch (ServerDataException e) {
            HDLogger.error(e);
        }
        return false;
    }
}
