package srv.controller.ticket.attributes;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.model.user.HelpDeskUser;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import srv.ServerUtilities;
import srv.mail.Mail;

/**
 * Problem: Benutzer haben mehrere Login-Namen, der Name wird außerhalb nicht immer nutzbar sein.
 * Der Benutzer muss daher mit einer eindeutigen ID versehen sein.
 * In der Userverwaltung erhält auf Wunsch jeder neue Benutzer eine ID zugewiesen.
 * Diese muss dann genutzt werden.
 */
@Deprecated
public class User implements HelpDeskUser {

  private int usrID;

  private GUID userUUID;

  /**
   * Resolves the GUID once here and throws if no account exists for the id; later lookups go by
   * GUID, not by the int id.
   */
  public User( int id ) {
    this.usrID = id;
    this.userUUID = getUserAccount( id ).getID();
  }

  /**
   * Goes through the int id, so the account is looked up again by that id rather than taken as
   * given.
   */
  public User( UserAccount userAccount ) {
    this( HDUsersAndGroups.getUserID( userAccount ) );
  }

  /**
   * Throws instead of returning null, so every getter below fails with a RuntimeException once the
   * account is gone.
   */
  public UserAccount getUserAccount() {
    UserManager um = UserManager.getInstance();
    UserAccount account = um.getUserAccount( userUUID );
    if( account == null ) {
      throw new RuntimeException( "No account for user id: " + usrID );
    }
    return account;
  }

  private UserAccount getUserAccount( int id ) {
    UserAccount account = HDUsersAndGroups.getUserAccount( id );
    if( account == null ) {
      throw new RuntimeException( "No account for user id: " + usrID );
    }
    return account;
  }

  /**
   * Setzt die Daten des Benutzers.
   */
  public void setData( String name, String nachname, String vorname,   String email, String sprache, boolean isValid ){
    UserManager um = UserManager.getInstance();
    UserAccount userAccount = getUserAccount();
    List<LoginSettings> logins = userAccount.getLoginSettings();
    // Logins are compared as source/ID tokens, so a "system" login with the given name is added
    // only if no equal token exists yet.
    String systemLoginSettingsToken = SearchTagLoginSettings.settingsAsToken( "system", name );
    Predicate<LoginSettings> matchesSystemLoginSettings = settings -> systemLoginSettingsToken.equals( SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
    if( logins.stream().noneMatch( matchesSystemLoginSettings ) ) {
      // The existing logins are passed along with the new one; when a matching login already
      // exists no update is made.
      um.updateLoginSettings( userUUID, Arrays.asList( new LoginSettings( "system", name, "" ) ), logins );
    }
    MutableUserData userData = new MutableUserData();
    // Null arguments are stored as empty strings, and a null language as the field's default
    // value.
    userData.put( UsersAndGroups.FIELD_LASTNAME, nachname != null ? nachname : "" );
    userData.put( UsersAndGroups.FIELD_FIRSTNAME, vorname != null ? vorname : "" );
    userData.put( UsersAndGroups.FIELD_EMAIL, email != null ? email : "" );
    userData.put( HDUsersAndGroups.FIELD_LANGUAGE, sprache != null ? sprache : HDUsersAndGroups.FIELD_LANGUAGE.getDefaultValue() );
    um.updateUserData( userUUID, userData );
    // The active flag is always written, so every call sets the account to active or inactive.
    if( isValid ) {
      um.setUserAccountActive( userUUID );
    } else {
      um.setUserAccountInactive( userUUID );
    }
  }

  /**
   * Die eindeutige ID des Benutzers
   */
  public int getUsrID() {
    return usrID;
  }

  public GUID getUserUUID(){
    return userUUID;
  }

  /**
   * Der Name des Benutzers
   */
  public String getName(){
    // Falls back to the display name when the account has no login settings; otherwise the first
    // login's ID is used, whatever its source.
    UserAccount userAccount = getUserAccount();
    List<LoginSettings> logins = userAccount.getLoginSettings();
    return logins.size() > 0 ? logins.get( 0 ).getLoginID() : getDisplayName();
  }

  /**
   *
   * Get the first mail address of user account
   *
   * @return the mail address
   */
  public String getEmail() {
    // Returns an empty string, not null, when no address is stored.
    String[] emailAdressen = getAllEmailAddresses();
    if( emailAdressen.length > 0 ) {
      return emailAdressen[0];
    }
    return "";
  }

  /**
   *
   * Get all mailAdresses which are assigned to this user
   *
   * @return array of mail addresses
   */
  public String[] getAllEmailAddresses() {
    String email = (String)getUserAccount().getValue( UsersAndGroups.FIELD_EMAIL );
    return Mail.convertToAddressArray( email );
  }

  /**
   * Die Sprache des Benutzers
   */
  public String getSprache() {
    return (String)getUserAccount().getValue( HDUsersAndGroups.FIELD_LANGUAGE );
  }

  /**
   * Gibt den Computernamen des Users zurück
   */
  public String getComputername(){
    return (String)getUserAccount().getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME );
  }

  /**
   * Gibt den Vornamen des Users zurück
   */
  public String getVorname(){
    return  (String)getUserAccount().getValue( UsersAndGroups.FIELD_FIRSTNAME );
  }

  /**
   * Gibt den Nachnamen des Users zurück
   */
  public String getNachname(){
    return (String)getUserAccount().getValue( UsersAndGroups.FIELD_LASTNAME );
  }

  /**
   * Gibt den Standort des Users zurück
   */
  public LocationVO getLocation() {
    Integer locationID = (Integer)getUserAccount().getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    if( locationID == null ) {
      return null;
    }
    return LocationManager.getInstance().get( locationID );
  }

  /**
   * Gibt die Benutzergruppe des Users zurück
   */
  public UserGroupVO getBenutzergruppe() {
    Integer groupID = (Integer)getUserAccount().getValue( HDUsersAndGroups.FIELD_GROUP_ID );
    if( groupID == null ) {
      return null;
    }
    return UserGroupVOManager.getInstance().get( groupID );
  }

  /**
   * Gibt die Freiauswahl des Benutzers zurück.
   */
  public UserDefinedVO getFreiauswahl(){
    UserAccount userAccount = getUserAccount();
    return ServerUtilities.getOpenOrderController().getFreiauswahl( userAccount );
  }

  @Override
  public String getDisplayName() {
    return getUserAccount().getDisplayName();
  }

  @Override
  public String getUsername() {
    return getName();
  }
}
