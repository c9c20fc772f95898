/*
 * Handles a request to send an email for an order or bundle and returns a one-row result.
 * executeQuery first reads the request values into a MailSendCommandProperties via getProperties
 * and builds the extension context via createExtensionContext. It then writes a "send email"
 * realisation step, lets every registered MailSendCommandExtension adjust content or attachment
 * id, and writes those changes back. sendMail then records the status change, sends the mail and
 * optionally recalculates processing time. The fields reaStepId, the two timestamps and producer
 * are set in executeQuery and read by sendMail, so sendMail must only run after executeQuery has
 * set them.
 */
package srv;

import com.inet.helpdesk.core.mail.MailSendCommandExtension;
import com.inet.helpdesk.core.mail.MailSendCommandExtensionContext;
import com.inet.helpdesk.core.mail.MailSendCommandPropertiesCreator;
import com.inet.helpdesk.core.mail.MailSendCommandPropertiesCreator.MailSendCommandProperties;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.User;
import srv.mail.Mail;

@SuppressWarnings("serial")
public class MailSendCommand extends AbstractJavaCommand
{

  /**
   * Action id given to the main realisation step that addRealisierung writes for the sent mail.
   */
  public static final  int   AKTION_EMAIL_SENDEN  = -7;

  // Spalten im Ergebnisrecordset
  private static final int[] TYPEN_ANSWER   = new int[]
                                            {
                                              Types.INTEGER,
                                              Types.INTEGER,
                                              Types.VARCHAR
                                            };

  /**
   * Parallel to TYPEN_ANSWER index by index; sendMail fills the single result row in this order:
   * step id, order version, message text.
   */
  private static final String[] COLUMNS_ANSWER = new String[]
                                             {
                                               "ReaID",
                                               "Version",
                                               "Text"
                                             };

  // Id der erzeugten Realisierungszeile
  private int reaStepId;


  /**
   * Both timestamps are recomputed on every executeQuery call; the start is the end minus the
   * booked minutes.
   */
  private Timestamp     timeStampStart;
  private Timestamp     timeStampEnd;
  /**
   * Resolved from the request's UsrID; its id and display name are stamped on every step and
   * status change this command writes.
   */
  private User          producer;


