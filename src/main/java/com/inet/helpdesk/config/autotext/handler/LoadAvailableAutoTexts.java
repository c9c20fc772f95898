/*
 * Lists the auto texts the current user may see, together with the group labels in use, for the
 * client's auto text overview. Callers who are neither supporters nor hold TEMPLATE_DEFINITION
 * access get an empty list. For everyone else, the request's filter picks which manager query
 * supplies the auto texts. Each auto text becomes an entry with an attachment flag, a shortened
 * plain-text preview and the owner's GUID. Entries and groups are sorted, and the caller's admin
 * and permission flags are sent along with them.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsResponse;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servicemethod loads the available data needed to create the response for the ui client.
 */
public class LoadAvailableAutoTexts extends ServiceMethod<AvailableAutoTextsRequest, AvailableAutoTextsResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "autotext.loadavailableautotexts";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public AvailableAutoTextsResponse invoke( HttpServletRequest req, HttpServletResponse resp, AvailableAutoTextsRequest payload ) throws IOException
  {
    List<AutoTextEntry> entries = new ArrayList<AutoTextEntry>();

    AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

    List<String> groups = man.getAutoTextGroups();

    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // The early response has no entries but still carries the manager's full, unfiltered and
    // unsorted group list.
    if( !HDUsersAndGroups.isSupporter( currentUserAccount ) &&
        ! SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION ) )
    {
      return new AvailableAutoTextsResponse( entries, groups );
    }

    Integer currentUserId = HDUsersAndGroups.getUserID( currentUserAccount.getID() );

    Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
    boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
    boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
    boolean userHasPermission = SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION );


    String filter = payload.getFilter();

    List<AutoTextVO> allAutoTexts;

    // "visible" and "admin" use the per-user list with the flag set, and admins asking for "admin"
    // get the administrator list instead. Any other filter value uses the per-user list with the
    // flag cleared.
    switch( filter )
    {
      case "visible":
        allAutoTexts = man.getAllAutoTextsForUser( currentUserAccount.getID(), true );
        break;
      case "admin":
        if( !userIsAdmin && !isAdminGroup )
        {
          allAutoTexts = man.getAllAutoTextsForUser( currentUserAccount.getID(), true );
        }
        else
        {
          allAutoTexts = man.getAllAutoTextsForAdministrator( currentUserAccount.getID() );
        }
        break;
      default:
        allAutoTexts = man.getAllAutoTextsForUser( currentUserAccount.getID(), false );
        break;
    }
    // extract the groups of the auto texts. Only the visible auto texts groups should be displayed

    HashSet<String> usergroups = new HashSet<String>();

    for( AutoTextVO autoTextVO : allAutoTexts )
    {
      Boolean hasAttachments = false;
      // The plugin check runs for each entry, and when the attachments plugin is not loaded every
      // entry reports no attachments.
      if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
      {
        hasAttachments = !AutoTextAttachmentHelper.getAutoTextAttachments( autoTextVO.getId() ).isEmpty();
      }
      String convertToPlainText = TicketFunctions.convertToPlainText( autoTextVO.getContentText() );
      // Previews are capped at 500 characters; a 620 character text becomes its first 497
      // characters plus "...".
      if( convertToPlainText.length() > 500 )
      {
        convertToPlainText = convertToPlainText.substring( 0, 500 - 3 ) + "...";
      }
      GUID userGUID = null;
      // The owner GUID stays null when the auto text has no owner id or no account matches it.
      if( autoTextVO.getUserId() != null )
      {
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( autoTextVO.getUserId() );
        if( userAccount != null )
        {
          userGUID = userAccount.getID();
        }
      }

      AutoTextEntry e = new AutoTextEntry( autoTextVO.getId(), autoTextVO.getLabel(),
                                           autoTextVO.getUserId(), userGUID, autoTextVO.getShortcut(), autoTextVO.getTyp(),
                                           autoTextVO.getGroupLabel(),
                                           hasAttachments,
                                           convertToPlainText,
                                           autoTextVO.isEmailSignature(), autoTextVO.getMemberships() == null,
                                           userIsAdmin || isAdminGroup || userHasPermission || Objects.equals( currentUserId, autoTextVO.getUserId() ));
      entries.add( e );
      usergroups.add( autoTextVO.getGroupLabel() );
    }

    groups.retainAll( usergroups );

    // Entries are sorted by label, ignoring case.
    Collections.sort( entries, ( ATE1, ATE2 ) -> ATE1.getLabel().compareToIgnoreCase( ATE2.getLabel() ) );

    // empty group labels are sorted to the end
    Collections.sort( groups, ( g1, g2 ) -> {
      if( StringFunctions.isEmpty( g1 ) )
      {
        if( !StringFunctions.isEmpty( g2 ) )
        {
          return 1;
        }
      }
      else if( StringFunctions.isEmpty( g2 ) )
      {
        return -1;
      }
      return g1.compareToIgnoreCase( g2 );
    } );

    AvailableAutoTextsResponse availableAutoTextsResponse = new AvailableAutoTextsResponse( entries, groups );
    availableAutoTextsResponse.setUserHasPermission( userHasPermission );
    // The admin flag sent to the client covers both the Administrator account type and membership
    // in the admin group.
    availableAutoTextsResponse.setUserIsAdmin( userIsAdmin || isAdminGroup );
    return availableAutoTextsResponse;
  }

}
