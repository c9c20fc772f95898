// Stand-in for the platform's com.inet.usersandgroups.api.user.LoginSettings, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * A way to log in to an account: the login source (e.g. "system"), the login name in it and data the source
 * keeps for the login (e.g. a password hash), which can be null. Two settings are equal if source and name are.
 */
public class LoginSettings {

    private String loginSource;

    private String loginID;

    private String loginData;

    /**
     * @param loginSource the login source
     * @param loginID the login name
     * @param loginData the data of the source for this login, can be null
     */
    public LoginSettings( String loginSource, String loginID, String loginData ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.loginData = loginData;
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

    /**
     * @return the data of the source for this login, can be null
     */
    public String getLoginData() {
        return loginData;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof LoginSettings) ) {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        return Objects.equals( loginSource, other.loginSource ) && Objects.equals( loginID, other.loginID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( loginSource, loginID );
    }

    @Override
    public String toString() {
        return loginSource + ":" + loginID;
    }
}
