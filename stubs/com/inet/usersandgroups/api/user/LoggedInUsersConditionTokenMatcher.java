// Stand-in for the platform's com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;

import com.inet.authentication.LoginProcessor;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchExpression;

/**
 * The typed tag "loggedin" of the user search: the accounts that have logged in since the start.
 */
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher {

    @Override
    public String getTag() {
        return "loggedin";
    }

    @Override
    public String getDisplayName() {
        return "loggedin";
    }

    @Override
    public SearchExpression createSearchExpression( String value ) {
        return new PrefilteredSearchExpression( new ArrayList<>( LoginProcessor.getLoggedInAccountIDs() ) );
    }
}
