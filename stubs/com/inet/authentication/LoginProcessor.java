// Stand-in for the platform's com.inet.authentication.LoginProcessor, written from its callers in this tree.
package com.inet.authentication;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/**
 * A login: the login source, the login name and the account it belongs to. The host records the login of the
 * current request with {@link #setCurrent(LoginProcessor)}.
 */
public class LoginProcessor {

    private static final ThreadLocal<LoginProcessor> CURRENT   = new ThreadLocal<>();

    private static final Set<GUID>                   LOGGED_IN = ConcurrentHashMap.newKeySet();

    private final String                             loginSource;

    private final String                             loginID;

    private final GUID                               accountID;

    /**
     * @param loginSource the login source, e.g. "system"
     * @param loginID the login name
     * @param accountID the id of the account
     */
    public LoginProcessor( String loginSource, String loginID, GUID accountID ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.accountID = accountID;
    }

    /**
     * @return the login of the current request or null
     */
    public static LoginProcessor getCurrent() {
        return CURRENT.get();
    }

    /**
     * Records the login of the current request (done by the host); null removes it.
     * @param login the login or null
     */
    public static void setCurrent( LoginProcessor login ) {
        if( login == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( login );
            if( login.accountID != null ) {
                LOGGED_IN.add( login.accountID );
            }
        }
    }

    /**
     * @return the ids of the accounts that have logged in since the start
     */
    public static Set<GUID> getLoggedInAccountIDs() {
        return Collections.unmodifiableSet( LOGGED_IN );
    }

    /**
     * @return the login source
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the login name
     */
    public String getLoginID() {
        return loginID;
    }
}
