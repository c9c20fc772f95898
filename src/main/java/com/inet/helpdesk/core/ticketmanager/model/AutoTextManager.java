/*
 * Stores text modules in the tblAutoTexts table through the generic fields manager, decides which
 * of them a user may see, and fills their placeholders. getAutoTexts loads every entry and keeps
 * those the current user owns or that are shared with them through user or group memberships. It
 * can then filter these by the visibility bits in typ against the ticket's permission context.
 * Next it replaces each content with a copy whose placeholders are filled, and sorts the result by
 * group and label. fillPlaceholders scans for {name} markers and resolves each one through the
 * custom placeholders, then current-user fields, then ticket field definitions. The memberships
 * field is read and written as UTF-8 JSON bytes by the two result set overrides.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.text.Element;

@InternalApi
public class AutoTextManager extends GenericFieldsManager<AutoTextVO>
{
  /**
   * Bit flags combined in an entry's typ value. For example, typ 5 is 1 | 4, meaning visible to
   * dispatchers and for email answers.
   */
  public static final int TYP_VISIBLE_DISPATCHER = 1 << 0;
  public static final int TYP_VISIBLE_SUPPORTER = 1 << 1;
  public static final int TYP_VISIBLE_EMAIL_ANSWER = 1 << 2;
  public static final int TYP_VISIBLE_ENDUSER = 1 << 3;
  public static final int TYP_SIGNATURE = 1 << 4;

  /**
   * These delimiters mark a placeholder. fillPlaceholders uses their lengths to cut out the name
   * and the whole marker.
   */
  public static final String TEXTBAUSTEIN_START_TAG = "{";

  public static final String TEXTBAUSTEIN_END_TAG = "}";

  public final static String PLACEHOLDER_CUSTOM_TICKETID_STRING = "ticketIdString";

  public final static String PLACEHOLDER_CUSTOM_REASTEPDATA = "reastep";

  public final static String PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME = "currentuser.displayname";

  public final static String PLACEHOLDER_CUSTOM_USER_EMAIL = "email";

  /**
   * Current-user placeholders are resolved by swapping their prefix for this one and reusing the
   * owner field definitions.
   */
  public final static String PLACEHOLDER_PREFIX_OWNER = "ticketowner.";

  public final static String PLACEHOLDER_PREFIX_CURRENTUSER = "currentuser.";

  public AutoTextManager()
  {
    super( AutoTextVO.class, "tblAutoTexts" );
  }

  /**
   * Orders by group label ignoring case, with null or empty groups after all named groups, and
   * breaks ties by label ignoring case. For example, groups "b", "A" and "" sort as "A", "b", "".
   */
  private static final Comparator<AutoTextVO> COMPARE_IGNORE_CASE = ( o1, o2 ) -> {
    String g1 = o1.getGroupLabel();
    String g2 = o2.getGroupLabel();

    if (g1 == null) {
      g1 = "";
    }

    if (g2 == null) {
      g2 = "";
    }

    if (g1.length() == 0) {
      if (g2.length() > 0) {
        return 1;
      }
    } else {
      if (g2.length() == 0) {
        return -1;
      }
    }
    int compareToIgnoreCase = g1.compareToIgnoreCase( g2 );
    if (compareToIgnoreCase == 0) {
      compareToIgnoreCase = o1.getLabel().compareToIgnoreCase( o2.getLabel() );
    }
    return compareToIgnoreCase;
  };

  /**
   * Returns every text the current user owns or shares, with no ticket-context filtering. Because
   * no ticket is given, ticket field placeholders become empty strings.
   */
  public List<AutoTextVO> getAllAutoTexts()
  {
    return getAutoTexts( null, null, null, false );
  }

  public List<AutoTextVO> getAutoTexts( @Nullable Integer ticketId, @Nullable Integer stepId, @Nullable Integer actionId )
  {
    return getAutoTexts( ticketId, stepId, actionId, true );
  }

  /**
   * The removeIf predicate returns true to drop an entry. An entry survives only if the current
   * user owns it or is a member of it. When filtering is on, it must also pass the visibility-flag
   * rules for the ticket context.
   */
  private List<AutoTextVO> getAutoTexts( @Nullable Integer ticketId, @Nullable Integer stepId, @Nullable Integer actionId, boolean filterAutoTextsBasedOnTicketContext )
  {
    List<AutoTextVO> all = getAll( true );
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    int userID = HDUsersAndGroups.getUserID( currentUserAccount );
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
    // Without a ticket id, a fixed permission context is used and the ticket counts as an inquiry.
    TicketContext ticketContext = getTicketContext( ticketId, currentUserAccount );
    TicketPermissionContext permissionContext = ticketContext.getPermissionContext();
    boolean isInquiry = ticketContext.isInquiry();
    all.removeIf( vo -> {
      if ( (vo.getUserId() != null && userID == vo.getUserId()) || canAccessDueToAllowedMembers( currentUserAccount, groups, vo ) ) {
        if (filterAutoTextsBasedOnTicketContext) {
          int flags = vo.getTyp();
          boolean enduserVisible = (flags & AutoTextManager.TYP_VISIBLE_ENDUSER) == AutoTextManager.TYP_VISIBLE_ENDUSER;
          boolean inquiryVisible = (flags & AutoTextManager.TYP_VISIBLE_DISPATCHER) == AutoTextManager.TYP_VISIBLE_DISPATCHER;
          boolean requestVisible = (flags & AutoTextManager.TYP_VISIBLE_SUPPORTER) == AutoTextManager.TYP_VISIBLE_SUPPORTER;
          boolean emailVisible = (flags & AutoTextManager.TYP_VISIBLE_EMAIL_ANSWER) == AutoTextManager.TYP_VISIBLE_EMAIL_ANSWER;

          // Users with end-user access to the ticket never see texts that lack the end-user flag.
          if (!enduserVisible && permissionContext.hasEnduserAccessToTicket()) {
            return true;
          }

          // For dispatchers and supporters, a text flagged for email answers is kept for the
          // send-email action. In every other case an inquiry needs the dispatcher flag and a
          // request needs the supporter flag. Example: typ 4 on an inquiry is kept when actionId
          // is -7, but dropped when actionId is null, because bit 1 is missing.
          if (permissionContext.hasDispatcherAccessToTicket() || permissionContext.hasSupporterAccessToTicket()) {
            // -7 is the "send email" action
            boolean actionSendEmail = actionId != null && actionId == -7;
            if ( !actionSendEmail || !emailVisible) {
              if ( !inquiryVisible && isInquiry) {
                return true;
              }
              if ( !requestVisible && !isInquiry) {
                return true;
              }
            }
          }

          return false;
        }

        return false;
      }
      return true;
    } );
    // Each kept entry is rebuilt with AutoTextVO.of, carrying the filled content and the same id,
    // owner, label, typ, shortcut, group and memberships.
    all = all.stream()
            .map( vo -> {
              String langText = vo.getContentText();
              String contentWithPlaceholdersFilled = fillPlaceholders( langText, ticketId, stepId );
              AutoTextVO entry = AutoTextVO.of( vo.getId(), vo.getUserId(), vo.getLabel(), vo.getTyp(), contentWithPlaceholdersFilled, vo.getShortcut(), vo.getGroupLabel(), vo.getMemberships() );
              return entry;
            } )
            .collect( Collectors.toList() );

    all.sort( COMPARE_IGNORE_CASE );
    return all;
  }

  /**
   * Information about the context from which the texts modules are accessed.
   */
  private static class TicketContext {
    private final TicketPermissionContext permissionContext;
    private final boolean inquiry;

    /**
     * Create a context instance
     * @param permissionContext the context-kind from which the auto-text-module is requested.
     * @param inquiry true if the ticket (it exists for detail-context requests) is an inquiry
     */
    public TicketContext(TicketPermissionContext permissionContext, boolean inquiry) {
      this.permissionContext = permissionContext;
      this.inquiry = inquiry;
    }

    /**
     * Get permission-context for the ticket.
     * @return the permission-context
     */
    public TicketPermissionContext getPermissionContext() {
      return permissionContext;
    }

    /**
     * Get flag if the ticket is an inquiry.
     * @return true if the ticket (it exists for detail-context requests) is an inquiry
     */
    public boolean isInquiry() {
      return inquiry;
    }
  }

  /**
   * Get a context instance based on existing ticketId and current user information
   * @param ticketId the ticketId for detail-context requests
   * @param currentUserAccount the user-information for the current user
   * @return the instance with matching values
   */
  private TicketContext getTicketContext(@Nullable Integer ticketId, UserAccount currentUserAccount) {
    TicketPermissionContext context;
    TicketVO ticket;
    if (ticketId == null) {
      context = new TicketPermissionContext(true, TicketPermissionContext.SupporterPermission.NONE, true);
      ticket = null;
    } else {
      context = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketId.intValue());
      ticket = TicketManager.getReader().getTicket(ticketId);
    }
    // A missing ticket, whether no id was given or the reader found none, counts as an inquiry.
    boolean inquiry = ticket == null || ticket.isInquiry();

    return new TicketContext(context, inquiry);
  }

  /**
   * Fill auto-text in the content with ticketId-relevant information
   * @param content the source-content to fill in places in curly-brackets
   * @param ticketId the ticket to use as informative source. Without ticket, only context-independent values are filled in, while ticket fields are replaced by an empty string.
   * @param stepId the step used for the reastep placeholder
   * @return the content with the markers filled in
   */
  public String fillPlaceholders( String content, @Nullable Integer ticketId, @Nullable Integer stepId )
  {
    // Null or empty content is returned unchanged, before any ticket or user lookup happens.
    if (StringFunctions.isEmpty( content )) {
      return content;
    }

    TicketVO ticket = ticketId == null ? null : TicketManager.getReader().getTicket(ticketId.intValue());

    // The current user is used both for currentuser.* placeholders and for the current user's
    // email.
    UserAccount supporter = UserManager.getInstance().getCurrentUserAccount();

    int endIndex = 0;
    int startIndex = -1;
    // The search continues right after the text placed by a replacement, so that text is not
    // scanned again. For example, "{a}{b}" with a = "x" becomes "x{b}", and the next search
    // from index 1 finds "{b}".
    while ((startIndex = content.indexOf( TEXTBAUSTEIN_START_TAG, startIndex + 1 )) >= 0) {
      // An opening brace with no closing brace after it is left as it is, and the loop moves on to
      // the next opening brace. With "{a{b}", the name taken is "a{b", because the search starts
      // after the first brace.
      endIndex = content.indexOf( TEXTBAUSTEIN_END_TAG, startIndex + TEXTBAUSTEIN_START_TAG.length() );
      if (endIndex >= 0) {
        String placeHolder = content.substring( startIndex + TEXTBAUSTEIN_START_TAG.length(), endIndex );
        // Custom placeholders take priority. A null result means the name is not a custom
        // placeholder, so the code falls back to current-user fields and then to ticket field
        // definitions.
        String replacer = getCustomPlaceholderValue( placeHolder, ticket, stepId, supporter );

        if (replacer == null) {
          if (placeHolder.startsWith( PLACEHOLDER_PREFIX_CURRENTUSER )) {
            replacer = getCurrentUserFieldValue( supporter, placeHolder );
          } else {
            TicketFieldDefinition def = findDefinition( placeHolder );

            if (def != null) {
              replacer = getTicketFieldValue( ticket, def );
            } else {
              // An unknown name is kept visible between question marks, so "{foo}" becomes
              // "?foo?".
              replacer = "?" + placeHolder + "?";
            }
          }
        }

        content = content.substring( 0, startIndex )
                + replacer
                + content.substring( endIndex + TEXTBAUSTEIN_END_TAG.length() );
        // This moves startIndex to the last character of the inserted text, and the loop adds 1
        // before searching again. String.valueOf measures the same text the concatenation
        // inserted, including "null" for a null replacer.
        startIndex += String.valueOf( replacer ).length() - 1;
      }
    }
    return content;
  }

  /**
   * The display name placeholder is answered directly. Any other currentuser.* name, such as
   * "currentuser.x", is looked up as "ticketowner.x". It is then evaluated against a throwaway
   * ticket whose owner GUID is the current user. A name with no matching owner definition becomes
   * "?name?".
   */
  private String getCurrentUserFieldValue( UserAccount supporter, String placeHolder )
  {
    if (placeHolder.equals( PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME )) {
      return supporter.getDisplayName();
    }
    String placeHolderWithOwnerPrefix = placeHolder.replace( PLACEHOLDER_PREFIX_CURRENTUSER, PLACEHOLDER_PREFIX_OWNER );
    TicketFieldDefinition def = findDefinition( placeHolderWithOwnerPrefix );
    if (def == null) {
      return "?" + placeHolder + "?";
    }

    // dummy ticket owned by the current user, to resolve the owner field for the current user
    MutableTicketAttributes attributes = new MutableTicketAttributes();
    MutableTicketData data = new MutableTicketData();
    data.put( Tickets.FIELD_OWNER_GUID, supporter.getID() );
    TicketVOSingle dummy = TicketVOSingle.create( 141, attributes, data );
    return nullToEmpty( def.getDisplayValue( dummy ) );
  }

  private String nullToEmpty( String displayValue )
  {
    if (displayValue == null) {
      return "";
    }
    return displayValue;
  }

  /**
   * Returns the first definition from the server plugins whose key matches exactly, including
   * case, and that supports text output. Otherwise it returns null.
   */
  private TicketFieldDefinition findDefinition( String placeHolder )
  {
    List<TicketFieldDefinition> list = ServerPluginManager.getInstance().get( TicketFieldDefinition.class );
    for ( TicketFieldDefinition ticketFieldDefinition : list ) {
      if (ticketFieldDefinition.getKey().equals( placeHolder ) && ticketFieldDefinition.supportsText()) {
        return ticketFieldDefinition;
      }
    }
    return null;
  }

  /**
   * Without a ticket, every ticket field resolves to an empty string. A null display value also
   * becomes empty.
   */
  private String getTicketFieldValue( @Nullable TicketVO ticket, TicketFieldDefinition def )
  {
    if (ticket == null) {
      return "";
    }
    return nullToEmpty( def.getDisplayValue( ticket ) );
  }

  /**
   * Resolves the special placeholders. "reastep" matches ignoring case and "ticketIdString"
   * matches exactly. Email names must end with "email" and then equal currentuser.email or
   * ticketowner.email, ignoring case. Any other name returns null so the caller falls back.
   */
  private String getCustomPlaceholderValue( String placeHolder, @Nullable TicketVO ticket, @Nullable Integer stepId, UserAccount currentUser )
  {
    if (PLACEHOLDER_CUSTOM_REASTEPDATA.equalsIgnoreCase( placeHolder )) {
      String replacer = "";

      // With no step id or no stored step text, the placeholder becomes an empty string.
      if (stepId != null) {
        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( stepId );
        ReaStepVO reaStep = TicketManager.getReader().getReaStep( stepId );

        if (reaStepText != null) {
          String text = reaStepText.getText();
          text = getInlinedHtml( text );

          // The step's start time is formatted as a medium date and time in the locale of the
          // current request thread.
          DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
          String date = dateFormat.format( new Date( reaStep.getStartDate() ) );

          // HTML steps get a header with the HTML-encoded sender name and address, followed by the
          // inlined body inside a div with a blue left border to mark the quote.
          if (reaStepText.hasHtmlContent()) {
            replacer += Tickets.MSG.getMsg("autotext.emailheader",
                    date,
                    ( reaStep.getDisplayName() != null ? StringFunctions.encodeHTML( reaStep.getDisplayName() ) : "" ) + "&nbsp;&lt;" + StringFunctions.encodeHTML( reaStep.getEmailSenderAddress() ) + "&gt;&nbsp;" );
            replacer += "<br>";
            replacer += ( "<div style=\"border-top-style:none;border-right-style:none;border-bottom-style:none;border-left-style:solid;border-left-color:blue;border-left-width:1.5pt;"
                    + "padding-top:0cm;padding-right:0cm;padding-bottom:0cm;padding-left:4pt;color:rgb(0,0,0);\">" );
            replacer += text;
            replacer += "</div>";
          } else {
            replacer += Tickets.MSG.getMsg("autotext.emailheader",
                    date,
                    ( reaStep.getDisplayName() != null ? StringFunctions.encodeHTML( reaStep.getDisplayName() ) : "" ) + "&nbsp;&#60;" + StringFunctions.encodeHTML( reaStep.getEmailSenderAddress() ) + "&#62;&nbsp;" );
            replacer += "<br>";
            String result = "";
            StringTokenizer t = new StringTokenizer( text, "\n" );
            while (t.hasMoreTokens()) {
              result += "> " + t.nextToken() + "\n";
            }
            replacer += HtmlConverter.text2html( result, null );
          }
        }
      }
      return replacer;
    } else if (PLACEHOLDER_CUSTOM_TICKETID_STRING.equals( placeHolder )) {
      if (ticket == null) {
        return "";
      }
      // The ticket id is formatted as it appears in email subjects. Without a ticket the result is
      // empty.
      return Tickets.getTicketIDForEmailSubject( ticket.getID() );
    } else if (placeHolder.endsWith( PLACEHOLDER_CUSTOM_USER_EMAIL )) {
      if (placeHolder.equalsIgnoreCase( PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL )) {
        return (String)currentUser.getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
      } else if (placeHolder.equalsIgnoreCase( PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL )) {
        // Owner email gives an empty string when there is no ticket or owner, and the text
        // "Unknown user" when the owner's account is not found.
        if (ticket == null) {
          return "";
        }
        GUID ownerID = ticket.getOwnerID();
        if (ownerID == null) {
          return "";
        }

        UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
        if (userAccount == null) {
          return "Unknown user";
        }
        return (String)userAccount.getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
      }
    }
    return null;
  }

  @Deprecated
  public static AutoTextManager getInstance() {
    // Returns the single instance registered with the server plugin manager.
    return ( AutoTextManager )ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
  }

  /**
   * Keeps the texts owned by the given user and, when includeAutoTextsForAll is set, also those
   * shared with them. Nothing is filtered by visibility flags, filled in or sorted. Objects.equals
   * also keeps the comparison working when an entry has no owner id.
   */
  public List<AutoTextVO> getAllAutoTextsForUser( GUID userId, boolean includeAutoTextsForAll)
  {
    List<AutoTextVO> list = getAll( true );

    UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
    list.removeIf( vo -> {
      if (includeAutoTextsForAll && canAccessDueToAllowedMembers(userAccount, groups, vo)) {
        return false;
      }
      if (Objects.equals(HDUsersAndGroups.getUserID( userAccount ), vo.getUserId())) {
        return false;
      }
      return true;
    } );

    return list;
  }

  /**
   * Returns true when any membership names the user's own GUID or the GUID of one of their groups.
   * Null or empty memberships grant nothing.
   */
  private boolean canAccessDueToAllowedMembers(UserAccount userAccount, Set<UserGroupInfo> groups, AutoTextVO vo)
  {
    List<AutoTextMember> memberships = vo.getMemberships();
    if (memberships != null && memberships.size() > 0) {
      for ( AutoTextMember member : memberships ) {
        if (member.getType().equals(Type.user)) {
          if (userAccount.getID().equals(member.getId())) {
            return true;
          }
        } else if (member.getType().equals(Type.group)){
          if (groups.stream().map( UserGroupInfo::getID ).anyMatch( guid -> guid.equals( member.getId() ) )) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A user who is an administrator, by account type or by membership in the admin group, gets
   * every stored text unfiltered and unsorted. Everyone else gets an empty list.
   */
  public List<AutoTextVO> getAllAutoTextsForAdministrator( GUID userId )
  {
    UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
    boolean isAdminGroup = groups.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );

    if (!userAccount.getAccountType().equals( UserAccountType.Administrator ) && !isAdminGroup) {
      return new ArrayList<>();
    }

    List<AutoTextVO> list = getAll( true );

    return list;
  }

  /**
   * Returns trimmed, distinct group labels with empty labels last and the rest ordered ignoring
   * case. distinct compares exactly, so "Sales" and "sales" both appear.
   */
  public List<String> getAutoTextGroups()
  {
    List<AutoTextVO> list = getAll( true );

    return list.stream()
            .map( AutoTextVO::getGroupLabel )
            .filter( Objects::nonNull )
            .map( g -> g.trim() )
            .distinct()
            .sorted( ( a, b ) -> {
              if (a.isEmpty()) {
                if (b.isEmpty()) {
                  return 0;
                } else {
                  return 1;
                }
              }

              if (b.isEmpty()) {
                return -1;
              }

              return a.compareToIgnoreCase( b );
            } )
            .collect( Collectors.toList() );
  }

  @Override
  public URL getIcon( int id, int size )
  {
    // No icons are provided for text modules.
    return null;
  }

  /**
   * Maps each placeholder name to a display name. Every text-capable ticket field is listed, and
   * each owner field also gets a currentuser.* twin with the same display name. The fixed custom
   * placeholders are added last, so they replace any field entry with the same key.
   */
  public Map<String, String> getAllPossiblePlaceholders()
  {

    HashMap<String, String> result = new HashMap<>();
    ServerPluginManager.getInstance().get( TicketFieldDefinition.class ).forEach( f -> {
      if (f.supportsText()) {
        result.put( f.getKey(), f.getDisplayName() );
        // each ticket owner field also has a variant for the current user
        if (f instanceof AbstractTicketFieldDefinitionForTicketOwner) {
          String key = f.getKey().replace("ticketowner.", "currentuser.");
          result.put( key, f.getDisplayName() );
        }
      }
    } );
    // add special values
    result.put( PLACEHOLDER_CUSTOM_REASTEPDATA, Tickets.MSG.getMsg( "autotext.placeholder.reastep" ) );
    result.put( PLACEHOLDER_CUSTOM_TICKETID_STRING, Tickets.MSG.getMsg( "autotext.placeholder.ticketIdString" ) );
    result.put( PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME, Tickets.MSG.getMsg( "autotext.placeholder.currentuser.displayname" ) );
    result.put( PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg( "autotext.placeholder.email" ) );
    result.put( PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg( "autotext.placeholder.email" ) );
    return result;
  }
  @Override
  protected void updateModelValueFromResultSet( AutoTextVO vo, ResultSet rs, int columnIndex, Field field )
          throws IllegalAccessException, SQLException
  {
    // Only the memberships column gets special handling. Every other column uses the generic
    // mapping.
    if (!field.getName().equalsIgnoreCase( "memberships" )) {
      super.updateModelValueFromResultSet( vo, rs, columnIndex, field );
      return;
    }
    ArrayList<AutoTextMember> fromJson = null;
    // Reads the column as UTF-8 JSON listing AutoTextMember objects. A null stream or an empty
    // string leaves memberships null. A read failure is rethrown as an SQLException.
    try (InputStream binaryStream = rs.getBinaryStream( columnIndex )) {
      if (binaryStream != null) {
        String readBytes = IOFunctions.readString( binaryStream, StandardCharsets.UTF_8 );
        if (!StringFunctions.isEmpty( readBytes )) {
          fromJson = new Json().fromJson( readBytes, ArrayList.class, AutoTextMember.class );
        }
      }
    } catch (IOException e) {
      throw new SQLException( e );
    }
    vo.setMemberships( fromJson );
  }

  @Override
  protected void updateResultSetValueFromModelValue( AutoTextVO vo, Field field, ResultSet rs, int columnIndex )
          throws IllegalAccessException, SQLException
  {
    if (!field.getName().equalsIgnoreCase( "memberships" )) {
      super.updateResultSetValueFromModelValue( vo, field, rs, columnIndex );
      return;
    }

    // Memberships are written as the UTF-8 bytes of their JSON form, which mirrors the reading
    // side above.
    List<AutoTextMember> memberships = vo.getMemberships();
    String json = new Json().toJson( memberships );
    rs.updateObject( columnIndex, json.getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * Maps each label to true when the text has memberships or is owned by the given user id, and to
   * false otherwise. All stored texts are listed, whoever owns them. With duplicate labels, the
   * later entry's value wins.
   */
  public HashMap<String /* Name */, Boolean /*shared/private*/> getAllAutoTextNames( int userId )
  {
    HashMap<String /* Name */, Boolean /*shared/private*/> names = new HashMap<>();
    List<AutoTextVO> list = getAll( true );

    for (AutoTextVO autoTextVO : list) {
      names.put(autoTextVO.getLabel(),  (autoTextVO.getMemberships() != null && !autoTextVO.getMemberships().isEmpty()) || (autoTextVO.getUserId() != null && (autoTextVO.getUserId() == userId)));
    }

    return names;
  }

  /**
   * Parses the HTML with the mail editor configuration and writes only the body back in inline
   * mode, with "<br>" for empty blocks. Parse or write errors are logged, and whatever was written
   * is still returned.
   */
  private String getInlinedHtml( String htmlText )
  {
    InetHtmlDocument doc = new InetHtmlDocument();
    doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig() );
    doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
    // The zero-margin rule for p.hddefault is injected only when the text contains the literal
    // "<head>" tag.
    htmlText = htmlText.replace( "<head>", "<head><style>p.hddefault { margin-top:0px; margin-bottom:0px; }</style>" );
    try {
      doc.parse( new StringReader( htmlText ), 0 );
    } catch (Exception e) {
      Logger.error( e );
    }

    doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig() );

    StringWriter out = new StringWriter();
    Element element = ElementUtils.getBodyElement( doc );

    InetHtmlWriter writer = new InetHtmlWriter( out, element );
    writer.setInlineMode( true );
    writer.setAllowStyleSpan( false );
    writer.setEmptyBlockFiller( "<br>" );
    try {
      writer.write();
    } catch (Exception e) {
      Logger.error( e );
    }
    String textContent = out.toString();

    // Relative attachment links get a "../" prefix, so src="Attachment..." becomes
    // src="../Attachment...".
    if (textContent.indexOf( "src=\"Attachment" ) != -1) {
      textContent = textContent.replace( "src=\"Attachment", "src=\"../Attachment" );
    }

    if (textContent.indexOf( "href=\"Attachment" ) != -1) {
      textContent = textContent.replace( "href=\"Attachment", "href=\"../Attachment" );
    }

    return textContent;
  }
}