  public MailSendCommand(Connection theConnection)
  {
    super(theConnection);
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    MailSendCommandProperties props = getProperties();

    timeStampEnd = new Timestamp(System.currentTimeMillis());
    // Example: Zeit = 15 gives 15 * 60000 = 900000 ms, so the start lies 15 minutes before the
    // end; Zeit = 0 makes start and end equal.
    timeStampStart = new Timestamp(timeStampEnd.getTime() - (props.getMinuten() * 60000) /* milliseconds per minute */);

    producer = new User(HDUsersAndGroups.getUserAccount(props.getUser()));

    // The context is built before any step is written so its content and attachment id can later
    // be compared with what the extensions leave behind.
    MailSendCommandExtensionContext context = createExtensionContext();

    int buendel = props.getBuendel();
    int auftrag = props.getAuftrag();
    String von = props.getVon();
    String an = props.getAn();
    String cc = props.getCc();
    String bcc = props.getBcc();
    int html = props.getHtml();
    String subject = props.getSubject();
    int additinalAction = props.getAdditionalAction();

    // All writes, including those in sendMail, run inside this scope for the producer's account,
    // which is closed only after sendMail returns.
    try (UserAccountScope scope = UserAccountScope.create(producer.getUserUUID()))
    {
      // addRealisierung printed eine Zeile in das Journal und fuegt den realisierungsschritt ein.
      TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(auftrag, true, () -> {
        // The query matches no rows but yields a scrollable, updatable result set over
        // tblRealisierung; addRealisierung writes the new step through it, and the same rs is then
        // handed to updateReaStepIfDataChangedByExtension.
        try (Statement st = getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
             ResultSet rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0")) {
          // Captured before the extensions run so any change they make to the context can be
          // detected afterwards.
          String content = context.getContent();
          int attAufID = context.getAttAufID();
          // The returned step id is kept in the field because sendMail puts it in the result row
          // and passes it to Mail.send.
          reaStepId = ServerUtilities.addRealisierung(null, rs, buendel, auftrag, AKTION_EMAIL_SENDEN, getIntValueForKey("ResID", 0), timeStampStart, timeStampEnd,
                                                      get("Stundensatz"),
                                                      producer.getUsrID(), producer.getDisplayName(),
                                                      von, an, cc, bcc, attAufID, content, html, subject, null);

          // extend
          for (MailSendCommandExtension extension : ServerPluginManager.getInstance().get(MailSendCommandExtension.class)) {
            // Each extension receives the new step id and may change the context's content or
            // attachment id; they run in the order the plugin manager returns them.
            extension.extend(context, reaStepId, props, ServerUtilities.serverLocale);
          }
          String newContent = context.getContent();
          int newAttAufID = context.getAttAufID();
          // Writes the step row again only if an extension changed something.
          updateReaStepIfDataChangedByExtension(rs, content, attAufID, newContent, newAttAufID);

          // additional step: status change for status 293, otherwise the requested additional action
          if (props.getResultingStatus() == 293)
          {
            // When the target status is 293 a step with action -32 is written instead, and the
            // requested additional action is not written at all.
            ServerUtilities.addRealisierung(getConnection(), rs, buendel, auftrag, -32, timeStampEnd, producer.getUsrID(), producer.getDisplayName(), null, null,
                                            null, null, 0, null, 0, null);
          } else {
            // AktID defaults to 0, which means no additional step.
            if (additinalAction != 0)
            {
              ServerUtilities.addRealisierung(getConnection(), rs, buendel, auftrag, additinalAction, timeStampEnd, producer.getUsrID(), producer.getDisplayName(), null, null,
                                              null, null, 0, null, 0, null);
            }
          }

          // The callback's return value is not used.
          return null;
        }
      });
      // Runs after the first update callback has returned, but still inside the producer's account
      // scope.
      return sendMail(context, props);
    }
  }

  /**
   * Checks is the context has changed in the meantime
   *
   * @param rs resultset to udpate the reastep
   * @param originalContent original content when the reastep has been created
   * @param originalAttAufID original attachment id when the reastep has been created
   * @param newContent actual content after being processed by extension
   * @param newAttAufID attachment id after being processed by extension
   * @throws SQLException if an database error happen
   */
  private void updateReaStepIfDataChangedByExtension( ResultSet rs, String originalContent, int originalAttAufID, String newContent, int newAttAufID ) throws SQLException
  {
    // originalContent must not be null, because equals is called on it.
    boolean hasContentChanged = !originalContent.equals( newContent );
    boolean hasAttAufIdChanged = originalAttAufID != newAttAufID;
    // Both changes go through a single updateRow, and nothing is written when neither value
    // changed.
    if( hasContentChanged || hasAttAufIdChanged )
    {
      if( hasContentChanged )
      {
        // The step's text lives in the column "was".
        rs.updateString( "was", newContent );
      }
      if( hasAttAufIdChanged )
      {
        rs.updateInt( "AttAufID", newAttAufID );
      }
      rs.updateRow();
    }
  }

