/*
 * Offers a single default for the {?selfUsrID} prompt: the helpdesk user ID of the current
 * account, labelled with that account's display name.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.report.DefaultValue;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.function.Function;

public class CurrentUserIdValueProvider extends HelpdeskValueProvider {

    private static final String PROMPT_FIELD_NAME = "{?selfUsrID}";

    @Override
    public String getPromptName() {
        return PROMPT_FIELD_NAME;
    }

    @Override
    public void getDefaultValues(Function<DefaultValue, Boolean> func) {
        String displayName = UserManager.getInstance().getCurrentUserAccount().getDisplayName();
        // The helpdesk ID is derived from the same current account's ID, so value and label
        // describe one user; func is applied once.
        int id = HDUsersAndGroups.getUserID(UserManager.getInstance().getCurrentUserAccountID());
        func.apply(new DefaultValue(id, displayName, 6));
    }
}
