package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionFilter;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TextSearchParameters;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.ticketmanager.internal.CachedTicketSorter;
import com.inet.helpdesk.ticketmanager.search.GroupingParameterToSearchCondition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;

import srv.ServerUtilities;
import srv.controller.IntObjectHashMap;
import srv.controller.OpenOrderController;
import srv.controller.TicketAccessController;
import srv.controller.UserSession;
import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Connector to get data from the new Ticketmanager.
 */
public class NewTicketDataConnectorImpl implements TicketDataConnector
{
  private static final ConfigValue<String> MAIL_HOST = new ConfigValue<>( HDConfigKeys.MAIL_HOST );

  private static final ConfigValue<String> SPERRLIST = new ConfigValue<>( HDConfigKeys.SPERRLIST );

  private static final ConfigValue<String> MAIL_SENDER = new ConfigValue<>( ConfigKey.MAIL_SENDER );

  private static TicketReaderImpl ticketReader;

  private TicketAccessController ticketAccessCtrl;

  private ServerDataConnector serverDataConnector;

  private ServerValuesConnector serverValuesConnector;

  private ServerPluginManager spm;

  private UserManager userManager;

  private ConnectionFactory connectionFactory;

  protected VersionHandler versionHandler;

  /**
   * Sets the ticket reader implementation used by all instances.
   *
   * @param reader the reader
   */
  public static void setReaderImpl( TicketReaderImpl reader )
  {
    ticketReader = reader;
  }

  /**
   * Sets up the connectors used by this instance.
   *
   * @param serverDataConnector to set
   * @param serverValuesConnector to set
   * @param userDataConnector to set
   * @param connectionFactory used for communication with the server
   */
  public void setupOnRegister( ServerDataConnector serverDataConnector, ServerValuesConnector serverValuesConnector,
                               UserDataConnector userDataConnector, ConnectionFactory connectionFactory )
  {
    this.serverDataConnector = serverDataConnector;
    this.serverValuesConnector = serverValuesConnector;
    this.connectionFactory = connectionFactory;
  }

  /**
   * Sets the managers and controllers used by this instance.
   *
   * @param userManager to use
   * @param accessCtrl to use
   * @param spm to use
   */
  public void init( UserManager userManager, TicketAccessController accessCtrl, ServerPluginManager spm )
  {
    this.userManager = userManager;
    this.ticketAccessCtrl = accessCtrl;
    this.spm = spm;
  }

  /**
   * Method to get ticket
   *
   * @param context context
   * @param ticketId Ticket id
   * @param ticketText text of Ticket
   * @return the ticket or null
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public Ticket getTicket( ContextType context, int ticketId, TicketText ticketText ) throws ServerDataException
  {
    // get ticket
    TicketVO cachedTicket = getReaderForSystem().getTicket( ticketId );
    if( cachedTicket == null )
    {
      return null;
    }

    // convert data
    Ticket ticket = cachedTicketToTicket( cachedTicket, ticketText == TicketText.INQUIRY );

    // get text
    if( ticketText == TicketText.LASTSTEP )
    {
      setNewestReastepContentForPreview( context, ticket );
    }

    // return ticket
    return ticket;
  }

  private TicketReaderForSystem getReaderForSystem()
  {
    return TicketManager.getReaderForSystem();
  }

  /**
   * Converts a cached ticket into a ticket.
   *
   * @param cachedTicket cached ticket to convert
   * @param includeAuftragsText if the ticket text should be set to the ticket text. Otherwise an empty text is set.
   * @return the converted ticket.
   */
  private Ticket cachedTicketToTicket( TicketVO cachedTicket, boolean includeAuftragsText )
  {
    // get needed values
    int ticketId = cachedTicket.getID();
    String subject = cachedTicket.getSubject();

    ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
    boolean htmlContent = auftragsText.hasHtmlContent();
    String aufText = "";
    if( includeAuftragsText )
    {
      aufText = auftragsText.getText();

      if( aufText != null && aufText.length() > 0 )
      {
        if( htmlContent )
        {
          aufText = HtmlConverter.getCompactHtmlText( aufText, null );
        }
        else
        {
          aufText = aufText.trim();
        }
      }
      else
      {
        aufText = "";
      }
    }

    // If the subject is blank, it is derived from at most the first 50 characters of the inquiry
    // text. This happens only when that text was loaded, that is, when includeAuftragsText is
    // true.
    if( (subject == null || subject.trim().length() == 0) && aufText.length() > 0 )
    {
      if( htmlContent )
      {
        subject = HtmlConverter.html2text(aufText);
        // For HTML, the text is truncated after converting it to plain text. For example, a
        // 200-character plain result becomes its first 50 characters.
        subject = subject.substring( 0, Math.min( 50, subject.length() ) );
      }
      else
      {
        subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
      }
    }
    if( subject == null )
    {
      subject = "";
    }
    else
    {
      subject = subject.replace( "\r", "" );
      subject = subject.replace( "\n", " " );
      subject = subject.replace( "\t", " " );
      // After the single-character replacements, runs of any whitespace collapse to one space. For
      // example, "a \n\t b" becomes "a b".
      subject = subject.replaceAll( "\\s+", " " );
      subject = subject.trim();
    }

    // get the version
    int ticketVersion = getVersionHandler().getTicketVersion( ticketId );

    // get the last modification
    Long lastModifiedDate = cachedTicket.getLastChanged();
    // The version handler returns 0 for unseen tickets, never a negative value, so this branch is
    // reached only if that contract changes. It would then use the last-change time in whole
    // seconds.
    if(ticketVersion < 0)
    {
      // The seconds since the epoch are cast to int. This fits until the int range of seconds runs
      // out.
      ticketVersion = (int)(lastModifiedDate / 1000l);
    }

    // get the resource id
    int resID = 0;
    UserGroupInfo resource = null;
    GUID resUUID = cachedTicket.getResourceID();
    if( resUUID != null )
    {
      resource = UserGroupManager.getInstance().getGroup( resUUID );
      if( resource != null )
      {
        // The resource group must carry an Integer under RES_FIELD_ID, otherwise the cast fails. A
        // resource GUID that resolves to no group leaves resID at 0.
        resID = (Integer)resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
      }
    }

    // get needed values
    int prioId = cachedTicket.getPriorityID();
    Ticket ticket = new Ticket( ticketVersion, ticketId,
                                resID, subject, new Date( lastModifiedDate.longValue() ),
                                cachedTicket.getStatusID(), prioId );

    // Assure to have a category value for the client.
    Integer category = cachedTicket.getCategoryID();
    // Clients expect a category value to be present, so a missing category is sent as 0.
    if( category == null )
    {
      ticket.addData( Field.TICKETDATA_CATEGORYID, Integer.valueOf( 0 ) );
    }
    else
    {
      ticket.addData( Field.TICKETDATA_CATEGORYID, category );
    }


    // add the inquiry/input date
    ticket.addData( Field.TICKETDATA_INQUIRYDATE, Long.valueOf(cachedTicket.getInquiryDate()) );

    // add the text
    ticket.setHtmlContent( htmlContent );
    ticket.addData( Field.TICKETDATA_PREVIEW, aufText );

    // add the owner information
    User ticketOwner = null;
    GUID userID = cachedTicket.getOwnerID();
    if( userID == null )
    {
      // A ticket without an owner is attributed to the admin account. If that account is also
      // missing, a placeholder user with id -1 named "Admin" is used.
      userID = HelpDeskUserManager.ADMIN_ACCOUNT_ID;
    }
    UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
    if( userAccount == null )
    {
      ticketOwner = new User();
      ticketOwner.addData( new DataField( Field.USERDATA_USERID, Integer.valueOf( -1 ) ) );
      ticketOwner.addData( new DataField( Field.USERDATA_USERNAME, "Admin" ) );
      ticketOwner.addData( new DataField( Field.USERDATA_DISPLAYNAME, "Admin" ) );
    }
    else
    {
      ticketOwner = UserModelConverter.convertUserAccount( userAccount );
    }
    ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );

