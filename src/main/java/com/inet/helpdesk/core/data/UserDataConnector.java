package com.inet.helpdesk.core.data;

import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.List;

/**
 * Interface for the UserDataConnecotr that is used to decouple the ServerDataProvider part
 * 
 */
public interface UserDataConnector
{
    /**
     * Search prefix that restricts a user search to active users
     */
    public static final String PREFIX_THAT_MATCHES_ACTIVE_USERS = "active:" + SearchTagActive.valueAsInt( true ) + " ";

    /**
     * Returns all Users (index and Id are given) of a certain List depending on a Choice as List from Strings. List is
     * filtered by the choice the actual User made in "Sortieren" in "Auftragsliste"
     * <p>
     * If a UserSelection ({@link UserSelection} is added, then the caller have to notify the user selection with the
     * {@link UserSelection#isUserGroupLessSearch()}, because the used condition is not added to the search id.
     * 
     * @param sessionUser the user account retrieving the results
     * @param typOfTicket can be IT-Problem or typical Ticket as for Endusers
     * @param search search parameter based on the input box
     * @param options search options, e.g number of results
     * @param conditions user filter condition
     * @param listForIT Is the List for IT-Problem?
     * @param searchId reference to the search id to write for some plugins of the groups filters
     * @return the search result
     * @throws ServerDataException
     * @deprecated in favor of {@link #getUserSearchResultForMobileClient(String, String)}
     */
    @Deprecated
    UserSearchResponse getUserSearchResult( UserAccount sessionUser, String typOfTicket, int search, String options,
                                            List<UserListFilterCondition> conditions, boolean listForIT,
                                            SearchID searchId )
        throws ServerDataException;

    /**
     * Returns all Users which matches the search text with active status in the users of the context of the current server request. The result is filtered for the mobile web interface.
     * 
     * @param searchText search parameter based on the input box
     * @param sortField the field to sort the result
     * @return the search result
     * @throws ServerDataException
     */
    UserSearchResponse getUserSearchResultForMobileClient( String searchText, String sortField ) throws ServerDataException;
}
