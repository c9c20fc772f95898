/*
 * Builds the top-level "configuration.ticket" page, which holds only the config groups listed in
 * INCLUDED_GROUPS, with one child per listed group that exists in the structure. Each child checks
 * the permission mapped to its group, while the parent opens for either permission.
 * ServerConfigPage reads the same map to leave these groups out, so the map decides which of the
 * two pages shows a group.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Config-Page for the ticket configuration
 */
public class TicketConfigPage implements ConfigPage {

    // config groups shown on the ticket page, with the permission required for each
    static final Map<String, Permission> INCLUDED_GROUPS = new HashMap<String, Permission>() {

        {
            // Keys must equal ConfigGroup.getKey exactly. Adding an entry moves that group from
            // the server page to this page, and its value becomes the permission for that child.
            put("ticketvalues", HdPermissions.TEMPLATE_DEFINITION);
            put("ticketsettings", Permission.CONFIGURATION);
        }
    };

    @Override
    public String getPageKey() {
        return "configuration.ticket";
    }

    @Override
    public String getParentKey() {
        return null;
    }

    @Override
    public Integer getOptionalPriority() {
        return 4000;
    }

    @Override
    public String getShortDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
    }

    @Override
    public String getFullDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
    }

    @Override
    public String getDescription() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket.description");
    }

    @Override
    public String getHelpKey() {
        return "configuration.ticket";
    }

    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/helpdesk/config/pages/ticket_48.png");
    }

    @Override
    public boolean isAccessAllowed() {
        // Either permission opens the page even though a child may need the other. A user holding
        // only TEMPLATE_DEFINITION can open the ticketvalues child but not the ticketsettings
        // child.
        return SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION);
    }

    @Override
    public List<ConfigPage> getChildren(ConfigStructure configStructure) {
        List<ConfigPage> children = new ArrayList<>();
        List<ConfigGroup> groups = configStructure.getGroups();
        for (ConfigGroup group : groups) {
            // Groups absent from the map are skipped, and a map key with no matching group in the
            // structure yields no child.
            if (!INCLUDED_GROUPS.containsKey(group.getKey())) {
                continue;
            }

            children.add(new ConfigPage() {

                @Override
                public String getPageKey() {
                    return "configuration.ticket." + group.getKey();
                }

                @Override
                public String getParentKey() {
                    return "configuration.ticket";
                }

                @Override
                public String getShortDisplayName() {
                    return group.getDisplayName();
                }

                @Override
                public String getFullDisplayName() {
                    return group.getDisplayName() + " - " + HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
                }

                @Override
                public String getDescription() {
                    return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket.description");
                }

                @Override
                public String getHelpKey() {
                    return group.getKey();
                }

                @Override
                public URL getIconURL() {
                    // The group key is used unchanged, so ticketvalues looks for
                    // "ticketvalues_48.png"; unlike the server page, dots are not replaced.
                    return getClass().getResource("/com/inet/helpdesk/config/pages/" + group.getKey() + "_48.png");
                }

                @Override
                public boolean isAccessAllowed() {
                    // The permission comes from the map; the ticketsettings child, for example,
                    // requires CONFIGURATION.
                    return SystemPermissionChecker.checkAccess(INCLUDED_GROUPS.get(group.getKey()));
                }

                @Override
                public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
                    return new HashSet<>(Arrays.asList(group.getKey()));
                }

            });

        }
        return children;
    }

    @Override
    public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
        // Returns the same keys that getChildren turns into children.
        return configStructure.getGroups().stream()
                              .filter(group -> INCLUDED_GROUPS.containsKey(group.getKey()))
                              .map(group -> group.getKey())
                              .collect(Collectors.toSet());
    }

}
