/*
 * Stores user groups in a relational database: each group's name, type, parent, modification time,
 * active flag and a JSON details blob live in one tblGroup row, ordinary memberships in
 * tblGroupMemberships, and groups of the resource type are also mirrored into resource records
 * through a ResourcePersistence helper. Before use, a connection factory must arrive through
 * connectionCreated and init must be called once with the supported group types and the field
 * association map, which then act as shared state for every call. Each write runs its database
 * steps inside one DatabaseTransactionUtils transaction and wraps SQL and JSON failures in
 * PersistenceException. After a resource group changes, clients are notified outside the
 * transaction, and most writes end by re-reading the group through load. Reads decode the details
 * blob and combine it with membership rows and, for resource groups, with the resource record.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.usersandgroups.ConnectionFactoryHolder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ResultSetBasedIterator;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistenceUtils;
import com.inet.usersandgroups.api.user.UserAccount;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

/**
 * This class implements persistence logic of groups in Help Desk. It covers two tables - "tblGroup" in
 * which most of data is stored, and "tblGroupMemberships" which is used to store membership of users in groups.
 * In order to support groups that represent resources, it contains additionally internal
 * {@link ResourcePersistence}, which responsible for persistence of resources and associated with them special-case
 * groups.
 */
public class HelpDeskUserGroupPersistence implements UserGroupPersistence {

  /**
   * Maximum length of a group or resource name, checked before saveNew and setGroupName write
   * anything; a null name passes. For example, a 101-character name throws
   * IllegalArgumentException while a 100-character name is accepted.
   */
  public static final int NAME_LENGTH_LIMIT = 100;
  /**
   * Table names are spliced into the SQL text with String.format, so only these fixed names ever
   * reach the query strings.
   */
  private static String TBLGROUP = "tblGroup";
  private static String TBLGROUPMEMBERSHIPS = "tblGroupMemberships";

  /**
   * Writes the resource-table side of resource groups; their fields are split between its records
   * and this class's details blob.
   */
  private final ResourcePersistence resourcePersistence = new ResourcePersistence();
  /**
   * Null until init runs, which makes a non-null map the "already initialized" marker. Keys are
   * GroupType names, so the GroupType column read from tblGroup can be looked up directly.
   */
  private Map<String, GroupTypeDef> groupTypes;
  /**
   * Decides which fields are rebuilt from the details blob for each group type when a group is
   * loaded.
   */
  private FieldAndGroupTypeAssociationMap associationMap;

  /**
   * Public methods call throwIfNoConnection before doing any work; only the iterator waits for a
   * connection instead.
   */
  private final ConnectionFactoryHolder conFactoryHolder = new ConnectionFactoryHolder();

  /**
   * Must run before any other method that touches the database; it only stores the factory for
   * later calls.
   */
  public void connectionCreated( ConnectionFactory connectionFactory ) {
    conFactoryHolder.setConnectionFactory( connectionFactory );
  }

