/*
 * Returns a copy of a filter-condition list without the SearchText, UserField and Location
 * conditions, keeping the rest in order; the caller's list is not changed.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchableConditionsRemover {

    /**
     * A null list or a null element raises IllegalArgumentException before any copying. For
     * example, [SearchText, Group, Location] returns [Group].
     */
    public ArrayList<UserListFilterCondition> withoutSearchableConditions( ArrayList<UserListFilterCondition> conditions ) {
        if( conditions == null ) {
            throw new IllegalArgumentException( "list of conditions must not be null" );
        }
        if( conditions.contains( null ) ) {
            throw new IllegalArgumentException( "list of conditions must not contain null" );
        }
        ArrayList<UserListFilterCondition> copy = new ArrayList<>(conditions);
        // Removing through the iterator on the copy avoids ConcurrentModificationException and
        // leaves the input untouched.
        for( Iterator<UserListFilterCondition> it = copy.iterator(); it.hasNext(); ) {
            UserListFilterCondition cond = it.next();
            switch (cond.getOperand1()) {
                case SearchText:
                case UserField:
                case Location:
                {
                    it.remove();
                    break;
                }
            }
        }
        return copy;
    }
}
