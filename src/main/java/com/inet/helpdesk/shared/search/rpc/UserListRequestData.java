package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Rpc data of a search request for the user search panel.
 *
 */
@JsonData
public class UserListRequestData {
    private String request;
    private int maxResults;
    /**
     * Applied to the data set before matching the request text. The given list is stored as it is,
     * and it may be null.
     */
    private ArrayList<UserListFilterCondition> boostingConditions;
    /**
     * Selects whether primary and alias email addresses are searched. It is read through
     * requestEmailAddresses() rather than an is-getter.
     */
    private boolean requestEmailAddresses;

    private UserListRequestData() {

    }

    /**
     * @param request
     *            search string
     * @param maxResults
     *            max number of returned results
     * @param boostingConditions
     *            a list of filters which conditions are applied to the data set before searching for matches of
     *            {@link #request}
     * @param requestEmailAddresses
     *            Lucene index and SQL request: if filtering lists for primary and secondary email addresses should be
     *            included in search
     */
    public UserListRequestData(final String request, final int maxResults,
            final ArrayList<UserListFilterCondition> boostingConditions, boolean requestEmailAddresses) {
        this.request = request;
        this.maxResults = maxResults;
        this.boostingConditions = boostingConditions;
        this.requestEmailAddresses = requestEmailAddresses;
    }

    /**
     * @return the input String to search for
     */
    public String getRequest() {
        return request;
    }

    /**
     * @return maximum number of results
     */
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * @return additional conditions for filtering the result list to apply boosting.
     */
    public ArrayList<UserListFilterCondition> getBoostingConditions() {
        return boostingConditions;
    }

    /**
     * Lucene index and SQL request: when <code>true</code>, filtering lists for primary and secondary email addresses
     * should be included in search
     * 
     * @return true if primary and alias address should be included in search
     */
    public boolean requestEmailAddresses() {
        return requestEmailAddresses;
    }
}
