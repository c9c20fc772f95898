/*
 * Handles deletion of a resource group without removing it. If a "targetid" property is given, the
 * resource is deactivated and its tickets are moved to that target resource; otherwise the group
 * is only deactivated. Both paths go through the recovery-enabled group manager.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;

import java.util.HashMap;

/**
 * Custom delete function for resources.
 */
public class ResourceGroupDeletionHandler implements GroupDeletionHandler
{
    @Override
    public void performDeletion( UserGroupInfo group, HashMap<String, String> properties )
    {
        HelpDeskUserGroupManager groupManager =
            (HelpDeskUserGroupManager)HelpDeskUserGroupManager.getRecoveryEnabledInstance();
        //check if a target resource to move the tickets to is given.
        GUID targetResourceId = null;
        // Null properties, a missing "targetid" or an empty value all lead to plain deactivation
        // below.
        if( properties != null )
        {
            String targetId = properties.get( "targetid" );
            if( !StringFunctions.isEmpty( targetId ) )
            {
                // The target string is parsed into a GUID only when it is non-empty.
                targetResourceId = GUID.valueOf( targetId );
            }
        }

        if( targetResourceId != null )
        {
            // Deactivating and moving tickets happen in one manager call, with the group's own ID
            // as the source.
            groupManager.deactivateResourceAndMoveTickets( group.getID(), targetResourceId );
        }
        else
        {
            //this is a soft delete, the group is only deactivated.
            groupManager.deactivateGroup( group.getID(), false );
        }
    }

    @Override
    public GroupType getGroupType()
    {
        // Declares the help desk RESOURCE group type as the type this handler deletes.
        return HDUsersAndGroups.RESOURCE;
    }
}
