/*
 * Persists Help Desk user accounts in two tables: core fields go into tblUser columns, and every
 * other field, together with account type, last access, login settings and permission names, goes
 * into one JSON document stored in tblUserBinary under a fixed key. init must run once before any
 * save or load, because it splits the configured fields into those two groups; connectionCreated
 * supplies the connection factory that most public methods check first. Updates to details read
 * the stored document, update the tblUser row through an updatable cursor that always stamps the
 * last-modified column, write a merged document by deleting and re-inserting it, then reload the
 * account. Loading joins tblUser with the details row and rebuilds a UserAccount, falling back to
 * replacement details when the JSON is missing or unreadable. The class also stores free binary
 * entries per account and estimates an account's stored size across three tables with
 * dialect-specific SQL.
 */
package com.inet.helpdesk.usersandgroups.user.persistence;

import com.inet.config.ConfigurationManager;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.ConnectionFactoryHolder;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The {@link com.inet.usersandgroups.api.user.persistence.UserPersistence UserPersistence} implementation for Help Desk
 * 
 */
public class HelpDeskUserPersistence implements UserPersistence
{

  /**
   * Table with one row per account, found by its UserUUID column; its integer UsrID column is also
   * read back as the user ID field.
   */
  private static String TBLUSER = "tblUser";

  /**
   * Table of binary entries per account, keyed by UserUUID and DataKey; the details JSON is one
   * such entry under KEY_USERDETAILS.
   */
  private static String TBLUSERBINARY = "tblUserBinary";

  /**
   * Only read for the size estimate, where rows are matched by the integer UsrID rather than by
   * UUID.
   */
  private static String TBLUSERDICTIONARY = "tblUserDictionary";

  /**
   * Consulted before deletion: any row whose UserID equals the account's UsrID blocks the delete.
   */
  private static String TBLGERAETEBESTAND = "tblGeraeteBestand";

  /**
   * Column that holds the active flag: written as 0 for active and 1 for inactive, and read as
   * active when the value is 0 or less.
   */
  private static final String TBLUSER_GELOESCHT = "geloescht";

  /**
   * Timestamp column for the last-modified time; updateTblUser writes it on every row update, and
   * insertIntoTblUser sets it on insert.
   */
  private static final String TBLUSER_AENDERUNG = "Aenderung";

  /**
   * Already lowercase, which matters because saveBinaryData lowercases keys on insert while
   * loadUserDetails and load query with this constant as it is.
   */
  private static final String KEY_USERDETAILS = "useraccountdetails";

  /**
   * Fields that have a column in tblUser; null until init, so loading or saving before init fails.
   */
  private List<UserField<Object>> baseUserFields;

  /**
   * Every configured field not in baseUserFields; a non-null value also marks init as done.
   */
  private List<UserField<Object>> additionalUserFields;

  /**
   * Holds the factory set by connectionCreated; throwIfNoConnection and getFactory read it.
   */
  private final ConnectionFactoryHolder conFactoryHolder = new ConnectionFactoryHolder();

  public void connectionCreated( ConnectionFactory connectionFactory )
  {
    // Until this runs, methods that call throwIfNoConnection fail instead of querying.
    conFactoryHolder.setConnectionFactory( connectionFactory );
  }

  @Override
  public void init( List<UserField<Object>> userFields )
  {
    if( userFields == null )
    {
      throw new IllegalArgumentException( "list of fields must not be null" );
    }
    // A second call is rejected because additionalUserFields is only assigned at the very end of a
    // successful first call.
    if( additionalUserFields != null )
    {
      throw new IllegalStateException( "list of fields is already set" );
    }

    // Entries from the core library can be placed into tblUser
    List fieldsTblUser = new ArrayList<>();
    fieldsTblUser.add( UsersAndGroups.FIELD_FIRSTNAME );
    fieldsTblUser.add( UsersAndGroups.FIELD_LASTNAME );
    fieldsTblUser.add( UsersAndGroups.FIELD_EMAIL );
    // Adds the Help Desk fields that have values in tblUser to the three core fields.
    fieldsTblUser.addAll( HDUsersAndGroups.getFieldsWithValuesInTblUser() );
    // Keeps only candidates that are actually configured; for example, if userFields lacks the
    // email field, email is neither written to nor read from tblUser.
    fieldsTblUser.retainAll( userFields ); // list may contain additional custom fields

    baseUserFields = Collections.unmodifiableList( fieldsTblUser );

    // But all other entries have to be placed into tblUserBinary
    List<UserField<Object>> fields = new ArrayList<>( userFields );
    // The two lists therefore split userFields: a field sits in tblUser or in the JSON document,
    // never in both.
    fields.removeAll( baseUserFields );

    additionalUserFields = Collections.unmodifiableList( fields );
  }

