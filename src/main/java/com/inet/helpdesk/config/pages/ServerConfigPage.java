/*
 * Builds the top-level "configuration.server" page, which gathers every config group except those
 * whose keys appear in TicketConfigPage.INCLUDED_GROUPS. getChildren creates one subpage per
 * remaining group, and getIncludedConfigGroups returns the same key set, so the page and its
 * children cover the same groups. The page and each child require the CONFIGURATION permission.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Config-Page for the Configuration of the Server
 */
public class ServerConfigPage implements ConfigPage {

    @Override
    public String getPageKey() {
        return "configuration.server";
    }

    @Override
    public String getParentKey() {
        return null;
    }

    @Override
    public Integer getOptionalPriority() {
        // Ordering value relative to the templates page (3000) and the ticket page (4000).
        return 5000;
    }

    @Override
    public String getShortDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server");
    }

    @Override
    public String getFullDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server.fulldisplayname");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/helpdesk/config/pages/server_48.png");
    }

    @Override
    public boolean isAccessAllowed() {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    @Override
    public List<ConfigPage> getChildren(ConfigStructure configStructure) {
        // Children are rebuilt on every call from the structure's current groups, in the order
        // getGroups returns them.
        List<ConfigPage> children = new ArrayList<>();
        List<ConfigGroup> groups = configStructure.getGroups();
        for (ConfigGroup group : groups) {
            // This test is the inverse of the one in TicketConfigPage, so each group ends up under
            // exactly one of the two pages.
            if (TicketConfigPage.INCLUDED_GROUPS.containsKey(group.getKey())) {
                // those groups are included into the ticket configuration-page
                continue;
            }
            children.add(new ConfigPage() {

                @Override
                public String getPageKey() {
                    // The child key is the parent key plus the group key; for example, group
                    // "mail" gives "configuration.server.mail".
                    return "configuration.server." + group.getKey();
                }

                @Override
                public String getParentKey() {
                    return "configuration.server";
                }

                @Override
                public String getShortDisplayName() {
                    return group.getDisplayName();
                }

                @Override
                public String getFullDisplayName() {
                    return group.getDisplayName() + " - " + HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server.fulldisplayname");
                }

                @Override
                public String getDescription() {
                    return null;
                }

                @Override
                public String getHelpKey() {
                    return group.getKey();
                }

                @Override
                public URL getIconURL() {
                    // Dots in the group key become underscores, so group "a.b" looks for
                    // "server_a_b_48.png". getResource returns null when no such icon exists.
                    return getClass().getResource("/com/inet/helpdesk/config/pages/server_" + group.getKey().replace('.', '_') + "_48.png");
                }

                @Override
                public boolean isAccessAllowed() {
                    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
                }

                @Override
                public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
                    // Each child covers only its own group.
                    return new HashSet<>(Arrays.asList(group.getKey()));
                }

            });
        }
        return children;
    }

    @Override
    public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
        // Uses the same exclusion as getChildren, so the page's groups equal the union of its
        // children's groups.
        return configStructure.getGroups().stream()
                               // those groups are included into the ticket configuration page
                               .filter(group -> !TicketConfigPage.INCLUDED_GROUPS.containsKey(group.getKey()))
                               .map(group -> group.getKey())
                               .collect(Collectors.toSet());
    }

}
