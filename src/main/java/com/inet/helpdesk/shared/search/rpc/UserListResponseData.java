package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Rpc class for the result of a search request.
 */
@JsonData
public class UserListResponseData {
    private ArrayList<UserListEntry> result;
    /**
     * True when more matches exist than result holds. After the empty constructor it is false and
     * result is null.
     */
    private boolean hasMoreResults;

    /**
     * Empty constructor for JSON only.
     */
    public UserListResponseData() {
    }

    /**
     * @param result
     *            the list of search results entry
     * @param hasMoreResults
     *            true if there are more search results
     */
    public UserListResponseData(final ArrayList<UserListEntry> result, final boolean hasMoreResults) {
        this.result = result;
        this.hasMoreResults = hasMoreResults;
    }

    /**
     * @return the list of sorted resulting data sets
     */
    public ArrayList<UserListEntry> getResult() {
        return result;
    }

    /**
     * @return if there are more results then returned as result.
     */
    public boolean isHasMoreResults() {
        return hasMoreResults;
    }
}
