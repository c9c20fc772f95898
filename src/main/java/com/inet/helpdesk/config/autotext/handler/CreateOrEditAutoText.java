/*
 * Builds the data the client needs to open the auto text editor, either for a new auto text or for
 * an existing one being edited or duplicated. invoke first works out the caller's rights from
 * account type, admin group membership and the TEMPLATE_DEFINITION permission. It uses those
 * rights to choose which auto texts the caller sees, and rejects an id outside that set. It then
 * fills the response with the visible groups, editor field descriptions, default font,
 * placeholders and, for an existing id, the auto text's data. getUniqueLabel, getGroups and
 * getPlaceholderList are helpers that invoke calls only while filling that response.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholder;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextRequest;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextResponse;
import com.inet.helpdesk.config.autotext.data.TargetChild;
import com.inet.helpdesk.config.autotext.data.TargetEntry;
import com.inet.helpdesk.config.autotext.data.TargetParent;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servicemethod loads the available data needed to create the response for the ui client.
 */
public class CreateOrEditAutoText extends ServiceMethod<CreateOrEditAutoTextRequest, CreateOrEditAutoTextResponse>
{
  @Override
  public String getMethodName()
  {
    return "autotext.createoreditautotext";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public CreateOrEditAutoTextResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                CreateOrEditAutoTextRequest payload ) throws IOException
  {
    // The manager is fetched once and passed to the helpers, so every lookup in this call goes
    // through the same instance.
    AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

    HashMap<String, String> fieldValues = new HashMap<String, String>();
    HashMap<String, FieldEditDescription> fieldDescriptions = new HashMap<String, FieldEditDescription>();

    CreateOrEditAutoTextResponse createOrEditAutoTextResponse = new CreateOrEditAutoTextResponse();

    List<String> groups = man.getAutoTextGroups();
    List<AutoTextVO> allAutoTexts = new ArrayList<AutoTextVO>();

    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
    boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
    boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
    boolean userHasPermission = SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION );
    // Administrators and admin group members get the administrator list; everyone else gets the
    // per-user list, with the flag set only when they hold the template permission.
    if( !userIsAdmin && !isAdminGroup )
    {

      if( userHasPermission )
      {
        allAutoTexts = man.getAllAutoTextsForUser( currentUserAccount.getID(), true );
      }
      else
      {
        allAutoTexts = man.getAllAutoTextsForUser( currentUserAccount.getID(), false );
      }
    }
    else
    {
      allAutoTexts = man.getAllAutoTextsForAdministrator( currentUserAccount.getID() );
    }

    // Only a real id (not null and not -1) is checked, so new auto texts and the -1 case skip the
    // visibility test.
    if( payload.getId() != null && !payload.getId().equals( -1 ) )
    {
      // the auto texts shared with the user are visible too, they open read-only
      List<AutoTextVO> visibleAutoTexts = userIsAdmin || isAdminGroup || userHasPermission ? allAutoTexts : man.getAllAutoTextsForUser( currentUserAccount.getID(), true );
      boolean visible = false;
      for( AutoTextVO visibleAutoText : visibleAutoTexts )
      {
        // The loop does not stop early, and visible ends true if any entry's id matches.
        visible |= payload.getId().equals( visibleAutoText.getId() );
      }
      if( !visible )
      {
        // The exception is thrown before anything is put into the response, so the caller gets no
        // data for the id.
        throw new SecurityException();
      }
    }



    // extract the groups of the auto texts. Only the visible auto texts groups should be displayed

    HashSet<String> usergroups = new HashSet<String>();

    for( AutoTextVO autoTextVO : allAutoTexts )
    {
      usergroups.add( autoTextVO.getGroupLabel() );
    }

    // retainAll keeps the manager's group order and drops groups with no visible auto text; for
    // example [A, B, C] with visible texts only in B and C becomes [B, C].
    groups.retainAll( usergroups );

    createOrEditAutoTextResponse.setGroups( groups );

    if( payload.getId() != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      List<SavedAttachmentData> existingAttachments = AutoTextAttachmentHelper.getAutoTextAttachments( payload.getId() );
      createOrEditAutoTextResponse.setExistingAttachments( existingAttachments );
    }

