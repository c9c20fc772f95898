/*
 * Listens for user group events and, for every event kind handled here, checks whether the group
 * is of the resource type. Only then does it reload resource data from the database and have the
 * open order controller re-initialize its resource data. Events for other group types do nothing.
 */
package srv.controller;

import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import srv.ServerUtilities;

/**
 * Reloader of resource data which is based on usersandgroups api.
 */
public class ResourceDataReloaderForOOC implements UserGroupEventListener {
  /**
   * {@inheritDoc}
   */
  @Override
  public void groupCreated(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupRenamed(String previousGroupName, UserGroupInfo groupInfo) {
    // The previous name is not used, so a rename is handled like any other group change.
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupParentChanged(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDataUpdated(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupMembersUpdated(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDeleted(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDeactivated(UserGroupInfo groupInfo) {
    reloadResourceDataIfNeeded(groupInfo);
  }

  /**
   * Reloads the resource manager first and the controller's resource data second. Each qualifying
   * event triggers both full reloads, whatever part of the group changed.
   */
  private void reloadResourceDataIfNeeded(UserGroupInfo groupInfo) {
    if (HDUsersAndGroups.RESOURCE.equals(groupInfo.getType())) {
      ResourceManager.getInstance().reloadFromDatabase();
      ServerUtilities.getOpenOrderController().initResourceData();
    }
  }
}
