/*
 * Base for condition matchers that turn a tag value into a set of account ids through
 * getAccountIDs and then into a search expression. Each result restricts hits to active users.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Convert value into search condition.
 */
public abstract class UserConditionTokenMatcher implements ConditionTokenMatcher
{
    @Override
    public @Nonnull SearchExpression createSearchExpression( @Nonnull String value )
    {
        SearchCondition activeUsersCondition = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) );
        Set<GUID> accountIDs = getAccountIDs(value);
        // Null means no restriction by id, so only the active condition applies.
        if (accountIDs == null) {
            return activeUsersCondition;
        }
        // Each id becomes an equality condition on useraccountid; these are ORed together and then
        // ANDed with the active condition, and an empty set yields an empty OR.
        OrSearchExpression condition = new OrSearchExpression();
        for( GUID id : accountIDs )
            condition.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.Equals, id.toString() ) );

        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( condition );
        searchExpression.add( activeUsersCondition );
        return searchExpression;
    }

    /**
     * Subclasses return null when every user qualifies, or else the ids to keep.
     */
    @Nullable abstract Set<GUID> getAccountIDs( @Nonnull String value );
}
