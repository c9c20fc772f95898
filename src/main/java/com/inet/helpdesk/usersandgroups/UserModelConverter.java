package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class converts user data into Help Desk data
 */
public class UserModelConverter
{

  /**
   * Convenience method to get the email addresses of this user.
   *
   * @param userAccount the user account used to retrieve the email addresses: must not be null
   * @return the array of email addresses of this user; empty String is used instead of null.
   */
  public static String[] getEmailAddresses( @Nonnull UserAccount userAccount )
  {
    String email = (String)userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
    // An absent email is treated as "". Splitting "" yields {""}, so the returned array is never
    // empty.
    if( email == null )
    {
      email = "";
    }
    return email.split( ";" );
  }

  /**
   * Converts a {@link UserAccount} in the {@link User} format.
   *
   * @param userAccount account to convert
   * @return the converted user informations
   */
  public static User convertUserAccount( UserAccount userAccount )
  {
    // A null account gives a null User rather than an empty one.
    if( userAccount == null )
    {
      return null;
    }

    User userInfo = new User();
    convertUserAccount( userAccount, userInfo );
    return userInfo;
  }

  /**
   * @param userAccount the UserAccount to convert
   * @param userInfo The destination object for the converted data
   */
  public static void convertUserAccount( @Nonnull UserAccount userAccount, @Nonnull User userInfo )
  {
    userInfo.addData( Field.USERDATA_USERID, HDUsersAndGroups.getUserID( userAccount ) );
    // Use the first login as username
    List<LoginSettings> logins = userAccount.getLoginSettings();
    // The first login ID is the user name. The display name is used only when the account has no
    // logins.
    userInfo.addData( Field.USERDATA_USERNAME, logins.size() > 0 ? logins.get( 0 ).getLoginID()
                                                                 : userAccount.getDisplayName() );

    // Add first and last name
    userInfo.addData( Field.USERDATA_FIRSTNAME, userAccount.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
    userInfo.addData( Field.USERDATA_LASTNAME, userAccount.getValue( UsersAndGroups.FIELD_LASTNAME ) );

    // Add users email addresses
    String[] allEmailAddresses = getEmailAddresses( userAccount );
    // Because getEmailAddresses never returns an empty array, the email data is always set,
    // possibly to {""}.
    if( allEmailAddresses.length > 0 )
    {
      userInfo.addData( Field.USERDATA_EMAIL, allEmailAddresses );
    }

    // Add other fields with no extra readers
    userInfo.addData( Field.USERDATA_DISPLAYNAME, userAccount.getDisplayName() );
    userInfo.addData( Field.USERDATA_COMPUTERNAME, userAccount.getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
    userInfo.addData( Field.USERDATA_LANGUAGE, userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE ) );

    // Add location Id and location display name
    Integer locationID = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    if( locationID != null )
    {
      // An unknown location ID is still stored, paired with an empty display name.
      LocationVO location = LocationManager.getInstance().get( locationID );
      String locationDisplayName = location != null ? location.getDisplayValue() : "";
      userInfo.addData( Field.USERDATA_LOCATION, locationID );
      userInfo.addData( Field.USERDATA_LOCATION_DISPLAYNAME, locationDisplayName );
    }

    // Add group Id and group display name
    Integer groupID = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
    if( groupID != null )
    {
      // An unknown group ID is still stored, paired with an empty display name.
      UserGroupVO group = UserGroupVOManager.getInstance().get( groupID );
      String groupDisplayName = group != null ? group.getDisplayValue() : "";
      userInfo.addData( Field.USERDATA_GROUP, groupID );
      userInfo.addData( Field.USERDATA_GROUP_DISPLAYNAME, groupDisplayName );
    }

    userInfo.addData( Field.USERDATA_ROOM, userAccount.getValue( HDUsersAndGroups.FIELD_ROOM ) );
    userInfo.addData( Field.USERDATA_TELEPHONE, userAccount.getValue( HDUsersAndGroups.FIELD_TELEPHONE ) );
    userInfo.addData( Field.USERDATA_DEPARTMENT, userAccount.getValue( HDUsersAndGroups.FIELD_DEPARTMENT ) );
    userInfo.addData( Field.USERDATA_COSTCENTRE, userAccount.getValue( HDUsersAndGroups.FIELD_COST_CENTRE ) );
    userInfo.addData( Field.USERDATA_USERFIELD1, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_1 ) );
    userInfo.addData( Field.USERDATA_USERFIELD2, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_2 ) );
    userInfo.addData( Field.USERDATA_USERFIELD3, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_3 ) );
    userInfo.addData( Field.USERDATA_USERFIELD4, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_4 ) );
    userInfo.addData( Field.USERDATA_USERFIELD5, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_5 ) );
    userInfo.addData( Field.USERDATA_USERFIELD6, userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_6 ) );
    userInfo.addData( Field.USERDATA_LUMPSUM1, userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_1 ) );
    userInfo.addData( Field.USERDATA_LUMPSUM2, userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_2 ) );
    userInfo.addData( Field.USERDATA_LUMPSUM3, userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_3 ) );

    userInfo.addData( Field.USERDATA_IMPORT_NAME, userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME ) );

    // At last add last modification date and deleted flag
    userInfo.addData( Field.USERDATA_LASTMODIFIED, Long.valueOf( userAccount.getLastModified() ) );
    // The deleted flag is the inverse of the account's active state.
    userInfo.addData( Field.USERDATA_DELETED, Boolean.valueOf( !userAccount.isActive() ) );
  }

}
