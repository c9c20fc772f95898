package com.inet.helpdesk.usersandgroups.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import javax.annotation.Nullable;

/**
 * Helpdesk-specific operations for groups that represent resources.
 */
public interface IHelpDeskUserGroupManager {

    /**
     * Creates a group holding information of a resource.
     * @param resID The ID that represents the resource.
     * @param deactivated if set to true, the resource is created deactivated
     * @param parentGroupID The ID of the new group's parent. Can be {@code null} if the group should have no parent.
     * @return The group's ID.
     */
    GUID createGroupForExistingResource(int resID, boolean deactivated, @Nullable GUID parentGroupID);

    /**
     * Return the user group info for the given resource id
     *
     * @param resourceId the id of the resource
     * @return {@link UserGroupInfo}
     */
    UserGroupInfo getUserGroupInfoForResourceId(int resourceId);

    /**
     * Deactivates a resource and moves all tickets from this resource and all its subresources
     * to the given ticket move target resource.
     *
     * @param resGroupToDeactivateID ID of the resource group that shall be deactivated
     * @param ticketTargetResGroupID ID of the resource group whose resource will be set at all tickets
     *                               of this or any sub resource.
     * @throws IllegalArgumentException if any of the two given IDs are not in the cache or do not belong to a resource.
     * @throws PersistenceException If anything else fails.
     */
    void deactivateResourceAndMoveTickets(GUID resGroupToDeactivateID, GUID ticketTargetResGroupID);

}