  /**
   * The SQL text comes from the server's "NewStepAdded" command, not from request values.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Calling fixed statement")
  private ListResultSet sendMail( MailSendCommandExtensionContext context, MailSendCommandProperties props ) throws SQLException
  {
    int buendel = props.getBuendel();
    int masterStatus = props.getMasterStatus();
    boolean bundleSlave = props.isBundleSlave();
    int resultingStatus = props.getResultingStatus();
    int auftrag = props.getAuftrag();
    String von = props.getVon();
    String an = props.getAn();
    String cc = props.getCc();
    String bcc = props.getBcc();
    int html = props.getHtml();
    String subject = props.getSubject();
    props.getUser();
    String alias = props.getAlias();
    int minuten = props.getMinuten();

    String producerDisplayName = producer.getDisplayName();
    int producerID = producer.getUsrID();

    String content = context.getContent();
    String contentWithReplacedImageReferences = context.getContentWithReplacedImageReferences();
    // Copied into Vectors because Mail.send takes Vector arguments.
    Vector<Object> attachmentPaths = new Vector<Object>(context.getAttachmentPaths());
    Vector<Object> attachmentFileNames = new Vector<Object>(context.getAttachmentFileNames());

    // Parameters are display name, user id, a 0/1 flag, status and target id. Example: AufID 42,
    // BunID 7 runs it first for bundle 7 with masterStatus and flag 0, then for 42 with
    // targetStatus and flag 1; with AufID 0 only the first run happens.
    TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(auftrag, () -> {
      PreparedStatement pst = null;
      try {
        pst = getConnection().prepareStatement(ServerUtilities.getJJServer().getCommand("NewStepAdded").toString());
        pst.setString(1, producerDisplayName);
        pst.setInt(2, producerID);
        pst.setInt(3, 0);
        pst.setInt(4, masterStatus);
        pst.setInt(5, buendel);
        pst.execute();
        if (bundleSlave) {
          pst.setString(1, producerDisplayName);
          pst.setInt(2, producerID);
          pst.setInt(3, 1);
          pst.setInt(4, resultingStatus);
          pst.setInt(5, auftrag);
          pst.execute();
        }
      } finally {
        // If prepareStatement failed, pst is still null; any failure in close is swallowed here so
        // the original exception is the one that propagates.
        try {
          pst.close();
        } catch (Throwable th) {
          // nop
        }

      }
      return null;
    });

    Object[] result = new Object[3];

    result[0] = new Integer(reaStepId);
    // Starts as the current version and is replaced below once the processing time has been
    // recalculated.
    result[1] = OpenOrderController.getCurrentVersion();
    result[2] = content;

    // The mail is sent only after the status statements have run; null CC and BCC become empty
    // strings, and any non-zero HtmlMsg means an HTML body.
    Mail.send(auftrag, reaStepId, contentWithReplacedImageReferences, html != 0, subject, an, cc != null ? cc : "", bcc != null ? bcc : "", von, alias, attachmentPaths, attachmentFileNames);


    // Zeiten berechnen
    if (minuten != 0)
    {
      // Only done when minutes were booked, i.e. Zeit was non-zero.
      TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(auftrag, () -> {
        ServerUtilities.calculateProcessingTime(getConnection(), auftrag);
        return null;
      });
      // take the version of the ticket after the processing time update
      Auftrag auftrag2 = ServerUtilities.getOpenOrderController().getAuftrag(auftrag);
      // If the order cannot be loaded, the version read earlier stays in the result.
      if( auftrag2 != null )
      {
        result[1] = auftrag2.getVersion();
      }
    }

    // Wraps the single row with the fixed column names and types so the caller can read it like a
    // query result.
    ListResultSet theRS = new ListResultSet();
    ArrayList<Object[]> daten = new ArrayList<>();
    daten.add(result);
    theRS.setColumns(COLUMNS_ANSWER);
    theRS.setColumnTypes(TYPEN_ANSWER);
    theRS.setValues(daten);

    return theRS;
  }

  /**
   * Missing request keys fall back to the defaults passed to getIntValueForKey, for example -1 for
   * targetStatus, BunID, UsrID and hdsession.
   */
  private MailSendCommandProperties getProperties() throws SQLException
  {
    MailSendCommandPropertiesCreator creator = new MailSendCommandPropertiesCreator();

    creator.setBundleSlave( false );
    int resultingStatus = getIntValueForKey("targetStatus", -1);
    creator.setResultingStatus( resultingStatus );

    int auftrag = getIntValueForKey("AufID", 0);
    creator.setAuftrag( auftrag );

    int buendel = getIntValueForKey("BunID", -1);
    creator.setBuendel( buendel );

    // AufID 0 means the mail concerns the bundle itself. Example: AufID 0, BunID 7, targetStatus
    // 293 gives auftrag 7, master status 293 and bundleSlave false; otherwise masterStatus is read
    // from its own key.
    if (auftrag == 0)
    {
      creator.setAuftrag( buendel );
      creator.setMasterStatus( resultingStatus );
    } else {
      creator.setBundleSlave( true );
      creator.setMasterStatus( getIntValueForKey("masterStatus", -1) );
    }

    creator.setUser( getIntValueForKey("UsrID", -1) );
    creator.setSession( getIntValueForKey("hdsession", -1) );

    creator.setVon( (String) get("Absender") );
    creator.setAlias( (String) get("AbsenderAlias") );

    creator.setAn( (String) get("Empfaenger") );
    creator.setCc( (String) get("CC") );
    creator.setBcc( (String) get("BCC") );

    creator.setSubject( (String) get("Betreff") );

    creator.setHtml( getIntValueForKey("HtmlMsg", 0) );

    // The same count is read again in createExtensionContext, which builds the attachment lists
    // from it.
    int attachmentCount = getIntValueForKey("Anlagen", 0);
    creator.setAttachmentCount( attachmentCount );

    creator.setMinuten( getIntValueForKey("Zeit", 0) );
    creator.setAdditionalAction( getIntValueForKey("AktID", 0) );
    return creator.getProperties();
  }


