/*
 * Supplies the {?ResID} prompt choices from the active RESOURCE groups, each with its RES_FIELD_ID
 * as value. A child's sort key follows its parent's name, and a child gets an indented label.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.report.DefaultValue;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ResourceProvider extends HelpdeskValueProvider {

    private static final String PROMPT_FIELD_NAME = "{?ResID}";

    @Override
    public String getPromptName() {
        return PROMPT_FIELD_NAME;
    }

    @Override
    public void getDefaultValues(Function<DefaultValue, Boolean> func) {
        final UserGroupManager um = UserGroupManager.getInstance();
        List<UserGroupInfo> resources = List.copyOf(um.getGroups(HDUsersAndGroups.RESOURCE));
        resources = resources.stream().filter((g) -> g.isActive()).collect(Collectors.toList());
        // Example: parent Net with child Wifi sorts as Net\Wifi, after Net, and is labelled with a
        // leading no-break space and dash.
        resources.stream().sorted((a, b) -> getFullName(a).compareToIgnoreCase(getFullName(b))).forEach((res) -> func.apply(
                new DefaultValue(((Integer) res.getValue(HDUsersAndGroups.RES_FIELD_ID)).intValue(),
                        (getResourceParentID(res) != 0 ? "\u00A0- " : "") + res.getName(),
                        6)));
    }

    /**
     * Sort key: parent name, backslash, own name when the parent has a positive ID, else the name
     * alone; only one parent level is used.
     */
    private String getFullName(UserGroupInfo resource) {
        if (getResourceParentID(resource) > 0) {
            GUID parentGUID = resource.getParentID();
            UserGroupInfo parentResource = UserGroupManager.getInstance().getGroup(parentGUID);
            return parentResource.getName() + "\\" + resource.getName();
        } else {
            return resource.getName();
        }
    }

    /**
     * Returns the parent group's RES_FIELD_ID, or 0 when there is no parent GUID, no such group,
     * or no ID, so 0 marks a top-level resource.
     */
    private int getResourceParentID(UserGroupInfo resource) {
        GUID parentGUID = resource.getParentID();
        if (parentGUID != null) {
            UserGroupInfo parentResource = UserGroupManager.getInstance().getGroup(parentGUID);
            if (parentResource != null) {
                Integer value = (Integer) parentResource.getValue(HDUsersAndGroups.RES_FIELD_ID);
                if (value != null) {
                    return value;
                }
            }
        }
        return 0;
    }

}