  @Override
  public UserAccount saveNew( GUID accountID, UserAccountType type, long lastModified, long lastAccess, boolean active,
                              MutableUserData userData )
  {
    // Fails fast when connectionCreated has not been called yet.
    conFactoryHolder.throwIfNoConnection();

    try
    {
      // Both writes use the one connection that executeAsTransaction passes in, so the tblUser row
      // and its details entry are grouped in that transaction.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        insertIntoTblUser( connection, accountID, lastModified, active, userData );
        // A new account starts with no login settings and no permissions; only the additional
        // fields present in userData are serialized.
        HelpDeskUserDetails details = createDetailsFrom( type, lastAccess, userData,
                                                         Collections.emptyList(),
                                                         Collections.emptySet() );
        // Written after the tblUser insert, under KEY_USERDETAILS.
        saveUserDetails( connection, accountID, details );
        return null;
      } );
    }
    catch( JsonException | SQLException ex )
    {
      // JSON and SQL failures surface to callers as PersistenceException only.
      throw new PersistenceException( ex );
    }

    // Reads the account back, so the caller gets what load rebuilds, including values that
    // createAndFillWithValidValues fills for fields not given.
    return load( accountID );
  }

  private HelpDeskUserDetails createDetailsFrom( UserAccountType type, long lastAccess, MutableUserData userData,
                                                 List<LoginSettings> loginSettings, Set<String> permissions )
  {
    // Fill map with serialized values of userData
    Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
    // Drops fields that have tblUser columns so they are not stored a second time in the JSON
    // document.
    includedAdditionalFields.retainAll( additionalUserFields ); // list may contain entries of tblUser

    HashMap<String, String> jsonizedValues = new HashMap<>( includedAdditionalFields.size() );

    for( UserField<Object> field : includedAdditionalFields )
    {
      Object value = userData.get( field );
      // Each value becomes its own JSON string; the map is serialized again as part of the details
      // object, so field values end up as JSON text nested inside JSON.
      String jsonData = new Json().toJson( value );
      jsonizedValues.put( field.getKey(), jsonData );
    }

    return new HelpDeskUserDetails( type, lastAccess, jsonizedValues, loginSettings, permissions );
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed" )
  private void insertIntoTblUser( Connection connection, GUID accountID, long lastModified, boolean active,
                                  MutableUserData userData ) throws SQLException
  {
    // The condition is never true, so no row is read; the query only opens an updatable cursor
    // over tblUser's columns for moveToInsertRow.
    String sql = "SELECT * FROM " + TBLUSER + " WHERE 1 = 0";
    // SQL query is fixed, updatable cursor is needed for simplicity:

    DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
      // A scrollable, updatable cursor is required for moveToInsertRow and insertRow on this
      // result set.
      try ( Statement stm = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
            ResultSet rs = stm.executeQuery( sql ) )
      {
        rs.moveToInsertRow();
        rs.updateString( "UserUUID", accountID.toString() );
        rs.updateTimestamp( TBLUSER_AENDERUNG, new Timestamp( lastModified ) );
        // Inactive accounts are stored as 1 and active ones as 0, matching the read rule in
        // loadFromResultSet.
        rs.updateInt( TBLUSER_GELOESCHT, active ? 0 : 1 );

        // All included fields are passed; updateFieldValue ignores those without a tblUser column
        // or outside baseUserFields.
        for( UserField<Object> field : userData.getIncludedFields() )
        {
          updateFieldValue( rs, field, userData.get( field ) );
        }

        // Columns not set above are left to the database's defaults for the inserted row.
        rs.insertRow();
      }
      return null;
    } );
  }

  /**
   * Store given {@link HelpDeskUserDetails details} into table tblUserBinary.
   * 
   * @param connection to database and table tblUserBinary
   * @param accountID of account whose details are to be saved
   * @param details object that reflects additional data of account
   * @throws SQLException if an database access error occurs
   */
  private void saveUserDetails( Connection connection, GUID accountID,
                                HelpDeskUserDetails details ) throws SQLException
  {
    // The whole details object, including the already-serialized field values, is turned into one
    // JSON text.
    String jsonData = new Json().toJson( details );
    // The byte count, not the character count, is passed on; for example a two-character text
    // holding one non-ASCII letter can be three UTF-8 bytes.
    byte[] bytes = jsonData.getBytes( StandardCharsets.UTF_8 );
    InputStream inputStream = new ByteArrayInputStream( bytes );

    // Goes through the private variant so it stays on the caller's connection and replaces any
    // earlier details entry.
    saveBinaryData( connection, accountID, KEY_USERDETAILS, inputStream, bytes.length );
  }

  /**
   * Returns {@link HelpDeskUserDetails details}/additional data of account with given ID, that has been stored in table
   * tblUserBinary.
   * <p>
   * If given accountID does not point to any account or if account does not contain valid details data, a new instance
   * with empty details will be created.
   * </p>
   * 
   * @param accountID of account whose {@link HelpDeskUserDetails details} is to be returned.
   * @return details of account
   * @throws SQLException
   *           if a database access error occurs
   */
  private HelpDeskUserDetails loadUserDetails( Connection connection, GUID accountID ) throws SQLException
  {
    // Selects only the details entry of one account; at most the first matching row is used.
    String sql = String.format( "SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY );

    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      // Gives up after 30 seconds instead of waiting indefinitely on a locked row.
      pstm.setQueryTimeout( 30 );
      pstm.setString( 1, accountID.toString() );
      pstm.setString( 2, KEY_USERDETAILS );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        if( !rs.next() )
        {
          // It is possible to store users only in DB (without having stored their details
          UsersAndGroups.LOGGER.warn( "Missing user details of account with ID: " + accountID );
          // Callers then merge their change into this replacement and store it, so an account
          // without a details entry gets one on its next update.
          return HelpDeskUserDetails.createReplacementForCorruptedData();
        }

        InputStream inputStream = rs.getBinaryStream( 1 );

        // The Data column is streamed straight into the JSON parser.
        return new Json().fromJson( inputStream, HelpDeskUserDetails.class );
      }
      catch( JsonException | IOException ex )
      {
        UsersAndGroups.LOGGER.error( "Could not read user details of account with ID: " + accountID );
        UsersAndGroups.LOGGER.error( ex );
        // Unreadable JSON is logged and replaced instead of failing, so the update still proceeds
        // from the replacement details.
        return HelpDeskUserDetails.createReplacementForCorruptedData();
      }
    }
  }

  @Override
  public UserAccount updateData( GUID accountID, long lastModified, MutableUserData userData )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try
    {
      // Order inside the transaction: read the stored details, update the tblUser row, then write
      // the merged details.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {

        // Load and deserialize existing fields in tblUserBinary
        HelpDeskUserDetails details = loadUserDetails( connection, accountID );

        // Update fields in tblUser
        updateTblUser( connection, accountID, lastModified, rs -> {
          // Every included field is offered; only base fields with a tblUser column change the
          // row.
          for( UserField<Object> field : userData.getIncludedFields() )
          {
            updateFieldValue( rs, field, userData.get( field ) );
          }
        } );

        // Fill map with serialized values of userData
        Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
        // Keeps only fields that belong in the JSON document, so tblUser values are not copied
        // into it.
        includedAdditionalFields.retainAll( additionalUserFields ); // list may contain entries of tblUser

        // Starts from the stored field map so fields absent from userData keep their old JSON; for
        // example stored keys a and b plus included fields b and c give a unchanged, b and c
        // overwritten or added.
        HashMap<String, String> jsonizedValues = new HashMap<>( details.getFields() );
        for( UserField<Object> field : includedAdditionalFields )
        {
          Object value = userData.get( field );
          String jsonData = new Json().toJson( value );
          jsonizedValues.put( field.getKey(), jsonData );
        }

        // Merge existing data of tblUserBinary with fields into single instance
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails( details.getAccountType(),
                                                                      details.getLastAccess(),
                                                                      jsonizedValues,
                                                                      details.getLoginSettings(),
                                                                      details.getPermissions() );
        // Replace content in tblUserBinary
        saveUserDetails( connection, accountID, updatedDetails );
        // Type, last access, login settings and permissions are carried over unchanged from the
        // stored details.
        return null;
      } );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }

    // Reloaded after the transaction so the returned account shows both tables as stored.
    return load( accountID );
  }

  @Override
  public UserAccount updateLoginSettings( GUID accountID, long lastModified, List<LoginSettings> settingsToAdd,
                                          List<LoginSettings> settingsToRemove )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();
    try
    {
      // The empty updater below still changes the tblUser row through its last-modified timestamp.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {

        // Load and deserialize existing fields in tblUserBinary
        HelpDeskUserDetails details = loadUserDetails( connection, accountID );

        // Request update of last-modified timestamp.
        // This allows checking change-sequences.
        updateTblUser( connection, accountID, lastModified, rs -> {} );

        // Update login settings

        List<LoginSettings> updatedLoginSettings = UserPersistenceUnit.updateLoginSettings( details.getLoginSettings(),
                                                                                    settingsToAdd, settingsToRemove );
        // Only the login settings are replaced; type, last access, fields and permissions are
        // copied from the stored details.
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails( details.getAccountType(),
                                                                      details.getLastAccess(),
                                                                      details.getFields(), updatedLoginSettings,
                                                                      details.getPermissions() );
        // Rewrites the details entry on the same transaction connection.
        saveUserDetails( connection, accountID, updatedDetails );

        return null;
      } );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
    // Returns the account as reloaded after the transaction.
    return load( accountID );
  }

  @Override
  public UserAccount updatePermissions( GUID accountID, long lastModified, Set<String> permissionsToAdd,
                                        Set<String> permissionsToRemove )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();
    try
    {
      // Reads details, touches the last-modified timestamp and rewrites details on one connection.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        // Load and deserialize existing fields in tblUserBinary
        HelpDeskUserDetails details = loadUserDetails( connection, accountID );

        // Request update of last-modified timestamp.
        // This allows checking change-sequences.
        updateTblUser( connection, accountID, lastModified, rs -> {} );

        // Update permissions
        Set<String> updatedPermissions = new HashSet<>( details.getPermissions() );
        // Additions run before removals, so a permission named in both sets ends up removed; for
        // example stored {A}, add {B, C}, remove {C} gives {A, B}.
        updatedPermissions.addAll( permissionsToAdd );
        updatedPermissions.removeAll( permissionsToRemove );

        // Only the permission set changes; the other details are copied over.
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails( details.getAccountType(),
                                                                      details.getLastAccess(),
                                                                      details.getFields(), details.getLoginSettings(),
                                                                      updatedPermissions );
        saveUserDetails( connection, accountID, updatedDetails );

        return null;
      } );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
    // Returns the account as reloaded after the transaction.
    return load( accountID );
  }

  @Override
  public UserAccount setAccountActive( GUID accountID, long lastModified, boolean active )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    // Table tblUser does not store a column "active".
    // Instead the flag is stored via the column "geloescht".
    // This allows checking change-sequences.
    try ( Connection connection = conFactoryHolder.getFactory().getConnection() )
    {
      // Only tblUser changes here: the updater flips the active column while updateTblUser stamps
      // the timestamp; the details entry is not touched.
      updateTblUser( connection, accountID, lastModified, rs -> {
        rs.updateInt( TBLUSER_GELOESCHT, active ? 0 : 1 );
      } );

      // Reads back on the same connection, so the returned account reflects the row just updated.
      return load( connection, accountID );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
  }

  @Override
  public UserAccount setLastModified( GUID accountID, long lastModified )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try ( Connection connection = conFactoryHolder.getFactory().getConnection() )
    {
      // The empty updater means only the last-modified column changes.
      updateTblUser( connection, accountID, lastModified, rs -> {} );

      // Reads back on the same connection that did the update.
      return load( connection, accountID );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
  }

  @Override
  public UserAccount setLastAccess( GUID accountID, long lastAccess )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();
    try
    {
      // Unlike the other updates, tblUser is not touched here, so the last-modified timestamp
      // stays as it was.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        // Load and deserialize existing fields in tblUserBinary
        HelpDeskUserDetails details = loadUserDetails( connection, accountID );

        // Only update time stamp of last access
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails( details.getAccountType(),
                                                                      lastAccess,
                                                                      details.getFields(),
                                                                      details.getLoginSettings(),
                                                                      details.getPermissions() );
        // Rewrites the details entry with the new last-access time.
        saveUserDetails( connection, accountID, updatedDetails );
        return null;
      } );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
    return load( accountID );
  }

  @Override
  public void delete( GUID accountID )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try
    {
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), con -> {
        // Resolves the integer UsrID, which the device check needs.
        Integer userID = getUserID( con, accountID );
        // An unknown account ID makes delete a no-op instead of an error.
        if( userID == null )
        {
          return null;
        }

        // Throws PersistenceException when devices still reference the user, which leaves the
        // lambda before any row is deleted.
        throwIfCanNotBeDeleted( con, userID );

        // Deletes the tblUser row by UUID.
        String sql = String.format( "DELETE FROM %s WHERE UserUUID = ?", TBLUSER );
        try ( Connection c = conFactoryHolder.getFactory().getConnection();
              PreparedStatement pstm = c.prepareStatement( sql ) )
        {
          // Limits the delete to 30 seconds.
          pstm.setQueryTimeout( 30 ); // seconds
          pstm.setString( 1, accountID.toString() );
          DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
            pstm.executeUpdate();
            return null;
          } );
        }
        return null;
      } );
    }
    catch( SQLException ex )
    {
      // SQL failures are wrapped; the device-reference PersistenceException passes through
      // unchanged.
      throw new PersistenceException( ex );
    }
  }

  private void throwIfCanNotBeDeleted( Connection con, int userID ) throws SQLException
  {
    // Any single matching device row is enough to refuse the deletion.
    if( hasAssociatedDevices( con, userID ) )
    {
      throw new PersistenceException( HelpDeskUserManager.MSG.getMsg( "error.accountdeletion.refToDevice" ) );
    }
  }

  private Integer getUserID( Connection con, GUID accountID ) throws SQLException
  {
    // Maps the UUID to the integer UsrID; returns null when no row matches.
    String sql = String.format( "SELECT UsrID FROM %s WHERE UserUUID = ?", TBLUSER );

    try ( PreparedStatement pstm = con.prepareStatement( sql ) )
    {
      pstm.setString( 1, accountID.toString() );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        if( !rs.next() )
        {
          return null;
        }
        // Uses the first matching row's UsrID.
        return rs.getInt( 1 );
      }
    }
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed" )
  private boolean hasAssociatedDevices( Connection con, int userID ) throws SQLException
  {
    // Selects a constant, so only the existence of a row matters.
    String sql = "SELECT 1 FROM " + TBLGERAETEBESTAND + " WHERE UserID = ?";

    try ( PreparedStatement pstm = con.prepareStatement( sql ) )
    {
      pstm.setInt( 1, userID );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        // True as soon as one referencing row exists.
        return rs.next();
      }
    }
  }

  @Override
  public void deleteAll()
  {
    // Always throws, whatever the state of the tables.
    throw new UnsupportedOperationException(
                                             "This method was intended to be called by tests only. "
                                                 + "Currently it should never be called in case of Help Desk." );
    // We could execute a "TRUNCATE TABLE ..." but for this, all depending constraints in other tables would have to be
    // removed temporarily.
    // In case of Help Desk, it is unlikely that we support deleting of all users. Moreover, it is hard to verify that
    // all data is wiped correctly.
  }

  @Override
  public UserAccount load( GUID accountID )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();
    boolean closeAfterwards = false;

    // When the thread already has a connection with an open transaction, reading through it sees
    // that transaction's uncommitted writes; such a connection belongs to the transaction and is
    // not closed here.
    Connection connection = ConnectionFactory.getCurrentConnectionWithTransaction();
    try
    {
      // We do not care whether the resulting account is active or not.
      // Therefore simply load and return the requested data
      if( connection == null )
      {
        closeAfterwards = true;
        // Only a connection opened here is marked for closing in the finally block.
        connection = conFactoryHolder.getFactory().getConnection();
      }
      // Returns null when no tblUser row has this UUID.
      return load( connection, accountID );
    }
    catch( JsonException | SQLException ex )
    {
      throw new PersistenceException( ex );
    }
    finally
    {
      // The borrowed transactional connection is left open for its owner.
      if( closeAfterwards )
      {
        try
        {
          // Close failures are swallowed so they do not replace the result or the original
          // exception.
          connection.close();
        }
        catch( Throwable e )
        {
          /* ignored so that a failure on closing does not hide the original result or exception */
        }
      }
    }
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed" )
  private UserAccount load( Connection connection, GUID accountID ) throws SQLException
  {
    // Performing a join, that matches the extra-columns of tblUserBinary with those of tblUser

    String sqlSelect = String.format( "SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY );
    // Joins the details row to the account row by UUID.
    String sqlJoin = String.format( " ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY );
    // The DataKey test continues the ON clause, so accounts without a details entry still come
    // back with a NULL Data column; in the WHERE clause it would drop them.
    String sqlCondition = String.format( " AND DataKey = '%s' WHERE %s.UserUUID = ?", KEY_USERDETAILS, TBLUSER );
    // The UUID is the only bound parameter; the data key is inlined from the constant.
    String sql = sqlSelect + sqlJoin + sqlCondition;

    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setString( 1, accountID.toString() );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        // Only the first row is used, so one call yields at most one account.
        return loadFromResultSet( rs );
      }
    }
  }

  /**
   * Reads the next row of rs into an account, or returns null when no row is left; load for a list
   * calls it in a loop for that reason.
   */
  private UserAccount loadFromResultSet( ResultSet rs ) throws SQLException, PersistenceException
  {
    if( !rs.next() )
    {
      return null;
    }

    // Read before anything else so it can fill the user ID field below.
    int userIntID = rs.getInt( "UsrID" );

    GUID userUUID;
    try
    {
      // A malformed UUID in the table aborts with PersistenceException instead of returning a
      // partial account.
      userUUID = GUID.valueOf( rs.getString( "UserUUID" ) );
    }
    catch( IllegalArgumentException ex )
    {
      throw new PersistenceException( ex );
    }

    Timestamp timestamp = rs.getTimestamp( TBLUSER_AENDERUNG );
    // A NULL timestamp falls back to the current time, so such an account looks just modified.
    long lastModified = timestamp != null ? timestamp.getTime() : System.currentTimeMillis();

    // JDBC getInt returns 0 for NULL, so a missing flag reads as active; only values above 0 mean
    // inactive.
    boolean active = rs.getInt( TBLUSER_GELOESCHT ) <= 0; // consider NULL value as not deleted/active

    // Extract all fields that are stored in tblUser columns
    Map<UserField<Object>, Object> deserializedFields = new HashMap<>();
    // The user ID field has no value column of its own, so its value is taken from UsrID.
    if( baseUserFields.contains( HDUsersAndGroups.FIELD_USER_ID ) )
    {
      // The field "user_id" is included but not related to "values to be stored" in table tblUser.
      // Therefore add value manually.
      deserializedFields.put( (UserField)HDUsersAndGroups.FIELD_USER_ID, userIntID );
    }

    for( UserField<Object> field : baseUserFields )
    {
      // Maps the field to its tblUser column; a null result means the field has no column.
      Field oldField = HDFieldLocator.getOldDbFieldForNewField( field );
      if( oldField == null )
      {
        continue; // Field has no column in tblUser
      }
      String columnName = oldField.getKey();
      // The JDBC getter is chosen by the field's value type; see getFieldValue.
      Object value = getFieldValue( rs, field, columnName );
      deserializedFields.put( field, value );
    }

    // Load stored data from table tblUserBinary
    HelpDeskUserDetails details;
    try
    {
      // NULL here means the LEFT JOIN found no details entry for this account.
      InputStream inputStream = rs.getBinaryStream( "Data" );
      if( inputStream == null )
      {
        // It is possible to store users only in DB (without having stored their details
        UsersAndGroups.LOGGER.warn( "Missing user details of account with ID: " + userUUID );
        details = HelpDeskUserDetails.createReplacementForCorruptedData();
      }
      else
      {
        // Parses the whole details document from the stream.
        details = new Json().fromJson( inputStream, HelpDeskUserDetails.class );
      }
    }
    catch( JsonException | IOException ex )
    {
      UsersAndGroups.LOGGER.error( "Could not read user details of account with ID: " + userUUID );
      UsersAndGroups.LOGGER.error( ex );
      // Parse errors are logged and the account is still returned with replacement details.
      details = HelpDeskUserDetails.createReplacementForCorruptedData();
    }

    // Collect deserialized values of additional fields
    Map<String, String> persistedAdditionalFields = details.getFields();

    // Walks the configured additional fields; stored keys that no configured field has are
    // ignored.
    for( UserField<Object> field : additionalUserFields )
    {
      String fieldKey = field.getKey(); // No valid use-case for the following scenario identified:
      // It might be possible that newly added fields have same keys as previously persisted fields
      // Then loading old values would lead to resetting current values to old values
      // For now we do not care about this (probable invalid corner case)

      if( persistedAdditionalFields.containsKey( fieldKey ) )
      {
        String jsonData = persistedAdditionalFields.get( fieldKey );
        try
        {
          // Each stored value is parsed with the field's own value type.
          Object value = new Json().fromJson( jsonData, field.getValueType() );
          deserializedFields.put( field, value );
        }
        catch( JsonException ex )
        {
          // On a parse error the field stays out of the map, so it is treated like a field that
          // was never stored.
          String msg = "Could not deserialize value of field \"%s\" "
                           + "defined for user account with ID \"%s\". "
                           + "Default value will be used instead.";
          msg = String.format( msg, fieldKey, userUUID );
          UsersAndGroups.LOGGER.warn( msg );
          UsersAndGroups.LOGGER.warn( ex );
        }
      }
    }

    // Base fields first, then additional ones, matching the order from init.
    List<UserField<Object>> allFields = new ArrayList<>();
    allFields.addAll( baseUserFields );
    allFields.addAll( additionalUserFields );

    // Fields missing from deserializedFields are filled by createAndFillWithValidValues.
    MutableUserData userData = MutableUserData.createAndFillWithValidValues( userUUID, allFields, deserializedFields );

    Set<Permission> permissions = new HashSet<>();
    for( String key : details.getPermissions() )
    {
      try
      {
        // Permission names that valueOf does not recognise are dropped, so stored names that no
        // longer exist vanish on load.
        permissions.add( Permission.valueOf( key ) );
      }
      catch( IllegalArgumentException e )
      {
        // seems that we cannot restore the permission -> ignore it
      }
    }

    // The active flag comes from tblUser; type, last access and login settings come from the
    // details document.
    return UserAccount.create( userUUID, details.getAccountType(), lastModified, details.getLastAccess(), userData,
                               details.getLoginSettings(), permissions, active );
  }

  @Override
  public List<UserAccount> load( List<GUID> accountIDs )
  {
    // Integer.MAX_VALUE means no limit.
    return load( accountIDs, Integer.MAX_VALUE );
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is built from GUID-parameters" )
  @Override
  public List<UserAccount> load( List<GUID> accountIDs, int limit )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    List<UserAccount> plainResult = new ArrayList<>();
    // Sub-list tasks can add from several threads, so they add through the synchronized view while
    // plainResult is what gets returned.
    List<UserAccount> result = Collections.synchronizedList( plainResult );
    // One task per sub-list of IDs: it builds an IN query, opens its own connection and appends
    // each account read.
    SubListTaskExecutor.SubListExecutionTask<GUID> task = subList -> {
      // The values are wrapped in quotes before generating the SQL formula as
      // "[value1, value2, ...]" (String's Collection#toString() already adds brackets)

      String ids = subList.stream().map( id -> "'" + id + "'" ).collect( Collectors.toList() ).toString();
      // Strips the brackets and wraps the rest in parentheses; the example above becomes "('a',
      // 'b')".
      ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")";

      // Prepare almost identical SQL query as in #load( GUID )
      String sqlSelect = String.format( "SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY );
      String sqlJoin = String.format( " ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY );
      // Same join as load(Connection, GUID), with the single-ID test replaced by the inlined IN
      // list.
      String sqlCondition = String.format( " AND DataKey = '%s' WHERE %s.UserUUID IN %s",
                                           KEY_USERDETAILS, TBLUSER, ids );
      String sql = sqlSelect + sqlJoin + sqlCondition;

      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
        try ( Connection con = conFactoryHolder.getFactory().getConnection();
              Statement stm = con.createStatement();
              ResultSet rs = stm.executeQuery( sql ) )
        {
          UserAccount userAccount = null;

          // The limit is checked before each row, and loadFromResultSet returns null once the rows
          // run out.
          while( result.size() < limit && ( userAccount = loadFromResultSet( rs ) ) != null )
          {
            // Accounts are appended in the order rows are read, not in the order of accountIDs;
            // IDs without a row are simply absent.
            result.add( userAccount );
          }
        }
        return null;
      } );
    };

    try
    {
      // Truncates to limit IDs up front, so no more than limit accounts can be queried; for
      // example 2000 IDs with limit 1000 keep the first 1000, split into sub-lists of 900 and 100.
      accountIDs = accountIDs.subList( 0, Math.min( accountIDs.size(), limit ) );
      // sub lists of 900 entries keep the IN list below the SQL limit of 1000 values
      new SubListTaskExecutor().executeParallelForEachSubList( accountIDs, 900, task, 5000 );
      // An ID listed twice matches one row in the IN query, so it yields one account.
      return plainResult;
    }
    catch( Exception ex )
    {
      // Any failure, including SQL errors from the tasks, is wrapped in PersistenceException.
      throw new PersistenceException( ex );
    }
  }

  private Object getFieldValue( ResultSet rs, UserField<Object> field, String columnName ) throws SQLException
  {
    // Only Integer, String and Double are mapped, which limits what types base fields may have.
    Class<Object> valueType = field.getValueType();
    if( valueType.equals( Integer.class ) )
    {
      // JDBC returns 0 for a NULL integer column, so a missing value reads as 0, not null.
      return rs.getInt( columnName );
    }
    if( valueType.equals( String.class ) )
    {
      // A NULL text column stays null.
      return rs.getString( columnName );
    }
    if( valueType.equals( Double.class ) )
    {
      // A NULL number column reads as 0.0.
      return rs.getDouble( columnName );
    }

    String msg = "Could not handle value of field %s with type %s";
    msg = String.format( msg, field.getKey(), valueType.toString() );
    // Any other value type aborts the whole account load.
    throw new PersistenceException( msg );
  }

  @Override
  public Iterator<GUID> getUserAccountIdIterator( @Nullable String key )
  {
    // Waits for the connection to be established rather than failing like the other methods.
    conFactoryHolder.waitOnConnectionEstablished();
    List<GUID> userIDs = new ArrayList<>();

    try ( Connection con = conFactoryHolder.getFactory().getConnection() )
    {
      ResultSet rs;
      Statement stm;

      // With no key, every UUID in tblUser is returned; with a key, only accounts that have a
      // tblUserBinary entry with exactly that DataKey.
      if( key == null )
      {
        final String sql = String.format( "SELECT UserUUID FROM %s", TBLUSER );
        stm = con.createStatement();
        rs = stm.executeQuery( sql );
      }
      else
      {
        final String sql = String.format( "SELECT UserUUID FROM %s WHERE DataKey = ?", TBLUSERBINARY );
        PreparedStatement pr;
        // Both branches keep the statement in stm, so one close call serves either path.
        stm = pr = con.prepareStatement( sql );
        pr.setString( 1, key );
        rs = pr.executeQuery();
      }

      // All IDs are read into memory before the connection closes, so the iterator needs no open
      // connection.
      while( rs.next() )
      {
        try
        {
          // A malformed UUID is logged and skipped; the remaining IDs are still returned.
          GUID userUUID = GUID.valueOf( rs.getString( 1 ) );
          userIDs.add( userUUID );
        }
        catch( IllegalArgumentException ex )
        {
          HDLogger.error( "Found user account with invalid ID:" );
          HDLogger.error( ex );
        }
      }
      rs.close();
      stm.close();
    }
    catch( SQLException ex )
    {
      throw new PersistenceException( ex );
    }

    // The iterator walks a list built here, so later table changes do not show in it.
    return userIDs.iterator();
  }

  @Override
  public boolean hasUserDataFor( GUID accountID )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();
    String sql = String.format( "SELECT 1 FROM %s WHERE UserUUID = ?", TBLUSER );

    try ( Connection con = conFactoryHolder.getFactory().getConnection();
          PreparedStatement pstm = con.prepareStatement( sql ); )
    {
      pstm.setString( 1, accountID.toString() );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        // Only the tblUser row counts; a details entry alone does not.
        return rs.next();
      }
    }
    catch( SQLException ex )
    {
      throw new PersistenceException( ex );
    }
  }

  @Override
  public InputStream loadBinaryData( GUID accountID, String key )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    String sql = String.format( "SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY );

    try ( Connection con = conFactoryHolder.getFactory().getConnection();
          PreparedStatement pstm = con.prepareStatement( sql ); )
    {
      pstm.setString( 1, accountID.toString() );
      // The key is lowercased, matching how saveBinaryData stores it, so "Photo" and "photo" name
      // the same entry.
      pstm.setString( 2, key.toLowerCase() );

      try ( ResultSet rs = pstm.executeQuery() )
      {
        if( rs.next() )
        {
          // The bytes are read fully before the connection closes, so the returned stream does not
          // depend on it.
          byte[] data = rs.getBytes( "Data" );
          // A stored NULL yields null, like a missing row.
          return data == null ? null : new ByteArrayInputStream( data );
        }
      }
    }
    catch( SQLException ex )
    {
      throw new PersistenceException( ex );
    }

    // Reached when no entry exists for this account and key.
    return null;
  }

  @Override
  public void saveBinaryData( GUID accountID, String key, InputStream in, int length )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try
    {
      // The delete and the insert done by the private variant share one transaction connection.
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        saveBinaryData( connection, accountID, key, in, length );
        return null;
      } );
    }
    catch( SQLException ex )
    {
      throw new PersistenceException( ex );
    }
  }

  private void saveBinaryData( Connection connection, GUID accountID, String key,
                               InputStream in, int length ) throws SQLException
  {
    // Keys are stored lowercased so they match loadBinaryData and deleteBinaryData, which
    // lowercase too.
    String keyLowerCase = key.toLowerCase();
    // Removing the old entry first leaves at most one row per account and key.
    deleteBinaryData( connection, accountID, keyLowerCase );

    String sql = String.format( "INSERT INTO %s (UserUUID, DataKey, Data) VALUES (?, ?, ?)", TBLUSERBINARY );

    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setString( 1, accountID.toString() );
      pstm.setString( 2, keyLowerCase );
      // A length of -1 means the length is unknown and the driver reads the stream to its end.
      if( length != -1 )
      {
        pstm.setBinaryStream( 3, in, length );
      }
      else
      {
        pstm.setBinaryStream( 3, in );
      }
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
        pstm.executeUpdate();
        return null;
      } );
    }
  }

  @Override
  public void deleteBinaryData( GUID accountID, String key )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try ( Connection connection = conFactoryHolder.getFactory().getConnection() )
    {
      // Deleting a key that does not exist changes nothing and raises no error.
      deleteBinaryData( connection, accountID, key.toLowerCase() );
    }
    catch( SQLException ex )
    {
      throw new PersistenceException( ex );
    }
  }

  private void deleteBinaryData( Connection connection, GUID accountID, String key ) throws SQLException
  {
    // Expects the key already lowercased by the caller.
    String sql = String.format( "DELETE FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY );

    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setString( 1, accountID.toString() );
      pstm.setString( 2, key );

      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
        pstm.executeUpdate();
        return null;
      } );
    }
  }

  private void updateFieldValue( ResultSet rs, UserField<?> field, Object value ) throws SQLException
  {
    // Fields with no column, or outside baseUserFields, are skipped, which lets callers pass every
    // included field.
    Field oldField = HDFieldLocator.getOldDbFieldForNewField( field );
    if( oldField == null || !baseUserFields.contains( field ) )
    {
      return; // Field not supported by Help Desk
    }

    // The column name comes from the Help Desk field's key.
    String columnName = oldField.getKey();

    // The value "field.getDefaultValue()" represents the old value -> does not always fit to the current value
    // Therefore an explicit if-else-structure is used ...

    Class<?> valueType = field.getValueType();

    if( valueType.equals( Integer.class ) )
    {
      // The value must not be null for Integer or Double fields, since unboxing a null there
      // throws NullPointerException.
      rs.updateInt( columnName, (Integer)value );
    }
    else if( valueType.equals( String.class ) )
    {
      rs.updateString( columnName, (String)value );
    }
    else if( valueType.equals( Double.class ) )
    {
      rs.updateDouble( columnName, (Double)value );
    }
    else
    {
      String msg = "Could not handle value of field %s with type %s";
      msg = String.format( msg, field.getKey(), valueType.toString() );
      // Any other type aborts the write, and with it the caller's work on that row.
      throw new PersistenceException( msg );
    }

  }

  /**
   * Callback that sets extra columns on the current tblUser row before updateTblUser writes it.
   */
  private interface UserDataRowUpdater
  {
    void updateRow( ResultSet rs ) throws SQLException;
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is built from GUID-parameter" )
  private void updateTblUser( Connection connection, GUID accountID, long lastModified,
                              UserDataRowUpdater updater ) throws SQLException
  {
    // The GUID is inlined in its SQL string representation
    String sql = String.format( "SELECT * FROM %s WHERE UserUUID = %s", TBLUSER, accountID.toSQLString() );

    // The read, the column updates and updateRow all run inside one tolerant call.
    DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
      // An updatable cursor lets the row be changed in place by column name.
      try ( Statement stm = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
            ResultSet rs = stm.executeQuery( sql ) )
      {
        // A missing account raises PersistenceException instead of silently updating nothing.
        if( !rs.next() )
        {
          // This should never happen
          throw new PersistenceException( UsersAndGroups.MSG.getMsg( "error.accountDoesNotExist", accountID ) );
        }

        // The timestamp is set before the updater runs, so every row update stamps last-modified,
        // and an updater could still overwrite it.
        rs.updateTimestamp( TBLUSER_AENDERUNG, new Timestamp( lastModified ) );

        updater.updateRow( rs );

        // Writes the timestamp and the updater's changes in one row update.
        rs.updateRow();
      }
      return null;
    } );
  }

  /**
   * Columns whose byte lengths sumTblUser adds up; each entry becomes one term of the sum.
   */
  private static final String[] COLUMNS_FOR_PROFILE_SIZE = { "UsrID", "Nachname", "Vorname", "Nachname", "Telefon",
                                                             "Email", "Zimmer", "Computername", "GebID", "Abteilung",
                                                             "Kostenstelle", TBLUSER_GELOESCHT, "SprID", "Version",
                                                             "BgrID", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5",
                                                             "Frei6", "Pauschale1", "Pauschale2", "Pauschale3",
                                                             TBLUSER_AENDERUNG, "ImpName", "UserUUID" };

  /**
   * Calculates the size an profile needs in bytes in the database.
   */
  @Override
  public long getAccountFileSize( GUID accountId )
  {
    // Fails fast when no connection factory has been set.
    conFactoryHolder.throwIfNoConnection();

    try ( Connection connection = conFactoryHolder.getFactory().getConnection() )
    {
      long size = 0;

      String dbConfigs = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS );
      // The driver type of the configured database entry picks the SQL dialect for the three sums
      // below.
      DatabaseConfigInfo databaseConfigInfo = DatabaseConfigInfoList.valueOf( dbConfigs ).get( "HDS" );
      DatabaseConfigInfo.DatabaseType type = databaseConfigInfo.getDriver();
      // The total is the sum of the account's rows in tblUser, tblUserBinary and
      // tblUserDictionary.
      size += sumTblUser( connection, accountId, type );
      size += sumTblUserBinary( connection, accountId, type );
      size += sumTblUserDictionary( connection, accountId, type );

      return size;
    }
    catch( SQLException e )
    {
      throw new PersistenceException( e );
    }
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed" )
  private long sumTblUserBinary( Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type ) throws SQLException
  {
    long sum = 0;
    String sql;
    // One length per binary entry; for inetora only the two key columns are measured and a fixed
    // 12*1024 = 12288 bytes is added per row in place of Data.
    switch( type )
    {
      case inetdae7:
        sql = "select ISNULL(DATALENGTH(UserUUID),0) + ISNULL(DATALENGTH(DataKey),0) + ISNULL(DATALENGTH(Data),0)";
        break;
      case mysql:
        sql = "select IFNULL(length(UserUUID),0) + IFNULL(length(DataKey),0) + IFNULL(length(Data),0)";
        break;
      case inetora:
        sql = "select nvl(vsize(UserUUID),0) + nvl(vsize(DataKey),0) + 12*1024";
        break;
      default:
        // Any other database type is refused rather than guessed.
        throw new IllegalArgumentException( ("Cannot work with database type " + type) );
    }
    // The alias rowlen names the computed length for reading below.
    sql += String.format( " rowlen from %s WHERE UserUUID = ?", TBLUSERBINARY );
    try ( PreparedStatement pSt = connection.prepareStatement( sql.toString() ) )
    {
      pSt.setString( 1, accountId.toString() );
      try ( ResultSet query = pSt.executeQuery(); )
      {
        // Sums over all of the account's entries; for example two entries of 100 and 50 bytes give
        // 150.
        while( query.next() )
        {
          sum += query.getLong( "rowlen" );
        }
      }
    }

    return sum;
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed" )
  private long sumTblUserDictionary( Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type ) throws SQLException
  {
    long sum = 0;
    String sql;
    // Same pattern as sumTblUserBinary; for inetora a fixed 50*1024 = 51200 bytes is added per row
    // in place of DictionaryEntries.
    switch( type )
    {
      case inetdae7:
        sql = "select ISNULL(DATALENGTH(UsrID),0) + ISNULL(DATALENGTH(SprID),0) + ISNULL(DATALENGTH(DictionaryEntries),0)";
        break;
      case mysql:
        sql = "select IFNULL(length(UsrID),0) + IFNULL(length(SprID),0) + IFNULL(length(DictionaryEntries),0)";
        break;
      case inetora:
        sql = "select nvl(vsize(UsrID),0) + nvl(vsize(SprID),0) + 50*1024";
        break;
      default:
        throw new IllegalArgumentException( ("Cannot work with database type " + type) );
    }
    sql += String.format( " rowlen from %s WHERE UsrID = ?", TBLUSERDICTIONARY );
    try ( PreparedStatement pSt = connection.prepareStatement( sql ) )
    {
      // This table is keyed by the integer user ID, so the UUID is converted first.
      pSt.setInt( 1, HDUsersAndGroups.getUserID( accountId ) );
      try ( ResultSet query = pSt.executeQuery() )
      {
        while( query.next() )
        {
          // Adds up every matching row.
          sum += query.getLong( "rowlen" );
        }
      }
    }
    return sum;
  }

  private long sumTblUser( Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type ) throws SQLException
  {
    StringBuilder sql = new StringBuilder( "select " );
    String column;
    // The template in column is reused for every listed column, and the first term is chosen per
    // dialect.
    switch( type )
    {
      case inetdae7:
        // Each NULL column counts as 0 bytes rather than making the whole sum NULL.
        column = "ISNULL(DATALENGTH(%s),0)";
        sql.append( String.format( column, "Properties" ) );
        break;
      case mysql:
        column = "IFNULL(length(%s),0)";
        sql.append( String.format( column, "Properties" ) );
        break;
      case inetora:
        column = "nvl(vsize(%s),0)";
        // For inetora the sum starts from a fixed 10*1024 = 10240 bytes instead of measuring
        // Properties.
        sql.append( "10*1024" );
        break;
      default:
        throw new IllegalArgumentException( "Cannot work with database type " + type );
    }
    // For mysql this builds "select IFNULL(length(Properties),0) + IFNULL(length(UsrID),0) + ...
    // rowlen from tblUser where UserUUID = ?".
    for( String columnName : COLUMNS_FOR_PROFILE_SIZE )
    {
      sql.append( " + " );
      sql.append( String.format( column, columnName ) );
    }
    sql.append( " rowlen" );
    sql.append( String.format( " from %s where UserUUID = ?", TBLUSER ) );

    try ( PreparedStatement pSt = connection.prepareStatement( sql.toString() ) )
    {
      pSt.setString( 1, accountId.toString() );

      try ( ResultSet query = pSt.executeQuery(); )
      {
        // Only the first row is read, since the UUID identifies one account row.
        if( query.next() )
        {
          return query.getLong( "rowlen" );
        }
      }
    }
    // An unknown account contributes 0 bytes from tblUser.
    return 0;
  }
}
