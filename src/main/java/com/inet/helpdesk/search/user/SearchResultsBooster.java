/*
 * Moves search result entries whose user account scores positively against a boost filter to the
 * front of the list, changing the list in place. The public method adapts SearchResultEntry items
 * through an id extractor and hands them to the generic boost loop, which looks up each entry's
 * account by its GUID through the UserManager.
 */
package com.inet.helpdesk.search.user;

import com.inet.helpdesk.data.userfilter.UserFilterCombined;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

public class SearchResultsBooster {

    private UserFilterCombined boostFilter;


    public SearchResultsBooster(UserFilterCombined boostFilter) {
        this.boostFilter = boostFilter;
    }


    public void boostSearchResultEntry(List<SearchResultEntry<GUID>> searchResultEntries) {
        EntryIdExtractor idExtractor = new EntryIdExtractor() {
            @Override
            public GUID getId(Object entry) {
                SearchResultEntry<GUID> searchResultEntry = (SearchResultEntry<GUID>)entry;
                GUID id = searchResultEntry.getId();
                return id;
            }
        };

        boost( searchResultEntries, idExtractor );
    }


    private <E> void boost(List<E> searchResultEntries, EntryIdExtractor idExtractor) {
        // Without a filter the list keeps its order.
        if (boostFilter == null) {
            return;
        }

        int insertIndex = 0;
        for (int currentIndex = 0; currentIndex < searchResultEntries.size(); currentIndex++) {
            Object entry = searchResultEntries.get( currentIndex );
            GUID entryId = idExtractor.getId( entry );

            UserAccount userAccount = UserManager.getInstance().getUserAccount( entryId );

            if (boostFilter.score( userAccount ) > 0) {
                // The matching entry is removed and reinserted at insertIndex, so earlier matches
                // stay ahead of later ones and relative order is kept; insertIndex never passes
                // currentIndex, so the entries shifted right are ones already visited, e.g.
                // [a,b,c] with only c matching becomes [c,a,b].
                searchResultEntries.add( insertIndex++, searchResultEntries.remove( currentIndex ) );
            }
        }
    }

    private interface EntryIdExtractor
    {
        public GUID getId(Object entry);
    }
}
