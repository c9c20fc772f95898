// Stand-in for the platform's com.inet.usersandgroups.api.user.UserAccountScope, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.io.Closeable;

import com.inet.id.GUID;

/**
 * Runs code as a given account: the account is the current user of the thread until the scope is closed, which
 * brings back the previous one. The host sets the current user of each request the same way.
 */
public class UserAccountScope implements Closeable {

    private static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final GUID                     previous;

    private boolean                        closed;

    private UserAccountScope( GUID accountID ) {
        previous = CURRENT.get();
        if( accountID == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( accountID );
        }
    }

    /**
     * @param accountID the account to act as, null for none
     * @return the scope; close it to return to the previous account
     */
    public static UserAccountScope create( GUID accountID ) {
        return new UserAccountScope( accountID );
    }

    /**
     * @return a scope as the privileged account; close it to return to the previous account
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * @return the id of the current account of the thread or null
     */
    static GUID getCurrentAccountID() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        if( closed ) {
            return;
        }
        closed = true;
        if( previous == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( previous );
        }
    }
}
