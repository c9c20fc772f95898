// Stand-in for the platform's com.inet.usersandgroups.user.search.SearchTagLoginSettings, written from its callers in this tree.
package com.inet.usersandgroups.user.search;

import java.util.Locale;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "loginsettings" of the user index: one token per login, see {@link #settingsAsToken(String, String)}.
 */
public class SearchTagLoginSettings extends SearchTag {

    /**
     * Creates the tag.
     */
    public SearchTagLoginSettings() {
        super( "loginsettings", SearchDataType.String, false, 0, "loginsettings", false );
    }

    /**
     * @param loginSource the login source
     * @param loginID the login name
     * @return the token of the login: source, colon, name, in lower case
     */
    public static String settingsAsToken( String loginSource, String loginID ) {
        return (loginSource + ":" + loginID).toLowerCase( Locale.ROOT );
    }
}
