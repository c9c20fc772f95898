/*
 * Reads tickets, their rea steps, bundle relations and step texts from the help desk SQL tables
 * and turns the rows into value objects. Each public method opens its own connection from the
 * ConnectionFactory, runs one or a few queries, and turns any SQLException into a
 * PersistenceException with SQL_EXECUTION_ERROR. Tickets are read in loadTickets. It joins the
 * ticket, bundle, user, resource and binary-details tables, then fills fields and attributes from
 * columns, then from the JSON details blob, and last from defaults. The field and attribute
 * registries given to init are shared by the SELECT column list and the row parsing, so init has
 * to run before any ticket or rea step is read. Rea steps are built by
 * createReaStepVoFromResultSet from a shared query prefix plus a WHERE clause that each method
 * adds.
 */
package com.inet.helpdesk.ticketmanager.dao;

import com.inet.config.ConfigurationManager;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPersistenceUnit;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.TicketEmailSenderInformationCreator;
import com.inet.helpdesk.ticketmanager.internal.util.PerformanceCheck;
import com.inet.helpdesk.ticketmanager.model.RegisteredTicketFieldsContainer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class TicketReadDAOImpl implements TicketReadDAO {

  /**
   * Gives a fresh connection for every query. Each method closes what it opens through
   * try-with-resources, so no connection is held between calls.
   */
  private final ConnectionFactory connectionFactory;
  /**
   * Field registry set by init. It is read both when the SELECT column list is built and when rows
   * are parsed, so both sides see the same registered fields.
   */
  private RegisteredTicketFieldsContainer registeredFields;
  /**
   * Read-only view of the registered ticket attributes, null until init. Each ticket row walks it
   * three times: for tblBuendel columns, for defaults and for generated values.
   */
  private List<TicketAttribute> ticketAttributes;
  /**
   * Read-only view of the registered rea step attributes. It fills defaults for attributes that no
   * column supplied.
   */
  private List<ReaStepAttribute> reaStepAttributes;

  /**
   * A null factory fails here at construction, not later at the first query.
   */
  public TicketReadDAOImpl(ConnectionFactory connectionFactory) {
    if (connectionFactory == null) {
      throw new IllegalArgumentException("connection factory must not be null");
    }
    this.connectionFactory = connectionFactory;
  }

  /**
   * Must be called before any ticket or rea step is read, because those paths use registeredFields
   * and both attribute lists. The lists are wrapped in unmodifiable views, not copied, so later
   * changes the caller makes to them show through.
   */
  public void init(@Nonnull List<TicketField> ticketFields, @Nonnull List<TicketAttribute> ticketAttributes, @Nonnull List<ReaStepField> reaStepFields, @Nonnull List<ReaStepAttribute> reaStepAttributes) {
    // The container is built once here. The base, additional and all-field lists and the rea step
    // field lists used later all come from it.
    this.registeredFields = new RegisteredTicketFieldsContainer(ticketFields, reaStepFields);
    this.ticketAttributes = Collections.unmodifiableList(ticketAttributes);
    this.reaStepAttributes = Collections.unmodifiableList(reaStepAttributes);
  }

  /**
   * Returns EmailIn, EmailAn and EmailCC of every rea step in the same bundle as the given ticket.
   * The ticket row supplies BunID, and steps are matched on their BunID rather than OrgBunID, so a
   * sub ticket also gets the steps of its bundle. An unknown ticket ID gives an empty list.
   */
  @Override
  /*
   * The SQL-statement is fixed. Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL is fixed")
  public List<ReaStepEmailAddresses> getAllReaStepEmailAddresses(final int ticketID) {
    try (Connection con = connectionFactory.getConnection()) {
      final String sqlSelectPart = "SELECT EmailIn, EmailAn, EmailCC FROM tblRealisierung, tblBuendel, tblAuftraege";
      final String sqlWherePart = " WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblRealisierung.BunID";
      final String SQL_GET_REASTEPSRECEIVERS_FOR_AUFID = sqlSelectPart + sqlWherePart;
      List<ReaStepEmailAddresses> receivers = new ArrayList<ReaStepEmailAddresses>();
      try (PreparedStatement pst = con.prepareStatement(SQL_GET_REASTEPSRECEIVERS_FOR_AUFID)) {
        pst.setInt(1, ticketID);
        try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pst)) {
          while (rs.next()) {
            receivers.add(createReaStepEmailAddressesFromResultSet(rs));
          }
        }
      }
      return receivers;
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  // get currently logged in UserAccount and throw an exception when there is no logged in user
  private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if (account == null) {
      // The IllegalStateException is wrapped so the failure surfaces as the declared checked
      // ServerDataException.
      throw new ServerDataException(new IllegalStateException("No user is logged in."));
    }
    return account;
  }

  @Override
  public List<TicketEmailSenderInformation> getSenderInformationForTicket(final int ticketID) throws ServerDataException {
    // The ticket is fetched through the system reader of TicketManager, not through this DAO's
    // getTicket.
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
    // An unknown ticket returns an empty list before the user lookup. So the no-user exception can
    // only arise for tickets that exist.
    if (ticket == null) {
      return new ArrayList<>();
    }
    UserAccount userAccount = getCurrentUserAccountOrThrow();
    GUID resourceID = ticket.getResourceID();
    Integer categoryID = ticket.getCategoryID();
    String requestMailAccount = ticket.getEmailEingang();
    return TicketEmailSenderInformationCreator.getSenderInformation(userAccount, resourceID, categoryID, requestMailAccount);
  }

  /**
   * Reads the three address columns by name. Any of them may be null and is passed on unchanged.
   */
  private ReaStepEmailAddresses createReaStepEmailAddressesFromResultSet(final ResultSet rs) throws SQLException {
    String emailIn = rs.getString("EmailIn");
    String emailAn = rs.getString("EmailAn");
    String emailCC = rs.getString("EmailCC");
    return new ReaStepEmailAddresses(emailIn, emailAn, emailCC);
  }

  @Override
  public List<TicketVOSingle> getTicketsInBundle(int bundleID, boolean includeMasterTicket) {
    // Loads each bundle member with its own getTicket call, so a bundle of n tickets costs one ID
    // query plus n ticket queries. IDs whose ticket comes back null are dropped. The order from
    // getIdsOfTicketsInBundle is kept.
    try {
      List<TicketVOSingle> bundleTickets = new ArrayList<>();

      for (int ticketID : getIdsOfTicketsInBundle(bundleID, includeMasterTicket)) {
        TicketVOSingle ticket = getTicket(ticketID);
        if (ticket != null) {
          bundleTickets.add(ticket);
        }
      }
      return bundleTickets;
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

  }

  /**
   * Queries only sub tickets, since AufID <> BunID excludes the master row, and adds the master in
   * front when asked. The master is added only if at least one sub ticket exists, so a standalone
   * ticket gives an empty list even when the flag is true. Example: bundle 10 with tickets 10, 11
   * and 12 gives [10, 11, 12] with the flag and [11, 12] without it. Sub ticket order is whatever
   * the query returns, as there is no ORDER BY.
   */
  private List<Integer> getIdsOfTicketsInBundle(int bundleID, boolean includeMasterTicketID) throws SQLException {
    List<Integer> ticketIDs = new ArrayList<>();
    try (Connection con = connectionFactory.getConnection();
            PreparedStatement pstm
            = con.prepareStatement("SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> ?")) {
      pstm.setInt(1, bundleID);
      // The bundle ID is also the master's ticket ID, which is why it is bound to both
      // placeholders.
      pstm.setInt(2, bundleID);
      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          int aufID = rs.getInt(1);
          ticketIDs.add(aufID);
        }
      }
    }
    if (includeMasterTicketID && !ticketIDs.isEmpty()) {
      ticketIDs.add(0, bundleID);
    }
    return ticketIDs;
  }

  @Override
  public List<Integer> getTicketIDsForBundleID(int bundleID) {
    // Unlike getIdsOfTicketsInBundle, this includes the master even when the bundle has no sub
    // tickets. Example: rows 11, 10, 12 for bundle 10 come out as [10, 11, 12], and a lone ticket
    // 5 gives [5].
    try (Connection con = connectionFactory.getConnection();
            PreparedStatement pstm
            = con.prepareStatement("SELECT AufID FROM tblAuftraege WHERE BunID = ?")) {
      pstm.setInt(1, bundleID);
      List<Integer> ticketIDs = new ArrayList<>();
      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          int aufID = rs.getInt(1);
          // The master row, whose AufID equals the bundle ID, is moved to the front wherever the
          // database returned it.
          if (bundleID == aufID) {
            ticketIDs.add(0, aufID);
          } else {
            ticketIDs.add(aufID);
          }
        }
      }
      return ticketIDs;
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Builds one SELECT over the joined ticket tables and appends whereAufIDCondition word for word
   * after auf.AufID, e.g. " = ?" from getTicket or " IN (1,2,3)" from getTickets. id is bound only
   * when the condition has a placeholder, so batch callers pass -1. Rows that fail field
   * validation are logged and skipped while the rest still load. An SQLException aborts the whole
   * call. Without ORDER BY, rows come in database order.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private List<TicketVOSingle> loadTickets(String whereAufIDCondition, int id) {
    // Starts the timing that is closed by the PerformanceCheck phases after the query and after
    // each row.
    PerformanceCheck.GETTICKETS.get().beginPhase();

    //JOINS
    String join_tblAuf_with_tblBun = "tblAuftraege auf INNER JOIN tblBuendel bun ON auf.AufID = bun.BunID";
    // The bundle row is joined INNER on BunID equal to the ticket's own AufID, so a ticket without
    // such a tblBuendel row is not returned. Users are LEFT JOINed three times under separate
    // aliases for owner, last editor and last changer, so a missing user gives a null UUID instead
    // of dropping the ticket.
    String join_with_tblUser = join_tblAuf_with_tblBun + " "
            + "LEFT JOIN tblUser userOwner ON userOwner.UsrID = auf.UsrID "
            + " LEFT JOIN tblUser userLastEditor ON userLastEditor.UsrID = bun.LastEditorID "
            + " LEFT JOIN tblUser userLastChanged ON userLastChanged.UsrID = bun.LastChangedByID "
            + " LEFT JOIN tblRessourcen res ON res.ResID = auf.ResID ";
    // Only the binary entry with DataKey 'ticketdetails' is joined. Tickets without one still
    // appear, with a null Data column.
    String join_all_tables = String.format("(%s) LEFT JOIN tblTicketBinary ON auf.AufID = tblTicketBinary.TicketID AND DataKey = '%s'", join_with_tblUser, "ticketdetails");

    // COLUMNS
    String columnsAuf = "auf.AufID, auf.DeadlineZeit, auf.ResID, auf.ItiID, auf.KlaID, auf.PriID, auf.DerBetreff, "
            + "auf.spezFeld, auf.BetID, auf.AnfReaID, auf.AutorisierenReaID, auf.BunID, auf.EmailEingang, auf.WFID, auf.WFStartDate, auf.AutoEscalated";
    String columnsBun = "bun.Anlagen, bun.Status, bun.SollZeit, bun.AnfrageDatum, bun.SummeZeit, "
            + "bun.BearbeitungsDatum, bun.WiedervorlageDatum, bun.TerminVereinbarung, bun.CloseDate, "
            + "bun.subAuftraege, bun.BunFeld1, bun.BunFeld2, bun.BunFeld3, "
            + "bun.BunFeld4, bun.BunFeld5, bun.BunFeld6, bun.BunFeld7, bun.Anmerkung";

    // Ends with ", " when not empty, and is empty when no registered field or attribute lives in
    // tblBuendel. Either way it fits directly before tblTicketBinary.Data in the format string
    // below.
    String columnsDynamicFields = getAdditionalFieldColumnsForSelect();

    // tickets with status -200 are only loaded if the knowledgebase plugin is loaded
    String kbArticle = "";
    // Without the knowledgebase plugin, the status filter goes in front of the AufID condition
    // with a trailing AND. With the plugin loaded, the WHERE clause starts directly with
    // auf.AufID.
    if (!ServerPluginManager.getInstance().isPluginLoaded("knowledgebase")) {
      kbArticle = "bun.Status <> -200 AND ";
    }
    // For getTicket without the plugin, the WHERE part becomes "bun.Status <> -200 AND  auf.AufID
    // = ?".
    String sql = String.format("SELECT %s, %s, %s tblTicketBinary.Data, userOwner.UserUUID ownerUUID, userLastEditor.UserUUID lastEditorUUID, userLastChanged.UserUUID lastChangedByUUID, res.GroupUUID resUUID "
            + "FROM (%s) WHERE %s auf.AufID %s", columnsAuf, columnsBun, columnsDynamicFields, join_all_tables, kbArticle, whereAufIDCondition);
    List<TicketVOSingle> result = new ArrayList<>();
    // Connection, statement and result set are closed together when the loop ends or throws.
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);
            ResultSet rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
              // The parameter is bound inside the callback given to DatabaseTransactionUtils. So
              // it is set each time the utility calls the callback, right before executeQuery.
              if (whereAufIDCondition.contains("?")) {
                pstm.setInt(1, id);
              }
              return pstm.executeQuery();
            });) {
      PerformanceCheck.GETTICKETS.get().finishPhase("ExecuteQuery");
      while (rs.next()) {
        int ticketID = rs.getInt("AufID");
        // Try block for each row: a FieldValidationException from any put below skips only this
        // ticket, and the loop goes on with the next row.
        try {
          MutableTicketAttributes attributes = new MutableTicketAttributes();
          MutableTicketData data = new MutableTicketData();

          // A NULL deadline leaves the field unset here. The default pass further down fills it if
          // the field is registered.
          Timestamp timestamp = rs.getTimestamp("DeadlineZeit");
          if (timestamp != null) {
            data.put(Tickets.FIELD_DEADLINE, timestamp.getTime());
          }

          // No resource GUID is stored when the resource join found no group UUID.
          String resUUID = rs.getString("resUUID");
          if (!StringFunctions.isEmpty(resUUID)) {
            data.put(Tickets.FIELD_RESOURCE_GUID, GUID.valueOf(resUUID));
          }

          attributes.put(Tickets.ATTRIBUTE_STATUS_ID, rs.getInt("Status"));

          // Target times of 0 or below count as absent and are left to the default pass.
          int targetTime = rs.getInt("SollZeit");
          if (targetTime > 0) {
            data.put(Tickets.FIELD_TARGET_TIME, targetTime);
          }

          // getInt returns 0 for SQL NULL, so only wasNull tells a missing value apart from an ID
          // of 0. Missing ITIL and classification IDs fall back to their field defaults, each with
          // a warning.
          Integer itilID = rs.getInt("ItiID");
          if (rs.wasNull()) {
            HDLogger.warn(String.format("[TicketReadDAO] Default itilID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
            itilID = Tickets.FIELD_ITIL_ID.getDefaultValue();
          }
          data.put(Tickets.FIELD_ITIL_ID, itilID);

          Integer classificationID = rs.getInt("KlaID");
          if (rs.wasNull()) {
            HDLogger.warn(String.format("[TicketReadDAO] Default classificationID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
            classificationID = Tickets.FIELD_CLASSIFICATION_ID.getDefaultValue();
          }
          data.put(Tickets.FIELD_CLASSIFICATION_ID, classificationID);

          // Unlike the two IDs above, priority takes its fallback from DefaultValueManagerImpl
          // rather than from the field definition.
          Integer priorityID = rs.getInt("PriID");
          if (rs.wasNull()) {
            HDLogger.warn(String.format("[TicketReadDAO] Default priorityID will be used for ticket with ID=\"%d\" because its original value is missing.", ticketID));
            priorityID = DefaultValueManagerImpl.getInstance().getPriorityDefault();
          }
          data.put(Tickets.FIELD_PRIORITY_ID, priorityID);

          data.putValidOrDefaultValue(Tickets.FIELD_SUBJECT, rs.getString("DerBetreff"));

          data.putValidOrDefaultValue(Tickets.FIELD_IDENTIFIER, rs.getString("spezFeld"));

          data.putValidOrDefaultValue(Tickets.FIELD_CATEGORY_ID, rs.getInt("BetID"));

          // Dates are stored as epoch milliseconds, and NULL dates are passed on as null.
          Date date = rs.getTimestamp("WiedervorlageDatum");
          data.putValidOrDefaultValue(Tickets.FIELD_WIEDERVORLAGEDATE, date == null ? null : date.getTime());

          Date termin = rs.getTimestamp("TerminVereinbarung");
          data.putValidOrDefaultValue(Tickets.FIELD_TERMINVEREINBARUNG, termin == null ? null : termin.getTime());

          Date wfStartDate = rs.getTimestamp("WFStartDate");
          attributes.putValidOrDefaultValue(Tickets.ATTRIBUTE_WORKFLOW_START_DATE, wfStartDate == null ? null : wfStartDate.getTime());

          Date closeDate = rs.getTimestamp("CloseDate");
          attributes.putValidOrDefaultValue(Tickets.ATTRIBUTE_CLOSE_DATE, closeDate == null ? null : closeDate.getTime());

          attributes.put(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, rs.getInt("AnfReaID"));

          // null is valid for AutorisierenReaID
          Integer reaID = rs.getInt("AutorisierenReaID");
          // Without this reset, a NULL dispatching step would be stored as step ID 0.
          if (rs.wasNull()) {
            reaID = null;
          }
          attributes.put(Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, reaID);

          attributes.put(Tickets.ATTRIBUTE_ATTACHMENTS, rs.getBoolean("Anlagen"));

          // A missing inquiry date is replaced by the time of loading, so two loads of the same
          // row can give different values.
          Timestamp inquiryDate = rs.getTimestamp("AnfrageDatum");
          if (inquiryDate == null) {
            HDLogger.warn(String.format("[TicketReadDAO] Current time will be used as inquiry date of ticket with ID=\"%d\" because its original value is missing.", ticketID));
            inquiryDate = new Timestamp(System.currentTimeMillis());
          }
          attributes.put(Tickets.ATTRIBUTE_INQUIRY_DATE, inquiryDate.getTime());

          attributes.put(Tickets.ATTRIBUTE_EMAIL_EINGANG, rs.getString("EmailEingang"));

          int workFlowID = rs.getInt("WFID");

          // A workflow ID of 0 or below is left out, so the default pass supplies the attribute.
          if (workFlowID > 0) {
            attributes.put(Tickets.ATTRIBUTE_WORKFLOW_ID, workFlowID);
          }

          // Sums of 0 or below are left out and handled by the default pass.
          int sumTimes = rs.getInt("SummeZeit");
          if (sumTimes > 0) {
            attributes.put(Tickets.ATTRIBUTE_SUM_TIME, sumTimes);
          }

          // Same fallback as the inquiry date: the current time, with a warning.
          Timestamp lastModifiedDate = rs.getTimestamp("BearbeitungsDatum");
          if (lastModifiedDate == null) {
            HDLogger.warn("[TicketReadDAO] Column value BearbeitungsDatum is missing! Current time will be used instead.");
            lastModifiedDate = new Timestamp(System.currentTimeMillis());
          }
          long lastModified = lastModifiedDate.getTime();
          attributes.put(Tickets.ATTRIBUTE_LAST_CHANGED, lastModified);

          // The bundle ID is set for a sub ticket, whose BunID differs from its own ID, and for a
          // master with subAuftraege above 0. It is null for a standalone ticket. Example: ticket
          // 11 with BunID 10 gives 10. Ticket 10 with BunID 10 and subAuftraege 2 gives 10. Ticket
          // 5 with BunID 5 and subAuftraege 0 gives null.
          int bunID = rs.getInt("BunID");
          boolean isSubInBundle = ticketID != bunID;
          boolean hasSubTickets = rs.getInt("subAuftraege") > 0;
          boolean isMasterInBundle = !isSubInBundle && hasSubTickets;
          Integer bundleID = isSubInBundle || isMasterInBundle ? bunID : null;
          attributes.put(Tickets.ATTRIBUTE_BUNDLE_ID, bundleID);

          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_1, rs.getString("BunFeld1"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_2, rs.getString("BunFeld2"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_3, rs.getString("BunFeld3"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_4, rs.getString("BunFeld4"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_5, rs.getString("BunFeld5"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_6, rs.getString("BunFeld6"));
          data.putValidOrDefaultValue(Tickets.FIELD_CUSTOM_7, rs.getString("BunFeld7"));
          data.putValidOrDefaultValue(Tickets.FIELD_ANNOTATION, rs.getString("Anmerkung"));

          // null is valid for owner, last editor and last changed by
          String ticketOwner = rs.getString("ownerUUID");
          if (ticketOwner != null) {
            data.put(Tickets.FIELD_OWNER_GUID, GUID.valueOf(ticketOwner));
          }

          String lastEditor = rs.getString("lastEditorUUID");
          if (lastEditor != null) {
            attributes.put(Tickets.ATTRIBUTE_LAST_EDITOR_GUID, GUID.valueOf(lastEditor));
          }
          String lastChangedBy = rs.getString("lastChangedByUUID");
          if (lastChangedBy != null) {
            attributes.put(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, GUID.valueOf(lastChangedBy));
          }

          boolean autoEscalated = rs.getBoolean("AutoEscalated");
          attributes.put(Tickets.ATTRIBUTE_AUTOESCALATED, autoEscalated);

          //parsing base fields:
          for (TicketField<Object> field : registeredFields.getBaseFields()) {
            // Only base fields stored in tblBuendel are read here.
            // getAdditionalFieldColumnsForSelect put exactly those columns into the SELECT, so
            // both places must apply the same TBLBUENDEL test, or getObject would name a column
            // that is not selected. Values are read by bare column name, although they are
            // selected as bun.<column>.
            StorageLocationInfo<Object> storageLocationInfo = field.getStorageLocationInfo();
            if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(storageLocationInfo.getTable())) {
              Object value = rs.getObject(storageLocationInfo.getColumnName());
              value = storageLocationInfo.convertStoredValueToDesiredType(value, field.getValueType());
              data.putValidOrDefaultValue(field, value);

            }
          }

          //parsing base attributes
          for (TicketAttribute<Object> att : this.ticketAttributes) {
            // Same column-driven pass for the registered attributes, with the same tie to the
            // SELECT list.
            StorageLocationInfo<Object> storageLocationInfo = att.getStorageLocationInfo();
            if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(storageLocationInfo.getTable())) {
              Object value = rs.getObject(storageLocationInfo.getColumnName());
              value = storageLocationInfo.convertStoredValueToDesiredType(value, att.getValueType());
              attributes.putValidOrDefaultValue(att, value);
            }
          }

          TicketPersistenceUnit details;
          try {
            // Data comes from the LEFT JOIN on tblTicketBinary. Null means the ticket has no
            // details entry and is logged only at debug level. JSON that cannot be read is logged
            // as a warning. In both cases loading goes on with a replacement unit.
            InputStream inputStream = rs.getBinaryStream("Data");
            if (inputStream == null) {
              HDLogger.debug("[TicketReadDAO] Missing details of ticket with ID: " + ticketID + ". Default values will be used instead.");
              details = TicketPersistenceUnit.createReplacementForCorruptedData();
            } else {
              details = new Json().fromJson(inputStream, TicketPersistenceUnit.class);
            }
          } catch (JsonException | IOException ex) {
            String msg = "[TicketReadDAO] Could not read details of ticket with ID: " + ticketID + ". Default values will be used instead.";
            HDLogger.warn(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
            details = TicketPersistenceUnit.createReplacementForCorruptedData();
          }

          // The details map holds one JSON string per field key. Each is decoded with the value
          // type of the registered field.
          HashMap<String, String> persistedAdditionalFields = details.getFields();

          // get all additional fields from the details:
          for (TicketField<Object> field : this.registeredFields.getAdditionalFields()) {
            String fieldKey = field.getKey();
            // Keys in the blob that match no registered additional field are ignored. Registered
            // fields missing from the blob are left for the default pass.
            if (persistedAdditionalFields.containsKey(fieldKey)) {
              String jsonData = persistedAdditionalFields.get(fieldKey);
              try {
                Object value = new Json().fromJson(jsonData, field.getValueType());
                data.putValidOrDefaultValue(field, value);
              } catch (JsonException ex) {
                String msg = String.format("[TicketReadDAO] Could not deserialize value of field \"%s\" defined for ticket with ID \"%d\". Default value will be used instead.", fieldKey, ticketID);
                HDLogger.warn(msg);
                HDLogger.warn(ex);
              }
            }
          }

          // add default values:
          for (TicketAttribute<Object> att : this.ticketAttributes) {
            // Defaults go only where nothing was set yet, so they never overwrite values read from
            // columns or details.
            if (!attributes.containsAttribute(att)) {
              attributes.put(att, att.getDefaultValue());
            }
          }
          for (TicketField<Object> field : this.registeredFields.getAllFields()) {
            // Covers all registered fields, base and additional alike.
            if (!data.containsKey(field)) {
              data.put(field, field.getDefaultValue());
            }
          }
          for (TicketAttribute<Object> att : this.ticketAttributes) {
            // Generated attributes are computed last from the ticket ID. They replace whatever the
            // row or the defaults put in.
            if (att instanceof GeneratedTicketAttribute) {
              Object v = ((GeneratedTicketAttribute) att).getValueFor(ticketID);
              attributes.put(att, v);
            }
          }
          result.add(TicketVOSingle.create(ticketID, attributes, data));
        } catch (FieldValidationException ex) {
          String msg = String.format("[TicketReadDAO] Ticket with ID=\"%d\" could not be loaded due to corrupted data.", ticketID);
          HDLogger.error(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
        }
        // Runs once per row, including rows skipped after a validation error.
        PerformanceCheck.GETTICKETS.get().finishPhase("Fields");
      }
      return result;
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Lists each base field and each attribute whose storage is a tblBuendel column, in the form
   * "bun.<column>, ". Example: two such entries in columns A and B give "bun.A, bun.B, ". The
   * loops in loadTickets read exactly these columns back, so any change to the TBLBUENDEL test
   * must be made there too.
   */
  private String getAdditionalFieldColumnsForSelect() {
    StringBuilder builder = new StringBuilder();
    Consumer<StorageLocationInfo<Object>> appendColumnName = (StorageLocationInfo<Object> storageLocationInfo) -> {
      if (storageLocationInfo != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(storageLocationInfo.getTable())) {
        builder.append("bun.").append(storageLocationInfo.getColumnName()).append(", ");
      }
    };
    this.registeredFields.getBaseFields().stream().forEach((field) -> {
      appendColumnName.accept(field.getStorageLocationInfo());
    });
    this.ticketAttributes.stream().forEach((att) -> {
      appendColumnName.accept(att.getStorageLocationInfo());
    });
    return builder.toString();
  }

  @Override
  public TicketVOSingle getTicket(int ticketID) {

    // Returns null when the ID does not exist, when the knowledgebase status filter hides the
    // ticket, or when its row failed validation. All three leave the list empty.
    String whereAufIdPart = " = ?";

    List<TicketVOSingle> tickets = loadTickets(whereAufIdPart, ticketID);
    if (tickets.isEmpty()) {
      return null;
    }
    return tickets.get(0);
  }

  @Override
  public int getReaStepCountForTicket(int ticketId) {
    // COUNT always returns one row, so rs.next() is not checked, and a ticket with no steps gives
    // 0. Steps are matched on OrgBunID, unlike getAllReaStepEmailAddresses, which matches by
    // bundle.
    String sql = "SELECT COUNT(ReaID) FROM tblRealisierung WHERE OrgBunID = ?";
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setInt(1, ticketId);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        rs.next();
        return rs.getInt(1);
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  @Override
  public List<Integer> getReaStepIDsForTicket(int ticketId) {
    // Same OrgBunID filter as the count. IDs come in database order, as there is no ORDER BY.
    List<Integer> result = new ArrayList<>();
    String sql = "SELECT ReaID FROM tblRealisierung WHERE OrgBunID = ?";
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);) {
      pstm.setInt(1, ticketId);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        while (rs.next()) {
          result.add(rs.getInt(1));
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  /*
   * The where part of the SQL-statement is fixed since the conditions are typed.
   * Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  @Override
  public List<ReaStepVO> getReaStepsForTicket(int ticketId) {
    // Builds the full ReaStepVO for every step whose OrgBunID is the ticket. The shared prefix
    // ends right after the tblReaStepBinary join, so the WHERE clause is appended directly.
    List<ReaStepVO> result = new ArrayList<>();
    String sql = createQueryForReaStepWithoutWherePart();
    final String wherePart = "WHERE OrgBunID = ?";
    sql += wherePart;
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);) {
      pstm.setInt(1, ticketId);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        while (rs.next()) {
          ReaStepVO reaStep = createReaStepVoFromResultSet(rs);
          result.add(reaStep);
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  /**
   * if tblAuftraege.AnfReaID is set -> get Auftrag or was from tblAuftraege if it has no content get was from
   * tblRealisierung
   *
   * @param ticketId
   * @return a map of reastepIDs/ReaStepTextVOs
   */
  @Override
  /*
   * The where part of the SQL-statement is fixed since the conditions are typed.
   * Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public Map<Integer, ReaStepTextVO> getReaStepTextsForTicket(int ticketId) {
    // The RIGHT JOIN from tblAuftraege returns every step of the ticket, whether or not a ticket
    // names it as its initial step (AnfReaID). For such an initial step, the ticket's Auftrag text
    // wins. Otherwise, or when Auftrag is NULL, the step's own was text is used.
    Map<Integer, ReaStepTextVO> result = new HashMap<>();
    String sqlSelectPart = "SELECT ReaID, was, Auftrag, tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblAuftraege";
    String sqlJoinPart = " RIGHT JOIN tblRealisierung ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE OrgBunID = ?";
    String sql = sqlSelectPart + sqlJoinPart;
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);) {
      pstm.setInt(1, ticketId);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        while (rs.next()) {
          int stepID = rs.getInt("ReaID");
          String text = rs.getString("Auftrag");
          if (text == null) {
            text = rs.getString("was");
          }
          // getInt reads a NULL flag as 0, so a step without a joined ticket depends only on its
          // own ishtml. Either flag set marks the text as HTML. Example: aih 0 and rih 1 gives
          // HTML.
          boolean htmlContent = rs.getInt("aih") != 0 || rs.getInt("rih") != 0;
          // Keyed by ReaID, so a later row with the same ID would replace the earlier one.
          result.put(stepID, ReaStepTextVO.of(text, htmlContent));
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public List<ReaStepTextVO> getReaStepTexts(List<Integer> reaStepIDs) {
    // The IDs are written into the SQL as comma-separated integers, e.g. [4, 9] gives "IN (4,9)".
    // Texts come back in database order without their IDs. IDs with no step produce no entry, so
    // the list can be shorter than the input. Text and HTML choice follow the same rules as
    // getReaStepTextsForTicket.
    List<ReaStepTextVO> result = new ArrayList<>();
    String sqlSelectPart = "SELECT ReaID, was, Auftrag, tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblRealisierung";
    String sqlJoinPart = " LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID IN (" + reaStepIDs.stream().map(id -> id.toString()).collect(Collectors.joining(",")) + ")";
    String sql = sqlSelectPart + sqlJoinPart;
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);
            ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm);) {

      while (rs.next()) {
        String text = rs.getString("Auftrag");
        if (null == text) {
          text = rs.getString("was");
        }
        boolean htmlContent = rs.getInt("aih") != 0 || rs.getInt("rih") != 0;
        ReaStepTextVO reastep = ReaStepTextVO.of(text, htmlContent);
        result.add(reastep);
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  @Override
  /*
   * The where part of the SQL-statement is fixed since the condition is typed.
   * Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public ReaStepTextVO getReaStepText(int reaStepId) {
    // Single-step form of the same text rule. It returns null for an unknown step ID.
    String sqlSelectPart = "SELECT was, Auftrag, tblAuftraege.ishtml AS aih, tblRealisierung.ishtml AS rih FROM tblRealisierung";
    String sqlJoinPart = " LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?";
    String sql = sqlSelectPart + sqlJoinPart;
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setInt(1, reaStepId);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        if (rs.next()) {
          String text = rs.getString("Auftrag");
          if (text == null) {
            text = rs.getString("was");
          }
          boolean htmlContent = rs.getInt("aih") != 0 || rs.getInt("rih") != 0;
          return ReaStepTextVO.of(text, htmlContent);
        } else {
          return null;
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  @Override
  public List<TicketVOSingle> getTickets(Collection<Integer> ticketIds) {
    // A null collection or a null element fails before any query runs.
    if (ticketIds == null) {
      throw new IllegalArgumentException("list of ticket IDs must not be null");
    }
    if (ticketIds.contains(null)) {
      throw new IllegalArgumentException("list of ticket IDs must not contain null");
    }

    // Batches are cut from this copy, so the caller's collection is left untouched.
    List<Integer> remaining = new ArrayList<>(ticketIds);
    List<TicketVOSingle> result = new ArrayList<>(ticketIds.size());

    while (!remaining.isEmpty()) {

      // Batches of at most 1000 IDs keep each IN list bounded. toLoad is a subList view, so
      // clearing it below removes the batch from remaining, and that is what moves the loop
      // forward. Example: 2500 IDs run as batches of 1000, 1000 and 500.
      final List<Integer> toLoad = remaining.subList(0, Math.min(remaining.size(), 1000));

      String whereAUfIdCondition = " IN (" + toLoad.stream().map(id -> id.toString()).collect(Collectors.joining(",")) + ")";
      // -1 is passed because the IN condition has no placeholder, so loadTickets never binds it.
      // Unknown or skipped IDs are simply missing, so the result can be shorter than the input.
      // Within each batch, tickets come in database order.
      List<TicketVOSingle> loadedTickets = loadTickets(whereAUfIdCondition, -1);
      result.addAll(loadedTickets);
      // The size is taken before clear(), which would drop it to 0.
      int amount = toLoad.size();
      toLoad.clear();
      PerformanceCheck.GETTICKETS.get().finishPhase("DAO: getTickets amount:" + amount);
    }

    return result;
  }

  @Override
  /*
   * The where part of the SQL-statement is fixed since the conditions are typed.
   * Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public List<Integer> getITILSlaves(int masterTicketID) {
    // Returns the bundle IDs of the slaves linked to the master in tblItilLinks. It keeps only
    // those whose bundle status lies strictly between 99 and 300 and whose ticket row has Master =
    // 1. The master ID is an int formatted with %d, so only a number goes into the SQL text.
    List<Integer> slaveIDs = new ArrayList<>();
    String sqlSelectPart = "SELECT tblBuendel.BunID FROM tblAuftraege, tblBuendel, tblItilLinks";
    String sqlWherePartOne = String.format(" WHERE tblItilLinks.MasterAufID = %d AND tblBuendel.BunID = tblItilLinks.SlaveAufID", masterTicketID);
    final String sqlWherePartTwo = " AND tblBuendel.Status > 99 AND tblBuendel.Status < 300 "
            + "AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.Master = 1";
    String sql = sqlSelectPart + sqlWherePartOne + sqlWherePartTwo;
    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement stm = con.prepareStatement(sql);
            ResultSet rs = executeQueryWithToleranceOfTransientExceptions(stm);) {
      while (rs.next()) {
        slaveIDs.add(rs.getInt(1));
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return slaveIDs;
  }

  @Override
  public Iterator<Integer> getTicketIdIterator() {
    // ResultSetIterator gets the MIN/MAX query and a range query with two placeholders. The mapper
    // turns each row into its AufID.
    String minMaxSQL = "SELECT MIN(AufID), MAX(AufID) FROM tblAuftraege";
    String sql = "SELECT AufID FROM tblAuftraege WHERE AufID BETWEEN ? AND ? ORDER BY AufID";
    return ResultSetIterator.create(connectionFactory,
            minMaxSQL,
            sql,
            rs -> rs.getInt(1));
  }

  @Override
  public Iterator<SlaveInfo> getSlaveInfoIterator() {
    // Returns only sub tickets, where AufID differs from BunID. Owner and resource GUIDs come from
    // the master m, found through a.BunID. The LEFT OUTER JOINs give null GUIDs when the master
    // has no user or resource.
    String minMaxSQL = "SELECT MIN(AufID),MAX(AufID) FROM tblAuftraege";
    String sql = "SELECT a.AufID, a.BunID, UserUUID, GroupUUID FROM "
            + "((tblAuftraege a INNER JOIN tblAuftraege m ON a.BunID = m.AufID) "
            + "LEFT OUTER JOIN tblRessourcen r on m.ResID = r.ResID)"
            + " LEFT OUTER JOIN tblUser u on m.UsrID = u.UsrID WHERE a.AufID != a.BunID"
            + " AND a.AufID BETWEEN ? AND ? ORDER BY a.AufID";
    return ResultSetIterator.create(connectionFactory,
            minMaxSQL,
            sql,
            rs -> {
              int aufID = rs.getInt(1);
              int bunID = rs.getInt(2);
              String str = rs.getString(3);
              GUID ownerID = str == null ? null : GUID.valueOf(str);
              str = rs.getString(4);
              GUID resID = str == null ? null : GUID.valueOf(str);
              return new SlaveInfo(aufID, bunID, ownerID, resID);
            });
  }

  @Override
  /*
   * The where part of the SQL-statement is fixed since the condition is typed.
   * Therefor no SQL-Injections are possible here.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public
          @Nullable
          ReaStepVO getReaStep(int reaId) {
            // Returns null if no step has the ID. The filter names tblRealisierung because
            // tblReaStepBinary, joined in the prefix, also has a ReaID column.
            String sql = createQueryForReaStepWithoutWherePart();
            final String wherePart = "WHERE tblRealisierung.ReaID = ?";
            sql += wherePart;
            try (
                    Connection con = connectionFactory.getConnection();) {
              try (PreparedStatement pstm = con.prepareStatement(sql)) {
                pstm.setInt(1, reaId);
                try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
                  if (rs.next()) {
                    return createReaStepVoFromResultSet(rs);
                  } else {
                    return null;
                  }
                }
              }
            } catch (SQLException ex) {
              throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
            }
          }

  /**
   * Selects the step columns read by createReaStepVoFromResultSet, the two text length expressions
   * and the 'reastepdetails' binary Data. The LEFT JOIN to tblAuftraege supplies Auftrag for
   * textlengthAuftrag, which is NULL for steps that no ticket names as AnfReaID. Callers append
   * their WHERE clause directly after this text.
   */
  private String createQueryForReaStepWithoutWherePart() {
    String sql = "SELECT tblRealisierung.ReaID, AktID, tblRealisierung.BunID, Description, EmailAn, "
            + "EmailBCC, EmailCC, EmailIn, " + getSqlForReaStepTextLength() + ", "
            + "Stundensatz, Pauschale, OrgBunID, RessID, UserID, DisplayName, StartZeit, EndZeit, bundleVisible, "
            + "tblReaStepBinary.Data "
            + "FROM tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID "
            + String.format("LEFT JOIN tblReaStepBinary ON tblRealisierung.ReaID = tblReaStepBinary.ReaID AND DataKey = '%s'", "reastepdetails");
    return sql;
  }

  /**
   * Picks the text length expressions by the driver of the "HDS" entry in the DB_CONFIGS setting.
   * The default is length(), also used when the setting or entry is missing. The inetdae7 driver
   * uses datalength(), and inetora uses a 0/1 presence flag. createReaStepVoFromResultSet only
   * tests these values for > 0, so the flag gives the same result. The JSON is parsed on every
   * call, i.e. each time a rea step query is built.
   */
  private String getSqlForReaStepTextLength() {
    String sqlForTextLength = "length(was) as textlength, length(Auftrag) as textlengthAuftrag";
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
    if (dbConfigs != null) {
      DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
      DatabaseConfigInfo hdDb = list.get("HDS");
      if (hdDb != null && hdDb.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7) {
        sqlForTextLength = "datalength(was) as textlength, datalength(Auftrag) as textlengthAuftrag";
      }
      if (hdDb != null && hdDb.getDriver() == DatabaseConfigInfo.DatabaseType.inetora) {
        // Oracle: only 0 or 1 is selected, telling whether a text exists, not its real length
        sqlForTextLength = "(CASE WHEN was IS NULL THEN 0 ELSE 1 END) as textlength, (CASE WHEN Auftrag IS NULL THEN 0 ELSE 1 END) as textlengthAuftrag";
      }
    }
    return sqlForTextLength;
  }

  /**
   * Fills attributes and fields in this order: columns, then additional fields from the details
   * blob, then defaults for anything still missing. The order matters because the default passes
   * only fill gaps.
   */
  private ReaStepVO createReaStepVoFromResultSet(ResultSet rs) throws SQLException {

    // handle only data that is stored in db columns:
    int reaStepID = rs.getInt("ReaID");
    final Consumer<String> logWarningAboutMissingValue = name -> HDLogger.warn(String.format("[TicketReadDAO] Missing %s of rea step with ID \"%d\".", name, reaStepID));

    MutableReaStepAttributes attributes = new MutableReaStepAttributes();
    attributes.put(ReaStepVO.ATTRIBUTE_ACTION_ID, rs.getInt("AktID"));
    // A NULL AktID, BunID or OrgBunID is only logged. The 0 from getInt is still stored.
    if (rs.wasNull()) {
      logWarningAboutMissingValue.accept("AktID");
    }
    attributes.put(ReaStepVO.ATTRIBUTE_BUN_ID, rs.getInt("BunID"));
    if (rs.wasNull()) {
      logWarningAboutMissingValue.accept("BunID");
    }
    attributes.put(ReaStepVO.ATTRIBUTE_ORG_BUN_ID, rs.getInt("OrgBunID"));
    if (rs.wasNull()) {
      logWarningAboutMissingValue.accept("OrgBunID");
    }
    attributes.put(ReaStepVO.ATTRIBUTE_HOURLY_RATE, rs.getDouble("Stundensatz"));
    attributes.put(ReaStepVO.ATTRIBUTE_LUMP_SUM, rs.getDouble("Pauschale"));
    attributes.putValidOrDefaultValue(ReaStepVO.ATTRIBUTE_RES_ID, rs.getInt("RessID"));

    attributes.putValidOrDefaultValue(ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE, rs.getBoolean("bundleVisible"));

    MutableReaStepData stepData = new MutableReaStepData();
    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_DESC, rs.getString("Description"));
    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_AN, rs.getString("EmailAn"));
    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_BCC, rs.getString("EmailBCC"));
    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_CC, rs.getString("EmailCC"));
    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_EMAIL_IN, rs.getString("EmailIn"));

    // A NULL UserID gives a null user attribute. A UserID with no known account also gives null,
    // with a warning, so a missing user never drops the step.
    int userID = rs.getInt("UserID");
    if (rs.wasNull()) {
      attributes.put(ReaStepVO.ATTRIBUTE_USER_ID, null);
    } else {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
      GUID accountID;
      if (userAccount != null) {
        accountID = userAccount.getID();
      } else {
        accountID = null;
        String msg = String.format("[TicketReadDAO] Could not find account for user with ID \"%d\", which is referenced by rea step with ID \"%d\".", userID, reaStepID);
        HDLogger.warn(msg);
      }
      attributes.put(ReaStepVO.ATTRIBUTE_USER_ID, accountID);
    }

    stepData.putValidOrDefaultValue(ReaStepVO.FIELD_USER_DISPLAY_NAME, rs.getString("DisplayName"));

    Timestamp startTime = rs.getTimestamp("StartZeit");
    Timestamp endTime = rs.getTimestamp("EndZeit");
    // With both times present, a start after the end counts as corrupt and only the end time is
    // kept; otherwise the range is used. If either time is missing, a warning is logged and
    // ProcessingTime.of(0L) is stored.
    if (startTime != null && endTime != null) {
      ProcessingTime processingTime;
      if (startTime.after(endTime)) {
        // The ticket ID in the message is the step's BunID attribute read above.
        HDLogger.warn(String.format("[TicketReadDAO] Step %d of ticket %d contains corrupted time data (start is after end), now using only endTime", reaStepID, attributes.get(ReaStepVO.ATTRIBUTE_BUN_ID)));
        processingTime = ProcessingTime.of(endTime.getTime());
      } else {
        processingTime = ProcessingTime.of(startTime, endTime);
      }
      stepData.put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
    } else {
      logWarningAboutMissingValue.accept("processing time");
      stepData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(0L));
    }

    // fetch non standard fields from details 
    loadReaStepAdditionalFields(rs, reaStepID, stepData);

    // set default values for all attributes that are still missing
    for (ReaStepAttribute<Object> att : this.reaStepAttributes) {
      // Only attributes still absent get their defaults. Values put earlier stay as they are.
      if (!attributes.containsAttribute(att)) {
        attributes.put(att, att.getDefaultValue());
      }
    }

    // also set default values for missing default fields:
    for (ReaStepField<Object> field : this.registeredFields.getReaStepDefaultFields()) {
      if (!stepData.containsField(field)) {
        stepData.put(field, field.getDefaultValue());
      }
    }

    // Set after the default pass, so it always replaces any default. HAS_TEXT is true if either
    // the step's was text or the joined ticket's Auftrag text has a length above 0 by the
    // database's length expression. Example: textlength 0 and textlengthAuftrag 12 give true.
    int length = rs.getInt("textlength");
    int lengthAuftrag = rs.getInt("textlengthAuftrag");
    attributes.put(ReaStepVO.ATTRIBUTE_HAS_TEXT, length > 0 || lengthAuftrag > 0);
    return ReaStepVO.create(reaStepID, attributes, stepData);
  }

  /**
   * Works like the ticket details handling in loadTickets. A missing Data stream is logged at
   * debug level and JSON that cannot be read as a warning; both go on with a replacement unit.
   * Each registered additional step field found in the blob is decoded with its value type, and a
   * decoding failure leaves the field unset.
   */
  private void loadReaStepAdditionalFields(ResultSet rs, int reaStepId, MutableReaStepData stepData) throws SQLException {
    ReaStepPersistenceUnit details;
    try {
      InputStream inputStream = rs.getBinaryStream("Data");
      if (inputStream == null) {
        HDLogger.debug("[TicketReadDAO] Missing details of reaStep with ID: " + reaStepId + ". Default values will be used instead.");
        details = ReaStepPersistenceUnit.createReplacementForCorruptedData();
      } else {
        details = new Json().fromJson(inputStream, ReaStepPersistenceUnit.class);
      }
    } catch (JsonException | IOException ex) {
      String msg = "[TicketReadDAO] Could not read details of reaStep with ID: " + reaStepId + ". Default values will be used instead.";
      HDLogger.warn(new HelpDeskServerException(msg, ex, HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
      details = ReaStepPersistenceUnit.createReplacementForCorruptedData();
    }

    HashMap<String, String> persistedAdditionalFields = details.getFields();

    // get all additional fields from the details:
    for (ReaStepField<Object> field : this.registeredFields.getReaStepAdditionalFields()) {
      String fieldKey = field.getKey();
      if (persistedAdditionalFields.containsKey(fieldKey)) {
        String jsonData = persistedAdditionalFields.get(fieldKey);
        try {
          Object value = new Json().fromJson(jsonData, field.getValueType());
          stepData.putValidOrDefaultValue(field, value);
        } catch (JsonException ex) {
          String msg = String.format("[TicketReadDAO] Could not deserialize value of field \"%s\" defined for reaStep with ID \"%d\". Default value will be used instead.", fieldKey, reaStepId);
          HDLogger.warn(msg);
          HDLogger.warn(ex);
        }
      }
    }
  }

  @Override
  public List<Integer> findTicketBundlesInRangeOfTicketIDs(int fromID, int toID) {
    // The bounds are written into the WHERE text and BETWEEN includes both ends, so 5 to 8 covers
    // bundles 5, 6, 7 and 8. No parameter is bound.
    return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsTicketsById(fromID, toID), null);
  }

  @Override
  public List<Integer> findTicketBundlesByDate(long lastModified) {
    // The only variant with a placeholder, so lastModified is passed along to be bound. Bundles
    // last changed at or before that moment are returned.
    return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified);
  }

  @Override
  public List<Integer> findTicketBundlesMarkedAsDeleted() {
    // The status value is written into the WHERE text, so no parameter is bound.
    return findTicketBundlesBy(createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted(), null);
  }

  /*
   * Because the sql is constructed based on constants only,
   * no SQL injections are possible.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Argument sql is generated without input-strings")
  private List<Integer> findTicketBundlesBy(final String wherePartOfSqlStatement, @Nullable final Long lastModified) {
    // DISTINCT folds the one row per ticket that the join produces, so a bundle with three tickets
    // appears once. Results are sorted ascending. lastModified must be non-null exactly when the
    // WHERE part holds one placeholder, because it is bound as parameter 1.
    String sql = "SELECT DISTINCT tblBuendel.BunID FROM tblBuendel, tblAuftraege " + wherePartOfSqlStatement + " ORDER BY tblBuendel.BunID";

    try (
            Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql)) {
      if (lastModified != null) {
        pstm.setTimestamp(1, new java.sql.Timestamp(lastModified));
      }
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        List<Integer> foundTicketBundleIDs = new ArrayList<>();
        while (rs.next()) {
          foundTicketBundleIDs.add(rs.getInt(1));
        }
        return foundTicketBundleIDs;
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * This returns the WHERE part of an SQL statement, that handles the two tables tblAuftraege and tblBuendel.
   *
   * @param fromID the smallest AufID of the range
   * @param toID the biggest AufID of the range
   * @return the WHERE part of the SQL statement that handles the tables tblAuftraege and tblBuendel.
   */
  public static String createWherePartOfSqlStatementThatFindsTicketsById(final int fromID,
          final int toID) {
    // The range applies to tblBuendel.BunID, so it selects whole bundles, with both ends included.
    return String.format("WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BunID BETWEEN %d AND %d", fromID, toID);
  }

  /**
   * This returns the WHERE part of an SQL statement, that handles the two tables tblAuftraege and tblBuendel.
   *
   * @return the WHERE part of the SQL statement that handles the tables tblAuftraege and tblBuendel.
   */
  public static String createWherePartOfSqlStatementThatFindsTicketsByDate() {
    // The single ? is bound by findTicketBundlesBy from lastModified.
    return "WHERE tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.BearbeitungsDatum <= ?";
  }

  /**
   * This returns the WHERE part of an SQL statement, that handles the two tables tblAuftraege and tblBuendel.
   *
   * @return the WHERE part of the SQL statement that handles the tables tblAuftraege and tblBuendel.
   */
  public static String createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted() {
    // Status 400 is formatted into the text, which leaves no placeholder to bind.
    return String.format("WHERE (tblBuendel.Status = %d ) AND tblBuendel.BunID = tblAuftraege.BunID", 400);
  }

  /**
   * Read-only result of listTicketsInResource: masters with their slaves in the same resource,
   * plus slaves whose master is in another resource. It is created only through the private
   * constructor by that method.
   */
  public static class TicketsInResource {

    private Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs;
    private List<Integer> idsOfSlaveTicketsWithMastersInOtherResources;

    /**
     * Both collections are wrapped in unmodifiable views before they are stored.
     */
    private TicketsInResource(Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs, List<Integer> idsOfSlaveTicketsWithMastersInOtherResources) {
      this.ticketIdToSlaveTicketIDs = Collections.unmodifiableMap(ticketIdToSlaveTicketIDs);
      this.idsOfSlaveTicketsWithMastersInOtherResources = Collections.unmodifiableList(idsOfSlaveTicketsWithMastersInOtherResources);
    }

    /**
     * A map that contains an entry for each master ticket in the resource. The value of each entry is a list of
     * ticketIDs of all slave tickets that are also in the resource.
     *
     * @return a map of master ticket ids to slave ticket ids
     */
    public Map<Integer, List<Integer>> getTicketIdToSlaveTicketIDs() {
      return this.ticketIdToSlaveTicketIDs;
    }

    /**
     * A list of all tickets that are slaves and whose master ticket is not in the resource.
     *
     * @return a list of ticket ids
     */
    public List<Integer> getIDsOfSlaveTicketsWithMastersInOtherResources() {
      return this.idsOfSlaveTicketsWithMastersInOtherResources;
    }
  }

  @Override
  public TicketsInResource listTicketsInResource(int resourceID) {
    // Runs two queries on one Statement. The first ResultSet is closed before the second query
    // runs.
    try (Connection con = connectionFactory.getConnection();
            Statement stm = con.createStatement()) {
      Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs = new HashMap<>();
      // Selects tickets of the resource whose bundle master is also in the resource. A master
      // qualifies through its own row, since its BunID equals its AufID. Example: resource 3
      // holding master 10, its slave 11 and standalone ticket 7 gives {10: [11], 7: []}.
      String sql = String.format("SELECT AufID, BunID FROM tblAuftraege WHERE ResID=%d AND BunID IN (SELECT AufID FROM tblAuftraege WHERE ResID=%d)", resourceID, resourceID);
      try (ResultSet rs = stm.executeQuery(sql)) {
        while (rs.next()) {
          int ticketID = rs.getInt(1);
          int bundleID = rs.getInt(2);
          if (ticketID == bundleID) {
            // ticket is a master => add it to result of the map:
            if (!ticketIdToSlaveTicketIDs.containsKey(ticketID)) {
              ticketIdToSlaveTicketIDs.put(ticketID, new ArrayList<>());
            }
          } else {
            // ticket is a slave:
            if (!ticketIdToSlaveTicketIDs.containsKey(bundleID)) {
              ticketIdToSlaveTicketIDs.put(bundleID, new ArrayList<>());
            }
            ticketIdToSlaveTicketIDs.get(bundleID).add(ticketID);
          }
        }
      }

      List<Integer> idsOfSlaveTicketsWithMastersInOtherResources = new ArrayList<>();
      // The complement: tickets of the resource whose master is not in it. A master never matches
      // here, because it is in its own resource, so only slaves reach this list. Example: ticket
      // 20 in resource 3 with master 15 in resource 4 is listed.
      sql = String.format("SELECT AufID FROM tblAuftraege WHERE ResID=%d AND BunID NOT IN (SELECT AufID FROM tblAuftraege WHERE ResID=%d)", resourceID, resourceID);
      try (ResultSet rs = stm.executeQuery(sql)) {
        while (rs.next()) {
          int ticketID = rs.getInt(1);
          idsOfSlaveTicketsWithMastersInOtherResources.add(ticketID);
        }
      }
      return new TicketsInResource(ticketIdToSlaveTicketIDs, idsOfSlaveTicketsWithMastersInOtherResources);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  @Override
  public List<Integer> listTicketsWithReferencesToUser(int userID) {
    List<Integer> result = new ArrayList<>();
    // A ticket is listed when the user is its owner (UsrID), or the last editor or last changer of
    // its own tblBuendel row. All three placeholders take the same ID.
    String sql = "SELECT tblAuftraege.AufID "
            + "FROM tblAuftraege "
            + "INNER JOIN tblBuendel ON tblAuftraege.AufID = tblBuendel.BunID "
            + "WHERE tblAuftraege.UsrID = ? OR tblBuendel.LastEditorID = ? OR tblBuendel.LastChangedByID = ?";
    try (Connection con = connectionFactory.getConnection();
            PreparedStatement pstm = con.prepareStatement(sql);) {
      pstm.setInt(1, userID);
      pstm.setInt(2, userID);
      pstm.setInt(3, userID);
      try (ResultSet rs = executeQueryWithToleranceOfTransientExceptions(pstm)) {
        while (rs.next()) {
          result.add(rs.getInt(1));
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  @Override
  public List<Integer> listAutoFinishableTickets(final long currentTimeMillis, final int requiredIdleDays) {
    // Cut-off: now minus requiredIdleDays, cut down to midnight in the JVM default time zone by
    // formatting and parsing again as yyyy-MM-dd. Example: 14:30 seven days back becomes 00:00 of
    // that day, so a step that ended at 23:00 on the day before still qualifies.
    Date zeitEnde = new Date(currentTimeMillis - TimeUnit.DAYS.toMillis(requiredIdleDays));
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    try {
      zeitEnde = df.parse(df.format(zeitEnde));
    } catch (ParseException ex) {
      HDLogger.error(ex);
      // If parsing fails, the method returns an empty result instead of throwing.
      return new ArrayList<>();
    }

    // Selects masters (AufID equal to BunID) with bundle status 293, joined with their steps whose
    // action has status 293. Rows are sorted by ticket, then by newest step ID first.
    String sql = "SELECT tblAuftraege.AufID, tblRealisierung.EndZeit"
            + " FROM tblAuftraege"
            + " LEFT JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID"
            + " LEFT JOIN tblRealisierung ON tblRealisierung.OrgBunID = tblAuftraege.AufID"
            + " WHERE tblAuftraege.AufID = tblAuftraege.BunID AND tblBuendel.Status = 293"
            + " AND tblRealisierung.AktID IN (SELECT AktID FROM tblAktionen WHERE Status = 293)"
            + " ORDER BY AufID, ReaID DESC";

    List<Integer> result = new ArrayList<>();
    try (Connection con = connectionFactory.getConnection();
            PreparedStatement stm = con.prepareStatement(sql);
            ResultSet rs = executeQueryWithToleranceOfTransientExceptions(stm);) {
      // Only the first row per ticket, the step with the highest ReaID, is looked at. -999 means
      // no ticket has been seen yet.
      int lastProcessedAufID = -999;
      while (rs.next()) {
        int aufID = rs.getInt(1);
        if (lastProcessedAufID == aufID) {
          continue;
        }
        // Set before the null check, so a ticket whose newest matching step has no EndZeit is
        // skipped entirely. The method does not fall back to an older step.
        lastProcessedAufID = aufID;
        Timestamp timestamp = rs.getTimestamp(2);
        if (timestamp == null) {
          continue;
        }
        Date actionExecTime = new Date(timestamp.getTime());
        // The end time must be strictly before the cut-off, so a step that ended exactly at
        // midnight of the cut-off day does not qualify.
        if (actionExecTime.compareTo(zeitEnde) < 0) {
          result.add(aufID);
        }
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return result;
  }

  /**
   * Shared by most queries in this class. loadTickets calls DatabaseTransactionUtils itself so
   * that it can bind its parameter inside the callback. The arguments 10 and 100 are passed to the
   * utility unchanged.
   */
  private ResultSet executeQueryWithToleranceOfTransientExceptions(PreparedStatement pstm) throws SQLException {
    return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(pstm::executeQuery, 10, 100);
  }
}
