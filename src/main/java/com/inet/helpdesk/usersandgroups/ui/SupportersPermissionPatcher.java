/*
 * Hides the dispatcher permission and the resource ticket read and read-write permissions from the
 * list offered on the supporters permission panel. Saving is left untouched, since patchSaveFields
 * does nothing.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Hide permission for supporter
 */
public class SupportersPermissionPatcher implements PermissionPatcher
{
    /**
     * Holds the same three permission keys as ResourcesPermissionPatcher, matched against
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
        // Removes matching entries in place; keys already in activePermissionKeys are not touched.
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
        // The supporters panel key is the only difference in behavior from
        // ResourcesPermissionPatcher.
        return PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS;
    }
}
