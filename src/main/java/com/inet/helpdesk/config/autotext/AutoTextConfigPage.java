/*
 * Describes the auto text page of the configuration interface. Fixed keys place it under the
 * templates page, its display texts come from the helpdesk config message bundle, and its icon is
 * loaded as a class path resource. isAccessAllowed grants access to a current account that is a
 * supporter or holds configuration or template definition permission, and refuses it when there is
 * no current account.
 */
package com.inet.helpdesk.config.autotext;

import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

/**
 * Page for management of AutoTexts
 */
public class AutoTextConfigPage implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        // getHelpKey returns this same string.
        return "configuration.autotext";
    }

    @Override
    public String getParentKey()
    {
        return "configuration.templates";
    }

    @Override
    public String getShortDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.autotext" );
    }

    @Override
    public String getFullDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.autotext.fulldisplayname" );
    }

    @Override
    public String getDescription()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.autotext.description" );
    }

    @Override
    public URL getIconURL()
    {
        // Class.getResource returns null if the image is absent from the class path.
        return getClass().getResource( "/com/inet/helpdesk/config/autotext/images/autotext_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.autotext.html";
    }

    @Override
    public boolean isAccessAllowed()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a current account, access is denied before any role or permission check.
        if( currentUserAccount == null )
        {
            return false;
        }

        // Supporters are admitted without checking any permission.
        if( HDUsersAndGroups.isSupporter( currentUserAccount ) )
        {
            return true;
        }

        // users with configuration or template definition permission can see this config page
        if( SystemPermissionChecker.hasAnyPermission( currentUserAccount,
                                                      Permission.CONFIGURATION,
                                                      HdPermissions.TEMPLATE_DEFINITION ) )
        {
            return true;
        }
        // Reached only by accounts that are neither supporters nor hold either permission.
        return false;
    }

    @Override
    public String getHelpKey()
    {
        return "configuration.autotext";
    }
}
