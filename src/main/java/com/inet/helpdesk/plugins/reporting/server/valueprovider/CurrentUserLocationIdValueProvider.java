/*
 * Offers a single default for the {?selfGebID} prompt, read from the current user's account. The
 * value is its FIELD_LOCATION_ID and the label is that ID's entry in the field's search-tag map.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.report.DefaultValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.function.Function;

public class CurrentUserLocationIdValueProvider extends HelpdeskValueProvider {

    private static final String PROMPT_FIELD_NAME = "{?selfGebID}";

    @Override
    public String getPromptName() {
        return PROMPT_FIELD_NAME;
    }

    @Override
    public void getDefaultValues(Function<DefaultValue, Boolean> func) {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        Integer locationID = (Integer) currentUserAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
        // This is the same ID-to-name map that getCurrentUserLocationName in UserDataFunctions
        // reads, so both give the same name for an ID.
        String displayName = (String) HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData().get(locationID);
        func.apply(new DefaultValue(locationID, displayName, 6));
    }
}
