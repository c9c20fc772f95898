// Stand-in for the platform's com.inet.notification.NotificationGroup, written from its callers in this tree.
package com.inet.notification;

import java.net.URL;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

/**
 * A group of notifications that users can switch on and off.
 */
public interface NotificationGroup extends NamedExtension
{
    URL getIconURL();

    String getDisplayName();

    /**
     * @return the parent group or null for a top level group
     */
    LocalizedKey getParentGroup();

    boolean isDefaultActiveForWebnotifications();

    boolean canBeConfiguredByUser();
}
