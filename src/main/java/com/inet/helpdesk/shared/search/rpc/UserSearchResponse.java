package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Rpc class for the result of a search query.
 */
@JsonData
public class UserSearchResponse {
    private ArrayList<UserListEntry2> result;
    private boolean partialResult;

    /**
     * Empty constructor for JSON only.
     */
    public UserSearchResponse() {
    }

    /**
     * @param result
     *        the list of search results entry
     * @param partialResult
     *        true if the result list contains not all possible search values
     */
    public UserSearchResponse(final ArrayList<UserListEntry2> result, final boolean partialResult) {
        this.result = result;
        this.partialResult = partialResult;
    }

    /**
     * @return the list of sorted resulting data sets
     */
    public ArrayList<UserListEntry2> getResult() {
        return result;
    }

    /**
     *
     * @return true if the result list contains not all possible search values.
     */
    public boolean isPartialResult() {
        return partialResult;
    }

    /**
     * @return the number of entries of type user in the result, 0 when there is no result
     */
    public int calcNumberOfUserEntries() {
        // A null result counts as zero. Only User entries are counted, so groups, locations and
        // special entries such as NoResults are left out.
        ArrayList<UserListEntry2> result = getResult();
        if (result == null) {
            return 0;
        }

        int numberOfUserEntries = 0;
        for (UserListEntry2 entry : result) {
            if (entry.getEntryType() == UserListEntry.UserListEntryType.User) {
                numberOfUserEntries++;
            }
        }

        return numberOfUserEntries;
    }
}
