/*
 * Registers a notification group for resources under a fixed extension name, with a ticket icon
 * and a translated display name. It has no parent group and is active by default for web
 * notifications. Only users who are resource members may configure it for themselves, and that is
 * checked against the account of the current request each time.
 */
package com.inet.helpdesk.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.notification.NotificationGroup;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

/**
 * Notification class which is bound to the resource
 */
public class ResourceNotificationGroup implements NotificationGroup {

    /**
     * the constant extension for resource
     */
    public static final String HELPDESK_NOTIFICATION_FOR_RESOURCE = "helpdesk.notification.resource";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return HELPDESK_NOTIFICATION_FOR_RESOURCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL() {
        // The icon is loaded through the plugin class's loader, so the absolute path must exist in
        // that plugin's resources; otherwise getResource returns null.
        return HelpdeskServerPlugin.class.getResource("/com/inet/helpdesk/images/tickets_32.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return LocalizationImpl.getStaticInstance().getTranslation("helpdesk.notification.type.resource.displayname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalizedKey getParentGroup() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefaultActiveForWebnotifications() {
        return true;
    }

    @Override
    public boolean canBeConfiguredByUser() {
        // Evaluated on every call for the current user account, so the answer differs per user and
        // follows changes in resource membership.
        return HDUsersAndGroups.isResourceMember( UserManager.getInstance().getCurrentUserAccount() );
    }
}
