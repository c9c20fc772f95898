package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ResourcePersistence {

  private static String TBLUSER = "tblUser";
  private static String TBLBENUTZERGRUPPE = "tblBenutzerGruppe";
  private static String TBLRESSOURCEN = "tblRessourcen";
  private static String TBLRESSOURCENUSER = "tblRessourcenUser";

  /**
   * @param conn the SQL connection
   * @param resID the resource ID
   * @return the name of resource with ID resID
   * @throws SQLException when a database error occurs

   * @throws IllegalArgumentException if resource with ID resID is already associated with a user group or no resource
   *           with ID resID exists
   */
  public String loadNameOfResourceWithoutAssociatedGroupOrElseThrow( Connection conn, Integer resID )
      throws SQLException
  {
    String sql = String.format( "SELECT GroupUUID, ResBezeichnung FROM %s WHERE ResID = ?", TBLRESSOURCEN );
    try (PreparedStatement pstm = conn.prepareStatement( sql )) {
      pstm.setInt( 1, resID );
      try (ResultSet rs = pstm.executeQuery()) {
        if ( !rs.next() ) {
          throw new IllegalArgumentException( String.format( "resource with ID %d does not exist", resID ) );
        } else {
          // Reads the column only so that wasNull() can be asked; wasNull() always refers to the
          // column read last, so this read has to come directly before it.
          rs.getString( 1 );
          boolean wasGroupIdNull = rs.wasNull();
          if ( !wasGroupIdNull ) { // resource was found and is already associated with user group
            throw new IllegalArgumentException(
                String.format( "resource with ID %d is already associated with user group", resID ) );
          }
          return rs.getString( 2 );
        }
      }
    }
  }

  /**
   * This sets the new groupID as extra column in TBLRESSOURCEN.
   * 
   * @param conn the SQL connection
   * @param resID the resource ID
   * @param groupID the ID of the user group to be associated with the resource
   * @throws SQLException when a database error occurs
   */
  public void updateGroupID( Connection conn, int resID, GUID groupID ) throws SQLException {
    String updateGroupUUID = String.format( "UPDATE %s SET GroupUUID = ? WHERE ResID = ?", TBLRESSOURCEN );
    try (PreparedStatement pstm = conn.prepareStatement( updateGroupUUID )) {
      pstm.setString( 1, groupID.toString() );
      pstm.setInt( 2, resID );
      pstm.executeUpdate();
    }
  }

  /**
   * @param conn the SQL connection
   * @param groupID the group ID
   * @param resourceName the resource name
   * @param groupData the group data
   * @return the generated resource ID
   * @throws SQLException when a database error occurs
   */
  public int insertIntoTblRessourcen(Connection conn, GUID groupID, String resourceName, MutableUserGroupData groupData)
          throws SQLException {
    // The always-false condition opens an empty updatable result set whose only purpose is to
    // insert a new row with the table's full column layout.
    String sqlExp = String.format("SELECT * FROM %s WHERE 1 = 0", TBLRESSOURCEN);

    // Must be updatable so that moveToInsertRow and insertRow work. It is scrollable so that
    // last() can reach the inserted row afterwards.
    try (Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = stm.executeQuery(sqlExp)) {
      rs.moveToInsertRow();
      rs.updateString("GroupUUID", groupID.toString());
      // The casted Integer and Double values are auto-unboxed, so a null parent ID, hourly rate,
      // settings or notification value throws a NullPointerException. The escalation ID alone goes
      // through updateObject, which lets it stay NULL.
      rs.updateInt("ParentRes", (Integer)groupData.get(HDUsersAndGroups.RES_FIELD_PARENT_ID));
      rs.updateString("ResBezeichnung", resourceName);
      rs.updateString("Email", (String)groupData.get(HDUsersAndGroups.RES_FIELD_EMAIL));
      rs.updateInt("geloescht", 0);
      Integer escResID = (Integer)groupData.get(HDUsersAndGroups.RES_FIELD_ESC_RES_ID);
      rs.updateObject("Eskalation", escResID, Types.INTEGER);
      rs.updateDouble("Stundensatz", (Double)groupData.get(HDUsersAndGroups.RES_FIELD_HOURLY_RATE));
      rs.updateInt("Rechte", (Integer)groupData.get(HDUsersAndGroups.RES_FIELD_SETTINGS));
      rs.updateInt("Msg", (Integer)groupData.get(HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS));
      rs.updateString("MsgText", "");
      rs.updateTimestamp("MsgVon", null);
      rs.updateTimestamp("MsgBis", null);

      WorkingHours workingHours = (WorkingHours)groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
      updateWorkingHours(rs, workingHours);

      rs.insertRow();
      // Reads the generated ResID back from the last row. This depends on the driver making the
      // inserted row visible in the scroll-sensitive result set.
      rs.last();
      return rs.getInt("ResID");
    }
  }

  /**
   * Stores only the hour and minute as an offset from the epoch, shifted back by the default
   * zone's standard offset so the local wall-clock time reads the same after the driver renders
   * it. For example, 08:30 gives 510 minutes, which is 30,600,000 ms; in a zone at UTC+1 this
   * becomes 27,000,000 ms. Daylight saving is not part of the ZONE_OFFSET field, so it is never
   * subtracted.
   */
  private Timestamp convertToTimestamp(LocalTime localTime) {
    long minutes = (long)localTime.getHour() * 60 + (long)localTime.getMinute();
    long millis = minutes * 60 * 1000;

    long timeZoneCorrection = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
    return new Timestamp(millis - timeZoneCorrection);
  }

  /**
   * Each day has a fixed pair of columns, ZeitN0 for the start and ZeitN1 for the end, where N
   * runs from 0 for Sunday up to 6 for Saturday. loadResourceData relies on the same mapping, so
   * the two must stay in sync.
   */
  private void updateWorkingHours(ResultSet rs, WorkingHours workingHours)
      throws SQLException
  {
    updateWorkingHours(rs, "Zeit00", "Zeit01", workingHours.getHourRange(DayOfWeek.SUNDAY));
    updateWorkingHours(rs, "Zeit10", "Zeit11", workingHours.getHourRange(DayOfWeek.MONDAY));
    updateWorkingHours(rs, "Zeit20", "Zeit21", workingHours.getHourRange(DayOfWeek.TUESDAY));
    updateWorkingHours(rs, "Zeit30", "Zeit31", workingHours.getHourRange(DayOfWeek.WEDNESDAY));
    updateWorkingHours(rs, "Zeit40", "Zeit41", workingHours.getHourRange(DayOfWeek.THURSDAY));
    updateWorkingHours(rs, "Zeit50", "Zeit51", workingHours.getHourRange(DayOfWeek.FRIDAY));
    updateWorkingHours(rs, "Zeit60", "Zeit61", workingHours.getHourRange(DayOfWeek.SATURDAY));
  }

  /**
   * A null range writes NULL into both columns, which marks the day as free of working hours.
   */
  private void updateWorkingHours(ResultSet rs, String columnStart, String columnEnd, HourRange hourRange)
      throws SQLException
  {
    Timestamp start = null;
    Timestamp end = null;

    if (hourRange != null) {
      start = convertToTimestamp(hourRange.getStart());
      end = convertToTimestamp(hourRange.getEnd());
    }

    rs.updateTimestamp(columnStart, start);
    rs.updateTimestamp(columnEnd, end);
  }

  /**
   * @param conn the SQL connection
   * @param groupID the user group ID
   * @return the resource name and group data matching the ID
   *
   * @throws SQLException when a database error occurs
   * @throws PersistenceException when there is no resource matching the group ID
   */
  public ResourceData loadResourceData(Connection conn, GUID groupID) throws SQLException {
    String sqlExp = String.format("SELECT * FROM %s WHERE GroupUUID = ?", TBLRESSOURCEN);

    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setString(1, groupID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          throw new PersistenceException("there is no resource matching group with ID " + groupID);
        }

        Map fieldValues = new HashMap<>();

        // add resID
        int resID = rs.getInt("ResID");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_ID, resID);

        // add parent ID
        int parentResID = rs.getInt("ParentRes");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_PARENT_ID, parentResID);

        // add email
        String email = rs.getString("Email");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_EMAIL, (email == null) ? "" : email);

        // add escalation resource ID
        int escalationResID = rs.getInt("Eskalation");
        // A stored 0 is treated the same as SQL NULL, so an escalation ID of 0 never reaches the
        // group data and is returned as null.
        boolean wasEscalationResIdNullOrZero = rs.wasNull() || (escalationResID == 0);
        fieldValues.put(HDUsersAndGroups.RES_FIELD_ESC_RES_ID,
                        wasEscalationResIdNullOrZero ? null : Integer.valueOf(escalationResID));

        // add hourly rate
        double hourlyRate = rs.getDouble("Stundensatz");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_HOURLY_RATE, hourlyRate);

        // add settings
        int settings = rs.getInt("Rechte");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_SETTINGS, settings);

        // add notifications
        int notificationSettings = rs.getInt("Msg");
        fieldValues.put(HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, notificationSettings);

        // add working hours
        Map<DayOfWeek, HourRange> hourRanges = new HashMap<>();
        BiConsumer<DayOfWeek, HourRange> putIfDefined =
            (day, range) -> { if (range != null) { hourRanges.put(day, range); }};

        putIfDefined.accept( DayOfWeek.SUNDAY, readHourRangeFrom(rs, "Zeit00", "Zeit01") );
        putIfDefined.accept( DayOfWeek.MONDAY, readHourRangeFrom(rs, "Zeit10", "Zeit11") );
        putIfDefined.accept( DayOfWeek.TUESDAY, readHourRangeFrom(rs, "Zeit20", "Zeit21") );
        putIfDefined.accept( DayOfWeek.WEDNESDAY, readHourRangeFrom(rs, "Zeit30", "Zeit31") );
        putIfDefined.accept( DayOfWeek.THURSDAY, readHourRangeFrom(rs, "Zeit40", "Zeit41") );
        putIfDefined.accept( DayOfWeek.FRIDAY, readHourRangeFrom(rs, "Zeit50", "Zeit51") );
        putIfDefined.accept( DayOfWeek.SATURDAY, readHourRangeFrom(rs, "Zeit60", "Zeit61") );

        WorkingHours workingHours = new WorkingHours(hourRanges);

        // If the stored hours add up to less than one hour per week, the default working hours are
        // used in place of the stored ones.
        if (workingHours.areLessThanOneHourPerWeek()) {
          // Instead of an empty WorkingHours take the default value
          workingHours = ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS;
        }

        fieldValues.put(HDUsersAndGroups.RES_FIELD_WORKING_HOURS, workingHours);

        MutableUserGroupData groupData =
            MutableUserGroupData.createAndFillWithValidValues(groupID,
                new ArrayList<>(fieldValues.keySet()), fieldValues);

        String name = rs.getString("ResBezeichnung");

        return new ResourceData(name, groupData);
      }
    }
  }

  /**
   * Updates the resource of the given user group with the given data.
   *
   * @param conn the SQL connection
   * @param groupID the user group ID
   * @param resourceData the data to be written to the DB
   *
   * @throws SQLException when a database error occurs
   * @throws PersistenceException when there is no resource matching the group ID
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public void updateResourceData(Connection conn, GUID groupID, MutableUserGroupData resourceData) throws SQLException {
    // The GUID is put straight into the SQL through toSQLString instead of being bound as a
    // parameter. The statement must stay updatable because updateRow writes the changed fields
    // back through this cursor.
    String sqlExp = String.format("SELECT * FROM %s WHERE GroupUUID = %s", TBLRESSOURCEN, groupID.toSQLString());

    try (Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = stm.executeQuery(sqlExp)) {
      if (!rs.next()) {
        throw new PersistenceException("there is no resource matching group with ID " + groupID);
      }

      // Only fields included in resourceData are written, so all other columns keep their stored
      // values. Fields that do not appear in this chain are silently skipped.
      for (UserGroupField<Object> field : resourceData.getIncludedFields()) {
        Object value = resourceData.get(field);

        if (HDUsersAndGroups.RES_FIELD_EMAIL.equals(field)) {
          rs.updateString("Email", (String)value);
        } else if (HDUsersAndGroups.RES_FIELD_HOURLY_RATE.equals(field)) {
          rs.updateDouble("Stundensatz", (Double)value);
        } else if (HDUsersAndGroups.RES_FIELD_ESC_RES_ID.equals(field)) {
          rs.updateObject("Eskalation", value, Types.INTEGER);
        } else if (HDUsersAndGroups.RES_FIELD_PARENT_ID.equals(field)) {
          rs.updateInt("ParentRes", (Integer)value);
        } else if (HDUsersAndGroups.RES_FIELD_SETTINGS.equals(field)) {
          rs.updateInt("Rechte", (Integer)value);
        } else if (HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.equals(field)) {
          rs.updateInt("Msg", (Integer)value);
        } else if (HDUsersAndGroups.RES_FIELD_WORKING_HOURS.equals(field)) {
          updateWorkingHours(rs, (WorkingHours)value);
        }
      }

      // Every change made in the loop is written in this single call. If it is left out, the
      // updates are lost when the result set closes.
      rs.updateRow();
    }
  }

  private HourRange readHourRangeFrom(ResultSet rs, String columnStart, String columnEnd)
      throws SQLException
  {
    Timestamp start = rs.getTimestamp(columnStart);
    Timestamp end = rs.getTimestamp(columnEnd);

    if (start != null && end != null) {
      // Reads the wall-clock hour and minute back in the default zone, which undoes the zone shift
      // applied in convertToTimestamp; seconds and the date part are dropped. Both columns must be
      // non-null, or else the day counts as having no working hours.
      LocalTime startTime = LocalTime.of(start.getHours(), start.getMinutes());
      LocalTime endTime = LocalTime.of(end.getHours(), end.getMinutes());
      return new HourRange(startTime, endTime);
    } else {
      return null;
    }
  }

  /**
   * @param conn the SQL connection
   * @param groupID the group ID
   * @return the resource with matching groupID or an empty optional
   * @throws SQLException when a database error occurs
   */
  public Optional<Integer> findResourceByGroupId(Connection conn, GUID groupID) throws SQLException {
    String sqlExp = String.format("SELECT ResID FROM %s WHERE GroupUUID = ?", TBLRESSOURCEN);

    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setString(1, groupID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (rs.next()) {
          return Optional.of(rs.getInt(1));
        } else {
          return Optional.empty();
        }
      }
    }
  }

  /**
   * @param conn the SQL connection
   * @param resID the resource ID
   * @return a map: user id -> membership
   * @throws SQLException when a database error occurs
   */
  public Map<GUID, Set<String>> loadMembersMap(Connection conn, int resID) throws SQLException {
    Map<GUID, Set<String>> membersMap = new HashMap<>();

    String sqlExp =
        String.format("SELECT ru.*, u.UserUUID" + " FROM %s ru INNER JOIN %s u ON ru.UsrID = u.UsrID"
            + " WHERE ru.ResID = ? ", TBLRESSOURCENUSER, TBLUSER);
    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setInt(1, resID);
      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          GUID userUUID;
          try {
            userUUID = GUID.valueOf(rs.getString("UserUUID"));
          } catch (IllegalArgumentException ex) {
            UsersAndGroups.LOGGER.error(String.format("Found resource member (resID=\"%d\") with invalid account ID:", resID));
            UsersAndGroups.LOGGER.error(ex);
            continue;
          }
          boolean fullAccess = (rs.getInt("ReadAccessOnly") == 0) ? true : false;
          final MembershipType membershipType;
          if (fullAccess) {
            membershipType = HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE;
          } else {
            membershipType = HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ;
          }
          Set<String> types = new HashSet<>();
          types.add(membershipType.getKey());
          membersMap.put(userUUID, types);
        }
      }
    }
    return membersMap;
  }

  /**
   * Converts the {@code membersMap}, where each user ID is mapped to a set of <i>types</i>, to a map of each user ID
   * to its full access status.
   * @param membersMap the members map that maps resource members to their types
   * @return a map of each member to a flag indicating whether the member has full access to the resources (read and write) or
   *         only read access to resource content
   */
  public static Map<GUID, Boolean> convertToResourceMembershipMap(Map<GUID, Set<String>> membersMap) {
    Map<GUID, Boolean> map = new HashMap<>();
    for (Entry<GUID, Set<String>> entry : membersMap.entrySet()) {
      final String membershipType = entry.getValue().iterator().next();
      final boolean fullAccess;
      if (HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE.getKey().equalsIgnoreCase(membershipType)) {
        fullAccess = true;
      } else {
        fullAccess = false;
      }
      map.put(entry.getKey(), fullAccess);
    }
    return map;
  }

  /**
   * Deletes the membership data of the resource with {@code resID} and inserts the new data.
   * 
   * @param conn the SQL connection
   * @param resID the ID of the resource the membership data are inserted to
   * @param membershipData the data to be inserted
   * @throws SQLException when an error occurs in the DB
   */
  public void updateMembershipData(Connection conn, int resID, Map<GUID, Boolean> membershipData) throws SQLException {
    // Existing memberships are deleted first so the inserts replace them instead of adding
    // duplicates. Nothing here runs inside a transaction, so it is up to the caller's connection
    // settings whether a failure partway through leaves the resource without members.
    deleteMembershipData(conn, resID);

    // The insert selects its UsrID from the user table by UUID. A GUID with no matching user
    // therefore inserts nothing, and this happens without any error.
    String sqlExp = String.format("INSERT INTO %s (UsrID, ResID, ReadAccessOnly)"
        + " (SELECT UsrID, ?, ? FROM %s WHERE UserUUID = ?)", TBLRESSOURCENUSER, TBLUSER);
    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      for (Entry<GUID, Boolean> entry : membershipData.entrySet()) {
        pstm.setInt(1, resID);
        // Stores the inverse of the flag: full access (true) is written as ReadAccessOnly 0, and
        // read-only is written as 1.
        pstm.setInt(2, entry.getValue() ? 0 : 1);
        pstm.setString(3, entry.getKey().toString());
        pstm.executeUpdate();
      }
    }
  }

  private void deleteMembershipData(Connection conn, int resID) throws SQLException {
    String sqlExp = String.format("DELETE FROM %s WHERE ResID = ?", TBLRESSOURCENUSER);
    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setInt(1, resID);
      pstm.executeUpdate();
    }
  }

  /**
   * 
   * @param conn the SQL connection
   * @param groupID the group ID
   * @param removeMembershipData {@code true} if the membership data should be deleted, {@code false}
   *          if they should remain in the DB
   * @throws SQLException when an error occurs in the DB
   * @throws PersistenceException when there is no resource matching the group ID

   */
  public void deactivateResource(Connection conn, GUID groupID, boolean removeMembershipData) throws SQLException {
    // Throws when no resource matches the group ID, before any row has been touched.
    Optional<Integer> matchedResID = findResourceByGroupId(conn, groupID);
    if (!matchedResID.isPresent()) {
      throw new PersistenceException("there is no resource matching group with ID " + groupID);
    }

    int resID = matchedResID.get();

    if (removeMembershipData) {
      String sd = String.format("DELETE FROM %s WHERE ResID = ?", TBLRESSOURCENUSER);
      try (PreparedStatement pstm = conn.prepareStatement(sd)) {
        pstm.setInt(1, resID);
        pstm.executeUpdate();
      }
    }

    // Every user group that points at this resource is set back to ResID 0, so none of them still
    // refers to the deactivated resource.
    String su = String.format("UPDATE %s SET ResID = 0 WHERE ResID = ?", TBLBENUTZERGRUPPE);
    try (PreparedStatement pstm = conn.prepareStatement(su)) {
      pstm.setInt(1, resID);
      pstm.executeUpdate();
    }

    // The resource row itself is kept and only flagged with geloescht = 1, so it can still be
    // found by its GroupUUID.
    String sqlBgr = String.format("UPDATE %s SET geloescht = ? WHERE ResID = ?", TBLRESSOURCEN);
    try (PreparedStatement pstm = conn.prepareStatement(sqlBgr)) {
      pstm.setInt(1, 1);
      pstm.setInt(2, resID);
      pstm.executeUpdate();
    }
  }

  /**
   * Deletes all resources with membership data information from the DB.
   *
   * @param conn the SQL connection
   * @throws SQLException if an SQL error occurs
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public void deleteAllResourcesWithMembershipData( Connection conn ) throws SQLException {
    try (Statement stm = conn.createStatement()) {
      // Memberships are deleted before the resources that they reference.
      stm.executeUpdate("DELETE FROM " + TBLRESSOURCENUSER);
      stm.executeUpdate("DELETE FROM " + TBLRESSOURCEN);
    }
  }

  /**
   * @param conn the SQL connection
   * @param resID the resource ID
   * @param parentResID the parent resource ID
   * @throws SQLException when a database error occurs
   */
  public void setParentResourceID(Connection conn, int resID, int parentResID) throws SQLException {
    String sqlExp = String.format("UPDATE %s SET ParentRes = ? WHERE ResID = ?", TBLRESSOURCEN);

    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setInt(1, parentResID);
      pstm.setInt(2, resID);
      pstm.executeUpdate();
    }
  }

  /**
   * @param conn the SQL connection
   * @param groupID the group ID
   * @param newResourceName the new resource name
   * @throws SQLException when a database error occurs
   */
  public void updateResourceName(Connection conn, GUID groupID, String newResourceName) throws SQLException {
    String sqlExp = String.format("UPDATE %s SET ResBezeichnung = ? WHERE GroupUUID = ?", TBLRESSOURCEN);

    try (PreparedStatement pstm = conn.prepareStatement(sqlExp)) {
      pstm.setString(1, newResourceName);
      pstm.setString(2, groupID.toString());
      pstm.executeUpdate();
    }
  }

}
