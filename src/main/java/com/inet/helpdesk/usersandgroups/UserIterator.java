package com.inet.helpdesk.usersandgroups;

import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the system logins of user accounts.
 */
public class UserIterator
{

  /**
   * @param manager
   * @return logins of the accounts with a login containing a backslash
   */
  public List<AccountLogins> getUserSystemLogins( UserManager manager )
  {
    // Matches accounts whose login settings contain a backslash, that is, DOMAIN\name style
    // logins.
    AndSearchExpression and = new AndSearchExpression();
    and.add( new SearchCondition( "loginsettings",
                                  SearchCondition.SearchTermOperator.Contains, "\\" ) );
    return getUserSystemLogins( manager, and );
  }

  /**
   * @param manager
   * @param ses
   * @return logins regarding conditions
   */
  public List<AccountLogins> getUserSystemLogins( UserManager manager, List<SearchExpression> ses )
  {
    // At most 100,000 accounts are returned; matches beyond that are not processed.
    SearchResult<GUID> results = manager.search( "", ses, new ArrayList<>(), 100_000, null );
    List<AccountLogins> accountLoginList = new ArrayList<>();
    for( SearchResultEntry<GUID> sre : results.getEntries() )
    {
      UserAccount userAccount = manager.getUserAccount( sre.getId() );
      // Only logins whose source is "system" are kept, so a matched account can end up with an
      // empty login list.
      List<String> logins = userAccount.getLoginSettings()
                                       .stream()
                                       .filter( l -> "system".equals( l.getLoginSource() ) )
                                       .map( l -> l.getLoginID() )
                                       .collect( Collectors.toList() );
      accountLoginList.add( new AccountLogins( userAccount, convertLoginData( logins ) ) );
    }
    return accountLoginList;
  }

  /**
   * @param systemLogins
   * @return the logins
   */
  private List<LoginData> convertLoginData( List<String> systemLogins )
  {
    List<LoginData> logins = new ArrayList<>();
    for( String login : systemLogins )
    {
      logins.add( new LoginData( login) );
    }
    return logins;
  }

  /**
   * Normalized login data, containing the normalized username and the normalized domain.
   */
  public class LoginData
  {

    private String domain;

    private String simpleUserName;

    private String normalizedUserName;

    private String originalLogin;

    private String originalDomain;

    private LoginData( String fullName )
    {
      originalLogin = fullName;
      // Example: "corp/jdoe" gives normalized "CORP\JDOE", domain "CORP", originalDomain "corp"
      // and simpleUserName "jdoe". Without a separator, domain and originalDomain stay null and
      // simpleUserName is the input unchanged.
      normalizedUserName = fullName.replace( '/', '\\' );
      if( normalizedUserName.indexOf( '\\' ) > -1 )
      {
        // The split is at the first backslash; any further backslashes remain in the simple user
        // name.
        originalDomain = normalizedUserName.substring( 0, normalizedUserName.indexOf( '\\' ) );
        domain = originalDomain.toUpperCase();
        this.simpleUserName = normalizedUserName.substring( normalizedUserName.indexOf( '\\' ) + 1 );
      }
      else
      {
        simpleUserName = fullName;
      }
      // Upper-casing happens after the split, so simpleUserName and originalDomain keep their
      // original case.
      normalizedUserName = normalizedUserName.toUpperCase();
    }

    /**
     * @return the domain in upper case. Or null if no domain is specified.
     */
    public String getDomain()
    {
      return domain;
    }

    /**
     * @return the fullUserName in upper case with slashes replaced by backslashes: DOMAIN/NAME -> DOMAIN\NAME
     */
    public String getNormalizedUserName()
    {
      return normalizedUserName;
    }

    /**
     * @return the SimpleUserName extracted form fullUserName
     */
    public String getSimpleUserName()
    {
      return simpleUserName;
    }

    /**
     * Don't use it.
     *
     * @return the original name
     */
    public String getOriginalName()
    {
      return originalLogin;
    }

    /**
     * Don't use it.
     *
     * @return the original domain
     */
    public String getOriginalDomain()
    {
      return originalDomain;
    }
  }

  /**
   * Normalized logins
   */
  public class AccountLogins
  {

    private UserAccount userAccount;

    private List<LoginData> logins;

    private AccountLogins( UserAccount userAccount, List<LoginData> logins )
    {
      this.userAccount = userAccount;
      this.logins = logins;
    }

    public UserAccount getUserAccount()
    {
      return userAccount;
    }

    public List<LoginData> getSystemLogins()
    {
      return logins;
    }
  }
}
