/*
 * Writes ticket and ticket-step data to the helpdesk tables over JDBC connections from the
 * injected ConnectionFactory, and tells the read-side cache cleaner which tickets and steps to
 * evict after changes. Ticket writes collect SqlColumnValue entries, each a column name paired
 * with a deferred parameter setter, for every field or attribute that is present. One UPDATE or
 * INSERT per table is then built from that list, so placeholder order always matches list order.
 * Registered additional fields are stored as JSON in a single binary row per ticket or step, keyed
 * by a fixed DataKey. init must run before updateTicketData, createTicket or addReaStep, because
 * each of them reaches registeredFields, which stays null until then.
 */
package com.inet.helpdesk.ticketmanager.dao;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPersistenceUnit;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.ticketmanager.model.RegisteredTicketFieldsContainer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * DAO to write tickets info into the database.
 */
public class TicketWriteDAO {

  /**
   * Maps each of the seven custom ticket fields to its tblBuendel column. writeTblBuendel iterates
   * only these keys, so a custom field not listed here is never written to that table. HashMap
   * order is unspecified, so the column order in the generated statement can vary, but binding
   * stays consistent because names and setters come from the same list.
   */
  private static final Map<TicketFieldCustomField, String> CUSTOM_FIELD_TO_COLUMN_NAME =
      Collections.unmodifiableMap(new HashMap<TicketFieldCustomField, String>() {
        {
          put(Tickets.FIELD_CUSTOM_1, "BunFeld1");
          put(Tickets.FIELD_CUSTOM_2, "BunFeld2");
          put(Tickets.FIELD_CUSTOM_3, "BunFeld3");
          put(Tickets.FIELD_CUSTOM_4, "BunFeld4");
          put(Tickets.FIELD_CUSTOM_5, "BunFeld5");
          put(Tickets.FIELD_CUSTOM_6, "BunFeld6");
          put(Tickets.FIELD_CUSTOM_7, "BunFeld7");
        }
      });

  /**
   * Supplies a new connection for each public operation that does not run inside a transaction
   * helper. The constructor guarantees it is never null.
   */
  private final ConnectionFactory connectionFactory;

  /**
   * Receives evictions after deletes, unbundling, reference removal and flag updates, so later
   * reads do not return stale tickets or steps.
   */
  private final TicketReadDAOCacheCleaner cacheCleaner;

  /**
   * Set by init. Holds the registered additional ticket and step fields, which are serialized into
   * the binary JSON rows instead of regular columns. It stays null until init is called.
   */
  private RegisteredTicketFieldsContainer registeredFields;

  /**
   * Creates the DAO.
   *
   * @param connectionFactory connection factory for the database
   * @param cacheCleaner cleaner for the read DAOs cache.
   */
  public TicketWriteDAO(ConnectionFactory connectionFactory, TicketReadDAOCacheCleaner cacheCleaner) {
    // Both dependencies are checked eagerly, so a misconfigured DAO fails at construction rather
    // than on its first write.
    if (connectionFactory == null) {
      throw new IllegalArgumentException("connection factory must not be null");
    }
    if (cacheCleaner == null) {
      throw new IllegalArgumentException("cache cleaner must not be null");
    }
    this.connectionFactory = connectionFactory;
    this.cacheCleaner = cacheCleaner;
  }

  /**
   * Initializes the required data in this class.
   *
   * @param ticketFields    Fields of the ticket.
   * @param reaStepFields   Fields of a step.
   */
  public void init(@Nonnull List<TicketField> ticketFields, List<ReaStepField> reaStepFields) {
    // Replaces any earlier container, so calling init again changes which fields later writes
    // serialize.
    registeredFields = new RegisteredTicketFieldsContainer(ticketFields, reaStepFields);
  }

