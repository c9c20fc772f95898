/*
 * Serves remote DbWriter calls that create and edit help desk users through UserManager,
 * deactivate users, change one field for many users, and save label translations. writeUserData
 * turns a UserDataSet into MutableUserData with getMutableUserDataForUser and stores it with
 * writeUserDataToUserAccount. It then reads the stored account back into the same UserDataSet with
 * readUserDataFromAccount. The master account and guest accounts are skipped by writeUserData,
 * changeUsersData and deactivateUsers. After a successful write, the calling session's checked
 * user version is moved forward through UserVersionManager.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.util.TranslationAdapter;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.UserSession;
import srv.controller.UserVersionManager;

/**
 * The implementation for a dbWriter.
 *
 *
 */

public class DbWriterImpl extends ProxyPacketHandler implements DbWriter
{

  protected static final String UPDATE_MEMBERSHIP_User_COMMAND = "SELECT * FROM tblRessourcenUser WHERE UsrID = ?";


  protected static final String UPDATE_LABEL_SETTINGS = "UPDATE tblSprachLabels SET LabelText = ? WHERE SetID =? AND SprID = ?";

  /**
   * {@inheritDoc}
   */
  @Override
  public UserDataSet writeUserData( UserDataSet data, String computerName, Integer sessionId ) throws IOException
  {
    // The version is captured before any change so that updateSessionWithUserVersion can tell
    // whether the session was up to date before this write.
    int versionBeforeChanges = UserVersionManager.getInstance().getCurrentUserVersion();

    UserManager userManager = UserManager.getInstance();
    // A user ID of -1 means the user does not exist yet and is created in the else branch; any
    // other ID must resolve to an existing account.
    if( data.getUsrId() != -1 )
    {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( data.getUsrId() );
      if( userAccount == null )
      {
        throw new IOException( "user data not available" );
      }
      // The master account and guest accounts are not written: the caller's data is overwritten
      // with the stored values and returned, and the session version is left unchanged on this
      // path.
      if( UserManager.MASTER_ACCOUNT_ID.equals( userAccount.getID() )
          || UserAccountType.Guest.equals( userAccount.getAccountType() ) )
      {
        readUserDataFromAccount( userAccount, data );
        return data;
      }
      writeUserDataToUserAccount( data, userAccount.getID(), userManager );
    }
    else
    {
      // check max users
      int currentUserCount = HdLicenseObserver.getCurrentActiveUserCount();
      // A negative active count is treated as a failed check, and a maximum of -1 means no limit.
      // For example, with a maximum of 10 and 10 active users, creation is refused.
      if( currentUserCount < 0
          || ( HdLicenseObserver.getMaxUsers() != -1 && HdLicenseObserver.getMaxUsers() <= currentUserCount ) )
      {
        throw new IOException( "license check failed - current user count " + currentUserCount );
      }

      // The account is created with the field values already set, and writeUserDataToUserAccount
      // below writes them again and applies the deleted flag to the new account.
      MutableUserData userData = getMutableUserDataForUser( data );
      UserAccount userAccount;
      String username = data.getUsername();
      // A blank or whitespace-only user name creates an account without login settings; otherwise
      // the name becomes the login.
      if( username == null || username.trim().isEmpty() )
      {
        // create user without login
        userAccount = userManager.createUserAccount( UserAccountType.Standard, userData );
      }
      else
      {
        // create user with a login
        LoginSettings login = new LoginSettings( "system", username, null );
        userAccount = userManager.createUserAccount( UserAccountType.Standard, userData, login );
      }
      // The numeric ID of the new account is stored in data so that the lookup by ID after this
      // branch finds it.
      data.setUsrId( HDUsersAndGroups.getUserID( userAccount ) );
      writeUserDataToUserAccount( data, userAccount.getID(), userManager );
    }

    // Reading the account back makes the returned data hold what was actually stored, including
    // the display name placed in the username field.
    UserAccount userAccount = HDUsersAndGroups.getUserAccount( data.getUsrId() );
    readUserDataFromAccount( userAccount, data );

    updateSessionWithUserVersion( versionBeforeChanges, sessionId );

    return data;
  }

  /**
   * The session's checked version is advanced only if it equalled the version taken before the
   * write. A session that was already behind keeps its older version, so changes made by others
   * are not marked as seen. An unknown session ID is ignored.
   */
  private void updateSessionWithUserVersion( int versionBeforeChanges, int sessionID )
  {
    UserSession session = ServerUtilities.conti.getUserSession( sessionID );
    if( session != null )
    {
      if( versionBeforeChanges == session.getCheckedVersion() )
      {
        session.setCheckedVersion( UserVersionManager.getInstance().getCurrentUserVersion() );
      }
    }
  }