    // The htmlcontent value is the string "true", so the client treats the content as HTML.
    fieldValues.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( true ) );

    // adding the fields
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      fieldDescriptions.put( TicketFieldRendererId.attachments.name(), new FieldEditDescription( TicketFieldRendererId.attachments.name(), "attachmentsadd",
                                                                                                 HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.attachments" ) ) );
    }
    fieldDescriptions.put( TicketFieldRendererId.htmleditor.name(), new FieldEditDescription( TicketFieldRendererId.htmleditor.name(), "htmltext",
                                                                                               HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.htmleditor" ) ) );
    Font defaultFont = TicketFunctions.getDefaultFont();
    if( defaultFont != null )
    {
      fieldValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
      // The size is sent with a unit suffix; a 12 point default font becomes "12pt".
      fieldValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
    }
    createOrEditAutoTextResponse.setFieldDescriptions( fieldDescriptions );
    createOrEditAutoTextResponse.setFieldValues( fieldValues );
    createOrEditAutoTextResponse.setAutoTextPlaceholder( getPlaceholderList( man ) );

    AutoTextDescription autoTextDescription = null;
    if( payload.getId() != null )
    {
      AutoTextVO autoTextVO = man.get( payload.getId() );
      autoTextDescription = new AutoTextDescription( payload.getId() );
      // When a duplicate id is set, the label is replaced with a copy label that does not clash
      // with the current user's auto text names.
      autoTextDescription.setLabel( payload.getDuplicateAutotextId() == null ? autoTextVO.getLabel() :
            getUniqueLabel( autoTextVO.getLabel(), man, HDUsersAndGroups.getUserID(currentUserAccount.getID()) ) );
      autoTextDescription.setGroup( autoTextVO.getGroupLabel() );
      autoTextDescription.setFlags( autoTextVO.getTyp() );
      autoTextDescription.setShortcut( autoTextVO.getShortcut() );
      autoTextDescription.setOwnerId( autoTextVO.getUserId() );
      autoTextDescription.setAutoTextGroups( getGroups( autoTextVO.getMemberships() ) );
      String contentText = autoTextVO.getContentText();
      if( !StringFunctions.isEmpty( contentText ) )
      {
        // Non-empty content is passed through getInlinedHtml before it is sent; empty content is
        // sent unchanged.
        contentText = TicketFunctions.getInlinedHtml( contentText, false );
      }
      autoTextDescription.setHtmlContent( contentText );

      // Write access is granted to the owner, whose user id is compared with the auto text's owner
      // id, and to admins or permission holders; in all other cases this method leaves the
      // read-only flag untouched.
      if( currentUserAccount != null && ( Integer.valueOf( HDUsersAndGroups.getUserID( currentUserAccount.getID() ) ).equals( autoTextVO.getUserId() ) ||
                                          userIsAdmin || isAdminGroup || userHasPermission ) )
      {
        createOrEditAutoTextResponse.setIsReadOnly( false );
      }

    }
    //allowed for duplicates or new autotexts
    if( payload.getId() == null || payload.getId().equals( -1 ) )
    {
      // New auto texts (null id) and the -1 case are always editable.
      createOrEditAutoTextResponse.setIsReadOnly( false );
    }

    // only administrators or users with permissions on changing the access can modify the access
    if( isAdminGroup || userIsAdmin || userHasPermission )
    {
      createOrEditAutoTextResponse.setCanShare( true );
    }

    if( autoTextDescription == null )
    {
      // A description with a null id is sent when no id was given, so the client always receives
      // one.
      autoTextDescription = new AutoTextDescription( null );
    }

    createOrEditAutoTextResponse.setAutoTextDescription( autoTextDescription );

    return createOrEditAutoTextResponse;
  }

  /**
   * Generates a unique label of the autotext.
   *
   * @param label the default value
   * @param man the {@link AutoTextManager}
   * @param userId the id of the user whose autotext names are checked
   * @return a unique label
   */
  private String getUniqueLabel( String label, AutoTextManager man, int userId )
  {
    // In this map a name counts as taken only when its key is present and its value is true; a
    // false value leaves the name free.
    HashMap<String, Boolean> allAutoTextNames = man.getAllAutoTextNames( userId );
    // The first candidate has no number. With label "Reply" and copy text C it is "Reply (C)",
    // then "Reply (C 1)", "Reply (C 2)" and so on.
    String testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + ")";
    if( !allAutoTextNames.containsKey( testLabel ) )
    {
      return testLabel;
    }
    if( !allAutoTextNames.get( testLabel ))
    {
      return testLabel;
    }
    int counter = 1;
    // At most 999 numbered candidates are tried, and if all of them are taken the original label
    // is returned unchanged.
    while( counter < 1000 )
    {
      testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + " " + counter + ")";
      if( !allAutoTextNames.containsKey( testLabel ) )
      {
        return testLabel;
      }
      if( !allAutoTextNames.get( testLabel ))
      {
        return testLabel;
      }
      counter++;
    }
    return label;
  }

  /**
   * Turns the auto text's memberships into share targets serialized as a JSON string, and returns
   * null when there are none. Missing or inactive groups and missing users are skipped, and
   * members of any other type are ignored.
   */
  private AutoTextGroupsDescription getGroups( List<AutoTextMember> memberlist )
  {
    if( memberlist == null || memberlist.isEmpty() )
    {
      return null;
    }

    UserGroupManager gman = UserGroupManager.getInstance();
    UserManager uman = UserManager.getInstance();
    List<TargetEntry> entryList = new ArrayList<TargetEntry>();
    Set<UserGroupInfo> allGroups = gman.getAllGroups();

    for( AutoTextMember autoTextMember : memberlist )
    {
      GUID guid = autoTextMember.getId();

      if( autoTextMember.getType().equals( Type.group ) )
      {
        UserGroupInfo group = gman.getGroup( guid );
        if( group == null || !group.isActive() )
        {
          continue;
        }
        TargetEntry entry = new TargetEntry( guid, Type.group, group.getType().getName(), group.getDisplayName() );

        // Add child infos
        UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups( group, allGroups );

        ArrayList<TargetChild> children = new ArrayList<TargetChild>();
        for( UserGroupInfo descendantGroupInfo : descendantGroups.getDescendantGroups() )
        {
          children.add( new TargetChild( descendantGroupInfo.getID(), descendantGroupInfo.getDisplayName() ) );
        }
        entry.setChildren( children );

        // Add parent infos
        ArrayList<TargetParent> parents = new ArrayList<TargetParent>();
        UserGroupInfo parentGroup = group;
        // The walk goes from the nearest parent up to the root, so parents are ordered nearest
        // first.
        while( parentGroup.hasParent() )
        {
          parentGroup = gman.getGroup( parentGroup.getParentID() );
          parents.add( new TargetParent( parentGroup.getID(), parentGroup.getDisplayName() ) );
        }
        entry.setParents( parents );

        entryList.add( entry );
      }
      else if( autoTextMember.getType().equals( Type.user ) )
      {
        UserAccount userAccount = uman.getUserAccount( guid );
        if( userAccount == null )
        {
          continue;
        }
        entryList.add( new TargetEntry( guid, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName() ) );
      }
    }
    AutoTextGroupsDescription autoTextGroupsDescription = new AutoTextGroupsDescription();
    // Entries keep the order of the membership list.
    autoTextGroupsDescription.setValue( new Json().toJson( entryList ) );
    return autoTextGroupsDescription;
  }

  /**
   * Generates a list of the AutoTextPlaceholder from the list of the placeholder.
   *
   * @param man the {@link AutoTextManager}
   * @return the placeholders grouped by ticket, ticket owner and current user
   */
  private List<AutoTextPlaceholder> getPlaceholderList( AutoTextManager man )
  {
    Map<String, String> allPossiblePlaceholders = man.getAllPossiblePlaceholders();
    ArrayList<AutoTextPlaceholder> list = new ArrayList<AutoTextPlaceholder>();

    AutoTextPlaceholder autoTextPlaceholderTicket = new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName() );
    AutoTextPlaceholder autoTextPlaceholderOwner = new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER.getDisplayName() );
    AutoTextPlaceholder autoTextPlaceholderUser = new AutoTextPlaceholder( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.user" ) );

    for( String phKey : allPossiblePlaceholders.keySet() )
    {
      if( phKey.startsWith( "ticketowner." ) )
      {
        autoTextPlaceholderOwner.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
      }
      else if( phKey.startsWith( "currentuser." ) )
      {
        autoTextPlaceholderUser.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
      }
      else
      {
        autoTextPlaceholderTicket.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
      }
    }

    autoTextPlaceholderTicket.sort();
    list.add( autoTextPlaceholderTicket );

    autoTextPlaceholderOwner.sort();
    list.add( autoTextPlaceholderOwner );

    autoTextPlaceholderUser.sort();
    list.add( autoTextPlaceholderUser );

    return list;
  }

}