  /**
   * Executes the {@code operation} inside database transaction.
   *
   * @param operation operation to execute
   * @return result of the operation
   * @throws PersistenceException when error occurs
   */
  public <R> R inTransaction(final Callable<R> operation) {
    // Checked exceptions from the operation are wrapped as PersistenceException with
    // SQL_EXECUTION_ERROR. An SQLException raised by the transaction helper itself is wrapped the
    // same way.
    try {
      return DatabaseTransactionUtils.executeAsTransaction(connectionFactory, connection -> {
        try {
          return operation.call();
        } catch (RuntimeException e) {
          // Runtime exceptions are rethrown unchanged, so callers still see the original type, for
          // example an IllegalArgumentException, rather than a wrapped one.
          throw e;
        } catch (Exception e) {
          throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
      });
    } catch (SQLException e) {
      throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Update bearbeitungsdatum in database.
   *
   * @param ticketID    ID of the ticket.
   * @param lastChanged time in milis.
   */
  public void updateLastChanged(int ticketID, long lastChanged) {
    // Uses a dedicated connection that try-with-resources closes. Any SQLException becomes a
    // PersistenceException.
    try (Connection con = connectionFactory.getConnection()) {
      updateLastChanged(con, ticketID, lastChanged);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Sets Indiziert to 0 together with the new timestamp. lastChanged is epoch milliseconds, so 0
   * becomes the timestamp of 1970-01-01 UTC. An unknown ticket ID matches no row and passes
   * silently.
   */
  private void updateLastChanged(Connection con, int ticketID, long lastChanged) throws SQLException {
    String sql = "UPDATE tblBuendel SET BearbeitungsDatum=?, Indiziert=0 WHERE BunID=?";
    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setTimestamp(1, new Timestamp(lastChanged));
      pstm.setInt(2, ticketID);
      pstm.executeUpdate();
    }
  }

  /**
   * Returns the display name only when it has 1 to 50 characters. An empty name, a 51-character
   * name and a null account all yield null. The result feeds the Bearbeiter column.
   */
  private String get50CharacterDisplayName(UserAccount user) {
    if (user == null) {
      return null;
    }
    String displayName = user.getDisplayName();
    if (displayName.length() > 0 && displayName.length() <= 50) {
      return displayName;
    }
    return null;

  }

  /**
   * Update text of a step.
   *
   * @param reaStepID ID of the step to update.
   * @param text The new text for the step.
   * @param initialStep true if step is initial step
   * @param ticketID the current ticket ID
   * @return true if the ticket text was correctly updated, false otherwise
   */
  public boolean updateReaStepText(int reaStepID, ReaStepTextVO text, boolean initialStep, int ticketID) {
    // For an initial step, the ticket text in tblAuftraege (AufID = ticketID) is written first on
    // its own connection, and its row count is ignored. Only the step update's count decides the
    // return value.
    String sql = "UPDATE tblRealisierung SET was = ?, ishtml = ? WHERE ReaID = ?";
    if (initialStep) {
      String auftragSql = "UPDATE tblAuftraege SET Auftrag = ?, ishtml = ? WHERE AufID = ?";
      try (Connection con = connectionFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(auftragSql)) {
        pstm.setString(1, text.getText());
        // The HTML flag is stored as the integer 1 or 0.
        pstm.setInt(2, text.hasHtmlContent() ? 1 : 0);
        pstm.setInt(3, ticketID);
        pstm.executeUpdate();
      } catch (SQLException ex) {
        throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    }
    try (Connection con = connectionFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, text.getText());
      pstm.setInt(2, text.hasHtmlContent() ? 1 : 0);
      pstm.setInt(3, reaStepID);
      // Returns false when no row has this ReaID.
      return pstm.executeUpdate() > 0;
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Update the ticket data in db.
   *
   * @param ticketID        ID of the ticket to update data.
   * @param ticketAttributes    MutableTicketAttributes having at least those attributes set that are stored in
   *                        the database and shall be written.
   * @param ticketData      MutableTicketData having at least those fields set that are stored in the database and
   *                        shall be written.
   * @throws PersistenceException on error
   */
  public void updateTicketData(
      int ticketID,
      @Nonnull MutableTicketAttributes ticketAttributes,
      @Nonnull MutableTicketData ticketData) {
    try {
      // All three writes run in one executeAsTransaction call on the same connection. The deadline
      // check must come before writeTblAuftraege, because it compares against the stored
      // DeadlineZeit, which writeTblAuftraege then overwrites.
      DatabaseTransactionUtils.executeAsTransaction(connectionFactory, connection -> {
        if (ticketData.containsKey(Tickets.FIELD_DEADLINE)) {
          updateDeadlineExFlagIfDeadlineIsGoingToBeUpdated(connection, ticketID, ticketData.get(Tickets.FIELD_DEADLINE));
        }
        // Runs in UPDATE mode. Each table write throws PersistenceException when it has columns to
        // set but no row matches the ticket ID.
        writeTblBuendel(connection, ticketID, ticketAttributes, ticketData, UPDATE);
        writeTblAuftraege(connection, ticketID, ticketData, ticketAttributes, UPDATE);
        updateTblTicketBinary(connection, ticketID, ticketData);
        return null;
      });
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Reads the stored DeadlineZeit and resets tblBuendel.DeadLine to 0 only when the new deadline
   * differs. For example, stored 1000 ms with new 2000 ms resets the flag, while stored 1000 with
   * new 1000, or null with null, leaves it. If no tblAuftraege row exists, nothing happens.
   */
  private void updateDeadlineExFlagIfDeadlineIsGoingToBeUpdated(Connection connection, int ticketID,
      @Nullable Long newDeadline) throws SQLException {
    try (Statement stm = connection.createStatement();
        ResultSet rs = stm.executeQuery(String.format("SELECT DeadlineZeit FROM tblAuftraege WHERE AufID = %d",
            ticketID))) {
      if (rs.next()) {
        Timestamp timestamp = rs.getTimestamp(1);
        Long deadline = timestamp == null ? null : timestamp.getTime();
        // Objects.equals accepts null on either side, so clearing a deadline that was set counts
        // as a change.
        if (!Objects.equals(deadline, newDeadline)) {
          stm.executeUpdate(String.format("UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = %d", ticketID));
        }
      }
    }
  }

  /**
   * Changes the status of flag that informs the ticket deadline has expired already.
   *
   * @param ticketID ID of the ticket to update data.
   * @param value    Value to set.
   */
  public void updateDeadlineExFlag(int ticketID, boolean value) {
    // The flag is stored as the integer 1 or 0. Both values are formatted with %d into the
    // statement text.
    final int intValue = value ? 1 : 0;
    String sql = String.format("UPDATE tblBuendel SET DeadLine = %d WHERE BunID = %d", intValue, ticketID);

    try (Connection con = connectionFactory.getConnection();
        Statement stm = con.createStatement()) {
      stm.executeUpdate(sql);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Rewrites the ticket's JSON details row only when ticketData includes at least one registered
   * additional field and merging those fields changes the stored unit. Keys already stored but not
   * included are kept.
   */
  private void updateTblTicketBinary(
      Connection connection,
      int ticketID,
      MutableTicketData ticketData
  ) throws SQLException {
    Set<TicketField<Object>> fieldsToInclude = getIncludedAdditionalFields(ticketData);

    // Returns early, so no read is made when there is nothing to write.
    if (fieldsToInclude.isEmpty()) {
      return;
    }

    TicketPersistenceUnit currentDetails = loadTicketDetails(connection, ticketID);
    TicketPersistenceUnit updatedDetails = updateTicketPersistenceUnit(currentDetails, ticketData, fieldsToInclude);

    // The equals check avoids deleting and reinserting the row when the merged values are
    // identical.
    if (currentDetails.equals(updatedDetails)) {
      return;
    }

    // The insert does not replace an existing row, so the old ticketdetails row is removed first
    // to leave a single one.
    deleteTicketDetails(connection, ticketID);
    insertTicketDetails(connection, ticketID, updatedDetails);
  }

  /**
   * Copies the stored JSON map and overwrites the entry of each included field with its JSON form,
   * keeping the stored properties. For example, stored keys a and b with included field b keep a
   * unchanged and replace b.
   */
  private TicketPersistenceUnit updateTicketPersistenceUnit(
      TicketPersistenceUnit currentDetails,
      MutableTicketData ticketData,
      Set<TicketField<Object>> fieldsToInclude
  ) {
    // A copy is made so currentDetails stays unchanged; the caller compares it with the result to
    // decide whether to write at all.
    HashMap<String, String> jsonizedValues = new HashMap<>(currentDetails.getFields());
    for (TicketField<Object> field : fieldsToInclude) {
      Object value = ticketData.get(field);
      String jsonData = new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }
    return new TicketPersistenceUnit(currentDetails.getProperties(), jsonizedValues);
  }

  /**
   * Intersects the fields present in ticketData with the registered additional fields. For
   * example, included {subject, X} with registered {X, Y} gives {X}. retainAll modifies the set
   * returned by getIncludedFields in place.
   */
  private Set<TicketField<Object>> getIncludedAdditionalFields(MutableTicketData ticketData) {
    Set<TicketField<Object>> includedAdditionalFields = ticketData.getIncludedFields();
    includedAdditionalFields.retainAll(registeredFields.getAdditionalFields());
    return includedAdditionalFields;
  }

  /**
   * Returns the stored details, or a replacement unit when there is no row or the JSON cannot be
   * parsed. Parse errors are logged rather than thrown, so the merged result later overwrites an
   * unreadable row. SQLException still propagates.
   */
  private TicketPersistenceUnit loadTicketDetails(
      Connection connection,
      int ticketID
  ) throws SQLException {
    String sql = "SELECT Data FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, ticketID);
      pstm.setString(2, "ticketdetails");
      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          HDLogger.debug(
              "[TicketWriteDAO] Add new details for ticket with ID: " + ticketID
          );
          return TicketPersistenceUnit.createReplacementForCorruptedData();
        }
        // The stream is consumed while the ResultSet is still open; under JDBC a column stream is
        // only valid until the cursor moves or closes.
        InputStream inputStream = rs.getBinaryStream(1);
        return new Json().fromJson(inputStream, TicketPersistenceUnit.class);
      } catch (JsonException | IOException ex) {
        HDLogger.error("[TicketWriteDAO] Could not read details of ticket with ID: " + ticketID);
        HDLogger.error(ex);
        return TicketPersistenceUnit.createReplacementForCorruptedData();
      }
    }
  }

  /**
   * Add the empty details to the database.
   *
   * @param ticketID ID of the ticket to which the details belongs.
   * @throws PersistenceException on error
   */
  public void insertEmptyTicketDetailsIfMissingAndClearInCache(int ticketID) {
    // Checks for the ticketdetails row and inserts a replacement unit when none exists, using the
    // same connection. The finally block evicts the ticket from the cache even when the query or
    // insert fails.
    try (Connection con = connectionFactory.getConnection()) {
      boolean detailsAreMissing = false;
      String sql = "SELECT 1 FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";
      try (PreparedStatement pstm = con.prepareStatement(sql)) {
        pstm.setInt(1, ticketID);
        pstm.setString(2, "ticketdetails");
        try (ResultSet rs = pstm.executeQuery()) {
          // Details count as missing exactly when the query returns no row.
          detailsAreMissing = !rs.next();
        }
      }

      if (detailsAreMissing) {
        insertTicketDetails(con, ticketID, TicketPersistenceUnit.createReplacementForCorruptedData());
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    } finally {
      cacheCleaner.clearTicket(ticketID);
    }
  }

  /**
   * Deletes every row of this ticket with the ticketdetails key.
   */
  private void deleteTicketDetails(Connection connection, int ticketID) throws SQLException {
    String sqlDelete = "DELETE FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";
    try (PreparedStatement pstm = connection.prepareStatement(sqlDelete)) {
      pstm.setInt(1, ticketID);
      pstm.setString(2, "ticketdetails");
      pstm.executeUpdate();
    }
  }

  /**
   * Serializes the whole unit to JSON, encodes it as UTF-8 and streams the bytes into the Data
   * column under the ticketdetails key.
   */
  private void insertTicketDetails(
      Connection connection,
      int ticketID,
      TicketPersistenceUnit details
  ) throws SQLException {

    String jsonData = new Json().toJson(details);
    InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));

    String sql = "INSERT INTO tblTicketBinary (TicketID, DataKey, Data) VALUES (?, ?, ?)";
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, ticketID);
      pstm.setString(2, "ticketdetails");
      pstm.setBinaryStream(3, inputStream);
      pstm.executeUpdate();
    }
  }

  /**
   * Collects one setter for each present attribute or field, then issues either an UPDATE matching
   * BunID or an INSERT with BunID appended. When nothing was collected no statement runs, even in
   * INSERT mode, so a create without tblBuendel values inserts no row here.
   */
  private void writeTblBuendel(
      Connection connection,
      int ticketID,
      MutableTicketAttributes attributes,
      MutableTicketData data,
      boolean insertElseUpdate
  ) throws SQLException {
    List<SqlColumnValue> values = new ArrayList<>();

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_LAST_CHANGED)) {
      // The attribute is unboxed into a primitive long now, and the lambda captures that value.
      final long value = attributes.get(Tickets.ATTRIBUTE_LAST_CHANGED);
      values.add(new SqlColumnValue("BearbeitungsDatum", ((pst, index) -> pst.setTimestamp(index, new Timestamp(value)))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_LAST_EDITOR_GUID)) {
      GUID editorID = attributes.get(Tickets.ATTRIBUTE_LAST_EDITOR_GUID);
      // Adds nothing for a null or privileged editor. An unknown account is only logged, and the
      // remaining columns are still written.
      if (!updateLastEditorDisplayNameAndID(values, editorID)) {
        HDLogger.error("Cannot update last_Editor because account cannot be found: " + editorID);
      }
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_ATTACHMENTS)) {
      values.add(new SqlColumnValue("Anlagen", (pst, index) -> pst.setBoolean(index, attributes.get(Tickets.ATTRIBUTE_ATTACHMENTS))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_INQUIRY_DATE)) {
      // Read before the lambda is built. A null inquiry date is bound as a null timestamp, which
      // writes SQL NULL.
      Long value = attributes.get(Tickets.ATTRIBUTE_INQUIRY_DATE);
      values.add(new SqlColumnValue("AnfrageDatum", (pst, index) -> {
        if (value == null) {
          pst.setTimestamp(index, null);
        } else {
          pst.setTimestamp(index, new Timestamp(value));
        }
      }));
    }

    // Unlike the inquiry date, the close date is read inside the lambda, at binding time. Null is
    // written as SQL NULL.
    if (attributes.containsAttribute(Tickets.ATTRIBUTE_CLOSE_DATE)) {
      values.add(new SqlColumnValue("CloseDate", (pst, index) -> {
        Long date = attributes.get(Tickets.ATTRIBUTE_CLOSE_DATE);
        if (date == null) {
          pst.setTimestamp(index, null);
        } else {
          pst.setTimestamp(index, new Timestamp(date));
        }
      }));
    }

    if (data.containsKey(Tickets.FIELD_TARGET_TIME)) {
      updateTargetTime(values, data.get(Tickets.FIELD_TARGET_TIME));
    }

    if (data.containsKey(Tickets.FIELD_WIEDERVORLAGEDATE)) {
      updateWiedervorlageDate(values, data.get(Tickets.FIELD_WIEDERVORLAGEDATE));
    }

    if (data.containsKey(Tickets.FIELD_TERMINVEREINBARUNG)) {
      updateTerminvereinbarung(values, data.get(Tickets.FIELD_TERMINVEREINBARUNG));
    }

    // Custom fields are written only when present in data. updateCustomField turns an empty string
    // into NULL.
    for (TicketFieldCustomField customField : CUSTOM_FIELD_TO_COLUMN_NAME.keySet()) {
      if (data.containsKey(customField)) {
        updateCustomField(values, customField, data.get(customField));
      }
    }

    if (data.containsKey(Tickets.FIELD_ANNOTATION)) {
      values.add(new SqlColumnValue("Anmerkung", (pst, index) -> pst.setString(index, data.get(Tickets.FIELD_ANNOTATION))));
    }

    // The subAuftraege column is set from the bundle ID compared with this ticket's ID.
    if (attributes.containsAttribute(Tickets.ATTRIBUTE_BUNDLE_ID)) {
      updateBundle_tblBundle(values, attributes.get(Tickets.ATTRIBUTE_BUNDLE_ID), ticketID);
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_STATUS_ID)) {
      values.add(new SqlColumnValue("Status", (pst, index) -> pst.setInt(index, attributes.get(Tickets.ATTRIBUTE_STATUS_ID))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_SUM_TIME)) {
      values.add(new SqlColumnValue("SummeZeit", (pst, index) -> pst.setInt(index, attributes.get(Tickets.ATTRIBUTE_SUM_TIME))));
    }

    // Plugin-defined fields and attributes stored in tblBuendel are appended after the built-in
    // columns.
    updateFieldsAndAttributesFromPluginsHavingValuesInTblBuendel(values, data, attributes);

    if (!values.isEmpty()) {
      if (!insertElseUpdate) {
        // The ticket ID goes straight into the WHERE text, and all other values are bound as
        // parameters.
        try (PreparedStatement pst = constructUpdateStatement(connection, values, "tblBuendel", "BunID = " + ticketID)) {
          int executeUpdate = pst.executeUpdate();
          // Zero updated rows means the ticket does not exist. Inside updateTicketData this
          // exception ends the transaction callback.
          if (executeUpdate == 0) {
            throw new PersistenceException(
                Tickets.MSG.getMsg("error.ticketDoesNotExist", new Object[]{ticketID})
            );
          }
        }
      } else {
        // BunID is appended last, so it becomes the last column and the last placeholder of the
        // INSERT.
        values.add(new SqlColumnValue("BunID", (pst, index) -> pst.setInt(index, ticketID)));
        try (PreparedStatement pst = constructInsertStatement(connection, values, "tblBuendel")) {
          pst.executeUpdate();
        }
      }
    }
  }

  /**
   * Builds "UPDATE table SET a = ?,b = ?" and replaces the trailing comma with a space. For
   * example, columns Status and SummeZeit with where block "BunID = 7" give "UPDATE tblBuendel SET
   * Status = ?,SummeZeit = ?  WHERE BunID = 7", then bind indexes 1 and 2. values must be
   * non-empty; both callers check this. The caller closes the returned statement.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private PreparedStatement constructUpdateStatement (Connection con, List<SqlColumnValue> values,
      String tableName, String whereBlock) throws SQLException {
     StringBuilder insert = new StringBuilder("UPDATE ");
     insert.append(tableName).append(" SET ");

     for (SqlColumnValue column : values) {
       insert.append(column.columnName);
       insert.append(" = ?,");
     }
     // Overwrites the comma after the last "?" so the SET list ends cleanly.
     insert.setCharAt(insert.length() - 1, ' ');
     insert.append(" WHERE ").append(whereBlock);
     PreparedStatement pst = con.prepareStatement(insert.toString());

    // JDBC placeholders are numbered from 1. Each setter receives its position in list order,
    // matching the column order written above.
    int index = 1;
    for (SqlColumnValue fct : values) {
      fct.valueFunction.run(pst, index++);
    }
    return pst;
  }

  /**
   * Builds "INSERT INTO table(a,b) VALUES (?,?)" from the same list. For example, columns Status
   * and BunID give "INSERT INTO tblBuendel(Status,BunID) VALUES (?,?)". values must be non-empty,
   * and the caller closes the statement.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private PreparedStatement constructInsertStatement (Connection con, List<SqlColumnValue> values,
      String tableName) throws SQLException {
    StringBuilder insert = new StringBuilder("INSERT INTO ");
    insert.append(tableName).append("(");

    for (SqlColumnValue column : values) {
      insert.append(column.columnName);
      insert.append(",");
    }
    // Turns the final comma of the column list into the closing parenthesis.
    insert.setCharAt(insert.length() - 1, ')');
    insert.append(" VALUES (");
    for (SqlColumnValue column : values) {
      insert.append("?,");
    }
    // Turns the final comma of the placeholder list into the closing parenthesis.
    insert.setCharAt(insert.length() - 1, ')');
    PreparedStatement pst = con.prepareStatement(insert.toString());

    int index = 1;
    for (SqlColumnValue fct : values) {
      fct.valueFunction.run(pst, index++);
    }
    return pst;
  }

  /**
   * Each included field or attribute whose StorageLocationInfo names TBLBUENDEL is written to the
   * column it declares, through setObject. convertToValueToStore runs once, before the statement
   * is built, and the lambda only binds the converted value.
   */
  private void updateFieldsAndAttributesFromPluginsHavingValuesInTblBuendel(
        List<SqlColumnValue> values, MutableTicketData data, MutableTicketAttributes attributes) throws SQLException {
    for (TicketField<Object> field : data.getIncludedFields()) {
      StorageLocationInfo<Object> info = field.getStorageLocationInfo();
      if (info != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(info.getTable())) {
        String columnName = info.getColumnName();
        final Object value = info.convertToValueToStore(data.get(field));
        values.add(new SqlColumnValue(columnName, (pst, index) -> pst.setObject(index, value)));
      }
    }

    for (TicketAttribute<Object> att : attributes.getIncludedAttributes()) {
      StorageLocationInfo<Object> info = att.getStorageLocationInfo();
      if (info != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals(info.getTable())) {
        String columnName = info.getColumnName();
        final Object value = info.convertToValueToStore(attributes.get(att));
        values.add(new SqlColumnValue(columnName, (pst, index) -> pst.setObject(index, value)));
      }
    }
  }

  /**
   * Returns true when nothing needs writing (null or privileged editor) or after adding
   * LastEditorID and Bearbeiter. Returns false only when the account lookup finds nothing.
   */
  private boolean updateLastEditorDisplayNameAndID(List<SqlColumnValue> values,
      @Nullable GUID editorID) throws SQLException {
    if ((editorID == null) || (editorID.equals(UserManager.PRIVILEGED_ACCOUNT_ID))) {
      return true;
    } else {
      UserAccount editorAccount = UserManager.getInstance().getUserAccount(editorID);
      if (editorAccount != null) {
        int lastEditorID = HDUsersAndGroups.getUserID(editorAccount);
        values.add(new SqlColumnValue("LastEditorID", (pst, index) -> pst.setInt(index, lastEditorID)));
        // Bearbeiter receives null when the display name is empty or longer than 50 characters.
        values.add(new SqlColumnValue("Bearbeiter", (pst, index) -> pst.setString(index,
            get50CharacterDisplayName(editorAccount))));
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * An empty string is stored as NULL. For example, "" writes NULL and "abc" writes "abc".
   */
  private void updateCustomField(List<SqlColumnValue> values, TicketFieldCustomField customField,
      @Nonnull String value) throws SQLException {
    String column = CUSTOM_FIELD_TO_COLUMN_NAME.get(customField);
    values.add(new SqlColumnValue(column, (pst, index) -> pst.setString(index, (value != null && value.isEmpty() ? null : value))));
  }

  /**
   * A null target time is bound with setNull typed INTEGER, so SollZeit becomes NULL rather than
   * 0.
   */
  private void updateTargetTime(List<SqlColumnValue> values, @Nullable Integer targetTime) throws SQLException {
    values.add(new SqlColumnValue("SollZeit", (pst, index) -> {
      if (targetTime == null) {
        pst.setNull(index, Types.INTEGER);
      } else {
        pst.setInt(index, targetTime);
      }
    }));
  }

  /**
   * A null date writes a null timestamp. Otherwise the epoch milliseconds become a Timestamp.
   */
  private void updateWiedervorlageDate(List<SqlColumnValue> values, @Nullable Long wiedervorlageDate)
      throws SQLException {
    values.add(new SqlColumnValue("WiedervorlageDatum",
        (pst, index) -> pst.setTimestamp(index, wiedervorlageDate == null ? null : new Timestamp(wiedervorlageDate))));
  }

  /**
   * Same null handling as WiedervorlageDatum, applied to the TerminVereinbarung column.
   */
  private void updateTerminvereinbarung(List<SqlColumnValue> values, @Nullable Long terminVereinbarung)
      throws SQLException {
    values.add(new SqlColumnValue("TerminVereinbarung",
        (pst, index) -> pst.setTimestamp(index, terminVereinbarung == null ? null : new Timestamp(terminVereinbarung))));
  }

  /**
   * Works like writeTblBuendel for tblAuftraege, keyed by AufID. In INSERT mode the bundle columns
   * are always added, so a row is inserted even without fields. An unknown owner or resource
   * throws SQLException before any statement runs.
   */
  private void writeTblAuftraege(
      Connection connection,
      int ticketID,
      MutableTicketData data,
      MutableTicketAttributes attributes,
      boolean insertElseUpdate) throws SQLException {
    List<SqlColumnValue> values = new ArrayList<>();

    // handle only fields that are related with DB columns
    if (data.containsKey(Tickets.FIELD_RESOURCE_GUID)) {
      updateResourceID(values, data.get(Tickets.FIELD_RESOURCE_GUID));
    }

    if (data.containsKey(Tickets.FIELD_PRIORITY_ID)) {
      // The priority ID is unboxed to int when the statement is bound.
      values.add(new SqlColumnValue("PriID", (pst, index) -> pst.setInt(index, data.get(Tickets.FIELD_PRIORITY_ID))));
    }

    if (data.containsKey(Tickets.FIELD_SUBJECT)) {
      updateSubject(values, data.get(Tickets.FIELD_SUBJECT));
    }

    if (data.containsKey(Tickets.FIELD_OWNER_GUID)) {
      // A false result means the owner GUID has no account. That aborts the write and, inside
      // updateTicketData, the whole transaction callback.
      if (!updateTicketOwner(values, data.get(Tickets.FIELD_OWNER_GUID))) {
        throw new SQLException("User " + data.get(Tickets.FIELD_OWNER_GUID) + " does not exist.");
      }
    }

    if (data.containsKey(Tickets.FIELD_DEADLINE)) {
      updateDeadline(values, data.get(Tickets.FIELD_DEADLINE));
    }

    if (data.containsKey(Tickets.FIELD_IDENTIFIER)) {
      updateIdentifier(values, data.get(Tickets.FIELD_IDENTIFIER));
    }

    if (data.containsKey(Tickets.FIELD_ITIL_ID)) {
      values.add(new SqlColumnValue("ItiID", (pst, index) -> pst.setInt(index, data.get(Tickets.FIELD_ITIL_ID))));
    }

    if (data.containsKey(Tickets.FIELD_CLASSIFICATION_ID)) {
      values.add(new SqlColumnValue("KlaID", (pst, index) -> pst.setInt(index, data.get(Tickets.FIELD_CLASSIFICATION_ID))));
    }

    if (data.containsKey(Tickets.FIELD_CATEGORY_ID)) {
      updateCategoryID(values, data.get(Tickets.FIELD_CATEGORY_ID));
    }

    // attributes
    if (attributes.containsAttribute(Tickets.ATTRIBUTE_BUNDLE_ID) || insertElseUpdate) {
      // On insert the bundle columns are written even without the attribute. The value returned by
      // get is passed on, and null makes the ticket its own master.
      updateBundle_tblAuftraege(values, attributes.get(Tickets.ATTRIBUTE_BUNDLE_ID), ticketID);
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID)) {
      values.add(new SqlColumnValue("AnfReaID",
          (pst, index) -> pst.setInt(index, attributes.get(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID)) {
      values.add(new SqlColumnValue("AutorisierenReaID",
          (pst, index) -> pst.setInt(index, attributes.get(Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_AUTOESCALATED)) {
      values.add(new SqlColumnValue("AutoEscalated",
          (pst, index) -> pst.setBoolean(index, attributes.get(Tickets.ATTRIBUTE_AUTOESCALATED))));
    }

    if (attributes.containsAttribute(Tickets.ATTRIBUTE_EMAIL_EINGANG)) {
      values.add(new SqlColumnValue("EmailEingang",
          (pst, index) -> pst.setString(index, attributes.get(Tickets.ATTRIBUTE_EMAIL_EINGANG))));
    }

    // As in tblBuendel, no statement runs when no column was collected, which happens only in
    // UPDATE mode.
    if (!values.isEmpty()) {
      if (!insertElseUpdate) {
        try (PreparedStatement pst = constructUpdateStatement(connection, values, "tblAuftraege", "AufID = " + ticketID)) {
          int updated = pst.executeUpdate();
          if (updated == 0) {
            throw new PersistenceException(
                Tickets.MSG.getMsg("error.ticketDoesNotExist", new Object[] { ticketID })
            );
          }
        }
      } else {
        // AufID is appended last, after all other columns.
        values.add(new SqlColumnValue("AufID", (pst, index) -> pst.setInt(index, ticketID)));
        try (PreparedStatement pst = constructInsertStatement(connection, values, "tblAuftraege")) {
          pst.executeUpdate();
        }
      }
    }
  }

  /**
   * Writes 1 only when the bundle ID equals the ticket's own ID. For example, ticket 12 with
   * bundle 12 gives 1, while bundle 5 or null gives 0.
   */
  private void updateBundle_tblBundle(List<SqlColumnValue> values,
      Integer bunId, int ticketID) throws SQLException {
    int value;
    if (bunId != null && bunId.intValue() == ticketID) {
      value = 1;
    } else {
      value = 0;
    }
    values.add(new SqlColumnValue("subAuftraege", (pst, index) -> pst.setInt(index, value)));
  }

  /**
   * Derives both Master and BunID. For example, for ticket 12, null gives Master 1 and BunID 12,
   * bundle 12 gives Master 1 and BunID 12, and bundle 5 gives Master 0 and BunID 5.
   */
  private void updateBundle_tblAuftraege(List<SqlColumnValue> values,
      Integer bundleId, int ticketID) throws SQLException {
    int master;
    int columnBunID;
    if (bundleId == null) {
      master = 1;
      columnBunID = ticketID;
    } else if (bundleId.intValue() == ticketID) {
      master = 1;
      columnBunID = ticketID;
    } else {
      master = 0;
      columnBunID = bundleId;
    }
    values.add(new SqlColumnValue("Master", (pst, index) -> pst.setInt(index, master)));
    values.add(new SqlColumnValue("BunID", (pst, index) -> pst.setInt(index, columnBunID)));
  }

  /**
   * A null owner clears UsrID to NULL. An unknown account returns false and adds no column.
   * Otherwise the account is mapped to its integer user ID.
   */
  private boolean updateTicketOwner(List<SqlColumnValue> values,
      @Nullable GUID ownerID) throws SQLException {
    if (ownerID == null) {
      values.add(new SqlColumnValue("UsrID", (pst, index) -> pst.setNull(index, Types.INTEGER)));
    } else {
      UserAccount ownerAccount = UserManager.getInstance().getUserAccount(ownerID);
      if (ownerAccount == null) {
        return false;
      }
      final int userID = HDUsersAndGroups.getUserID(ownerAccount);
      HDLogger.debug("WRITE TICKET OWNER: " +ownerAccount.getDisplayName() + " -> " + userID + " " + ownerID);
      values.add(new SqlColumnValue("UsrID", (pst, index) -> pst.setInt(index, userID)));
    }
    return true;
  }

  /**
   * A null resource writes ResID 0, not NULL. An unknown group throws SQLException. The group's
   * RES_FIELD_ID value is cast to int.
   */
  private void updateResourceID(List<SqlColumnValue> values, @Nullable GUID resourceID)
      throws SQLException {
    if (resourceID == null) {
      values.add(new SqlColumnValue("ResID", (pst, index) -> pst.setInt(index, 0)));
    } else {
      UserGroupInfo resource = UserGroupManager.getInstance().getGroup(resourceID);
      if (resource != null) {
        final int resIntID = (int) resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
        values.add(new SqlColumnValue("ResID", (pst, index) -> pst.setInt(index, resIntID)));
      } else {
        throw new SQLException("Resource with ID \"" + resourceID + "\" does not exist.");
      }
    }
  }

  /**
   * A null category is bound with setNull typed INTEGER.
   */
  private void updateCategoryID(List<SqlColumnValue> values, @Nullable Integer categoryID)
      throws SQLException {
    if (categoryID == null) {
      values.add(new SqlColumnValue("BetID", (pst, index) -> pst.setNull(index, Types.INTEGER)));
    } else {
      values.add(new SqlColumnValue("BetID", (pst, index) -> pst.setInt(index, categoryID)));
    }
  }

  /**
   * A null deadline writes a null DeadlineZeit. Otherwise the epoch milliseconds become a
   * Timestamp.
   */
  private void updateDeadline(List<SqlColumnValue> values, @Nullable Long deadline) throws SQLException {
    values.add(new SqlColumnValue(
        "DeadlineZeit",
        (pst, index) -> pst.setTimestamp(index, deadline == null ? null : new Timestamp(deadline))
    ));
  }

  /**
   * An empty identifier is stored as NULL in spezFeld.
   */
  private void updateIdentifier(List<SqlColumnValue> values, @Nonnull String identifier) throws SQLException {
    values.add(new SqlColumnValue("spezFeld", (pst, index) -> pst.setString(index, identifier.isEmpty() ? null : identifier)));
  }

  /**
   * An empty subject is stored as NULL in DerBetreff.
   */
  private void updateSubject(List<SqlColumnValue> values, @Nonnull String subject) throws SQLException {
    values.add(new SqlColumnValue("DerBetreff", (pst, index) -> pst.setString(index, subject.isEmpty() ? null : subject)));
  }

  /**
   * Add a single step to the database.
   *
   * @param reaId       ID of the step to add.
   * @param attributes MutableReaStepAttributes containing data describing technical settings of a ticket step.
   * @param stepData New data for the step.
   * @param initialStep Boolean whether the step is the first step of a ticket.
   * @param stepText the initial text of step
   */
  public void addReaStep(int reaId, MutableReaStepAttributes attributes, MutableReaStepData stepData,
      @Nullable ReaStepTextVO stepText, boolean initialStep) {
    // Uses one connection for the whole step insert and wraps any SQLException as
    // PersistenceException.
    try (Connection con = connectionFactory.getConnection()) {
      addReaStep(con, reaId, attributes, stepData, stepText, initialStep);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * After validation, inserts the step through an updatable ResultSet over a query that matches no
   * rows; it supplies column metadata for moveToInsertRow. Before the row is inserted, it also
   * updates tblBuendel.LastChangedByID and, for an initial step, tblAuftraege.Auftrag. The binary
   * details follow the insert.
   */
  private void addReaStep(Connection con, int reaId, MutableReaStepAttributes attributes,
      MutableReaStepData stepData, @Nullable ReaStepTextVO stepText, boolean initialStep) throws SQLException {
    // The returned ID is ORG_BUN_ID, the ticket the step originally belongs to. The initial-step
    // text and LastChangedByID are written for that ticket.
    int ticketId = checkRequiredFieldsForNewReaStep(attributes, stepData);
    try (
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0")
    ) {
      rs.moveToInsertRow();
      rs.updateInt("ReaID", reaId);
      rs.updateInt("BunID", attributes.get(ReaStepVO.ATTRIBUTE_BUN_ID));
      rs.updateInt("OrgBunID", attributes.get(ReaStepVO.ATTRIBUTE_ORG_BUN_ID));
      rs.updateInt("AktID", attributes.get(ReaStepVO.ATTRIBUTE_ACTION_ID));
      // Uses the attribute's default when the attribute is not set.
      rs.updateBoolean("bundleVisible", attributes.getOrDefault(ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE));

      ProcessingTime processingTime = stepData.get(ReaStepVO.FIELD_PROCESSING_TIME);
      rs.updateTimestamp("StartZeit", processingTime.getStartTimestamp());
      rs.updateTimestamp("EndZeit", processingTime.getEndTimestamp());
      String displayname = stepData.get(ReaStepVO.FIELD_USER_DISPLAY_NAME);
      GUID userAccountID = attributes.get(ReaStepVO.ATTRIBUTE_USER_ID);
      // An explicit display name is written first. The account lookup below fills it only when the
      // field is absent.
      if (displayname != null) {
        rs.updateString("DisplayName", displayname);
      }
      if (userAccountID == null) {
        rs.updateNull("UserID");
      } else {
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userAccountID);
        if (userAccount != null) {
          int userID = HDUsersAndGroups.getUserID(userAccount);
          rs.updateInt("UserID", userID);
          // Checks key presence, not value, so a display-name field that is present with a null
          // value leaves DisplayName unset.
          if (!stepData.containsField(ReaStepVO.FIELD_USER_DISPLAY_NAME)) {
            // no displayname was set before use the one from user
            rs.updateString("DisplayName", userAccount.getDisplayName());
          }
        } else {
          // An unknown account only logs an error, and the step is still inserted without UserID.
          HDLogger.error("[TicketWriteDAO] No User account exists for ID: " + userAccountID
              + ". Step will have no user.");
        }
      }

      updateLastChangedBy(attributes.get(ReaStepVO.ATTRIBUTE_ORG_BUN_ID), userAccountID, con);
      rs.updateDouble("Stundensatz", attributes.getOrDefault(ReaStepVO.ATTRIBUTE_HOURLY_RATE));
      rs.updateDouble("Pauschale", attributes.getOrDefault(ReaStepVO.ATTRIBUTE_LUMP_SUM));

      // Null text becomes "", and "" is stored as NULL in the was column.
      String text = stepText == null ? "" : stepText.getText();
      rs.updateString("was", text.isEmpty() ? null : text);
      boolean hasHtmlContent = stepText != null && stepText.hasHtmlContent();
      rs.updateInt("ishtml", hasHtmlContent ? 1 : 0);

      // The ticket text in tblAuftraege receives the raw text. Null text writes NULL with flag 0,
      // and an empty text stays "" there, while the step row stores NULL.
      if (initialStep) {
        String auftragSql = "UPDATE tblAuftraege SET Auftrag = ?, ishtml = ? WHERE AufID = ?";
        try (PreparedStatement pstm = con.prepareStatement(auftragSql)) {
          pstm.setString(1, stepText == null ? null : stepText.getText());
          pstm.setInt(2, stepText == null ? 0 : stepText.hasHtmlContent() ? 1 : 0);
          pstm.setInt(3, ticketId);
          pstm.executeUpdate();
        }
      }

      // Description and the e-mail columns are written only when their field is present. Each
      // empty value is stored as NULL.
      if (stepData.containsField(ReaStepVO.FIELD_DESC)) {
        String desc = stepData.get(ReaStepVO.FIELD_DESC);
        rs.updateString("Description", desc.isEmpty() ? null : desc);
      }

      if (stepData.containsField(ReaStepVO.FIELD_EMAIL_IN)) {
        String emailIn = stepData.get(ReaStepVO.FIELD_EMAIL_IN);
        rs.updateString("EmailIn", emailIn.isEmpty() ? null : emailIn);
      }
      if (stepData.containsField(ReaStepVO.FIELD_EMAIL_AN)) {
        String emailAn = stepData.get(ReaStepVO.FIELD_EMAIL_AN);
        rs.updateString("EmailAn", emailAn.isEmpty() ? null : emailAn);
      }
      if (stepData.containsField(ReaStepVO.FIELD_EMAIL_CC)) {
        String emailCC = stepData.get(ReaStepVO.FIELD_EMAIL_CC);
        rs.updateString("EmailCC", emailCC.isEmpty() ? null : emailCC);
      }
      if (stepData.containsField(ReaStepVO.FIELD_EMAIL_BCC)) {
        String emailBCC = stepData.get(ReaStepVO.FIELD_EMAIL_BCC);
        rs.updateString("EmailBCC", emailBCC.isEmpty() ? null : emailBCC);
      }
      // A null resource ID is stored as 0.
      Integer resID = attributes.get(ReaStepVO.ATTRIBUTE_RES_ID);
      rs.updateInt("RessID", resID == null ? 0 : resID);
      // Insert the row
      rs.insertRow();
      // Move the cursor to the last row
      rs.last();
    }

    // Runs after the step row is inserted, on the same connection.
    writeBinaryReaStepData(stepData, reaId, con);
  }

  /**
   * Serializes only the step fields registered as additional into a new reastepdetails row. No
   * earlier row is loaded or merged. If none of these fields is present, no row is written.
   */
  private void writeBinaryReaStepData(
      MutableReaStepData stepData,
      int reaId,
      Connection connection
  ) throws SQLException {
    Set<ReaStepField<Object>> includedAdditionalFields = stepData.getIncludedFields();
    includedAdditionalFields.retainAll(registeredFields.getReaStepAdditionalFields());
    if (includedAdditionalFields.isEmpty()) {
      return;
    }

    HashMap<String, String> jsonizedValues = new HashMap<>();
    for (ReaStepField<Object> field : includedAdditionalFields) {
      Object value = stepData.get(field);
      String jsonData = new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }

    ReaStepPersistenceUnit details = new ReaStepPersistenceUnit(jsonizedValues);

    String jsonData = new Json().toJson(details);
    InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));

    String sql = "INSERT INTO tblReaStepBinary (ReaID, DataKey, Data) VALUES (?, ?, ?)";
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, reaId);
      pstm.setString(2, "reastepdetails");
      pstm.setBinaryStream(3, inputStream);
      pstm.executeUpdate();
    }
  }

  /**
   * Writes LastChangedByID of the given ticket. A null account GUID clears it to NULL. ticketId is
   * unboxed when bound.
   */
  private void updateLastChangedBy(Integer ticketId, GUID userAccountID, Connection con) throws SQLException {
    try (PreparedStatement stm = con.prepareStatement("Update tblBuendel SET LastChangedByID = ? WHERE BunID = ?")) {
      HDLogger.debug("updateLastChangedBy: " + userAccountID);
      if (userAccountID == null) {
        stm.setNull(1, Types.INTEGER);
      } else {
        stm.setInt(1, HDUsersAndGroups.getUserID(userAccountID));
      }
      stm.setInt(2, ticketId);
      stm.executeUpdate();
    }
  }

  /**
   * Throws IllegalArgumentException before any SQL runs, so a step lacking processing time,
   * action, BUN_ID or ORG_BUN_ID leaves the database untouched.
   */
  private int checkRequiredFieldsForNewReaStep(MutableReaStepAttributes attributes, MutableReaStepData stepData) {
    if (!stepData.containsField(ReaStepVO.FIELD_PROCESSING_TIME)) {
      throw new IllegalArgumentException("Field PROCESSING_TIME must be set");
    }
    if (!attributes.containsAttribute(ReaStepVO.ATTRIBUTE_ACTION_ID)) {
      throw new IllegalArgumentException("Attribute ACTION_ID must be set");
    }
    if (!attributes.containsAttribute(ReaStepVO.ATTRIBUTE_BUN_ID)) {
      throw new IllegalArgumentException("Attribute BUN_ID must be set");
    }
    if (!attributes.containsAttribute(ReaStepVO.ATTRIBUTE_ORG_BUN_ID)) {
      throw new IllegalArgumentException("Attribute ORG_BUN_ID must be set");
    }

    // the ID of the ticket the step originally belongs to
    return attributes.get(ReaStepVO.ATTRIBUTE_ORG_BUN_ID);
  }

  /**
   * Recomputes the ticket sum time from the processing times of the ticket steps.
   *
   * @param ticketID ID of the current ticket.
   */
  public void updateTicketSumTime(int ticketID) {
    // Sums whole minutes per step whose BunID matches, skipping steps without a start or end. Each
    // step is truncated separately; for example, 10:00:00 to 10:02:59 is 179999 ms, and 179999 /
    // 60000 = 2 minutes.
    int summe = 0;
    String sqlSelect = String.format("SELECT StartZeit, EndZeit FROM tblRealisierung WHERE BunID = %d", ticketID);
    try (Connection con = connectionFactory.getConnection();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(sqlSelect)) {
      while (rs.next()) {
        Timestamp start = rs.getTimestamp("StartZeit");
        Timestamp ende = rs.getTimestamp("EndZeit");
        if (start != null && ende != null) {
          summe += (ende.getTime() - start.getTime()) / 60000L;
        }
      }
      // Written even when no steps match, which stores 0.
      String sqlUpdate = "UPDATE tblBuendel Set SummeZeit = ? WHERE BunID = ?";
      try (PreparedStatement pstm = con.prepareStatement(sqlUpdate)) {
        pstm.setInt(1, summe);
        pstm.setInt(2, ticketID);
        pstm.execute();
      }
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Create a new ticket in db.
   *
   * @param id          ID of the ticket to create.
   * @param attributes  MutableTicketAttributes containing the attributes of the new ticket.
   * @param ticketData  MutableTicketData containing fields of the new ticket we want to store in DB.
   * @param text        MutableReaStepText containing the main fields of the first ticket step.
   * @return ID of the created ticket
   * @throws PersistenceException on error
   */
  public int createTicket(int id, MutableTicketAttributes attributes, MutableTicketData ticketData,
      MutableReaStepText text) {
    // Uses one connection for the three writes, in the same order as updateTicketData but without
    // its deadline comparison. Returns the given id unchanged.
    try (Connection con = connectionFactory.getConnection()) {
      writeTblBuendel(con, id, attributes, ticketData, INSERT);
      writeTblAuftraege(con, id, ticketData, attributes, INSERT);
      updateTblTicketBinary(con, id, ticketData);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
    return id;
  }

  /**
   * Pairs a column name with a setter. The setter runs only once constructUpdateStatement or
   * constructInsertStatement knows its placeholder index.
   */
  private class SqlColumnValue {

    private String columnName;

    private ValueFunction valueFunction;

    public SqlColumnValue(String columnName, ValueFunction valueFunction) {
      this.columnName = columnName;
      this.valueFunction = valueFunction;
    }

  }

  /**
   * Binds one value at the given 1-based index of the statement.
   */
  private interface ValueFunction {
    void run(PreparedStatement p, int index) throws SQLException;
  }

  /**
   * Names for the insertElseUpdate flag of the table writers: true builds an INSERT, false an
   * UPDATE.
   */
  private final static boolean INSERT = true;
  private final static boolean UPDATE = false;

  /**
   * Sets all tblRealisierung.BundleVisible to false in all database
   * for all ReaSteps belonging to specified ticket.
   * @param ticket Ticket ID
   */
  public void onUnbundleClearBundleVisibleForTicket(int ticket) {
    // Collects the step IDs before clearing bundleVisible, because the cache must know which steps
    // changed. The finally block evicts the step list and each collected step even when the update
    // fails. Any exception is wrapped as PersistenceException.
    List<Integer> updatedReaStepIDs = new ArrayList<>();
    try (Connection con = connectionFactory.getConnection();
         Statement stm = con.createStatement()) {
      try (ResultSet rsUpdatedSteps = stm.executeQuery(
          String.format("SELECT ReaID FROM tblRealisierung WHERE BunID = %d", ticket))) {
        while (rsUpdatedSteps.next()) {
          updatedReaStepIDs.add(rsUpdatedSteps.getInt(1));
        }
      }
      // Sets bundleVisible to 0 for every step whose BunID matches, in one statement.
      stm.execute(String.format("UPDATE tblRealisierung SET bundleVisible = 0 WHERE BunID = %d", ticket));
    } catch (Exception ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    } finally {
      cacheCleaner.clearListOfReaSteps(ticket);
      for (Integer reaId : updatedReaStepIDs) {
        cacheCleaner.clearReaStep(reaId);
      }
    }
  }

  /**
   * Deletes all tickets belonging to specified bundle, including the bundle itself.
   * @param bundleID Bundle ID
   * @return true when at least one ticket has been removed from database
   */
  public boolean deleteTicketsOfSingleBundleForeverAndClearInCache(int bundleID) {
    // Collects the bundle's members, then deletes each ticket's workflow, link, step and ticket
    // rows in one transaction. Listeners are called after the helper returns, and each listener
    // failure is only logged. The finally block evicts every collected ticket and step, even after
    // a failure.
    List<Integer> idsOfTicketsToDelete = new ArrayList<>();
    List<Integer> deletedReaStepIDs = new ArrayList<>();
    try {
      try {
        boolean hasDeletedTicketData = DatabaseTransactionUtils.executeAsTransaction(connectionFactory, con -> {
          // The bundle itself is excluded here so it is not listed twice. It is appended below
          // instead.
          try (PreparedStatement pstm = con.prepareStatement("SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> ?")) {
            pstm.setInt(1, bundleID);
            pstm.setInt(2, bundleID);
            try (ResultSet rs = pstm.executeQuery()) {
              while (rs.next()) {
                int aufID = rs.getInt(1);
                idsOfTicketsToDelete.add(aufID);
              }
            }
          }
          // The bundle comes last, after all its members.
          idsOfTicketsToDelete.add(bundleID);

          boolean hasDeletedTicket = false;
          try (PreparedStatement pstmRemoveFromActiveWorkFlows = con.prepareStatement(
              "DELETE FROM tblWFaktiv WHERE HauptAuftrag = ? OR TeilAuftrag = ?");
              PreparedStatement pstmUpdateEnd1RefInActiveWorkFlows = con.prepareStatement(
                  "UPDATE tblWFaktiv SET Ende1 = null WHERE Ende1 = ?");
              PreparedStatement pstmUpdateEnd2RefInActiveWorkFlows = con.prepareStatement(
                  "UPDATE tblWFaktiv SET Ende2 = null WHERE Ende2 = ?");
              PreparedStatement pstmRemoveFromFreeLinks = con.prepareStatement(
                  "DELETE FROM tblFreeLinks WHERE FromAufID = ? OR ToAufID = ?");
              PreparedStatement pstmRemoveFromItilLinks = con.prepareStatement(
                  "DELETE FROM tblItilLinks WHERE MasterAufID = ? OR SlaveAufID = ?");
              PreparedStatement pstmSelectReaStepIDs = con.prepareStatement(
                  "SELECT ReaID FROM tblRealisierung WHERE BunID = ?");
              PreparedStatement pstmRemoveReaSteps = con.prepareStatement(
                  "DELETE FROM tblRealisierung WHERE BunID = ?");
              PreparedStatement pstmRemoveTicketBundle = con.prepareStatement(
                  "DELETE FROM tblBuendel WHERE BunID = ?");
              PreparedStatement pstmRemoveTicket = con.prepareStatement(
                  "DELETE FROM tblAuftraege WHERE BunID = ?")
          ) {

            // Workflow and link references of a ticket are removed or nulled before its step and
            // ticket rows are deleted.
            for (int ticketID : idsOfTicketsToDelete) {
              pstmRemoveFromActiveWorkFlows.setInt(1, ticketID);
              pstmRemoveFromActiveWorkFlows.setInt(2, ticketID);
              pstmRemoveFromActiveWorkFlows.execute();

              pstmUpdateEnd1RefInActiveWorkFlows.setInt(1, ticketID);
              pstmUpdateEnd1RefInActiveWorkFlows.execute();
              pstmUpdateEnd2RefInActiveWorkFlows.setInt(1, ticketID);
              pstmUpdateEnd2RefInActiveWorkFlows.execute();

              pstmRemoveFromFreeLinks.setInt(1, ticketID);
              pstmRemoveFromFreeLinks.setInt(2, ticketID);
              pstmRemoveFromFreeLinks.execute();

              pstmRemoveFromItilLinks.setInt(1, ticketID);
              pstmRemoveFromItilLinks.setInt(2, ticketID);
              pstmRemoveFromItilLinks.execute();

              // Step IDs are read before deletion so their cache entries can be evicted
              // afterwards.
              pstmSelectReaStepIDs.setInt(1, ticketID);
              try (ResultSet rs = pstmSelectReaStepIDs.executeQuery()) {
                while (rs.next()) {
                  deletedReaStepIDs.add(rs.getInt(1));
                }
              }
              pstmRemoveReaSteps.setInt(1, ticketID);
              pstmRemoveReaSteps.execute();

              // Deletes tblAuftraege rows by BunID, so the rows removed are those whose BunID
              // equals ticketID. The bundle's own iteration covers every member whose BunID is the
              // bundle.
              pstmRemoveTicket.setInt(1, ticketID);
              // The result is true as soon as any iteration removes at least one tblAuftraege row.
              if (pstmRemoveTicket.executeUpdate() > 0) {
                hasDeletedTicket = true;
              }

              pstmRemoveTicketBundle.setInt(1, ticketID);
              pstmRemoveTicketBundle.execute();
            }

          }
          return hasDeletedTicket;
        });
        // Listeners receive every collected ID, whether or not a row was actually deleted.
        // Catching Throwable keeps one failing listener from blocking the others or the return
        // value.
        for (TicketDeletionMaintenanceListener listener
            : ServerPluginManager.getInstance().get(TicketDeletionMaintenanceListener.class)) {
          try {
            listener.ticketsDeleted(idsOfTicketsToDelete);
          } catch (Throwable e) {
            HDLogger.error("Error while sending event");
            HDLogger.error(e);
          }
        }
        return hasDeletedTicketData;
      } catch (Exception ex) {
        throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    } finally {
      // Cache entries are evicted for every collected ID, including those collected before a
      // failure.
      for (int ticketID : idsOfTicketsToDelete) {
        cacheCleaner.clearTicket(ticketID);
        cacheCleaner.clearListOfReaSteps(ticketID);
        cacheCleaner.clearListOfTicketsInBundle(ticketID);
      }
      for (int stepID : deletedReaStepIDs) {
        cacheCleaner.clearReaStep(stepID);
        cacheCleaner.clearReaStepText(stepID);
      }
    }
  }

  /**
   * Updates the processing time of selected tiket step.
   *
   * @param stepID Step ID of the selected ticket
   * @param processingTime Processing time to be saved
   */
  public void updateReaStepProcessingTime(int stepID, ProcessingTime processingTime) {
    // Writes only the step's start and end. SummeZeit is not touched here; updateTicketSumTime
    // recomputes it from these columns.
    String sql = "UPDATE tblRealisierung SET StartZeit = ?, EndZeit = ? WHERE ReaID = ?";
    try (Connection con = connectionFactory.getConnection();
        PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setTimestamp(1, processingTime.getStartTimestamp());
      pstm.setTimestamp(2, processingTime.getEndTimestamp());
      pstm.setInt(3, stepID);
      pstm.executeUpdate();
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Removes references to a user from the ticket and clears the ticket in cache.
   *
   * @param ticketID ID of the current ticket.
   * @param userID ID of the user whose references are removed.
   */
  public void removeReferencesToUserFromTicketAndClearCache(int ticketID, int userID) {
    // Each update matches only while the column still equals userID, so references to other users
    // stay unchanged. The finally block evicts the ticket from the cache even after a failure.
    try (Connection con = connectionFactory.getConnection(); Statement stm = con.createStatement()) {
      String sqlResetLastEditorID = String.format(
              "UPDATE tblBuendel SET LastEditorID = NULL WHERE BunID = %d AND LastEditorID = %d", ticketID, userID);
      stm.executeUpdate(sqlResetLastEditorID);

      String sqlResetLastChangedBy = String.format(
              "UPDATE tblBuendel SET LastChangedByID = NULL WHERE BunID = %d AND LastChangedByID = %d",
              ticketID, userID);
      stm.executeUpdate(sqlResetLastChangedBy);

      String sqlResetUsrID = String.format("UPDATE tblAuftraege SET UsrID = NULL WHERE AufID = %d AND UsrID = %d",
              ticketID, userID);
      stm.executeUpdate(sqlResetUsrID);
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    } finally {
      cacheCleaner.clearTicket(ticketID);
    }
  }

  /**
   * Removes reference to a user from all ticket steps.
   *
   * @param userID ID of the user whose references are removed.
   */
  public void removeReferencesToUserFromAllReaStepsAndClearCache(int userID) {
    // Step IDs are collected first, because once UserID is nulled those rows can no longer be
    // found by user.
    List<Integer> reaStepIDs = new ArrayList<>();
    try (Connection con = connectionFactory.getConnection(); Statement stm = con.createStatement()) {
      String sqlSelectStepIDs = String.format("SELECT ReaID FROM tblRealisierung WHERE UserID = %d", userID);
      try (ResultSet rs = stm.executeQuery(sqlSelectStepIDs)) {
        while (rs.next()) {
          reaStepIDs.add(rs.getInt(1));
        }
      }
      // Clears UserID on every step of this user, in any ticket.
      stm.executeUpdate(String.format("UPDATE tblRealisierung SET UserID = NULL WHERE UserID = %d", userID));
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    } finally {
      // Only the steps collected before the update are evicted; the list is empty if the select
      // failed.
      for (int stepID : reaStepIDs) {
        cacheCleaner.clearReaStep(stepID);
      }
    }
  }

  /**
   * Returns true when at least one attachment with type 1 and isEmbedded 0 belongs to the ticket
   * itself or to any ticket whose BunID is this ticket. Only the existence of a row matters.
   */
  private boolean computeAttachmentFlagForTicket(final Connection con, int ticketID) throws SQLException {
    String sql = String
        .format("SELECT DISTINCT type FROM tblAttachments WHERE type = 1 AND isEmbedded = 0 AND ownerId IN ("
                + "SELECT AufID FROM tblAuftraege WHERE AufID = %d OR BunID = %d)", ticketID, ticketID);
    try (Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery(sql)) {
      return rs.next();
    }
  }

  /**
   * Computes whenever there are some attachments that belongs to specified ticket, then updates the attachment flag.
   * Own attachments and attachments of all tickets of this bundle are affected by this change.
   *
   * @param ticketID ID of the current ticket.
   */
  public void updateAttachmentFlagForTicketAndClearCache(int ticketID) {
    // A failed flag computation throws PersistenceException, and then the cache is not cleared. A
    // failed update is only logged, and the ticket is still evicted in the finally block.
    try (Connection con = connectionFactory.getConnection()) {
      boolean attFlag = computeAttachmentFlagForTicket(con, ticketID);
      // valueAsInt converts the boolean flag to the integer stored in Anlagen. Indiziert is set to
      // 0 in the same statement.
      String sql = String.format("UPDATE tblBuendel SET Anlagen = %d, Indiziert = 0 WHERE BunID = %d",
              TicketAttributeHasAttachments.valueAsInt(attFlag), ticketID);
      try (Statement pstm = con.createStatement()) {
        pstm.executeUpdate(sql);
      } catch (SQLException ex) {
        HDLogger.error(String.format("Could not update attachment flag of ticket with ID \"%d\".", ticketID));
        HDLogger.error(ex);
      } finally {
        cacheCleaner.clearTicket(ticketID);
      }
    } catch (SQLException e) {
      throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Updates the current bundle ID of the selected step.
   *
   * @param reaStepId The current step ID.
   * @param bunId The current bundle ID (Parent ID).
   * @param ticketID The current ticket ID.
   */
  public void updateReaStepBunId(final int reaStepId, final int bunId, int ticketID) {
    // Moves a step to another BunID. When the target equals ticketID, bundleVisible is also reset
    // to 0. Update errors are logged, not thrown, and no cache entry is evicted.
    try (Connection con = connectionFactory.getConnection()) {
      String sql = String.format("UPDATE tblRealisierung SET BunID = %d WHERE ReaID = %d", bunId, reaStepId);
      if (bunId == ticketID) {
        sql = String.format("UPDATE tblRealisierung SET BunID = %d, bundleVisible = 0 WHERE ReaID = %d",
                            bunId, reaStepId);
      }
      try (Statement pstm = con.createStatement()) {
        pstm.executeUpdate(sql);
      } catch (SQLException  ex) {
        HDLogger.error(ex);
      }
    } catch (SQLException e) {
      throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Update close date in tblBuendel.
   *
   * @param ticketID ID of the ticket.
   * @param closeDate time in milis. Will be set as null if this value is null.
   */
  public void updateCloseDate(int ticketID, Long closeDate) {
    // A null closeDate writes a null timestamp, which clears CloseDate.
    String sql = "UPDATE tblBuendel SET CloseDate=? WHERE BunID=?";
    try (Connection con = connectionFactory.getConnection();
        PreparedStatement pstm = con.prepareStatement(sql)) {
      if (closeDate == null) {
        pstm.setTimestamp(1, null);
      } else {
        pstm.setTimestamp(1, new Timestamp(closeDate));
      }
      pstm.setInt(2, ticketID);
      pstm.executeUpdate();
    } catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }


  /**
   * Get the cache cleaner of this object.
   *
   * @return TicketReadDAOCacheCleaner object.
   */
  public TicketReadDAOCacheCleaner getCacheCleaner() {
      // Returns the same cleaner instance given to the constructor.
      return cacheCleaner;
  }
}