    // get the last editor
    GUID editor = cachedTicket.getLastEditorID();
    String lastEditor = null;
    if( editor != null )
    {
      UserAccount editorAccount = userManager.getUserAccount( editor );
      if( editorAccount != null )
      {
        lastEditor = editorAccount.getDisplayName();
      }
    }
    // The owner's display name is the fallback when the last editor is unknown or cannot be
    // resolved.
    if( lastEditor == null && ticketOwner != null )
    {
      lastEditor = ticketOwner.getDisplayName();
    }
    ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );

    // get the e-Mail account
    ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT, cachedTicket.getEmailEingang() );

    // check if ticket has workflow
    Integer workFlowID = cachedTicket.getWorkflowID();
    if( workFlowID != null && workFlowID.intValue() > 0 )
    {
      ticket.addData( Field.TICKETDATA_WORKFLOWTICKETID, Integer.valueOf( workFlowID.intValue() ) );
    }

    int sumTimes = cachedTicket.getSumTime();
    if( sumTimes > 0 )
    {
      ticket.addData( Field.TICKETDATA_SUMTIMES, Integer.valueOf( sumTimes ) );
    }

    ticket.addData( Field.TICKETDATA_TICKETFIELD1, cachedTicket.getCustom1() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD2, cachedTicket.getCustom2() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD3, cachedTicket.getCustom3() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD4, cachedTicket.getCustom4() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD5, cachedTicket.getCustom5() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD6, cachedTicket.getCustom6() );
    ticket.addData( Field.TICKETDATA_TICKETFIELD7, cachedTicket.getCustom7() );
    ticket.addData( Field.TICKETDATA_SPECIALFIELD, cachedTicket.getIdentifier() );
    ticket.addData( Field.TICKETDATA_CLASSIFICATIONID, Integer.valueOf( cachedTicket.getClassificationID() ) );
    ticket.addData( Field.TICKETDATA_ITILID, Integer.valueOf( cachedTicket.getItilID() ) );

    if( resource != null )
    {
      ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayName() );
    }
    else
    {
      ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, "" );
    }

    Integer dueTime = cachedTicket.getTargetTime();
    if( dueTime != null )
    {
      ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
    }

    Long timestamp = cachedTicket.getDeadline();
    if( timestamp != null )
    {
      ticket.addData( Field.TICKETDATA_DEADLINE, new Date( timestamp.longValue() ) );
    }

    Long termin = cachedTicket.getValue( Tickets.FIELD_TERMINVEREINBARUNG );
    if( termin != null )
    {
      ticket.addData( Field.TICKETDATA_TERMINVEREINBARUNG, new Date( termin.longValue() ) );
    }

    ticket.addData( Field.TICKETDATA_HASATTACHMENTS, cachedTicket.hasAttachments() );
    // Unbundled tickets also count as master tickets, but they never report sub-tickets.
    ticket.addData( Field.TICKETDATA_MASTERTICKET, cachedTicket.isMasterInBundle() || cachedTicket.isUnbundled() );
    ticket.addData( Field.TICKETDATA_HASSUBTICKETS, cachedTicket.isMasterInBundle() && !cachedTicket.isUnbundled() );

    return ticket;
  }

  private void setNewestReastepContentForPreview( ContextType context, List<Ticket> tickets ) throws ServerDataException
  {
    for( Ticket ticket : tickets )
    {
      setNewestReastepContentForPreview( context, ticket );
    }
  }


  private void setNewestReastepContentForPreview( ContextType context, Ticket ticket ) throws ServerDataException
  {
    int ticketID = ticket.getId();

    // Only steps whose action leads to the inquiry state or a state of 100 and above
    Function<ReaStepVO, Boolean> statusFilter = reaStep -> {
      int actionID = reaStep.getActionID();
      try
      {
        Action action = serverDataConnector.getAction( actionID );
        return action.getStateId() == 0 || action.getStateId() >= 100;
      }
      catch( ServerDataException e )
      {
        throw new IllegalStateException( e );
      }
    };
    List<ReaStepVO> steps = findReaSteps( ticketID, statusFilter, context );
    // Sorts descending by step id so the newest step comes first. The subtraction is safe only
    // while ids stay far below the int overflow range.
    Collections.sort( steps, (o1, o2) -> o2.getID() - o1.getID() );
    TicketVO cachedTicket = getReaderForSystem().getTicket( ticket.getId() );
    int anfReaId = cachedTicket.getInitialReaStepID();
    boolean hasPreviewText = false;
    String reaStepContent = null;
    for( ReaStepVO cachedReaStep : steps )
    {
      // Get Text for reaID
      ReaStepTextVO reaStepText = ticketReader.getReaStepText(  cachedReaStep.getID() );
      reaStepContent = reaStepText.getText();
      boolean isHtml = reaStepText.hasHtmlContent();

      // Check for empty Step:
      if( reaStepText.isEmpty() && cachedReaStep.getID() != anfReaId )
      {
        // Skip empty ones
        continue;
      }

      // The initial step uses the inquiry text
      if( cachedReaStep.getID() == anfReaId )
      {
        ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
        reaStepContent = auftragsText.getText();
        isHtml = auftragsText.hasHtmlContent();
      }

      ticket.setHtmlContent( isHtml );
      if( reaStepContent == null )
      {
        reaStepContent = "";
      }
      // Only texts under 10000 characters are compacted, so very large HTML is passed through
      // unchanged.
      if( isHtml && (reaStepContent.length() < 10000) )
      {
        reaStepContent = HtmlConverter.getCompactHtmlText( reaStepContent, null );
      }
      if( isHtml )
      {
        int styleTagStart = reaStepContent.indexOf( "<style>" );// $NON-NLS-1$
        // The end tag is searched from the start tag's position. If there is no "<style>", the
        // search starts at -1, which behaves like 0, and the check below still rejects the block
        // because styleTagStart is negative.
        int styleTagEnd = reaStepContent.indexOf( "</style>", styleTagStart );// $NON-NLS-1$
        if( styleTagStart >= 0 && styleTagEnd >= 0 )
        {
          String prefix = reaStepContent.substring( 0, styleTagStart );
          // The style text runs up to, but not including, "</style>". Tabs and line breaks are
          // flattened only inside that block, so the rest of the HTML keeps its layout.
          String styleTag = reaStepContent.substring( styleTagStart, styleTagEnd );
          String suffix = reaStepContent.substring( styleTagEnd );

          styleTag = styleTag.replaceAll( "\t", " " ); //$NON-NLS-1$ //$NON-NLS-2$
          styleTag = styleTag.replaceAll( "\n", " " ); //$NON-NLS-1$ //$NON-NLS-2$
          styleTag = styleTag.replaceAll( "\r", " " ); //$NON-NLS-1$ //$NON-NLS-2$
          reaStepContent = prefix + styleTag + suffix;
        }
      }
      ticket.setData( Field.TICKETDATA_PREVIEW, reaStepContent );
      hasPreviewText = true;

      GUID userID = cachedReaStep.getUserID();
      if( userID != null )
      {
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        if( account != null )
        {
          ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, account.getDisplayName() );
        }
      }
      else
      {
        if( !StringFunctions.isEmpty( cachedReaStep.getDisplayName() ) )
        {
          ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, cachedReaStep.getDisplayName());
        }
        else
        {
          ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR,  Tickets.MSG.getMsg( "lasteditor.automated" ));
        }
      }
      // Only the newest matching, non-empty step is used for the preview.
      break;
    }
    // This fallback runs when no step passed the filters, or when access was denied and the list
    // was empty. It always uses the inquiry text with all whitespace control characters flattened.
    if( !hasPreviewText )
    {
      ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );

      reaStepContent = auftragsText.getText();
      boolean htmlContent = auftragsText.hasHtmlContent();

      ticket.setHtmlContent( htmlContent );
      if( reaStepContent == null )
      {
        reaStepContent = "";
      }
      if( htmlContent && (reaStepContent.length() < 10000) )
      {
        reaStepContent = HtmlConverter.getCompactHtmlText( reaStepContent, null );
      }
      reaStepContent = reaStepContent.replaceAll( "\t", " " ); //$NON-NLS-1$ //$NON-NLS-2$
      reaStepContent = reaStepContent.replaceAll( "\n", " " ); //$NON-NLS-1$ //$NON-NLS-2$
      reaStepContent = reaStepContent.replaceAll( "\r", " " ); //$NON-NLS-1$ //$NON-NLS-2$
      ticket.setData( Field.TICKETDATA_PREVIEW, reaStepContent );

      GUID textEditor = cachedTicket.getLastEditorID();
      if( textEditor != null )
      {
        UserAccount userAccount = userManager.getUserAccount( textEditor );
        if( userAccount != null )
        {
          ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, userAccount.getDisplayName() );
        }
      }
    }

    String subject = ticket.getValue(Field.TICKETDATA_SUBJECT, String.class);
    // A subject is generated only when the ticket has none and some preview text was found. It is
    // always built from the inquiry text, not from the preview step.
    if( (subject == null || subject.trim().length() == 0) && (reaStepContent != null && reaStepContent.length() > 0) )
    {
      ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
      if( auftragsText != null )
      {
        subject = generateSubjectFromAuftragsText( auftragsText.getText(), auftragsText.hasHtmlContent() );
        ticket.setData( Field.TICKETDATA_SUBJECT, subject );
      }
    }
  }

  /**
   * This mirrors the subject derivation in cachedTicketToTicket. The text is cut to 50 characters
   * before it is normalised, so the result can be shorter than 50 characters.
   */
  private String generateSubjectFromAuftragsText( String text, boolean isHtml )
  {
    if( isHtml )
    {
      String subject = HtmlConverter.html2text(text);
      subject = subject.substring( 0, Math.min( 50, subject.length()));
      text = subject;
    }
    else
    {
      String subject = text.substring( 0, Math.min( 50, text.length()));
      text = subject;
    }
    text = text.replace( "\r", "" );
    text = text.replace( "\n", " " );
    text = text.replace( "\t", " " );
    text = text.replaceAll( "\\s+", " " );
    text = text.trim();
    return text;
  }

  private List<ReaStepVO> findReaSteps( int ticketId, Function<ReaStepVO, Boolean> filter, ContextType context )
          throws ServerDataException
  {
    boolean hasAnyAccessToTicket = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketId).hasAnyAccessToTicket();
    if(!hasAnyAccessToTicket)
    {
      return Collections.emptyList();
    }
    boolean includeSystemSteps = context == ContextType.supporter;
    try
    {
      List<ReaStepVO> steps = TicketManager.getReader().getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
      // The filter is applied first and removes every step for which it returns false. A
      // ServerDataException thrown inside the status filter surfaces here as an
      // IllegalStateException, not as a ServerDataException.
      steps.removeIf( stepVo -> !filter.apply( stepVo ) );
      if( !includeSystemSteps )
      {
        // Hidden actions are removed for every context except supporter. Enduser steps never
        // include them. A step whose action no longer exists is kept.
        steps.removeIf( s -> {
          ActionVO action = ActionManager.getInstance().get( s.getActionID() );
          return action != null && action.isHidden();
        } );
      }
      return steps;
    }
    catch( IllegalArgumentException | AccessDeniedException ex )
    {
      throw new ServerDataException( ex );
    }
  }

  /**
   * Method to get text of a ReaStep
   *
   * @param reaStepId ReaStepId Id of a ReaStep
   * @return Text of ReaStep
   * @throws ServerDataException ServerDataException
   */
  @Override
  public String getReaStepContent( int reaStepId ) throws ServerDataException
  {
    ReaStepTextVO stepContent = ticketReader.getReaStepText( reaStepId );
    return stepContent == null ? null : stepContent.getText();
  }

  private void sortCachedTickets( List<TicketVO> tickets, Sorting sorting )
  {
    CachedTicketSorter sorter = new CachedTicketSorter( sorting );
    Collections.sort( tickets, sorter.getComparator() );
  }

  /**
   * Generates a List of Ticket instances out of a List of CachedTicket instances, but only fills all the fields for
   * the tickets not known on client side or if the versions do not match
   *
   * @param tickets List of ticktes
   * @param numberOfTickets The number of tickets to return
   * @param knownTickets already on client side known tickets
   * @param context info if ticket is created for endusers or supporters
   * @return the result generated list of ticket instances
   */
  private List<Ticket> generateTicketsFillOnlyNewOrChangedOnes(
      List<TicketVO> tickets,
      int numberOfTickets,
      Map<Integer, Integer> knownTickets,
      ContextType context ) throws ServerDataException
  {
    List<Ticket> result = new ArrayList<>();
    List<Ticket> filledTickets = new ArrayList<>(  );

    // Every ticket is returned, in input order. Only the first numberOfTickets tickets whose
    // client version is unknown or differs are fully filled. All others carry only id and version,
    // with -1 or null placeholders.
    for( int i = 0; i < tickets.size(); i++ )
    {
      TicketVO cached = tickets.get( i );
      int ticketID = cached.getID();
      Integer clientVersion = knownTickets.get( ticketID);

      Ticket ticket = null;
      int currentTicketVersion = getVersionHandler().getTicketVersion( ticketID );
      if( i < numberOfTickets && ( clientVersion == null || clientVersion.intValue() != currentTicketVersion ) )
      {
        ticket = cachedTicketToTicket( cached, false );
        filledTickets.add( ticket );
      }
      else
      {
        ticket = new Ticket( currentTicketVersion,  ticketID, -1, null, null, -1, -1 );
      }

      result.add( ticket );
    }

    // Preview texts are loaded in one pass over the filled tickets after the loop.
    if( !filledTickets.isEmpty() )
    {
      setNewestReastepContentForPreview( context, filledTickets );
    }

    return result;
  }

  /**
   * Method for get dispatcher inquiries.
   *
   * @param context Information for which user the tickets should be filtered
   * @param grouping Grouping the tickets should be grouped by
   * @param sorting Sorting in which the tickets should be sorted in
   * @param numberOfTickets The number of tickets to fill with data
   * @param knownTickets already on client side known tickets
   * @param sessionId session id
   * @return list of tickets
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public ArrayList<Ticket> getDispatcherTicketsSync( ContextType context,
                                                     GroupingParameter grouping,
                                                     Sorting sorting,
                                                     int numberOfTickets,
                                                     Map<Integer, Integer> knownTickets,
                                                     int sessionId ) throws ServerDataException
  {
    TicketSearchFilterOptions options = TicketSearchFilterOptions.of( TicketSearchFilterOptions.ONLY_OPEN_INQUIRIES );
    // At least 1000 tickets, or ten times the requested count, are fetched. This keeps enough
    // tickets after the later dropping. For example, a request for 300 fetches 3000.
    options.withNumOfTickets( Math.max(1000, numberOfTickets * 10) );
    if( grouping.getFirstGroupType() != -1 )
    {
      // The first group value is always paired with group type 5, whatever the first group type
      // is. The condition is added only when the grouping is active.
      options.addFieldCondition( new GroupingParameterToSearchCondition(
              5, grouping.getFirstGroupValue() ) );
    }

    List<TicketVO> tickets = ticketReader.findAllTicketsVisibleForUser(options, sorting, context );

    // This must run before the tickets are filled, so that inquiries opened in another session
    // neither take a fill slot nor reach this client.
    dropAllAnfragenBlockedByOtherUser( tickets, sessionId );

    List<Ticket> result = generateTicketsFillOnlyNewOrChangedOnes( tickets, numberOfTickets, knownTickets, context );

    return new ArrayList<>( result );
  }

  private void dropAllAnfragenBlockedByOtherUser( List<TicketVO> tickets, int sessionId )
  {
    tickets.removeIf( ticket -> {
      if( ticket.isInquiry() )
      {
        TicketAccessInformations accessInformations = ticketAccessCtrl.getTicketAccessInformations( ticket.getID() );
        // Only inquiries are dropped. A session id of 0 or below means nobody holds the ticket,
        // and the requesting session always keeps its own ones.
        return accessInformations != null
                && accessInformations.getTicketOwnerSessionId() > 0
                && accessInformations.getTicketOwnerSessionId() != sessionId;
      }
      return false;
    } );
  }

  /**
   * Returns the open tickets sorted and grouped as demanded. Only the first numberOfTickets tickets which are not
   * known on client side or whose version changed are filled with data; all other tickets contain only id and version.
   *
   * @param context context
   * @param grouping grouping parameter
   * @param sorting sort conditions
   * @param numberOfTickets number of tickets to be filled with data
   * @param knownTickets map of already known tickets
   * @param onlyOwnResources {@code true} if only own resources should be searched, {@code false} otherwise
   * @return the list of tickets
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public ArrayList<Ticket> getTicketsSync( ContextType context,
                                           GroupingParameter grouping,
                                           Sorting sorting,
                                           int numberOfTickets,
                                           Map<Integer, Integer> knownTickets,
                                           boolean onlyOwnResources )
      throws ServerDataException
  {
    TicketSearchFilterOptions options = TicketSearchFilterOptions.of(TicketSearchFilterOptions.ONLY_OPEN_TICKETS)
        .withNumOfTickets(Math.max(1000, numberOfTickets * 10)).withOnlyOwnResources(onlyOwnResources)
        .withTicketsBundled(true);
    // Grouping may be null here, unlike in getDispatcherTicketsSync, which dereferences it without
    // a check.
    if( grouping != null )
    {
      if( grouping.getFirstGroupType() != -1 )
      {
        options.addFieldCondition( new GroupingParameterToSearchCondition(
            grouping.getFirstGroupType(), grouping.getFirstGroupValue() ) );
      }
      if( grouping.getSecondGroupType() != -1 )
      {
        options.addFieldCondition( new GroupingParameterToSearchCondition(
            grouping.getSecondGroupType(), grouping.getSecondGroupValue() ) );
      }
    }

    List<TicketVO> tickets = ticketReader.findAllTicketsVisibleForUser(
        options, sorting, context );

    List<Ticket> result = generateTicketsFillOnlyNewOrChangedOnes(  tickets, numberOfTickets, knownTickets, context );

    return new ArrayList<>( result );
  }

  /**
   * Method for get all ReaSteps for  Ticket
   *
   * @param contextType Information if ticket is created for endusers or supporters
   * @param ticketID Ticket id
   * @return List Of all ReaSteps
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public List<ReaStep> getReaSteps( ContextType contextType, int ticketID ) throws ServerDataException
  {
    List<ReaStepVO> reas = ticketReader.getReaStepsForTicket( ticketID,
            new TicketPermissionContext(
                    (contextType == ContextType.enduser),
                    (contextType == ContextType.supporter
                            ? TicketPermissionContext.SupporterPermission.READ
                            : TicketPermissionContext.SupporterPermission.NONE)
            ),
            BundleStepsFilter.WITH_BUNDLE_STEPS );

    ArrayList<ReaStep> result = new ArrayList<>(  );
    for( ReaStepVO cachedReaStep : reas )
    {
      int orgBunId = cachedReaStep.getOrgBunID();
      int reaStepId = cachedReaStep.getID();
      Date endDate= new Date( cachedReaStep.getEndDate() );
      User sender = null;
      String senderName = "";
      GUID userID = cachedReaStep.getUserID();
      if( userID != null )
      {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
        if( userAccount != null )
        {
          // Inactive accounts are not exposed as users. Only their display name is kept, and the
          // step is shown with a placeholder sender.
          if( userAccount.isActive() )
          {
            sender = UserModelConverter.convertUserAccount( userAccount );
          }
          else
          {
            senderName = userAccount.getDisplayName();
          }
        }
      }

      if( sender == null )
      {
        sender = new User();
        // This overwrites the name taken from an inactive account with the step's own display
        // name. If that is null, the localized "automated" label is used.
        senderName = cachedReaStep.getDisplayName();
        if( senderName == null )
        {
          senderName = Tickets.MSG.getMsg( "lasteditor.automated" );
        }
        sender.addData( Field.USERDATA_USERID, Integer.valueOf( -1 ) );
        sender.addData( Field.USERDATA_USERNAME, senderName );
        sender.addData( Field.USERDATA_DISPLAYNAME, senderName );
      }

      Action action = serverDataConnector.getAction( cachedReaStep.getActionID() );
      String stepDescription = cachedReaStep.getDescription();
      ReaStepTextVO reaStepText = ticketReader.getReaStepText( cachedReaStep.getID() );
      String content = reaStepText.getText();
      boolean htmlContent = reaStepText.hasHtmlContent();
      // The last argument marks steps that come from another ticket of the bundle, where the
      // original bundle id differs from this ticket.
      ReaStep reaStep = new ReaStep(  reaStepId, action, endDate, sender, stepDescription, content, htmlContent, orgBunId != ticketID );

      result.add( reaStep );

    }

    if( contextType == ContextType.supporter )
    {
      //Custom comparator to always put unsent inquiries as the first entries, then order by reastep-ID
      Collections.sort( result, new Comparator<ReaStep>()
      {
        @Override
        public int compare( ReaStep o1, ReaStep o2 )
        {
          if( o1 == null )
          {
            return o2 == null ? 0 : -1;
          }
          if( o2 == null )
          {
            return 1;
          }
          // Any own step in the inquiry state sorts first. Between two such steps, the step id
          // decides.
          boolean ownInquiry1 = o1.getStateId() == 0 && !o1.isForeignTicket();
          boolean ownInquiry2 = o2.getStateId() == 0 && !o2.isForeignTicket();
          if( ownInquiry1 && !ownInquiry2 )
          {
            return -1;
          }
          if( ownInquiry2 && !ownInquiry1 )
          {
            return 1;
          }
          // Otherwise steps are ordered by ascending step id. The subtraction assumes the ids are
          // far from the int overflow range.
          return o1.getReaStepId() - o2.getReaStepId();
        }
      } );
    }

    if( contextType == ContextType.enduser )
    {
      //Entries are sorted by date in reverse order, entries with the same date by reastepId
      Collections.sort( result, new Comparator<ReaStep>()
      {
        @Override
        public int compare( ReaStep o1, ReaStep o2 )
        {
          if( o1 == null )
          {
            return o2 == null ? 0 : -1;
          }
          if( o2 == null )
          {
            return 1;
          }
          long diff = o1.getEndDate().getTime() - o2.getEndDate().getTime();
          if( diff == 0 )
          {
            return o1.getReaStepId() - o2.getReaStepId();
          }
          // Newest end date comes first, and steps with the same end date go by ascending step id.
          return diff < 0 ? 1 : -1;
        }
      } );

      //Remove all entries that are created before the last inquiry
      //-> Entries of older inquiries/responses are removed
      Date inquiryDate = null;
      // Because of the descending sort, the first own inquiry-state step found is the newest
      // inquiry.
      for( ReaStep reaStep : result )
      {
        if( (reaStep.getStateId() == 0 && !reaStep.isForeignTicket()) )
        {
          inquiryDate = reaStep.getEndDate();
          break;
        }
      }
      if( inquiryDate != null )
      {
        // leave all steps after inquiry
        Iterator<ReaStep> iterator = result.iterator();
        while( iterator.hasNext() )
        {
          ReaStep reaStep = iterator.next();
          // Steps strictly older than that inquiry are dropped, so an enduser sees only the latest
          // inquiry and what followed it. Steps with the same end date are kept.
          if( reaStep.getEndDate().before( inquiryDate ) )
          {
            iterator.remove();
          }
        }
      }
      return result;
    }

    return result;
  }

  /**
   * Determines the permissions of the current user for the given ticket.
   *
   * @param ticket ticket
   * @param sessionId session id
   * @param contextType context
   * @return TicketPermissionsInfo
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public TicketPermissionsInfo getTicketPermissionsInfo( Ticket ticket, int sessionId, ContextType contextType )
      throws ServerDataException
  {
    boolean isInquiry = false;
    boolean editable = false;
    boolean readable = false;
    boolean finishable = false;
    boolean answerable = false;
    boolean escalatable = false;
    boolean deletable = false;
    boolean commentable = false;
    boolean bundable = false;

    UserAccount currentUser = getCurrentUserAccountOrThrow();

    if( ticket == null )
    {
      throw new ServerDataException( new IllegalArgumentException( "No ticket is provided." ) );
    }

    // The status must be present, otherwise unboxing throws a NullPointerException.
    int status = ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class ).intValue();
    ArrayList<Action> allActions = getTicketActions( ticket, true );
    Set<Integer> allowedActions = TicketManager.getTicketActionChecker().getEffectiveAllowedActionsForCurrentUser();

    if( contextType == ContextType.enduser )
    {
      // erst mal den Ticketinhaber ermitteln
      User ticketOwner = ticket.getValue( Field.TICKETDATA_OWNER, User.class );
      int userID = HDUsersAndGroups.getUserID( currentUser );
      // An enduser may read their own tickets. They may also read tickets of owners whose group
      // they supervise.
      readable = ticketOwner != null && ticketOwner.getUserID() == userID;

      if( !readable )
      {
        List<UserGroupVO> supervisorGroups =
                UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor( userID );
        Integer group = ticketOwner != null ? ticketOwner.getValue( Field.USERDATA_GROUP, Integer.class ) : null;

        if( group != null && supervisorGroups.stream()
                .anyMatch( userGroup -> userGroup.getId() == group.intValue() ) )
        {
          readable = true;
        }
      }
      // Both flags must be set on the ticket, as cachedTicketToTicket does, otherwise unboxing
      // throws.
      boolean isMaster = (ticket.getValue( Field.TICKETDATA_MASTERTICKET, Boolean.class )).booleanValue();
      boolean hasSubTickets = (ticket.getValue( Field.TICKETDATA_HASSUBTICKETS, Boolean.class )).booleanValue();
      deletable = isMaster && !hasSubTickets;
      // Check for deletability.
      deletable &= allowedActions.contains( Integer.valueOf( 7 ) );

      // can he finish the ticket?
      if( allowedActions.contains( Integer.valueOf( 2 ) ) )
      {
        // Only open and waiting requests can be finished
        if( status >= 100 && status < 300 )
        {
          for( Action action : allActions )
          {
            if( action.getId() == 2 )
            {
              finishable = true;
            }
          }
        }
      }
      // can he comment the ticket?
      if( allowedActions.contains( Integer.valueOf( -12 ) ) )
      {
        // Only open requests can be commented
        if( status >= 100 && status < 300 )
        {
          for( Action action : allActions )
          {
            if( action.getId() == -12 )
            {
              commentable = true;
            }
          }
        }
      }

      // A ticket that cannot be commented normally can still be commented when it is solved
      // (status 300) and was last modified within the reactivation period.
      if( allowedActions.contains( Integer.valueOf( -12 ) ) && !commentable )
      {
        // Only solved tickets can be reactivated
        if( status == 300 )
        {
          int daysToReactivate = serverValuesConnector.getDefaultReactivationTimeInDays();
          if( daysToReactivate > 0 )
          {
            Date lastModified = ticket.getValue( Field.TICKETDATA_LASTMODIFIED, Date.class );
            // The period is in whole days of 86400000 ms. For example, 7 days allows commenting
            // until 604800000 ms after the last change.
            long reactivatableUntil = lastModified.getTime() + (86400000l * daysToReactivate);
            if( System.currentTimeMillis() < reactivatableUntil )
            {
              commentable = true;
            }
          }
        }
      }

      // solved tickets may not be deleted
      if( status >= 300 )
      {
        deletable = false;
      }
    }
    else
    {
      Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
      int resourceId = resourceIDValue == null ? 0 : resourceIDValue.intValue();

      // Status 0 is an inquiry. Only dispatchers may read or edit it, and no other permission is
      // derived for it.
      isInquiry = (status == 0);

      if( isInquiry )
      {
        // if it is an 'inbox' ticket (ticket that not assigned to any resource yet)
        // then the only who have permissions are dispatchers
        final boolean isDispatcher = HDUsersAndGroups.isDispatcher(currentUser);
        editable = isDispatcher;
        readable = isDispatcher;
      }
      else
      {
        // Either resource read permission grants reading of every ticket. Otherwise the user must
        // be a member of the ticket's resource.
        if( SystemPermissionChecker
            .hasAnyPermission( currentUser, new Permission[]{ HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } ) )
        {
          readable = true;
        }
        // sucht nach einem Eintrag, ob man Ressourcenmitglied ist
        else if( !HDUsersAndGroups.isResourceMember( currentUser ) )
        {
          readable = false;
        }
        else
        {
          int[] visibleResources = ResourceManager.getInstance().getResources( currentUser, false );
          if( visibleResources != null )
          {
            for( int resID : visibleResources )
            {
              if( resID == resourceId )
              {
                readable = true;
                break;
              }
            }
          }
        }
        // Is the user allowed to edit this ticket?
        editable = serverValuesConnector.isResourceWritable( resourceId, HDUsersAndGroups.getUserID( currentUser ), 0 );

        // Status 300 and above, and status 251, are read-only regardless of resource rights.
        if( status >= 300 || status == 251 )
        {
          editable = false;
        }
        int openerTicketId = ticketAccessCtrl.isOrderOpened( ticket.getId() );
        // When another session has the ticket open, editing is blocked. The value -1 means no
        // session has it open.
        if( openerTicketId != sessionId && openerTicketId != -1 )
        {
          editable = false;
        }
        // Can he finish this ticket?
        // Oder can he escalate this ticket?
        if( allActions != null )
        {
          for( Action action : allActions )
          {
            if( allowedActions.contains( Integer.valueOf( 2 ) )
                && action.getId() == 2
                && !action.isIntern()
                && !action.isDeleted() )
            {
              // Finishing and escalating follow the editable flag. This makes the checks above,
              // including the lock by another session, apply to them as well.
              finishable = editable;
            }
            else if( allowedActions.contains( Integer.valueOf( 8 ) )
                         && action.getId() == 8
                         && !action.isDeleted() )
            {
              // only unfinished tickets may be forwarded
              escalatable = editable && status >= 100
                  && status < 300;
            }
            else if( allowedActions.contains( Integer.valueOf( -7 ) )
                         && action.getId() == -7
                         && !action.isDeleted() )
            {
              answerable = true;
            }
          }
        }
        // Answering also needs a configured mail host, because the answer is sent as e-mail.
        answerable = answerable && editable && MAIL_HOST.get() != null
            && MAIL_HOST.get().length() > 0;

        bundable = allowedActions.contains( Integer.valueOf( -1 ) )
            && status >= 100;
      }
    }

    TicketPermissionsInfo permInfo = new TicketPermissionsInfo( editable, finishable, answerable, escalatable,
                                                                readable );
    if( deletable )
    {
      permInfo.addPermission( TicketPermissionsInfo.TicketPermission.DELETABLE );
    }
    if( commentable )
    {
      permInfo.addPermission( TicketPermissionsInfo.TicketPermission.COMMENTABLE );
    }

    // Plugin filters may change the computed permissions last. An IOException from one filter is
    // logged and the remaining filters still run.
    List<TicketPermissionFilter> permissionFilters = spm.get( TicketPermissionFilter.class );
    for( TicketPermissionFilter filter : permissionFilters )
    {
      try
      {
        filter.filterPermissions( ticket, permInfo );
      }
      catch( IOException e )
      {
        HDLogger.error( e );
      }
    }
    return permInfo;
  }

  private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException
  {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account == null )
    {
      throw new ServerDataException( new IllegalStateException( "No user is logged in." ) );
    }
    return account;
  }

  /**
   * Method for getting sender information
   *
   * @param ticket to retrieve sender information
   * @return SenderInformation the structure containing all previous senders of the ticket
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public SenderInformation getSenderInformation( Ticket ticket ) throws ServerDataException
  {
    List<TicketEmailSenderInformation> senders = TicketManager.getReader().getSenderInformationForTicket( ticket.getId() );
    return new SenderInformation(senders);
  }

  @Nonnull
  private String[] convertMailsToAddressArray( String mailString )
  {
    if( mailString != null && mailString.length() > 0 )
    {
      // Addresses are split only on ';'. A single address without ';' is returned trimmed as a
      // one-element array, and null or empty input yields an empty array.
      if( mailString.indexOf( ';' ) > -1 )
      {
        // Vereinzeln der Empfaenger
        StringTokenizer emailTokens = new StringTokenizer( mailString, ";" );
        Vector<String> allAdresses = new Vector<>();
        while( emailTokens.hasMoreTokens() )
        {
          allAdresses.addElement( emailTokens.nextToken().trim() );
        }
        if( allAdresses.size() > 0 )
        {
          return allAdresses.toArray( new String[allAdresses.size()] );
        }
      }
      else
      {
        mailString = mailString.trim();
        return new String[]{mailString};
      }
    }

    return new String[ 0 ];
  }

  private EmailAccountList getMailAccounts() throws ServerDataException
  {
    return EmailReader_Main.MAIL_ACCOUNTS.get();
  }

  /**
   * Returns the available e-Mail addressed for the current answer dialog configuration and ticket.
   *
   * @param ticket the ticket
   * @param receiverType the wanted type of receiver (To, CC, ...)
   * @param answerAll answer all selected
   * @return list of emails
   * @throws ServerDataException if no address could be found.
   */
  @Override
  public ArrayList<User> getReceivers( Ticket ticket, RECEIVERTYP receiverType, boolean answerAll ) throws ServerDataException
  {
    ArrayList<User> receivers = new ArrayList<>();

    List<EmailReceiverAdder> adders = spm.get( EmailReceiverAdder.class );
    for( EmailReceiverAdder adder : adders )
    {
      // Plugin adders run first. Their receivers are kept as given and are not added to the
      // address set used for duplicates.
      adder.addReceivers( receivers, ticket, receiverType.ordinal(), answerAll );
    }

    // Plain CC without "answer all" gets only the plugin receivers.
    if( receiverType == RECEIVERTYP.CC && !answerAll )
    {
      return receivers;
    }

    // When this server option is set, owner and step receivers are skipped entirely and no
    // blocking is applied.
    if( ServerOptions.isOptionSet( 524288 ) )
    {
      return receivers;
    }

    // Hashset die einfach so lange waechst wie Antwortempfaenger ankommen.
    HashSet<String> usedAddresses = new HashSet<>();

    // Erst die E-Mail Adresse des Ticketinhabers bestimmen
    User ticketOwner = ticket.getValue( Field.TICKETDATA_OWNER, User.class );
    // The owner must be present on the ticket. Each non-empty address is recorded as used, but the
    // owner is added only once.
    String[] emails = ticketOwner.getValue( Field.USERDATA_EMAIL, String[].class );
    if( emails != null && emails.length > 0 )
    {
      boolean firstEmailAdded = false;
      for( String firstMail : emails )
      {
        if( !firstMail.isEmpty() )
        {
          usedAddresses.add( firstMail.toLowerCase() );
          if( !firstEmailAdded )
          {
            firstEmailAdded = true;
            receivers.add( ticketOwner );
          }
        }
      }
    }

    // Dann die der Bearbeitungsschritte durchgehen

    // In der Steuerung "Alle Antworten..." muessen samtliche Empfaenger enthalten sein!
    if( !answerAll )
    {
      return receivers;
    }

    List<ReaStepEmailAddresses> reaStepReceivers = ticketReader.getReaStepEmailAddresses( ticket.getId() );
    for( ReaStepEmailAddresses receiver : reaStepReceivers )
    {
      if( receiverType == RECEIVERTYP.TO || receiverType == RECEIVERTYP.ALL )
      {
        // TO and ALL collect both incoming and recipient addresses. ALL also collects the CC
        // addresses below.
        checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailIn() );
        checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailAn() );
      }
      if( receiverType == RECEIVERTYP.CC || receiverType == RECEIVERTYP.ALL )
      {
        checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailCC() );
      }
    }

    List<String> blockedList = new ArrayList<>();

    String blockedMails = SPERRLIST.get();
    addMailList( blockedList, blockedMails );

    // This throws when nobody is logged in. The current supporter's own addresses are blocked so
    // an answer is not sent back to them.
    UserAccount account = getCurrentUserAccountOrThrow();
    User currentUser = UserModelConverter.convertUserAccount( account );
    String[] userEmails = currentUser.getValue( Field.USERDATA_EMAIL, String[].class );
    if( userEmails != null && userEmails.length > 0 )
    {
      for( String supporterMail : userEmails )
      {
        if( supporterMail != null && supporterMail.trim().length() > 0 )
        {
          blockedList.add( supporterMail.trim().toLowerCase() );
        }
      }
    }

    // Block the sender addresses of the configured e-mail accounts
    ArrayList<EmailAccount> mailAccounts = getMailAccounts();
    if( mailAccounts != null && mailAccounts.size() > 0 )
    {
      for( EmailAccount mAccount : mailAccounts )
      {
        addMailList( blockedList, mAccount.getFrom() );
      }
    }

    int resourceId = 0;
    Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
    if( resourceIDValue != null )
    {
      resourceId = resourceIDValue.intValue();
    }

    UserGroupInfo res = HDUsersAndGroups.getResource( resourceId );
    if( res != null )
    {
      String email = (String)res.getValue( HDUsersAndGroups.RES_FIELD_EMAIL );
      if( email != null && email.length() > 0 )
      {
        User user = new User();
        user.addData( Field.USERDATA_USERNAME, res.getDisplayName() );
        user.addData( Field.USERDATA_DISPLAYNAME, res.getDisplayName() );

        // The resource's addresses are only blocked. The User built above is not added to the
        // receivers.
        String[] mails = convertMailsToAddressArray( email );
        if( mails != null )
        {
          for( String mail : mails )
          {
            blockedList.add( mail.trim().toLowerCase() );
          }
        }
      }
    }

    if( blockedList.size() > 0 )
    {
      // Remove the blocked addresses from the receivers
      receivers = filterReceivers( receivers, blockedList, ticketOwner );
    }

    return receivers;
  }

  private void checkAndAddEmailAddresses( ArrayList<User> receivers, HashSet<String> usedAddresses, String emailAddress )
          throws ServerDataException
  {
    // Values of 5 characters or fewer are ignored as too short to be an address, both for the
    // whole string and for each part.
    if( emailAddress != null && emailAddress.length() > 5 )
    {
      String[] adressen = convertMailsToAddressArray( emailAddress );
      for( String currentAddress : adressen )
      {
        if( currentAddress != null && currentAddress.length() > 5 )
        {
          if( !usedAddresses.contains( currentAddress.toLowerCase() ) )
          {
            User user = findUserForEmail( currentAddress );
            if( user == null )
            {
              String displayname = currentAddress;
              String email = currentAddress;
              String uname = currentAddress;

              // For the form "Name <mail>", the display name and the bare address are split apart,
              // and the bare address is checked against the used set again.
              int indexOf = email.indexOf( '<' );
              if( indexOf >= 0 )
              {
                displayname = email.substring( 0, indexOf ).trim();
                int lastIndex = email.lastIndexOf( '>' );
                if( lastIndex > indexOf )
                {
                  email = email.substring( indexOf + 1, lastIndex ).trim();
                  if( usedAddresses.contains( email.toLowerCase() ) )
                  {
                    continue;
                  }
                  user = findUserForEmail( email );
                }
              }

              // Without a display name, the local part before '@' serves as both user name and
              // display name.
              indexOf = email.indexOf( '@' );
              if( indexOf > 0 )
              {
                uname = email.substring( 0, indexOf );
                if( email.equals( displayname ) )
                {
                  displayname = uname;
                }
              }

              if( user == null )
              {
                user = new User();
                user.addData( Field.USERDATA_USERNAME, uname );
                user.addData( Field.USERDATA_DISPLAYNAME, displayname );
                user.addData( Field.USERDATA_EMAIL, new String[] { email });

                usedAddresses.add( email.toLowerCase() );
              }
            }
            receivers.add( user );
            // The full original string is recorded as used as well, so the same "Name <mail>"
            // entry in a later step is skipped.
            usedAddresses.add( currentAddress.toLowerCase() );
          }
        }
      }
    }
  }

  private User findUserForEmail( String currentAddress )
  {
    AndSearchExpression and = new AndSearchExpression();

    SearchCondition emailCond =
        new SearchCondition( "email", SearchCondition.SearchTermOperator.Equals, currentAddress.toLowerCase() );
    SearchCondition validCond = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                     "" + SearchTagActive.valueAsInt( true ) );
    and.add( emailCond );
    and.add( validCond );

    // Only active users with an exactly matching lowercase address are searched. The first hit is
    // used, and the result is capped at 100 entries.
    SearchResult<GUID> results = UserManager.getInstance().search( "", and, new ArrayList<>( ), 100, null );
    List<SearchResultEntry<GUID>> resultEntries = results.getEntries();

    if( resultEntries.size() == 0 )
    {
      return null;
    }

    SearchResultEntry<GUID> userEntry = resultEntries.get( 0 );
    UserAccount userAccount = UserManager.getInstance().getUserAccount( userEntry.getId() );
    return UserModelConverter.convertUserAccount( userAccount );
  }

  private ArrayList<User> filterReceivers( ArrayList<User> receivers, List<String> blockedList, User ticketOwner )
  {
    if( blockedList == null || blockedList.size() == 0 )
    {
      return receivers;
    }

    ArrayList<User> filteredReceivers = new ArrayList<>();

    for( User emailUser : receivers )
    {
      String[] emails = emailUser.getValue( Field.USERDATA_EMAIL, String[].class );
      ArrayList<String> filteredMailAddresses = new ArrayList<>();

      Integer emailUserID = emailUser.getValue(Field.USERDATA_USERID, Integer.class);
      // The ticket owner is never filtered by the block list. The userid field must be present on
      // receivers for this check to apply.
      if( ticketOwner != null && emailUserID != null && emailUserID.intValue() == ticketOwner.getUserID() )
      {
        // all mails from ticket owner are pushed forward in any case
        for( String email : emails )
        {
          filteredMailAddresses.add( email );
        }

        if( filteredMailAddresses.size() > 0 )
        {
          emailUser.setData( Field.USERDATA_EMAIL, filteredMailAddresses.toArray( new String[filteredMailAddresses.size()] ) );
          filteredReceivers.add( emailUser );
        }

        continue;
      }

      for( String email : emails )
      {
        boolean blocked = false;
        for( String blockedPart : blockedList )
        {
          String quotedPattern = Pattern.quote( blockedPart.toLowerCase() );
          quotedPattern = quotedPattern.replace( "*", "\\E.*\\Q" ); //$NON-NLS-1$ //$NON-NLS-2$
          if( email.toLowerCase().matches( "^" + quotedPattern + "$" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          {
            // Inhalt ist in der Sperrliste enthalten
            blocked = true;
            break;
          }
        }

        if( !blocked )
        {
          // not blocked so send these mails
          filteredMailAddresses.add( email );
        }
      }

      // A receiver whose addresses are all blocked is dropped completely.
      if( filteredMailAddresses.size() > 0 )
      {
        emailUser.setData( Field.USERDATA_EMAIL, filteredMailAddresses.toArray( new String[filteredMailAddresses.size()] ) );
        filteredReceivers.add( emailUser );
      }
    }

    return filteredReceivers;
  }


  private void addMailList( List<String> blockedList, String blockedMails )
  {
    if( blockedMails != null && blockedMails.length() > 0 )
    {
      // Entries are separated by ';' and stored trimmed and lowercased, so matching ignores case.
      String[] parts = blockedMails.split( ";" );
      for( String part : parts )
      {
        part = part.trim();
        if( part.length() > 0 )
        {
          blockedList.add( part.trim().toLowerCase() );
        }
      }
    }
  }


  /**
   * Method for getting the (html) email signature that belongs to the ticket's support.
   *
   * @param ticket a ticket
   * @param convertToPlainText indicates it the signature should be converted to plain text
   * @param locale the locale (needed for localize)
   * @return the signature if any or null
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public String getAnswerSignature( Ticket ticket, boolean convertToPlainText, Locale locale ) throws ServerDataException
  {
    String content = null;
    // Unlike most methods here, a missing current user is not checked. A null account would fail
    // when autotexts are looked up.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();

    int currentUserID = HDUsersAndGroups.getUserID( currentUser );
    AutoTextManager manager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
    List<AutoTextVO> autoTexts = manager.getAllAutoTextsForUser( currentUser.getID(), true );
    // FIRST: Only get signatured
    List<AutoTextVO> signatures = new ArrayList<>();
    autoTexts.forEach( at -> {
      if( at.isEmailSignature() )
      {
        signatures.add( at );
      }
    } );
    // SECOND: Prefer own personal answer before global ones
    List<AutoTextVO> ownSignatured = signatures.stream().filter( at -> at.getUserId() != null && at.getUserId().intValue() == currentUserID ).collect( Collectors.toList() );
    // Personal signatures win. Without any, all visible signatures are considered.
    if( ownSignatured.isEmpty() )
    {
      ownSignatured = signatures;
    }

    // Only a single matching signature is used
    if( ownSignatured.size() == 1 )
    {
      content = ownSignatured.get( 0 ).getContentText();

      if( content != null )
      {
        content = serverValuesConnector.fillPlaceholders( content, ticket, currentUser, locale );
      }
      if( content != null && convertToPlainText )
      {
        content = HtmlConverter.html2text(content);
      }
    }
    return content;
  }

  /**
   * Method for getting the actions for the ticket.
   *
   * @param ticket to get actions
   * @param includeInternal if internal actions should be included
   * @return correct ordered list of actions for the given ticket
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public ArrayList<Action> getTicketActions( Ticket ticket, boolean includeInternal ) throws ServerDataException
  {
    List<ActionVO> ticketActionsNEW = ActionManager.getInstance().getActionsForTicket( ticket.getId(), includeInternal );

    // Old-style internal actions are also removed unless internal actions were requested. This is
    // in addition to the manager's own filtering.
    return new ArrayList<>(ticketActionsNEW.stream().filter( action -> includeInternal || !Action.isOldStyleInternal( action.getId() ) )
        .map( vo -> {
          int aktId = vo.getId();
          return new Action( aktId, vo.getDisplayValue(), vo.getStatusID(), Action.isSystemStep( aktId ),
                             vo.isInternal(), vo.isDeleted(), vo.getSpecial() );
        } ).collect( Collectors.toList() ) );
  }


  /**
   * Method for getting group version identification
   *
   * @param grouping specifies the selected resource
   * @param onlyOwnResources {@code true} if only own resources should be searched, {@code false} otherwise
   * @param inquiries {@code true} if only inquiries should be considered, {@code false} otherwise
   * @param sessionId session Id
   * @return the group version id for the given information
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public GroupVersionID getGroupVersion( GroupingParameter grouping, boolean onlyOwnResources, boolean inquiries, int sessionId )
          throws ServerDataException
  {
    // Like the dispatcher list, the first group value is always paired with type 5. The grouping
    // must not be null.
    TicketSearchFilterOptions options = TicketSearchFilterOptions.of( inquiries
            ? TicketSearchFilterOptions.ONLY_OPEN_INQUIRIES : TicketSearchFilterOptions.ONLY_OPEN_TICKETS )
            .addFieldCondition( new GroupingParameterToSearchCondition( 5, grouping.getFirstGroupValue() ) )
            .withTicketsBundled( !inquiries )
            .withOnlyOwnResources( onlyOwnResources )
            .withNumOfTickets( Integer.MAX_VALUE );
    List<Integer> tickets = ticketReader.searchTicketsForUser( options );

    // The group version is the newest ticket version in the group, in seconds, together with the
    // ticket count. A change to either makes clients reload the group.
    int maxVersion = 0;
    for( Integer ticketId : tickets )
    {
      int version = getVersionHandler().getTicketVersion( ticketId );
      maxVersion = Math.max( maxVersion, version );
    }
    return new GroupVersionID( maxVersion, tickets.size() );
  }

  /**
   * Method for edit ticket
   *
   * @param ticketId ticketId Id of ticket
   * @param fields Map of Fields to change
   * @param sessionId session Id
   * @param htmlFields Fields with values containing html
   * @param shouldDispatch If this should be dispatched to end user
   * @throws ServerDataException Thrown if incorrect data is in one of the fields
   */
  @Override
  public void editTicket( int ticketId, HashMap<String, String> fields, int sessionId, ArrayList<String> htmlFields, boolean shouldDispatch )
    throws ServerDataException
  {
    TicketVO ticket = getReaderForSystem().getTicket( ticketId );
    if( ticket == null )
    {
      throw new ServerDataException( new Exception( "Ticket could not be found." ) );
    }
    TicketManipulator ticketManipulator = TicketManager.getManipulator();
    String previewField = fields.get( Field.TICKETDATA_PREVIEW.name() );
    boolean htmlContent = (htmlFields != null && htmlFields.contains( Field.TICKETDATA_PREVIEW.name()));
    UserAccount currentAccount = getCurrentUserAccountOrThrow();
    int currentUserID = HDUsersAndGroups.getUserID( currentAccount );
    // The changed fields are computed before any write, so a parse error in the map leaves the
    // ticket untouched.
    MutableTicketData ticketData = convertDataMapForMethodEditTicket( ticketId, fields );
    try
    {
      // The preview text always replaces the text of the initial step.
      if( previewField != null )
      {
        ticketManipulator.updateReaStepText(
          ticket.getInitialReaStepID(), ReaStepTextVO.of( previewField, htmlContent ), ExtensionArguments.create() );
      }

      if( shouldDispatch )
      {
        // Before dispatching, the subject is taken from the fields and, if it is empty, derived
        // from the preview text.
        ticketData.put( Tickets.FIELD_SUBJECT, fields.get( Field.TICKETDATA_SUBJECT.name() ) );
        ActionVO action = ActionManager.getInstance().get( 5 );
        String subject = TicketManipulatorInternal.createSubjectIfMissing(
          ticketData.get( Tickets.FIELD_SUBJECT ), previewField, htmlContent );
        ticketData.put( Tickets.FIELD_SUBJECT, subject );

        MutableReaStepData reaStepData = new MutableReaStepData();
        ExtensionArguments actionExtArgs = ExtensionArguments.create();
        actionExtArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, getAutoMailSettingsFrom( fields ) );
        ReaStepTextVO text = ReaStepTextVO.empty();
        // Bit 2 of the action's special flags adds the localized automatic message as the step
        // text.
        if( (action.getSpecial() & 2) > 0 )
        {
          text = ReaStepTextVO.of(LocalizationImpl.getStaticInstance().getTranslation("Escalate_mobile_automessage"), false);
        }
        // When this server option is set, the dispatch step is recorded with zero effort.
        if( ServerOptions.isOptionSet( 8388608 ) )
        {
          reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort( 0 ) );
        }

        ticketManipulator.updateTicketData( ticketId, ticketData );
        ticketManipulator.applyAction( ticketId, reaStepData, text, action, actionExtArgs );
        // This runs after the action is applied and marks the ticket as status 100 for the current
        // user and session.
        ServerUtilities.conti.changeInRequest( ticketId, 100, currentUserID, sessionId, 0 );
      }
      else
      {
        ticketManipulator.updateTicketData( ticketId, ticketData );
      }
    }
    catch( IllegalArgumentException | AccessDeniedException ex )
    {
      throw new ServerDataException( ex );
    }
  }

  /**
   * Returns the value of the automailing setting contained in a web field with ID Field.TICKETDATA_AUTOMAILING.
   *
   * @param fields fields
   * @return SERVERSETTING if the field hasn't been set. The value of the field (ALWAYS or NEVER) otherwise.
   */
  private MailNotification getAutoMailSettingsFrom( HashMap<String, String> fields )
  {
    if( fields != null && containsValueFor( Field.TICKETDATA_AUTOMAILING, fields ) )
    {
      // Any value other than "0" means ALWAYS. A missing key or a null value falls back to the
      // server setting.
      boolean value = !"0".equals( fields.get( Field.TICKETDATA_AUTOMAILING.name() ) );
      return value ? MailNotification.ALWAYS : MailNotification.NEVER;
    }
    else
    {
      return MailNotification.SERVERSETTING;
    }
  }

  private boolean containsValueFor( Field field, HashMap<String, String> fields )
  {
    return fields.get( field.name() ) != null;
  }

  /**
   * Create an {@link MutableTicketData} and fills it with data from the given HashMap
   *
   * @param ticketId id of the ticket to edit
   * @param fields A Map containing the data read from the WEB-GUI
   * @return A valid {@link MutableTicketData} containing only the changed fields that can be edited from an external WEB-GUI and
   is ready to add to the Ticketmanager
   */
  private MutableTicketData convertDataMapForMethodEditTicket( int ticketId,  HashMap<String, String> fields )
  {
    MutableTicketData ticketData = new MutableTicketData();
    TicketVO ticket = getReaderForSystem().getTicket( ticketId );
    // These keys must hold numbers when present. Invalid text throws NumberFormatException, which
    // is not wrapped.
    if( containsValueFor( Field.TICKETDATA_DUETIME, fields ) )
    {
      int targetTime =  Integer.parseInt( fields.get( Field.TICKETDATA_DUETIME.name() ) );
      if( ticket.getTargetTime() == null || ticket.getTargetTime().intValue() != targetTime )
      {
        ticketData.put( Tickets.FIELD_TARGET_TIME, targetTime );
      }
    }

    // Only custom fields 1 to 7 are editable here. Every field is written only when its value
    // differs from the stored one.
    Map<Field, TicketFieldCustomField> customFieldMap = new HashMap<Field, TicketFieldCustomField>()
    {
      {
        put(Field.TICKETDATA_TICKETFIELD1, Tickets.FIELD_CUSTOM_1);
        put(Field.TICKETDATA_TICKETFIELD2, Tickets.FIELD_CUSTOM_2);
        put(Field.TICKETDATA_TICKETFIELD3, Tickets.FIELD_CUSTOM_3);
        put(Field.TICKETDATA_TICKETFIELD4, Tickets.FIELD_CUSTOM_4);
        put(Field.TICKETDATA_TICKETFIELD5, Tickets.FIELD_CUSTOM_5);
        put(Field.TICKETDATA_TICKETFIELD6, Tickets.FIELD_CUSTOM_6);
        put(Field.TICKETDATA_TICKETFIELD7, Tickets.FIELD_CUSTOM_7);
      }};

    for( Field customField : customFieldMap.keySet() )
    {
      // A key present with a null value is compared and may clear the field. This differs from
      // containsValueFor, which ignores nulls.
      if( fields.containsKey( customField.name() ) )
      {
        String value = fields.get( customField.name() );
        if( !Objects.equals( value , ticket.getValue( customFieldMap.get( customField ) ) ))
        {
          ticketData.putValidOrDefaultValue( customFieldMap.get( customField ), value );
        }
      }
    }

    if( containsValueFor( Field.TICKETDATA_RESOURCEID, fields ) )
    {
      GUID resUUID = null;
      int value = Integer.parseInt( fields.get( Field.TICKETDATA_RESOURCEID.name() ) );
      // A resource id of 0 or below, or one that is unknown, clears the resource by writing null,
      // provided the ticket currently has one.
      if( value > 0 )
      {
        UserGroupInfo res = HDUsersAndGroups.getResource( value );
        if( res != null )
        {
          resUUID = res.getID();
        }
      }
      if( !Objects.equals( resUUID , ticket.getResourceID() ) )
      {
        ticketData.put( Tickets.FIELD_RESOURCE_GUID, resUUID );
      }
    }

    if( containsValueFor( Field.TICKETDATA_PRIORITYID ,fields ))
    {
      int prioID = Integer.parseInt( fields.get( Field.TICKETDATA_PRIORITYID.name() ) );
      if( prioID != ticket.getPriorityID() )
      {
        ticketData.put( Tickets.FIELD_PRIORITY_ID, prioID );
      }
    }

    if( fields.containsKey( Field.TICKETDATA_SUBJECT.name() ) )
    {
      String value = fields.get( Field.TICKETDATA_SUBJECT.name() );
      if( !Objects.equals( value , ticket.getSubject() ) )
      {
        ticketData.putValidOrDefaultValue( Tickets.FIELD_SUBJECT, value  );
      }
    }

    if( containsValueFor( Field.TICKETDATA_DEADLINE, fields ) )
    {
      long value =  Long.parseLong(fields.get( Field.TICKETDATA_DEADLINE.name() ));
      if( ticket.getDeadline() == null || ticket.getDeadline().longValue() != value )
      {
        ticketData.put(Tickets.FIELD_DEADLINE, value);
      }
    }

    if( containsValueFor( Field.TICKETDATA_TERMINVEREINBARUNG, fields ) )
    {
      long value = Long.parseLong(fields.get( Field.TICKETDATA_TERMINVEREINBARUNG.name() ));
      Long terminVereinbarung = ticket.getValue( Tickets.FIELD_TERMINVEREINBARUNG);
      if( terminVereinbarung == null || terminVereinbarung.longValue() != value)
      {
        ticketData.put(Tickets.FIELD_TERMINVEREINBARUNG, value);
      }
    }

    if( fields.containsKey( Field.TICKETDATA_SPECIALFIELD.name() ) )
    {
      String value = fields.get( Field.TICKETDATA_SPECIALFIELD.name() );
      if( !Objects.equals( value , ticket.getIdentifier() ) )
      {
        ticketData.put( Tickets.FIELD_IDENTIFIER, value);
      }
    }

    if( containsValueFor( Field.TICKETDATA_CLASSIFICATIONID ,fields )  )
    {
      int value = Integer.parseInt( fields.get( Field.TICKETDATA_CLASSIFICATIONID.name() ) );
      if(  ticket.getClassificationID() != value )
      {
        ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, value );
      }
    }

    if( containsValueFor( Field.TICKETDATA_CATEGORYID ,fields )  )
    {
      // An unknown category name is only logged. The other changes are still applied.
      try
      {
        Integer catID = parseCategoryOldAndNew( fields );
        // The category is written even when it is unchanged, and null is written when neither an
        // id nor a name was given.
        ticketData.put( Tickets.FIELD_CATEGORY_ID, catID );
      }
      catch( ServerDataException e )
      {
        HDLogger.error( e );
      }
    }

    return ticketData;
  }

  /**
   * Method for creating a ServiceReport for an Ticket
   *
   * @param contextType Information if ticket is created for endusers or supporters*
   * @param ticketId Id of Ticket for which an action should be registered
   * @param action Action that will be executed
   * @param effortInMinutes Workload needed to execute the action
   * @param dueDate formerly known as "TERMIN" this can be used automatically create an E-Mail  to the ticket owner
   * @param bodyText Body text of new Bearbeitungstep
   * @param isHTML ...
   * @param description description of ServiceReport
   * @param consumer callback for results, where first argument is the
   *                       result ticket and the second boolean value tells if
   *                       the ticket window should be closed, can be null if no callback is required
   * @return the result of applying the action to the ticket
   * @throws ServerDataException ServerDataException
   */
  @Override
  public int createStepByApplyingAction( ContextType contextType,
                                 int ticketId,
                                 Action action,
                                 int effortInMinutes,
                                 Date dueDate,
                                 String bodyText,
                                 boolean isHTML,
                                 String description,
                                 BiConsumer<Ticket, Integer> consumer ) throws ServerDataException
  {
    MutableReaStepData reaStepData = generateDataForNewReaStep( ticketId, action, effortInMinutes, dueDate, description );
    ReaStepTextVO text = ReaStepTextVO.of( bodyText, isHTML );
    ExtensionArguments extensionArgs = ExtensionArguments.create();
    if( dueDate != null )
    {
      extensionArgs.put( ExtensionArguments.EXTARG_APPOINTMENT, dueDate.getTime() );
    }

    // The old action object is mapped to this ticket's action definition before it is applied.
    ActionVO actionVO = ActionManager.getInstance().getActionfromOldAction( ticketId, action );
    try
    {
      return TicketManager.getManipulator().applyAction( ticketId, reaStepData, text, actionVO, extensionArgs );
    }
    catch( IllegalArgumentException | AccessDeniedException ex )
    {
      throw new ServerDataException( ex );
    }
  }

  @SuppressWarnings( "unused" )
  private MutableReaStepData generateDataForNewReaStep( int ticketId, Action action, int effortInMinutes,
                                                         Date dueDate, String description )
  {
    MutableReaStepData reaStepData = new MutableReaStepData();
    ProcessingTime processingTime = ProcessingTime.ofEffort( effortInMinutes );
    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
    // An invalid description is replaced by the field's default value.
    reaStepData.put( ReaStepVO.FIELD_DESC, ReaStepVO.FIELD_DESC.getValidOrDefaultValue( description, null ) );
    return reaStepData;
  }

  /**
   * Method to send an answer Email and apply an action if wanted
   *
   * @param ticketId Id of Ticket for which an action should be registered
   * @param receiversTo Values for the "To" - Field
   * @param receiversCC Values for the "CC" - Field
   * @param sender The sender of the e-Mail
   * @param subject The subject of the e-Mail
   * @param bodyText Body text of the e-Mail
   * @param htmlContent if the body text is html
   * @param effortInMinutes Effort needed for executing the action
   * @param additionalActionId Id of action that should be executed after sending the e-Mail
   * @param extArgs Extension arguments, e.g. attachments
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void applyAnswer( int ticketId, String receiversTo, String receiversCC,
                          String sender, String subject, String bodyText, boolean htmlContent,
                          int effortInMinutes, int additionalActionId, ExtensionArguments extArgs ) throws ServerDataException
  {
    receiversTo = ensureCorrectnessOfEmailAddresses( receiversTo,  Tickets.MSG.getMsg( "invalidemail.to" ) + " " );
    receiversCC = ensureCorrectnessOfEmailAddresses( receiversCC,  Tickets.MSG.getMsg( "invalidemail.cc" ) + " " );

    ExtensionArguments.AdditionalEmailAction additionalAction = ExtensionArguments.AdditionalEmailAction.SEND_ONLY;
    // The only follow-up action supported is 2, which closes the ticket after sending. 0 only
    // sends, and any other id fails before anything is sent.
    if( additionalActionId == 2 )
    {
      additionalAction = ExtensionArguments.AdditionalEmailAction.SEND_AND_CLOSE;
    }
    else if( additionalActionId != 0 )
    {
      throw new IllegalArgumentException( "Cannot execute action after sending: " + additionalActionId );
    }

    MutableReaStepData reaStepData = new MutableReaStepData();
    ProcessingTime processingTime = ProcessingTime.ofEffort( effortInMinutes );
    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
    reaStepData.put( ReaStepVO.FIELD_EMAIL_IN, EmailAddressHelper.get().extractEmailAddress( sender ) );
    reaStepData.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, EmailAddressHelper.get().extractAlias( sender ) );
    reaStepData.put( ReaStepVO.FIELD_EMAIL_AN, receiversTo );
    reaStepData.put( ReaStepVO.FIELD_EMAIL_CC, receiversCC );
    reaStepData.put( ReaStepVO.FIELD_EMAIL_BCC, "" );  // no blind copy receivers
    reaStepData.put( ReaStepVO.FIELD_DESC, subject );

    extArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER, additionalAction );

    TicketManager.getManipulator().applyAction(
      ticketId,
      reaStepData,
      ReaStepTextVO.of( bodyText, htmlContent ),
      ActionManager.getInstance().get( -7 ),
      extArgs );
  }

  private String ensureCorrectnessOfEmailAddresses( @Nullable String addresses, String prefixForErrorMessage ) throws ServerDataException
  {
    if( addresses != null )
    {
      try
      {
        // use ';' as separator of the addresses
        addresses = addresses.replace( ',', ';' );
        UserDataConnectorImpl.checkEmailReceivers( addresses );
      }
      catch( AddressException ae )
      {
        throw new ServerDataException( new IllegalArgumentException( prefixForErrorMessage + ae.getMessage() ) );
      }
    }
    return addresses;
  }

  /**
   * Method to search a text
   *
   * @param searchID searchID
   * @param searchIn Search in: request, cell, all
   * @param searchText Text to search
   * @param searchInRequest Search in the client request of the ticket
   * @param searchInSubject Search in the subject of the
   * @param searchInComment Search in the comments
   * @param searchInEmailAddress Search in the e-Mail address of the ticket owner
   * @param searchInNachname Search in the last name of the ticket owner
   * @param searchInTicketID Search the ticket ID as number
   * @param ticketOwner Owner of tickets to find
   * @param statusID Status of tickets to search
   * @param classificationID Classification of tickets to find
   * @param from Begin date of the creation or last editing of tickets, depending on searchIn
   * @param to End date of the creation or last editing of tickets, depending on searchIn
   * @param groupIds Groups of resources in which the ticket must be by resource assignment
   * @return the search id
   * @throws ServerDataException if no search could be inserted
   */
  @Override
  public int executeSearch( int searchID, int searchIn, String searchText, boolean searchInRequest,
                         boolean searchInSubject, boolean searchInComment,  boolean searchInEmailAddress, boolean searchInNachname,
                         boolean searchInTicketID, UserAccount ticketOwner, int statusID, int classificationID,
                         Date from, Date to, int[] groupIds ) throws ServerDataException
  {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();

    return executeSearch( userAccount, searchID, searchIn, searchText, searchInRequest, searchInSubject,
                          searchInComment, searchInEmailAddress, searchInNachname, searchInTicketID,
                          ticketOwner, statusID, classificationID, from, to, groupIds);
  }

  @SuppressWarnings( "deprecation" )
  private int executeSearch( @Nonnull UserAccount userAccount, int searchID, int searchIn, String searchText, boolean searchInRequest,
                            boolean searchInSubject, boolean searchInComment,  boolean searchInEmailAddress, boolean searchInNachname,
                            boolean searchInTicketID, UserAccount ticketOwner, int statusID, int classificationID,
                            Date from, Date to, int[] groupIds) throws ServerDataException
  {

    if( userAccount == null )
    {
        throw new ServerDataException( new IllegalArgumentException("The user does not exist.") );
    }
    int searchingUserId = HDUsersAndGroups.getUserID( userAccount );

    // -1 means the search is stored under the searching user's own id.
    if( searchID == -1 )
    {
      searchID = searchingUserId;
    }

    searchText = searchText == null ? "" : searchText.trim();
    // Runs of '*' and '%' collapse to one '*', and a lone wildcard means no text restriction. For
    // example, "%%a**" becomes "*a*".
    searchText = searchText.replaceAll( "[*%]+", "*" ); //$NON-NLS-1$//$NON-NLS-2$
    if( searchText.equals( "*" ) ) //$NON-NLS-1$
    {
      searchText = "";
    }

    TextSearchParameters params =
        TextSearchParameters.of( searchIn, searchText, searchInRequest, searchInSubject, searchInComment,
                                 searchInEmailAddress, searchInNachname, searchInTicketID );

    TicketSearchFilterOptions.TicketsToFind ticketsToFind;
    // -1 finds tickets only, 0 finds anything including inquiries, and any other value is an exact
    // status.
    if( statusID == -1 )
    {
      ticketsToFind = TicketSearchFilterOptions.ONLY_TICKETS;
    }
    else if( statusID == 0 )
    {
      ticketsToFind = TicketSearchFilterOptions.ANY;
    }
    else
    {
      ticketsToFind = TicketSearchFilterOptions.ONLY_TICKETS_WITH_STATUS( statusID );
    }
    TicketSearchFilterOptions options = TicketSearchFilterOptions.of( ticketsToFind );

    if( ticketOwner != null )
    {
      options.addFieldCondition( new GroupingParameterToSearchCondition( 13, ticketOwner.getID() ) );
    }
    if( classificationID != -1 )
    {
      options.addFieldCondition(
          new GroupingParameterToSearchCondition( 3, Integer.valueOf( classificationID ) ) );
    }
    options.withDateBetween( from == null ? null : from.getTime(), to == null ? null : to.getTime() );
    if( groupIds != null )
    {
      options.addFieldCondition( new GroupingParameterToSearchCondition( 6, groupIds ) );
    }
    // Searches ignore the own-resource, resubmission and bundle settings and have no result limit.
    // Visibility is applied later when results are fetched.
    options.withOnlyOwnResources( false )
        .withHideWiedervorlageTicketsAsConfigured( false )
        .withTicketsBundled( false )
        .withNumOfTickets( -1 );

    List<Integer> tickets = ticketReader.searchTicketsForUser( options, params );
    // Results are stored under the search id so that getSearchedTicketsSync can read them back.
    OldApiAdapter.writeSearchTicketsToDB( tickets, searchID );
    return searchID;
  }

  private void removeTicketsByResourceAndStatus( List<TicketVO> tickets, UserAccount userAccount )
  {
    int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( HDUsersAndGroups.getUserID( userAccount ), true );
    Iterator<TicketVO> iterator = tickets.iterator();
    while( iterator.hasNext() )
    {
      TicketVO ticketVO = iterator.next();
      int status = ticketVO.getStatusID();

      Integer resIdValue = null;
      GUID resUUID = ticketVO.getResourceID();
      if( resUUID != null )
      {
        com.inet.usersandgroups.api.groups.UserGroupInfo res =
                    com.inet.usersandgroups.api.groups.UserGroupManager.getInstance().getGroup( resUUID );
        if( res != null )
        {
          resIdValue = (Integer)res.getValue( HDUsersAndGroups.RES_FIELD_ID );
        }
      }

      int resID = resIdValue == null ? -1 : resIdValue.intValue();
      // Dispatchers always keep inquiries and tickets without a known resource. Everything else
      // must be available for the user's resources and the ticket status.
      if( status == 0 || resID == -1 )
      {
        if( HDUsersAndGroups.isDispatcher( userAccount ) )
        {
          continue;
        }
      }

      if( !OpenOrderController.orderAvailable( requestedResources, status, resID ) )
      {
        iterator.remove();
      }
    }
  }

  /**
   * Method to search a text
   *
   * @param contextType context of ticket
   * @param searchingUser searchingUser
   * @param searchID searchID
   * @param groupIds Groups of resources in which the ticket must be by resource assignment
   * @param maxNumberOfResults number of max results
   * @param sorting Sorting
   * @param knownTickets All Tickets already known on clients side
   * @param numberOfTickets number Of Tickets
   * @param idsOfTicketsToBeIncludedInResult ids of tickets to be included (if they are part of the search result, the rest gets sorted out, null in order to include everything)
   * @return Informations about search result
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public SearchResultInfo getSearchedTicketsSync( ContextType contextType, UserAccount searchingUser, int searchID,
                                                              int[] groupIds, int maxNumberOfResults, Sorting sorting,
                                                              Map<Integer, Integer> knownTickets, int numberOfTickets,
                                                              List<Integer> idsOfTicketsToBeIncludedInResult ) throws ServerDataException
  {
    List<Integer> ticketsOfSearch = OldApiAdapter.getSearchedTickets( HDUsersAndGroups.getUserID( searchingUser ), searchID );
    List<TicketVO> tickets = getReaderForSystem().getTickets( ticketsOfSearch );
    removeTicketsByResourceAndStatus( tickets, searchingUser );

    // The total is counted before the include filter, so the reported size covers every visible
    // hit, not just the returned ones.
    int size = tickets.size();
    if( idsOfTicketsToBeIncludedInResult != null )
    {
      tickets.removeIf( t -> !idsOfTicketsToBeIncludedInResult.contains(t.getID()) );
    }

    sortCachedTickets( tickets, sorting );

    List<Ticket> result = generateTicketsFillOnlyNewOrChangedOnes( tickets, numberOfTickets, knownTickets, contextType ) ;
    return new SearchResultInfo( new ArrayList<>( result ), size );
  }

  /**
   * Logs in the specified user into the specified ticket.
   *
   * @param ticketId Numeric id of the ticket to be stated as opened/active
   * @param sessionId session id
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void logIntoTicket( int ticketId, int sessionId ) throws ServerDataException
  {
    UserAccount currentAccount = getCurrentUserAccountOrThrow();
    // The session is refreshed and marked as mobile before any lock change.
    UserSession userSession = OldApiAdapter.aktualisiereUserSessionInMetaController( sessionId, currentAccount );
    userSession.setHdMobile( true );

    // If the ticket is not known as an open order, the session is logged out of its tickets
    // instead of into this one.
    if( ServerUtilities.getOpenOrderController().getAuftrag( ticketId ) == null )
    {
      logOutFromTicket( sessionId );
      return;
    }

    ticketAccessCtrl.handleOpenedOrders( userSession, new int[]{ticketId}, null );
  }

  /**
   * Logs out the specified user out of all tickets.
   *
   * @param sessionId session id
   * @param ticketIDs ticket ids
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void logOutFromTicket( int sessionId, int... ticketIDs ) throws ServerDataException
  {
    UserAccount currentAccount = getCurrentUserAccountOrThrow();
    UserSession userSession = OldApiAdapter.aktualisiereUserSessionInMetaController( sessionId, currentAccount );
    ticketAccessCtrl.handleOpenedOrders( userSession, ticketIDs, null );
  }

  /**
   * Returns all users who are logged in
   *
   * @param ticketId ticket id
   * @return list of users
   */
  @Override
  public ArrayList<UserAccount> getUsersInTicket( int ticketId )
  {
    return ticketAccessCtrl.getUsersInTicket( ticketId );
  }

  /**
   * State is read: Change one ticket to "read" status.
   * State is unread: Change one ticket to "unread" status.
   *
   * @param ticketId ticketId
   * @param state state
   * @param mailingAction mailingAction
   * @param mailNotification mailNotification
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void changeTicketStatus( int ticketId, int state, int mailingAction, MailNotification mailNotification ) throws ServerDataException
  {
    // 103 marks the ticket read and 100 marks it unread. mailingAction and mailNotification are
    // not used.
    if( state == 103 )
    {
      TicketManager.getManipulator().changeTicketStatusToRead( ticketId );
    }
    else if( state == 100 )
    {
      TicketManager.getManipulator().changeTicketStatusToUnread( ticketId );
    }
    else
    {
      throw new UnsupportedOperationException( "method can be used only in order to change ticket's status to read or unread. State is " + state );
    }
  }


  /**
   *  Escalates the ticket to a different resource.
   * @param ticketId ticket id
   * @param newResource new resource id
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void escalateTicket( int ticketId, int newResource ) throws ServerDataException
  {
    boolean changeTicketStatus = true;
    UserGroupInfo targetResource = HDUsersAndGroups.getResource( newResource );
    if( targetResource == null )
    {
      throw new IllegalStateException( String.format( "Resource with ID \"%d\" does not exist.", Integer.valueOf( newResource ) ) );
    }
    ReaStepTextVO text = ReaStepTextVO.empty();
    ActionVO escalate = ActionManager.getInstance().get( 8 );
    // The same special-flag rule as for dispatch decides whether the automatic escalation text is
    // added.
    if( (escalate.getSpecial() & 2) > 0 )
    {
      text = ReaStepTextVO.of(LocalizationImpl.getStaticInstance().getTranslation("Escalate_mobile_automessage"), false);
    }
    try
    {
      TicketManager.getManipulator().escalateTicket( ticketId, targetResource.getID(), text, changeTicketStatus );
    }
    catch( IllegalArgumentException | AccessDeniedException ex )
    {
      throw new ServerDataException( ex );
    }
  }

  /**
   * Method to create new Ticket
   *
   * @param contextType context type
   * @param supporter supporter
   * @param targetUserId Id of targetuser which should be set to the new ticket
   * @param fields Map of Fields
   * @param htmlFields Names of all fields which have htmlValue
   * @param shouldDispatch If this should be dispatched to the end user
   * @param extensionArgs optional extension arguments
   * @return the created ticket
   * @throws ServerDataException ServerDataException
   */
  @Override
  public Ticket createNewTicket( ContextType contextType,
                                UserAccount supporter,
                                int targetUserId,
                                HashMap<String,
                                        String> fields,
                                ArrayList<String> htmlFields,
                                boolean shouldDispatch,
                                ExtensionArguments extensionArgs ) throws ServerDataException
  {
    return createNewTicket( contextType, supporter, HDUsersAndGroups.getUserAccount( targetUserId ), fields,
        htmlFields, shouldDispatch, extensionArgs );
  }

  /**
   * Method to create new Ticket
   *
   * @param contextType context
   * @param supporter supporter
   * @param targetUser targeted user
   * @param fields Map of Fields
   * @param htmlFields Names of all fields which have htmlValue
   * @param shouldDispatch If this should be dispatched to the end user
   * @param extensionArgs optional extension arguments
   * @return the created ticket
   * @throws ServerDataException ServerDataException
   */
  @Override
  public Ticket createNewTicket( ContextType contextType,
                                UserAccount supporter,
                                UserAccount targetUser,
                                HashMap<String,
                                        String> fields,
                                ArrayList<String> htmlFields,
                                boolean shouldDispatch,
                                ExtensionArguments extensionArgs ) throws ServerDataException
  {
      if( supporter == null )
      {
          throw new ServerDataException( new IllegalArgumentException("No valid supporter provided!") );
      }

      if( extensionArgs == null )
      {
        extensionArgs = ExtensionArguments.create();
      }

      // When no target user is given, the owner is looked up by USERDATA_USERID in the fields, and
      // a missing or invalid id fails.
      targetUser = findOwnerAccountOrThrow( targetUser, fields );

    boolean htmlContent = (htmlFields != null && htmlFields.contains( Field.TICKETDATA_PREVIEW.name() ));

    MutableTicketData ticketData =
          createMutableDataForNewTicket( contextType, supporter, targetUser, fields, htmlContent, shouldDispatch );
    if( shouldDispatch )
    {
      // Endusers cannot choose the mail notification, so the server setting applies to them.
      if( contextType != ContextType.enduser )
      {
        extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, getAutoMailSettingsFrom( fields ) );
      }
      extensionArgs.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.ALWAYS );
    }
    String emailEingang = null;
    ReaStepTextVO ticketText = ReaStepTextVO.of( fields.get( Field.TICKETDATA_PREVIEW.name() ), htmlContent );

    try
    {
      TicketVO ticketVO =
              TicketManager.getManipulator().createTicket( ticketText, ticketData, emailEingang, extensionArgs );
      return cachedTicketToTicket( ticketVO, true );
    }
    catch( IllegalArgumentException | AccessDeniedException missingFields )
    {
      throw new ServerDataException( missingFields );
    }
  }


  private MutableTicketData createMutableDataForNewTicket( ContextType contextType, UserAccount supporter,
                                                           UserAccount targetUser, HashMap<String, String> fields,
                                                           boolean htmlContent, boolean shouldDispatch )
     throws ServerDataException
  {
    String previewField = fields.get( Field.TICKETDATA_PREVIEW.name() );
    String subjectField = TicketManipulatorInternal.createSubjectIfMissing(
      fields.get( Field.TICKETDATA_SUBJECT.name() ), previewField, htmlContent );
    // Dispatching requires a subject or a body. A subject already derived from the body also
    // satisfies this.
    if( shouldDispatch )
    {
      boolean missingSubjectAndBody = (subjectField == null || subjectField.isEmpty()) && (previewField == null || previewField.isEmpty());
      if( missingSubjectAndBody )
      {
        throw new ServerDataException( new IllegalArgumentException(
            "The subject or the body text has to be set when dispatching an inquiry." ) );
      }
    }

    Map<Integer, FieldSetting>  fieldSettings = serverDataConnector.getFieldSettings();
    // Each id comes from the fields when present. Otherwise it comes from the configured default
    // for creating an inquiry, and 0 if there is none.
    int resID = getIdFromField( Field.TICKETDATA_RESOURCEID, contextType, supporter, targetUser, fields, fieldSettings );
    int priID = getIdFromField( Field.TICKETDATA_PRIORITYID, contextType, supporter, targetUser, fields, fieldSettings );
    int klaID = getIdFromField( Field.TICKETDATA_CLASSIFICATIONID, contextType, supporter, targetUser, fields, fieldSettings );
    int itiID = getItilID( fields, targetUser, supporter, fieldSettings );

    String spezFeld = fields.get( Field.TICKETDATA_SPECIALFIELD.name() );
    if( spezFeld == null )
    {
      Entry defaultValue =
          serverValuesConnector.getDefaultValue( Field.TICKETDATA_SPECIALFIELD, 0, targetUser, supporter, contextType, ActionType.createInquiry, fieldSettings );
      spezFeld = defaultValue != null ? defaultValue.getStringKey() : "";
    }

    MutableTicketData data = new MutableTicketData();
    data.put( Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID( resID ) );
    data.put( Tickets.FIELD_PRIORITY_ID, priID );
    data.put( Tickets.FIELD_CLASSIFICATION_ID, klaID );
    data.put( Tickets.FIELD_ITIL_ID, itiID );

    if( containsValueFor( Field.TICKETDATA_DUETIME ,fields )  )
    {
      int targetTime = Integer.parseInt( fields.get( Field.TICKETDATA_DUETIME.name() ) );
      data.put( Tickets.FIELD_TARGET_TIME, targetTime );
    }

    data.putValidOrDefaultValue( Tickets.FIELD_SUBJECT, subjectField );
    data.putValidOrDefaultValue( Tickets.FIELD_IDENTIFIER, spezFeld );
    Integer catID = parseCategoryOldAndNew( fields );
    data.putValidOrDefaultValue( Tickets.FIELD_CATEGORY_ID, catID );
    data.putValidOrDefaultValue( Tickets.FIELD_CUSTOM_1, fields.get( Field.TICKETDATA_TICKETFIELD1.name() ) );
    data.putValidOrDefaultValue( Tickets.FIELD_CUSTOM_2, fields.get( Field.TICKETDATA_TICKETFIELD2.name() ) );
    data.putValidOrDefaultValue( Tickets.FIELD_CUSTOM_3, fields.get( Field.TICKETDATA_TICKETFIELD3.name() ) );
    data.putValidOrDefaultValue( Tickets.FIELD_CUSTOM_4, fields.get( Field.TICKETDATA_TICKETFIELD4.name() ) );
    data.put( Tickets.FIELD_OWNER_GUID, targetUser.getID() );

    String deadlineField = fields.get( Field.TICKETDATA_DEADLINE.name() );
    Long deadline = deadlineField != null ? Long.valueOf( Long.parseLong( deadlineField ) ) : null;
    // Without an explicit deadline, one is computed from the resource and priority. It is left
    // unset if the timeline gives none.
    if( deadline == null )
    {
      ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
      Date deadlineTime = rtm.calcDeadline( resID, priID );
      deadline = deadlineTime != null ? Long.valueOf( deadlineTime.getTime() ) : null;
    }
    if( deadline != null )
    {
      data.put( Tickets.FIELD_DEADLINE, deadline);
    }

    String terminVereinbarungField = fields.get( Field.TICKETDATA_TERMINVEREINBARUNG.name() );
    Long terminVereinbarung =
        terminVereinbarungField != null ? Long.valueOf( Long.parseLong( terminVereinbarungField ) ) : null;

    if( terminVereinbarung != null )
    {
      data.put( Tickets.FIELD_TERMINVEREINBARUNG, terminVereinbarung );
    }
    return data;
  }

  private Integer parseCategoryOldAndNew( HashMap<String, String> fields ) throws ServerDataException
  {
    Integer catID = parseIntIfNotEmpty( fields.get( Field.TICKETDATA_CATEGORYID.name() ) );
    // A category id of 0 means none. The category name, as a path, is then tried, and an unknown
    // name throws.
    if( catID != null && catID.intValue() == 0 )
    {
      catID = null;
    }

    if( catID == null )
    {
      String catName = fields.get( Field.TICKETDATA_CATEGORY.name() );
      if( catName != null && !catName.isEmpty() )
      {
        CategoryVO category = CategoryManager.getInstance().getCategoryByPath( catName );
        if( category == null )
        {
          throw new ServerDataException( "Category does not exist: " + catName, null );
        }
        catID = category.getId();
      }
    }
    return catID;
  }

  private int getItilID( Map<String, String> fields, UserAccount targetUser, UserAccount supporter,
                         Map<Integer, FieldSetting> fieldSettings )
    throws ServerDataException
  {
    String itilField = fields.get( Field.TICKETDATA_ITILID.name() );
    if( itilField != null )
    {
      return Integer.parseInt( itilField );
    }

    Entry defaultValue =
        serverValuesConnector.getDefaultValue( Field.TICKETDATA_ITILID, 0, targetUser,
                                                supporter, ContextType.supporter, ActionType.createInquiry, fieldSettings );
    if( defaultValue != null )
    {
      return defaultValue.getId();
    }

    return 0;
  }

  private int getIdFromField( Field field, ContextType contextType, UserAccount supporter, UserAccount targetUser, Map<String,
      String> fields, Map<Integer, FieldSetting> fieldSettings ) throws ServerDataException
  {
    String fieldValue = fields.get( field.name() );
    int id = 0;

    if( fieldValue == null )
    {
      Entry defaultValue =
          serverValuesConnector.getDefaultValue( field, 0, targetUser, supporter, contextType, ActionType.createInquiry, fieldSettings );
      if( defaultValue != null )
      {
        id = defaultValue.getId();
      }
    }
    else
    {
      id = Integer.parseInt( fieldValue );
    }

    return id;
  }

  private Integer parseIntIfNotEmpty( String value )
  {
    return StringFunctions.isEmpty( value ) ? null : Integer.parseInt( value );
  }


  private UserAccount findOwnerAccountOrThrow( UserAccount ticketOwner, Map<String, String> fields ) throws ServerDataException
  {
    if( ticketOwner == null )
    {
      String userIdStr = fields.get( Field.USERDATA_USERID.name() );
      int usrID = 0;
      try
      {
        usrID = Integer.parseInt( userIdStr );
      }
      catch( NumberFormatException ex )
      {
        throw new ServerDataException( new IllegalArgumentException( "An owner for the ticket is required!" ) );
      }
      ticketOwner = HDUsersAndGroups.getUserAccount( usrID );
      if( ticketOwner == null )
      {
        throw new ServerDataException( new IllegalArgumentException( "A valid owner for the ticket is required!" ) );
      }
    }
    return ticketOwner;
  }

  /**
   * Method to update ReaStep Content
   *
   * @param ticketId ticketId Id of ticket
   * @param stepId Id of step to update
   * @param text Updated text
   * @throws ServerDataException if any exception occurs
   */
  @Override
  public void updateReaStepContent( int ticketId, int stepId, String text ) throws ServerDataException
  {
    boolean htmlContent = true;
    try
    {
      int createdreastep = TicketManager.getManipulator().updateReaStepText(
        stepId, ReaStepTextVO.of( text, htmlContent ), ExtensionArguments.create() );
      // A result of 0 is taken to mean the step could not be updated. The text is always stored as
      // HTML.
      if( createdreastep == 0 )
      {
        throw new ServerDataException( new IllegalArgumentException(
            "The ticket with id " + ticketId +  " could not be updated. Please ensure that the ticket exists."));
      }
    }
    catch( IllegalArgumentException | AccessDeniedException ex )
    {
      throw new ServerDataException( ex );
    }
  }

  public TicketEventListener getTicketEventListener()
  {
    return getVersionHandler();
  }

  private VersionHandler getVersionHandler()
  {
    // Created lazily and not synchronised, so concurrent first calls may create separate handlers.
    if( versionHandler == null )
    {
      versionHandler = new VersionHandler();
    }

    return versionHandler;
  }

  /**
   * Listens to changed tickets and records the time of the last change as the version of these tickets.
   */
  private class VersionHandler implements TicketEventListener
  {
    private IntObjectHashMap<Long> checkedVersions = new IntObjectHashMap<>();

    @Override
    public void handleEvent( TicketEvent event )
    {
      for( ChangedTicketVO changed : event.getChangedTickets() )
      {
        // A ticket's version is the wall-clock time of its last change event in this process, not
        // the stored change time.
        checkedVersions.put( changed.getTicketID(), Long.valueOf( System.currentTimeMillis() ) );
      }
    }

    private int getTicketVersion( int ticketId )
    {
      Long value = checkedVersions.get( ticketId );
      if( value != null )
      {
        // Converted to whole seconds so it fits in an int. Tickets never changed since start
        // report version 0.
        return (int)(value / 1000);
      }
      return 0;
    }
  }

}
