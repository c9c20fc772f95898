package srv.controller.ticket.attributes;

import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Gives access to users by their login name via UserManager. It returns UserAccounts.
 */
public class UserCacheReplacement {

  private static final UserCacheReplacement instance = new UserCacheReplacement();

  public static UserCacheReplacement getInstance(){
    return instance;
  }

  public UserAccount getUserByName( String simpleName ){
    // Only active accounts with a "system" login of that name are found.
    return UserManager.getInstance().findActiveUserAccount( "system", simpleName );
  }

  /**
   * Get the loginID of the user's first LoginSettings - if no LoginSettings are defined returns the displayName instead
   */
  @Nonnull
  public static String getUserName( UserAccount account ) {
    // Same rule as in User.getName: first login's ID, else the display name.
    List<LoginSettings> logins = account.getLoginSettings();
    return logins.size() > 0 ? logins.get( 0 ).getLoginID() : account.getDisplayName();
  }

}