  /**
   * Collect the attachments from form and register them to the context
   *
   * @return {@link MailSendCommandExtensionContext}
   * @throws SQLException if an error happen to access any form data
   */
  private MailSendCommandExtensionContext createExtensionContext() throws SQLException
  {
    // Attachments arrive as indexed keys Filename0, Attachment0, AttachmentLastModified0 and so
    // on, up to Anlagen - 1.
    int attachmentCount = getIntValueForKey("Anlagen", 0);

    MailSendCommandExtensionContext context = new MailSendCommandExtensionContext();
    // Both content fields start with the same MsgText; sendMail mails the image-replaced variant
    // but returns the plain one.
    context.setContent( (String) get("MsgText") );
    context.setContentWithReplacedImageReferences( (String) get("MsgText") );

    List<String> attachmentPaths = new ArrayList<>();
    List<String> attachmentFileNames = new ArrayList<>();
    List<Date> attachmentLastmodifies = new ArrayList<>();

    for( int index = 0; index < attachmentCount; index++ )
    {
      String fileDisplayName = (String)get( "Filename" + index );
      // A display name already in the list is replaced by a unique variant from UtilityFunctions,
      // so the three lists stay aligned by index.
      if ( attachmentFileNames.contains( fileDisplayName )) {
        attachmentFileNames.add( UtilityFunctions.getUniqueFileName( fileDisplayName, attachmentFileNames ) );
      } else {
        attachmentFileNames.add( fileDisplayName );
      }
      attachmentPaths.add( (String)get( "Attachment" + index ));
      // Each index needs a Long value under AttachmentLastModified; a missing value fails with a
      // NullPointerException, and any other type fails with a ClassCastException.
      attachmentLastmodifies.add( new Date( ((Long)get( "AttachmentLastModified" + index )).longValue() ));
    }

    context.setAttachmentPaths( attachmentPaths );
    context.setAttachmentFileNames( attachmentFileNames );
    context.setAttachmentLastmodifies( attachmentLastmodifies );

    return context;
  }

  /**
   * Only executeQuery is supported by this command.
   */
  @Override
  public boolean execute() throws SQLException
  {
    throw new SQLException("not supported");
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    throw new SQLException("not supported");
  }

}
