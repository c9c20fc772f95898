/*
 * Hides the dispatcher permission and the resource ticket read and read-write permissions from the
 * list offered on the resources permission panel. Only the list shown is filtered; saved keys pass
 * through unchanged because patchSaveFields does nothing.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Hide permission for resources
 */
public class ResourcesPermissionPatcher implements PermissionPatcher
{
    /**
     * Holds permission keys, not enum values, because entries are matched through
     * PermissionDescription.getKey.
     */
    private static final HashSet<String> HIDDEN_RESOURCE_PERMISSIONS = new HashSet<>()
    {{
        add( HdPermissions.DISPATCHER.getKey() );
        add( HdPermissions.TICKET_RESOURCES_READ.getKey() );
        add( HdPermissions.TICKET_RESOURCES_READ_WRITE.getKey() );
    }};

    @Override
    public void patchGetFields( ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys )
    {
        // Filters the list in place; activePermissionKeys is left as it is, so a hidden permission
        // that is already active stays in that list.
        avaliablePermissions.removeIf( p -> HIDDEN_RESOURCE_PERMISSIONS.contains( p.getKey() ) );
    }

    @Override
    public void patchSaveFields( ArrayList<String> activePermissionKeys )
    {
        // not needed
    }

    @Override
    public String getGroupKey()
    {
        // Names the resources field panel as the one this patcher applies to.
        return PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES;
    }
}
