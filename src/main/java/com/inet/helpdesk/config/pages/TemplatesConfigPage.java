/*
 * Builds the top-level "configuration.templates" page, rendered from a template URL with no icon
 * and no header of its own. Its children are ConfigPages registered with the plugin manager that
 * name this page as their parent. The page is shown only to users who hold CONFIGURATION or
 * TEMPLATE_DEFINITION and only while at least one such child exists.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.List;

/**
 * The Templates-Config-Page
 */
@SuppressWarnings("squid:S1192") // string constants
public class TemplatesConfigPage implements ConfigPage {

    @Override
    public String getPageKey() {
        return "configuration.templates";
    }

    @Override
    public String getParentKey() {
        return null;
    }

    @Override
    public Integer getOptionalPriority() {
        return 3000;
    }

    @Override
    public String getShortDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates");
    }

    @Override
    public String getFullDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates");
    }

    @Override
    public String getDescription() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates.description");
    }

    @Override
    public boolean displaysHeader() {
        return false;
    }

    @Override
    public URL getIconURL() {
        return null;
    }

    @Override
    public String getRelativeTemplateUrl() {
        // Path of the HTML template that renders this page.
        return "weblib/configuration.templates.html";
    }

    @Override
    public boolean isAccessAllowed() {
        // Either permission suffices. The check then scans every registered ConfigPage for one
        // whose parent key equals this page's key; with none, the page is hidden even from
        // permitted users.
        if (SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(),
                                                     Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION)) {
            List<ConfigPage> configPages = ServerPluginManager.getInstance().get(ConfigPage.class);
            // is there any child?
            return configPages.stream().filter(cp -> getPageKey().equals(cp.getParentKey())).count() > 0;
        }
        return false;
    }
}
