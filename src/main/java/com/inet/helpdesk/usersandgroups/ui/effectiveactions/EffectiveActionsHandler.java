/*
 * Answers a service call that explains, for one user account, which actions it may perform and
 * where each grant comes from. invoke rejects group hashes, loads the account, and fills one map
 * from action id to a list of sources. The user's own allowed actions go in first, then one pass
 * for each group the user belongs to. addPermissionsToEffectivePermissions chooses a group's
 * action set, and addActionsToEffectiveActions appends one source entry per action to the shared
 * map. The response pairs this map with the action model list from
 * AllowedActionsFieldValue.createModelList.
 */
package com.inet.helpdesk.usersandgroups.ui.effectiveactions;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsItemGroup;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionSource;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionsRequestData;
import com.inet.helpdesk.usersandgroups.ui.fields.values.EffectiveActionsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EffectiveActionsHandler extends ServiceMethod<EffectiveActionsRequestData, EffectiveActionsResponseData>
{
  @Override
  public String getMethodName()
  {
    return "usersandgroupsmanager_effectiveactions";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public EffectiveActionsResponseData invoke( HttpServletRequest req,
                                          HttpServletResponse resp,
                                          EffectiveActionsRequestData requestData ) throws IOException
  {
    Hash hash = requestData.getHash();
    // Effective actions are only computed for user hashes; a group hash is rejected with a
    // client-visible message instead of returning data.
    if( hash.getType() == Type.group )
    {
      throw new ClientMessageException( "Access denied" );
    }
    UserManager uman = UserManager.getRecoveryEnabledInstance();
    UserAccount userAccount = uman.getUserAccount( hash.getId() );
    // An id with no matching account gives a null response rather than an error.
    if( userAccount == null )
    {
      return null;
    }
    // The allowed-actions field holds a set of action ids, read through an unchecked cast.
    @SuppressWarnings( "unchecked" )
    Set<Integer> userActions = (Set<Integer>)userAccount.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS );

    UserGroupManager ugman = UserGroupManager.getRecoveryEnabledInstance();
    Set<UserGroupInfo> groupsForUser = ugman.getGroupsForUser( hash.getId() );

    // The model list is built from two empty sets, so its content here depends only on whether the
    // account counts as a supporter.
    boolean showSupporterActions = HDUsersAndGroups.isSupporter( userAccount );
    List<AllowedActionsItemGroup> allActions =
                                              AllowedActionsFieldValue.createModelList( Collections.emptySet(), Collections.emptySet(), showSupporterActions );

    // Maps each action id to every source that grants it; lists are created on first use by
    // addActionsToEffectiveActions.
    HashMap<Integer, ArrayList<EffectiveActionSource>> effectivePermissions = new HashMap<Integer, ArrayList<EffectiveActionSource>>();

    // The user's own grants are added before any group's, so in every list the user's source comes
    // first.
    addActionsToEffectiveActions( hash, userAccount.getDisplayName(), userActions, effectivePermissions );

    for( UserGroupInfo userGroupInfo : groupsForUser )
    {
      // Group sources get a group-type hash, so the client can tell them apart from the user's own
      // entry.
      Hash currentHash = new Hash( Type.group, userGroupInfo.getID() );
      addPermissionsToEffectivePermissions( currentHash, userGroupInfo, effectivePermissions );
    }

    return new EffectiveActionsResponseData( allActions, effectivePermissions );
  }

  /**
   * Adds one group's grants to the shared map. A group whose type equals the admin group type
   * counts as granting every action ActionManager returns from getAll(true), whatever its stored
   * value. Any other group adds only its stored allowed-actions set. The null check on the type
   * keeps groups without a type on the second branch.
   */
  @SuppressWarnings( "unchecked" )
  private void addPermissionsToEffectivePermissions( Hash hash,
                                                     UserGroupInfo userGroupInfo,
                                                     HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions )
  {
    Set<Integer> permissions = (Set<Integer>)userGroupInfo.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
    if( userGroupInfo.getType() != null && userGroupInfo.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) )
    {
      Set<Integer> allActions = ActionManager.getInstance()
                                             .getAll( true )
                                             .stream()
                                             .map( FieldVO::getId )
                                             .collect( Collectors.toSet() );
      addActionsToEffectiveActions( hash, userGroupInfo.getDisplayName(), allActions, effectiveActions );
    }
    else
    {
      addActionsToEffectiveActions( hash, userGroupInfo.getDisplayName(), permissions, effectiveActions );
    }
  }

  /**
   * Appends a fresh source for each action id, creating the id's list when it is missing. Example:
   * the user grants {1, 2} and group G grants {2}; after both calls the map is 1 → [user] and 2 →
   * [user, G].
   */
  private void addActionsToEffectiveActions( Hash hash,
                                             String displayName,
                                             Set<Integer> allowedActions,
                                             HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions )
  {
    for( Integer actionId : allowedActions )
    {
      EffectiveActionSource effectivePermissionSource = new EffectiveActionSource( hash, displayName );
      ArrayList<EffectiveActionSource> list = effectiveActions.get( actionId );
      if( list == null )
      {
        list = new ArrayList<EffectiveActionSource>();
        effectiveActions.put( actionId, list );
      }
      list.add( effectivePermissionSource );
    }
  }
}