  /**
   * Copies the account's active state, display name and all help desk fields into data; the
   * deleted flag is the inverse of isActive.
   */
  private void readUserDataFromAccount( UserAccount userAccount, UserDataSet data )
  {
    data.setUsrId( HDUsersAndGroups.getUserID( userAccount ) );
    data.setDeleted( !userAccount.isActive() );
    data.setUsername( userAccount.getDisplayName() );
    data.setUsergroupId( userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID ) );
    data.setLocationId( userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );
    data.setLastname( userAccount.getValue( UsersAndGroups.FIELD_LASTNAME ) );
    data.setFirstname( userAccount.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
    data.setEmail( userAccount.getValue( UsersAndGroups.FIELD_EMAIL ) );
    data.setTelefon( userAccount.getValue( HDUsersAndGroups.FIELD_TELEPHONE ) );
    data.setDepartment( userAccount.getValue( HDUsersAndGroups.FIELD_DEPARTMENT ) );
    data.setRoom( userAccount.getValue( HDUsersAndGroups.FIELD_ROOM ) );
    data.setCostcenter( userAccount.getValue( HDUsersAndGroups.FIELD_COST_CENTRE ) );
    data.setCustomizationField1( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_1 ) );
    data.setCustomizationField2( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_2 ) );
    data.setCustomizationField3( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_3 ) );
    data.setCustomizationField4( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_4 ) );
    data.setCustomizationField5( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_5 ) );
    data.setCustomizationField6( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_6 ) );
    data.setComputername( userAccount.getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
    data.setLanguageKey( userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE ) );
    data.setLumpSumValue1( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_1 ) );
    data.setLumpSumValue2( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_2 ) );
    data.setLumpSumValue3( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_3 ) );
  }

  /**
   * Only non-null fields of data go into the update. The active state is changed only when it
   * differs from the deleted flag, so an account that already matches gets no activation call.
   */
  private void writeUserDataToUserAccount( UserDataSet data, GUID userID, UserManager manager )
  {
    MutableUserData d = getMutableUserDataForUser( data );

    manager.updateUserData( userID, d );

    UserAccount userAccount = manager.getUserAccount( userID );
    if( data.isDeleted() && userAccount.isActive() )
    {
      manager.setUserAccountInactive( userID );
    }
    if( !data.isDeleted() && !userAccount.isActive() )
    {
      manager.setUserAccountActive( userID );
    }
  }

  /**
   * Builds the update from every user field except the user name, with the e-mail address
   * normalised first; null values are left out by putNotNull.
   */
  private MutableUserData getMutableUserDataForUser( UserDataSet data )
  {
    MutableUserData d = new MutableUserData();
    putNotNull( d, HDUsersAndGroups.FIELD_GROUP_ID, data.getUsergroupId() );
    putNotNull( d, HDUsersAndGroups.FIELD_LOCATION_ID, data.getLocationId() );
    putNotNull( d, UsersAndGroups.FIELD_LASTNAME, data.getLastname() );
    putNotNull( d, UsersAndGroups.FIELD_FIRSTNAME, data.getFirstname() );
    putNotNull( d, UsersAndGroups.FIELD_EMAIL, normaliseEmailAddress( data ) );
    putNotNull( d, HDUsersAndGroups.FIELD_TELEPHONE, data.getTelefon() );
    putNotNull( d, HDUsersAndGroups.FIELD_DEPARTMENT, data.getDepartment() );
    putNotNull( d, HDUsersAndGroups.FIELD_ROOM, data.getRoom() );
    putNotNull( d, HDUsersAndGroups.FIELD_COST_CENTRE, data.getCostcenter() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_1, data.getCustomizationField1() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_2, data.getCustomizationField2() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_3, data.getCustomizationField3() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_4, data.getCustomizationField4() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_5, data.getCustomizationField5() );
    putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_6, data.getCustomizationField6() );
    putNotNull( d, HDUsersAndGroups.FIELD_COMPUTER_NAME, data.getComputername() );
    putNotNull( d, HDUsersAndGroups.FIELD_LANGUAGE, data.getLanguageKey() );
    putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_1, data.getLumpSumValue1() );
    putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_2, data.getLumpSumValue2() );
    putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_3, data.getLumpSumValue3() );
    return d;
  }

  /**
   * Adding a field only when its value is non-null means a UserDataSet with unset fields does not
   * put those fields into the update.
   */
  private <T> void putNotNull( MutableUserData userData, UserField<T> field, T value )
  {
    if( value != null )
    {
      userData.put( field, value );
    }
  }

  private static String normaliseEmailAddress( UserDataSet data )
  {
    String in = data.getEmail();
    if( in != null )
    {
      if( in.indexOf( ' ' ) > -1 )
      {
        in = in.replace( " ", "" );
      }
      if( in.indexOf( ',' ) > -1 )
      {
        in = in.replace( ',', ';' );
      }
    }
    return in;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getRemoteInterface()
  {
    // Names DbWriter as the remote interface that this handler serves.
    return DbWriter.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void changeUsersData( String field, String value, int[] usersToChange, Integer sessionId ) throws IOException
  {
    // Delegates to the private overload with the string flag set to true.
    changeUsersData( field, value, usersToChange, sessionId, true );
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  private void changeUsersData( String field, String valueAsString, int[] usersToChange, Integer sessionId, boolean isStringValue ) throws IOException
  {
    // The database column name is mapped to its UserField. A non-String field type is converted
    // through that type's static valueOf(String), so for an Integer field "5" becomes
    // Integer.valueOf("5").
    UserField<?> userField = HDFieldLocator.getUserFieldForDBKey( field );
    Class valueType = userField.getValueType();
    Object value = valueAsString;
    if( !String.class.equals( valueType ) )
    {
      try
      {
        Method valueOf = valueType.getMethod( "valueOf", String.class );
        // The receiver is null because valueOf is static. A parse failure inside valueOf arrives
        // as InvocationTargetException and, like a missing method, is logged and rethrown as
        // IOException before any user is changed.
        value = valueOf.invoke( null, valueAsString );
      }
      catch( NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex )
      {
        HDLogger.error( "Could not change data of the user(s):" );
        HDLogger.error( ex );
        throw new IOException( "Could not change data of the user(s). See server log for more information." );
      }
    }
    // One update object holding the single field is built once and applied to every user in the
    // loop.
    MutableUserData data = new MutableUserData();
    data.put( (UserField)userField, value );

    // User IDs with no account, the master account and guest accounts are skipped silently; the
    // remaining accounts are updated one at a time, so a failure part way leaves earlier users
    // changed.
    for( int userId : usersToChange )
    {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
      if( userAccount == null )
      {
        continue;
      }
      GUID accountID = userAccount.getID();
      if( UserManager.MASTER_ACCOUNT_ID.equals( accountID )
          || UserAccountType.Guest.equals( userAccount.getAccountType() ) )
      {
        continue;
      }
      UserManager.getInstance().updateUserData( accountID, data );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] deactivateUsers( int[] usersToDeactivate, Integer sessionId ) throws IOException
  {
    // Only IDs that were actually deactivated are collected. For input [5, 9], where 9 has no
    // account, the result is [5].
    List<Integer> deactivated = new ArrayList<>();
    for( int userId : usersToDeactivate )
    {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
      if( userAccount == null )
      {
        continue;
      }
      GUID accountID = userAccount.getID();
      if( UserManager.MASTER_ACCOUNT_ID.equals( accountID )
          || UserAccountType.Guest.equals( userAccount.getAccountType() ) )
      {
        continue;
      }

      UserManager.getInstance().setUserAccountInactive( accountID );
      deactivated.add( userId );
    }
    return deactivated.stream().mapToInt( Integer::intValue ).toArray();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLabelSettings( int labelKey, String text, String languageKey ) throws IOException
  {
    // The old numeric label ID is mapped to a translation key, and the text is saved under the
    // "helpdesk" scope for the given language.
    TranslationTextConnector ttc = ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class );
    String textKey = TranslationAdapter.getTranslationKeyForOldSetID( labelKey );

    try
    {
      ttc.saveTranslationText( "helpdesk", textKey, languageKey, text );
    }
    catch( SQLException e1 )
    {
      // The SQL failure is logged and wrapped so that callers only handle IOException;
      // updateSetting is not reached in that case.
      HDLogger.error( e1 );
      throw new IOException( e1 );
    }

    // After the text is saved, the dependent managers are refreshed through updateSetting.
    updateSetting( labelKey );
  }

  @Override
  public void updateSetting( int labelKey ) throws IOException
  {
    // 13 is the setting id of the default values
    if( labelKey == 13 )
    {
      // Re-initialises the default value manager with a null argument so that it reloads after
      // this setting changes.
      DefaultValueManagerImpl.getInstance().init( null );
    }
    else
    {
      // Update MandatoryFieldsManager because it is possible that text is updated.
      MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
    }
  }
}
