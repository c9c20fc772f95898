/*
 * Refreshes the ticket tree when user groups change. Create, rename, parent-change, delete and
 * deactivate events count only for resource-type groups, while data and member updates trigger a
 * refresh for any group. When metadata changed, both resource sub-view groupings get their
 * metadata version raised before a tree-change notification is queued on the common fork-join
 * pool.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.concurrent.ForkJoinPool;

/**
 * Update the tickettree on group data changes
 */
public class TicketViewGroupEventListener implements UserGroupEventListener
{

    @Override
    public void groupCreated( UserGroupInfo groupInfo )
    {
        // A new group passes false, so the sub-view metadata versions stay as they are.
        notifyIfResourceChanged( groupInfo, false );
    }

    @Override
    public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
    {
        notifyIfResourceChanged( groupInfo, true );
    }

    @Override
    public void groupParentChanged( UserGroupInfo groupInfo )
    {
        notifyIfResourceChanged( groupInfo, true );
    }

    @Override
    public void groupDataUpdated( UserGroupInfo groupInfo )
    {
        // There is no type filter here, so a data change on any group refreshes the tree without
        // raising a version.
        notifyResourcesViewChanged( false );
    }

    @Override
    public void groupMembersUpdated( UserGroupInfo groupInfo )
    {
        notifyResourcesViewChanged( true );
    }

    @Override
    public void groupDeleted( UserGroupInfo groupInfo )
    {
        notifyIfResourceChanged( groupInfo, true );
    }

    @Override
    public void groupDeactivated( UserGroupInfo groupInfo )
    {
        notifyIfResourceChanged( groupInfo, true );
    }


    private void notifyIfResourceChanged( UserGroupInfo groupInfo, boolean metaDataChanged )
    {
        // Groups that are not resources have no effect on the resource sub-views, so they are
        // ignored.
        if( groupInfo.getType() != HDUsersAndGroups.RESOURCE )
        {
            return;
        }

        notifyResourcesViewChanged( metaDataChanged );
    }

    private void notifyResourcesViewChanged( boolean metaDataChanged )
    {
        if( metaDataChanged )
        {
            // The versions are raised before the task is queued, so the refresh sees the new
            // values.
            ResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
            MyResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
        }
        // The notification runs asynchronously, so the event callback returns without waiting for
        // the tree to be rebuilt.
        ForkJoinPool.commonPool().execute( () -> {
            TicketViewManagerImpl viewDataManager = (TicketViewManagerImpl)TicketViewManager.getInstance();
            viewDataManager.notifyAllTreeChanges();
        } );
    }
}