  /**
   * Arguments are validated before the initialized check, so a repeated call with a null or empty
   * set reports the argument error rather than the state error. If two definitions share a type
   * name, the one iterated later replaces the earlier one in the map.
   */
  @Override
  public void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap ) {
    if (groupTypes == null) {
      throw new IllegalArgumentException( "group types must not be null" );
    }
    if (groupTypes.isEmpty()) {
      throw new IllegalArgumentException( "there must be at least one group type" );
    }
    if (associationMap == null) {
      throw new IllegalArgumentException( "association map must not be null" );
    }
    if (this.groupTypes != null) {
      throw new IllegalStateException( "persistence is already initialized" );
    }
    this.groupTypes = new HashMap<>();
    for (GroupTypeDef type: groupTypes) {
      this.groupTypes.put( type.getGroupType().getName(), type );
    }
    this.associationMap = associationMap;
  }

  /**
   * Resource groups get a tblGroup row plus either a new resource record or a link to an existing
   * resource that has no group yet; other groups get only the tblGroup row with all data in its
   * details. The transaction returns nothing, and the result is the freshly loaded group.
   */
  @Override
  public UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentID, String groupName, GroupType groupType,
                                long lastModified, MutableUserGroupData groupData ) {
    conFactoryHolder.throwIfNoConnection();
    GroupTypeDef typeDef = groupTypes.get( groupType.getName() );
    if (typeDef == null) {
      throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
    }
    boolean isResource = isResource( typeDef );
    throwIfGroupNameLenghtExceedsLengthLimit( groupName, isResource );
    if (isResource) {
      // The two copies split the data: fields kept in the resource table go to baseGroupData, and
      // the remaining resource-type fields from the association map are serialized into the
      // details blob.
      MutableUserGroupData baseGroupData = groupData.copyWithSpecifiedFieldsOnly( HDUsersAndGroups.
              getResourceGroupFieldsWithValuesInTblRessourcen(), true );
      MutableUserGroupData additionalGroupData = groupData.copyWithSpecifiedFieldsOnly(
              getFieldsForResourceGroupsToStoreAsDetails(), true );
      String jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( additionalGroupData, Collections.emptySet() );
      // Prefixes every validation message with the group name and the type's display name so a
      // failed creation names what was being created.
      Function<String, String> createErrorMsg = cause -> String.format( "group with name \"%s\" and type \"%s\" can not" +
                      " be created because %s", groupName, typeDef.getDisplayName(), cause );
      try {
        DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
          boolean isSubRes = false;
          // A sub-resource is recognized only when a parent resource ID is given and differs from
          // that field's default value; a missing value or the default means a top-level resource.
          Integer parentResID = groupData.get( HDUsersAndGroups.RES_FIELD_PARENT_ID );
          if (parentResID != null) {
            isSubRes = !parentResID.equals( HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue() );
          }
          if (isSubRes) {
            if (parentID == null) {
              String msg = String.format( "ID of parent group must not be missing, in case of groups that represent" +
                      " sub-resources (specified parentResourceID is \"%d\")", parentResID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
            // The parent group must itself map to a resource whose ID equals the requested parent
            // resource ID. For example, parentResID 7 against a parent group mapped to resource 9
            // throws before anything is inserted.
            Integer resIdFromParentGroup = findResourceByGroupIdOrThrow( connection, parentID );
            if (!parentResID.equals( resIdFromParentGroup )) {
              String msg = String.format( "specified parentResourceID \"%d\" does not match ID \"%d\" of resource which is represented by specified parent group with ID \"%s\"",
                      parentResID, resIdFromParentGroup, parentID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
          }
          // No resource ID means a new resource record is created; a given ID adopts an existing
          // resource, whose stored name replaces groupName in tblGroup.
          Integer resID = groupData.get( HDUsersAndGroups.RES_FIELD_ID );
          if (resID == null) {
            // On this path a parent group without a non-default parent resource ID is rejected,
            // because a parent must always be expressed through the resource hierarchy.
            if ((parentID != null) && (!isSubRes)) {
              String msg = String.format( "ID of parent resource must not be missing if parent group is specified (parentGroupID is \"%s\")", parentID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
            insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, true, jsonizedDetails );
            resourcePersistence.insertIntoTblRessourcen( connection, groupID, groupName, baseGroupData );
          } else {
            // The length check above was applied to groupName, not to the resource name loaded
            // here.
            String resourceName = resourcePersistence.loadNameOfResourceWithoutAssociatedGroupOrElseThrow( connection, resID );
            insertIntoTblGroup( connection, groupID, parentID, resourceName, groupType.getName(), lastModified, true, jsonizedDetails );
            resourcePersistence.updateGroupID( connection, resID, groupID );
          }
          return null;
        } );
      } catch( JsonException | SQLException ex ) {
        throw new PersistenceException( ex );
      }
      // Runs after the transaction has finished, and only for resource groups.
      reloadResourceCacheAndUpdateSwingClients();
    } else {
      // Ordinary groups keep every supplied field in the details blob, with no permissions yet.
      String jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( groupData, Collections.emptySet() );
      try {
        DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
          insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, true, jsonizedDetails );
          return null;
        } );
      } catch( JsonException | SQLException ex ) {
        throw new PersistenceException( ex );
      }
    }
    return load( groupID );
  }

  /**
   * Returns the fields associated with the resource type minus those that have columns in
   * tblRessourcen. The ArrayList copy means removeAll changes only the local list, never the list
   * the association map returned.
   */
  private List<UserGroupField<Object>> getFieldsForResourceGroupsToStoreAsDetails() {
    List<UserGroupField<Object>> additionaFields = new ArrayList<>(
            associationMap.getFieldsFor( HDUsersAndGroups.RESOURCE ) );
    additionaFields.removeAll( HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen() );
    return additionaFields;
  }

  /**
   * Inserts through an updatable result set over a query that matches no rows (WHERE 1 = 0), used
   * only to reach the insert row. ParentUUID stays unset when parentID is null. Details is written
   * afterwards by a separate UPDATE keyed on GroupUUID, so the row must already exist. The given
   * groupID is returned unchanged.
   */
  private GUID insertIntoTblGroup( Connection connection, @Nonnull GUID groupID, @Nullable GUID parentID,
                                   String groupName, String groupType, long lastModified, boolean active,
                                   String jsonizedDetails ) throws SQLException {
    // The details JSON is stored as UTF-8 bytes; readDetailsFrom parses the same stream format
    // back.
    InputStream inputStream = new ByteArrayInputStream( jsonizedDetails.getBytes( StandardCharsets.UTF_8 ) );
    String sql = String.format("SELECT GroupUUID, ParentUUID, GroupName, GroupType, LastModified, Active FROM %s WHERE 1 = 0", TBLGROUP);
    try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = stm.executeQuery(sql)) {
      rs.moveToInsertRow();
      rs.updateString("GroupUUID", groupID.toString());
      if (parentID != null) {
        rs.updateString("ParentUUID", parentID.toString() );
      }
      rs.updateString("GroupName", groupName);
      rs.updateString("GroupType", groupType);
      rs.updateTimestamp("LastModified", new Timestamp( lastModified ));
      rs.updateBoolean("Active", active);
      rs.insertRow();
    }

    String updateSql = String.format( "UPDATE %s SET Details = ? WHERE GroupUUID = ?", TBLGROUP );
    try (PreparedStatement pstm = connection.prepareStatement( updateSql ) ) {
      pstm.setBinaryStream( 1, inputStream );
      pstm.setString( 2, groupID.toString() );
      pstm.executeUpdate();
    }

    return groupID;
  }

  /**
   * The group type is read inside the transaction, so the length check and the resource rename use
   * the stored type. The lambda returns whether a resource was renamed, so the client notification
   * can happen after commit.
   */
  @Override
  public UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified ) {
    conFactoryHolder.throwIfNoConnection();
    boolean renamedResource;
    try {
      renamedResource = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        boolean isResource = isResource( groupTypeDef );
        throwIfGroupNameLenghtExceedsLengthLimit( newGroupName, isResource );
        if (isResource) {
          resourcePersistence.updateResourceName( connection, groupID, newGroupName );
        }
        // Besides the new name, updateTblGroup also stamps LastModified.
        updateTblGroup( connection, groupID, lastModified, rs -> {
          rs.updateString( "GroupName", newGroupName );
        } );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    if (renamedResource) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }

  /**
   * The two resource-ID fields are rejected up front: the resource link is fixed at creation, and
   * the parent changes only through setParentGroup. The returned flag reflects only resource-table
   * changes, which decide whether clients are notified.
   */
  @Override
  public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData ) {
    conFactoryHolder.throwIfNoConnection();
    if (groupData.containsField( HDUsersAndGroups.RES_FIELD_ID )) {
      String msg = String.format("data of the group with ID %s can not be updated: ID of associated resource can be defined only during creation of the group", groupID);
      throw new IllegalArgumentException( msg );
    }
    if (groupData.containsField( HDUsersAndGroups.RES_FIELD_PARENT_ID )) {
      String msg = String.format("data of the group with ID %s can not be updated: ID of associated parent-resource can be redefined only using dedicated method, i.e. setParentGroup", groupID);
      throw new IllegalArgumentException( msg );
    }
    boolean updatedResourceData;
    try {
      updatedResourceData = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        boolean foundDifferences = false;
        MutableUserGroupData newGroupDataForDetails = groupData;
        // For resource groups, the incoming data is split the same way as in saveNew: table fields
        // are compared with the stored resource data, and only the rest go on to the details blob.
        if (isResource( groupTypeDef )) {
          MutableUserGroupData newDataForTblResource = newGroupDataForDetails.copyWithSpecifiedFieldsOnly(
                  HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen(), false );
          newGroupDataForDetails = newGroupDataForDetails.copyWithSpecifiedFieldsOnly(
                  getFieldsForResourceGroupsToStoreAsDetails(), false );
          ResourceData resourceData = resourcePersistence.loadResourceData( connection, groupID );
          MutableUserGroupData dataToUpdate = resourceData.getData();
          // Only fields present in the new data are compared. For example, stored "a" and new "a"
          // cause no write, while new "b" is put into the loaded data and triggers one resource
          // update plus a LastModified touch.
          for (UserGroupField<Object> field: newDataForTblResource.getIncludedFields()) {
            Object oldValue = dataToUpdate.get( field );
            Object newValue = newDataForTblResource.get( field );
            if (!Objects.equals( oldValue, newValue )) {
              dataToUpdate.put( field, newValue );
              foundDifferences = true;
            }
          }
          if (foundDifferences) {
            resourcePersistence.updateResourceData( connection, groupID, dataToUpdate );
            updateTblGroup( connection, groupID, lastModified, rs -> {} );
          }
        }
        HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );
        Map<String, String> jsonizedGroupData = new HashMap<>();
        // Each value is serialized on its own, so the comparison and the merge work on per-field
        // JSON strings keyed by field key.
        for (UserGroupField<Object> field: newGroupDataForDetails.getIncludedFields()) {
          Object value = newGroupDataForDetails.get( field );
          String jsonData = new Json().toJson( value );
          jsonizedGroupData.put( field.getKey(), jsonData );
        }
        // The blob is rewritten, with LastModified set, only when the helper reports a difference
        // against the stored per-field strings.
        if (UserGroupPersistenceUtils.hasDifferencesBetweenValues( details.getFields(), jsonizedGroupData )) {
          // New values override stored ones. Stored fields missing from the new data keep their
          // old values, so leaving a field out never clears it. Permissions are carried over
          // unchanged.
          HashMap<String, String> updatedFields = new HashMap<>( details.getFields() );
          updatedFields.putAll( jsonizedGroupData );
          HelpDeskUserGroupDetails updatedDetails;
          String jsonizedDetails;
          try {
            updatedDetails = new HelpDeskUserGroupDetails( updatedFields, details.getPermissions() );
            jsonizedDetails = new Json().toJson( updatedDetails );
          } catch( JsonException ex1 ) {
            throw new PersistenceException( ex1 );
          }
          updateDetails( connection, groupID, lastModified, jsonizedDetails );
        }
        return foundDifferences;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    if (updatedResourceData) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }

  /**
   * throwThatGroupDoesNotExist always throws, so the stream is read only when a row exists; a null
   * Details column yields empty details.
   */
  private HelpDeskUserGroupDetails loadDetailsOrThrow( Connection connection, GUID groupID ) throws SQLException {
    String sql = String.format("SELECT Details FROM %s WHERE GroupUUID = ?", TBLGROUP);
    HelpDeskUserGroupDetails details;
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, groupID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          throwThatGroupDoesNotExist( groupID );
        }
        InputStream inputStream = rs.getBinaryStream( 1 );
        details = readDetailsFrom( inputStream );
      }
    }
    return details;
  }

  /**
   * Membership is kept as a map from member GUID to membership type names; the helper applies
   * removals and additions and validates them against the type's cardinality before anything is
   * written. Resource groups store the result through the resource helper as a GUID-to-Boolean
   * map. In both cases LastModified is stamped.
   */
  @Override
  public UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd,
                                      Map<GUID, Set<MembershipType>> membersToRemove ) {
    conFactoryHolder.throwIfNoConnection();
    boolean updatedResourceMembers;

    try {
      updatedResourceMembers = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        MemberToTypeCardinality cardinality = groupTypeDef.getMemberToTypeCardinality();
        boolean isResource = isResource( groupTypeDef );
        if (isResource) {
          int resID = findResourceByGroupIdOrThrow( connection, groupID );
          Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
          UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
          Map<GUID, Boolean> membershipData = ResourcePersistence.convertToResourceMembershipMap( membersMap );
          resourcePersistence.updateMembershipData( connection, resID, membershipData );
        } else {
          Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
          UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
          updateMembershipData( connection, groupID, membersMap );
        }
        updateTblGroup( connection, groupID, lastModified, rs -> {} );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if (updatedResourceMembers) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }

  /**
   * Missing groups surface as PersistenceException through throwThatGroupDoesNotExist; the
   * returned string is the raw GroupType column.
   */
  private String loadGroupType( Connection connection, GUID groupID ) throws SQLException {
    String sqlSelect = String.format("SELECT GroupType FROM %s WHERE GroupUUID = ?", TBLGROUP);
    String string;
    try (PreparedStatement pstm = connection.prepareStatement(sqlSelect)) {
      pstm.setString(1, groupID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          throwThatGroupDoesNotExist( groupID );
        }
        string = rs.getString(1);
      }
    }
    return string;
  }


  /**
   * Builds the membership map for one group. Rows with unparsable UserUUID values are logged and
   * skipped, and blank MembershipType values create an entry with an empty set. For example, rows
   * (u1,"lead"), (u1,"x"), (u2," ") give {u1:{lead,x}, u2:{}}.
   */
  private Map<GUID, Set<String>> loadMembersMap( Connection connection, GUID groupID ) throws SQLException {
    Map<GUID, Set<String>> membersMap = new HashMap<>();
    String sql = String.format( "SELECT UserUUID, MembershipType FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sql )) {
      pstm.setString( 1, groupID.toString() );
      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          GUID userUUID;
          try {
            userUUID = GUID.valueOf( rs.getString( 1 ) );
          } catch( IllegalArgumentException ex ) {
            UsersAndGroups.LOGGER.error( String.format("Account ID of the group member is invalid. Group ID = \"%s\".", groupID) );
            UsersAndGroups.LOGGER.error( ex );
            continue;
          }
          String membershipType = rs.getString( 2 );
          if (!membersMap.containsKey(userUUID)) {
            membersMap.put(userUUID, new HashSet<>());
          }
          if (!membershipType.trim().isEmpty()) {
            membersMap.get( userUUID ).add( membershipType );
          }
        }
      }
    }
    return membersMap;
  }


  /**
   * Replaces a group's memberships completely: all rows are deleted, then one row is inserted per
   * member and type. A member with no types gets a single " " placeholder row, which
   * loadMembersMap reads back as an empty set. An empty map therefore removes all memberships, as
   * deactivate uses it.
   */
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "the values are internal object and not set by the user" )
  private void updateMembershipData( Connection connection, GUID groupID, Map<GUID, Set<String>> updatedMembersMap ) throws SQLException {
    String sqlDelete = String.format( "DELETE FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sqlDelete )) {
      pstm.setString( 1, groupID.toString() );
      pstm.executeUpdate();
    }
    String sqlInsert = String.format( "INSERT INTO %s (GroupUUID, UserUUID, MembershipType) VALUES (?, ?, ?)", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sqlInsert ) ) {
      for (GUID memberID: updatedMembersMap.keySet()) {
        pstm.setString( 1, groupID.toString() );
        pstm.setString( 2, memberID.toString() );
        Set<String> membershipTypes = updatedMembersMap.get( memberID );
        if (membershipTypes.isEmpty()) {
          pstm.setString( 3, " " );
          pstm.executeUpdate();
        } else {
          for (String type: membershipTypes) {
            pstm.setString( 3, type );
            pstm.executeUpdate();
          }
        }
      }
    }
  }

  /**
   * Callback that sets columns on the already positioned updatable row; unlike Function or
   * Consumer it may throw SQLException.
   */
  private interface GroupDataRowUpdater {
    void updateRow( ResultSet resultSet ) throws SQLException;
  }

  /**
   * Opens an updatable cursor on the group's row, stamps LastModified, lets the updater change
   * further columns, then writes the row with updateRow. Passing an empty lambda just touches the
   * timestamp. A missing row throws PersistenceException before the updater runs.
   */
  private void updateTblGroup( Connection connection, GUID groupID,
                               long lastModified, GroupDataRowUpdater updater ) throws SQLException {
    String sql = String.format("SELECT * FROM %s WHERE GroupUUID = ?", TBLGROUP);
    try (PreparedStatement stm = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      stm.setString(1, groupID.toString());
      try (ResultSet rs = stm.executeQuery()) {
        if (!rs.next()) {
          throwThatGroupDoesNotExist( groupID );
        }
        rs.updateTimestamp("LastModified", new Timestamp(lastModified));
        updater.updateRow(rs);
        rs.updateRow();
      }
    }
  }

  /**
   * Writes the timestamp and the details blob in one statement without checking that a row
   * matched; the callers load the details first, which fails for a missing group.
   */
  private void updateDetails( Connection connection, GUID groupID, long lastModified, String jsonizedDetails )
          throws SQLException {
    InputStream inputStream = new ByteArrayInputStream( jsonizedDetails.getBytes( StandardCharsets.UTF_8 ) );
    String sql = String.format( "UPDATE %s SET LastModified = ?, Details = ? WHERE GroupUUID = ?", TBLGROUP );
    try (PreparedStatement pstm = connection.prepareStatement( sql ) ) {
      pstm.setTimestamp( 1, new Timestamp( lastModified ) );
      pstm.setBinaryStream( 2, inputStream );
      pstm.setString( 3, groupID.toString() );
      pstm.executeUpdate();
    }
  }

  /**
   * The union is applied before the removal, so a key in both sets ends up absent. For example,
   * stored {a}, add {b,c}, remove {c} gives {a,b}. Field values are kept, and resource groups are
   * treated like any other group here.
   */
  @Override
  public UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove ) {
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );
        Set<String> updatedPermissions = new HashSet<>( details.getPermissions() );
        updatedPermissions.addAll( permissionsToAdd );
        updatedPermissions.removeAll( permissionsToRemove );
        HelpDeskUserGroupDetails updatedDetails = new HelpDeskUserGroupDetails( details.getFields(), updatedPermissions );
        String jsonizedDetails = new Json().toJson( updatedDetails );
        updateDetails( connection, groupID, lastModified, jsonizedDetails);
        return null;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    return load( groupID );
  }

  /**
   * For resource groups, both the group and the new parent must map to resources; a null parent is
   * stored as parent resource ID 0. Then ParentUUID is set, or nulled when parentID is null.
   */
  @Override
  public UserGroupInfo setParentGroup( GUID groupID, GUID parentID, long lastModified ) {
    conFactoryHolder.throwIfNoConnection();
    boolean updatedResource = false;
    try {
      updatedResource = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        boolean isResource = isResource( groupTypeDef );
        if (isResource) {
          int resID = findResourceByGroupIdOrThrow( connection, groupID );
          int parentResID = 0;
          if (parentID != null) {
            parentResID = findResourceByGroupIdOrThrow( connection, parentID );
          }
          resourcePersistence.setParentResourceID( connection, resID, parentResID);
        }
        updateTblGroup( connection, groupID, lastModified, rs -> {
          if (parentID == null) {
            rs.updateNull( "ParentUUID" );
          } else {
            rs.updateString( "ParentUUID", parentID.toString() );
          }
        } );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    if (updatedResource) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }

  /**
   * Resource groups are refused with IllegalArgumentException; for other groups only the tblGroup
   * row is deleted here. Only SQLException is caught and wrapped.
   */
  @Override
  public void delete( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();
    boolean deactivatedResource;
    try {
      deactivatedResource = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        boolean isResource = isResource( groupTypeDef );
        if (isResource) {
          throw new IllegalArgumentException( "Groups representing resources can not be deleted. GroupID = \"" + groupID.toString() + "\"." );
        } else {
          String sql = String.format("DELETE FROM %s WHERE GroupUUID = ?", TBLGROUP);
          try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setString(1, groupID.toString());
            pstm.executeUpdate();
          }
        }
        return isResource;
      } );
    } catch ( SQLException ex) {
      throw new PersistenceException( ex );
    }
    if (deactivatedResource) {
      reloadResourceCacheAndUpdateSwingClients();
    }
  }

  /**
   * Resource data and its memberships are removed first, then every tblGroup row, all in one
   * transaction; clients are notified afterwards in every case.
   */
  @Override
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQl query is fixed" )
  public void deleteAll() {
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        resourcePersistence.deleteAllResourcesWithMembershipData( connection );
        try (Statement stm = connection.createStatement()) {
          stm.executeUpdate( "DELETE FROM " + TBLGROUP );
        }
        return null;
      } );
    } catch (SQLException ex) {
      throw new PersistenceException( ex );
    }
    reloadResourceCacheAndUpdateSwingClients();
  }

  /**
   * The row stays in place with Active set to false, so load still returns it. Memberships are
   * cleared only when removeMembershipData is true; for resources that flag is passed on to the
   * resource helper.
   */
  @Override
  public UserGroupInfo deactivate( GUID groupID, boolean removeMembershipData, long lastModified ) {
    conFactoryHolder.throwIfNoConnection();
    boolean deactivatedResource;
    try {
      deactivatedResource = (boolean) DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        boolean isResource = isResource( groupTypeDef );
        if (isResource) {
          resourcePersistence.deactivateResource( connection, groupID, removeMembershipData );
        } else {
          if (removeMembershipData) {
            updateMembershipData( connection, groupID, new HashMap<>() );
          }
        }
        updateTblGroup( connection, groupID, lastModified, rs -> rs.updateBoolean( "Active", false ) );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    if (deactivatedResource) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }

  /**
   * Unlike the write methods, a missing group yields null rather than an exception. An unparsable
   * ParentUUID is logged and treated as no parent, while an unsupported stored type throws.
   */
  @Override
  public UserGroupInfo load( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();
    try {
      return DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String sqlSelect = String.format( "SELECT * FROM %s WHERE GroupUUID = ?", TBLGROUP );

        try (PreparedStatement pstm = connection.prepareStatement( sqlSelect )) {
          pstm.setString( 1, groupID.toString() );
          try (ResultSet rs = pstm.executeQuery()) {
            if (rs.next()) {
              GUID parentGroupUUID = null;
              String parentGroupID = rs.getString( "ParentUUID" );
              if (parentGroupID != null) {
                try {
                  parentGroupUUID = GUID.valueOf( parentGroupID );
                } catch( IllegalArgumentException ex1 ) {
                  UsersAndGroups.LOGGER.error( String.format("ParentGroupID of the group with ID \"%s\" is invalid. It will be ignored.", groupID) );
                  UsersAndGroups.LOGGER.error( ex1 );
                }
              }
              String groupName = rs.getString( "GroupName" );
              String groupType = rs.getString( "GroupType" );
              GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
              long lastModified = rs.getTimestamp( "LastModified" ).getTime();
              boolean active = rs.getBoolean( "Active" );
              InputStream inputStream = rs.getBinaryStream( "Details" );
              HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
              return loadRemainingData( connection, parentGroupUUID, groupID, groupName, groupTypeDef, lastModified, active, details );
            } else {
              return null;
            }
          }
        }
      } );
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException( ex );
    }
  }

  /**
   * Resource groups take their name from the resource record rather than from GroupName. Their
   * data starts from the non-table resource fields in the details blob and is then overlaid with
   * the resource-table values, so the table wins on overlap. Ordinary groups rebuild only the
   * fields the association map links to their type.
   */
  private UserGroupInfo loadRemainingData( Connection connection, @Nullable GUID parentID, GUID groupID,
                                           String groupName, GroupTypeDef groupTypeDef, long lastModified,
                                           boolean active, HelpDeskUserGroupDetails details ) throws SQLException {
    if (isResource( groupTypeDef )) {
      int resID = findResourceByGroupIdOrThrow( connection, groupID );
      Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
      UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid(
                      groupID, groupTypeDef, membersMap );
      ResourceData resourceData = resourcePersistence.loadResourceData( connection, groupID );
      MutableUserGroupData groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData(
              groupID, getFieldsForResourceGroupsToStoreAsDetails(), details.getFields() );
      MutableUserGroupData resourceDataFields = resourceData.getData();
      resourceDataFields.getIncludedFields().forEach( fieldFromResource ->
              groupData.put( fieldFromResource, resourceDataFields.get( fieldFromResource ) ) );
      Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
      return UserGroupInfo.create( parentID, groupID, resourceData.getName(), groupTypeDef.getGroupType(), lastModified, membership, groupData, permissions, active );
    } else {
      Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
      UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid(
                      groupID, groupTypeDef, membersMap );
      List<UserGroupField<Object>> fieldsToInclude = associationMap.getFieldsFor( groupTypeDef.getGroupType() );
      MutableUserGroupData groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData(
              groupID, fieldsToInclude, details.getFields() );
      Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
      return UserGroupInfo.create( parentID, groupID, groupName, groupTypeDef.getGroupType(), lastModified, membership, groupData, permissions, active );
    }
  }

  /**
   * A null stream, meaning an empty Details column, gives empty fields and permissions; unreadable
   * JSON is wrapped in PersistenceException.
   */
  private HelpDeskUserGroupDetails readDetailsFrom( InputStream inputStream ) {
    if (inputStream == null) {
      return new HelpDeskUserGroupDetails( new HashMap<>(), new HashSet<>() );
    } else {
      try {
        return new Json().fromJson( inputStream, HelpDeskUserGroupDetails.class, new HashMap<>(), null );
      } catch( JsonException | IOException ex ) {
        throw new PersistenceException( ex );
      }
    }
  }

  /**
   * Waits for a connection instead of failing, then opens a connection, statement and result set
   * whose lifetime belongs to the returned iterator; they are handed to it as the finish action. A
   * fetch size of 1000 lets the driver stream rows in batches.
   */
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  public Iterator<UserGroupInfo> getUserGroupInfoIterator() {
    conFactoryHolder.waitOnConnectionEstablished();
    try {
      Connection connection = conFactoryHolder.getFactory().getConnection();
      Statement stm = connection.createStatement();
      stm.setFetchSize( 1000 );
      String sql = "SELECT * FROM " + TBLGROUP;
      ResultSet rs = stm.executeQuery( sql );
      // Reads through the captured rs and advances it until one group can be built. Rows with an
      // unknown type or an invalid GroupUUID, and groups whose details or remaining data fail to
      // load, are logged where applicable and skipped. null signals that no rows are left. The
      // nested queries of loadRemainingData run on the same connection while this cursor is open.
      Function<ResultSet, UserGroupInfo> readFromRS = resultSet -> {
        try {
          while( rs.next() ) {
            String groupType = rs.getString( "GroupType" );
            GroupTypeDef groupTypeDef = this.groupTypes.get( groupType );
            if (groupTypeDef == null) {
              continue; // unsupported type
            }
            GUID groupUUID = null;
            try {
              groupUUID = GUID.valueOf( rs.getString( "GroupUUID" ) );
            } catch( IllegalArgumentException ex1 ) {
              UsersAndGroups.LOGGER.error( "Found user group with invalid ID:" );
              UsersAndGroups.LOGGER.error( ex1 );
              continue;
            }
            GUID parentGroupUUID = null;
            String parentGroupID = rs.getString( "ParentUUID" );
            if (parentGroupID != null) {
              try {
                parentGroupUUID = GUID.valueOf( parentGroupID );
              } catch( IllegalArgumentException ex1 ) {
                UsersAndGroups.LOGGER.error( String.format("ParentGroupID of the group with ID \"%s\" is invalid. It will be ignored.", groupUUID) );
                UsersAndGroups.LOGGER.error( ex1 );
              }
            }
            String groupName = rs.getString( "GroupName" );
            long lastModified = rs.getTimestamp( "LastModified" ).getTime();
            boolean active = rs.getBoolean( "Active" );
            InputStream inputStream = rs.getBinaryStream( "Details" );
            try {
              HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
              return loadRemainingData( connection, parentGroupUUID, groupUUID, groupName, groupTypeDef, lastModified, active, details );
            } catch (Exception ex1) {
              UsersAndGroups.LOGGER.error( String.format("Could not read data of group with ID \"%s\".", groupUUID) );
              UsersAndGroups.LOGGER.error( ex1 );
            }
          }
        } catch( JsonException | SQLException ex ) {
          throw new PersistenceException( ex );
        }
        return null;
      };
      // Closes in reverse order of opening, each step guarded on its own so that one failure does
      // not leave the others open.
      Runnable execOnFinish = () -> {
        try {
          rs.close();
        } catch( SQLException e ) {
          // ignore
        }
        try {
          stm.close();
        } catch( SQLException e ) {
          // ignore
        }
        try {
          connection.close();
        } catch( SQLException e ) {
          // ignore
        }
      };
      return new ResultSetBasedIterator<UserGroupInfo>( rs, readFromRS, execOnFinish );
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }
  }



  /**
   * Collects the source resource and its direct children (ParentRes equals the source), one level
   * deep. For example, source 5 with children 8 and 9 gives 5, 8 and 9 in database order. The
   * tickets are moved only after the connection is closed.
   */
  public void moveTicketsFromResourceAndItsSubResources( int ticketSourceResource, int ticketTargetResource,
                                                         UserAccount responsibleUser )
          throws SQLException {
    conFactoryHolder.throwIfNoConnection();
    List<Integer> resAndSubResIDs = new ArrayList<>();
    try (Connection con = conFactoryHolder.getFactory().getConnection() ) {
      try( PreparedStatement pstm = con.prepareStatement( "SELECT ResID FROM tblRessourcen " +
              "WHERE ResID = ? OR ParentRes = ?" ) ) {
        pstm.setInt( 1, ticketSourceResource );
        pstm.setInt( 2, ticketSourceResource );
        try (ResultSet rs = pstm.executeQuery()) {
          while( rs.next() ) {
            int id = rs.getInt( 1 );
            resAndSubResIDs.add( id );
          }
        }
      }
    }
    TicketManager.getMaintenance().moveAllTicketsFromDeletedResources( resAndSubResIDs, ticketTargetResource );
  }

  /**
   * Opens and closes its own connection. An unmatched group throws IllegalArgumentException, while
   * SQL failures become PersistenceException.
   */
  public int findResourceByGroupIdOrThrow( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();
    try {
      try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
        return findResourceByGroupIdOrThrow( connection, groupID );
      }
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }
  }

  private int findResourceByGroupIdOrThrow( Connection connection, GUID groupID ) throws SQLException {
    return resourcePersistence.findResourceByGroupId( connection, groupID ).orElseThrow(
            () -> new IllegalArgumentException( "there is no resource matching group with ID " + groupID) );
  }

  /**
   * A group counts as a resource only when its type equals HDUsersAndGroups.RESOURCE; this check
   * picks the resource path in every method.
   */
  private boolean isResource( GroupTypeDef groupTypeDef ) {
    return HDUsersAndGroups.RESOURCE.equals( groupTypeDef.getGroupType() );
  }

  /**
   * Used for type strings read back from tblGroup, so rows whose type was not passed to init are
   * rejected instead of being processed.
   */
  private GroupTypeDef getGroupTypeOrThrowIfUnsupported( GUID groupID, String groupType ) {
    GroupTypeDef typeDef = groupTypes.get( groupType );
    if (typeDef == null) {
      throw new IllegalArgumentException( String.format("group with ID %s has unsupported type: %s", groupID, groupType) );
    }
    return typeDef;
  }

  private void throwIfGroupNameLenghtExceedsLengthLimit( String groupName, boolean isResource ) {
    if( (groupName != null) && (groupName.length() > NAME_LENGTH_LIMIT) ) {
      String msg = String.format("length of the %s name must not exceed limit of %d characters: %s",
              isResource ? "resource" : "group", NAME_LENGTH_LIMIT, groupName);
      throw new IllegalArgumentException( msg);
    }
  }

  /**
   * Never returns normally; callers rely on this to skip reading an empty result set.
   */
  private void throwThatGroupDoesNotExist( GUID groupID ) {
    throw new PersistenceException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", new Object[]{groupID} ) );
  }

  /**
   * Any Throwable from the notification is logged and swallowed, so a write whose transaction
   * already finished is not reported as failed.
   */
  private void reloadResourceCacheAndUpdateSwingClients() {
    try {
      ServerUtilities.conti.noticeClientChanges( 64 );
      ServerUtilities.conti.noticeClientChanges( 4096 );
    } catch( Throwable t ) {
      UsersAndGroups.LOGGER.error( t );
    }
  }
}
