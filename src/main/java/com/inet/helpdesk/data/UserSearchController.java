package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.data.userfilter.UserFilterCombined;
import com.inet.helpdesk.search.user.SearchResultsBooster;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Search user for HelpDesk.
 */
public class UserSearchController {

    /**
     * The provider resolves each search hit's GUID to an account when the response is built, not
     * when the search runs.
     */
    private UserSearchResponseCreator userSearchResponseCreator =
        new UserSearchResponseCreator( accountID -> UserManager.getInstance().getUserAccount( accountID ) );

    /**
     * Default constructor.
     */
    UserSearchController() {
    }

    /**
     * Executes a search that can be configured by passing several parameters.
     *
     * @param searchPhrase The phrase that will be used to search for matching users.
     * @param boostingConditions A list of filter conditions that are used to create an additional boosting query. This
     *            boosting query is used to adjust the ranking of certain users. This list can be <code>null</code>,
     *            which means that no boosting will be applied.
     * @param requestEmailAddresses The user data as list e-mail addresses.
     * @param maxResults The maximum number of results to return by the task. 0 or less means no limit.
     * @param userAccessFilter The access filter that should be used to limit the results to the users that the
     *            client is pratically allowed to view. If the value is <code>null</code> then all users that match
     *            the search phrase or are part of the boosting conditions will be returned, which depending on the
     *            settings of the HelpDesk Server may be users that the client should not be able to view.
     * @param searchID The ID of the search.
     * @return The search response to the raw search task.
     * @throws ServerDataException If there was an internal error during search.
     */
    UserSearchResponse runSearch( String searchPhrase, List<UserListFilterCondition> boostingConditions,
                                  boolean requestEmailAddresses, int maxResults,
                                  UserAccessFilter userAccessFilter, SearchID searchID ) throws ServerDataException {
        // Built before the search so that a failure in the boosting filter throws
        // ServerDataException before any query runs.
        SearchResultsBooster booster = createSearchResultsBooster( boostingConditions );

        List<SearchExpression> additionalExpressions = new ArrayList<>();
        // A null access filter adds no restriction, so every match is returned; a filter may also
        // yield no condition, with the same effect.
        if( userAccessFilter != null ) {
            SearchCondition condition = userAccessFilter.createSearchConditionThatLimitsResultsToUserLocation();
            if( condition != null ) {
                additionalExpressions.add( condition );
            }
        }
        // Fetch up to 10000 entries. Limitation will be done in prepareResultOfTheRequest
        SearchResult<GUID> searchResult = UserManager.getInstance().search( searchPhrase, additionalExpressions,
                                                                            Collections.emptyList(), 10000, searchID );
        // maxResults is applied only here, after boosting, so the boost can move users from beyond
        // the limit into the returned page.
        return userSearchResponseCreator.prepareResultOfTheRequest( searchResult, booster, requestEmailAddresses, maxResults );
    }

    private SearchResultsBooster createSearchResultsBooster( List<UserListFilterCondition> boostingConditions ) throws ServerDataException {
        UserFilterCombined boostFilter = null;
        if( boostingConditions != null ) {
            // A null list and an empty list both mean no boosting; the booster is still created,
            // with a null filter.
            boostFilter = boostingConditions.size() > 0 ? new UserFilterCombined( boostingConditions ) : null;
        }

        return new SearchResultsBooster( boostFilter );
    }

    /**
     * Generates a list of available fields as tags.
     *
     * @param phrase phrase entered by the user
     * @return a list containing the suggested field tags. If the phrase is empty or ends with a space the returned
     *         list is empty.
     */
    List<UserListEntry2> generateSuggestedTags( String phrase ) {

        // A trailing space marks a finished word, so no field tag is suggested for it.
        if( StringFunctions.isEmpty( phrase ) || phrase.endsWith( " " ) ) {
            return Collections.emptyList();
        }

        // Only FIELD suggestions are kept; the entry text is the name plus ":", e.g. "email:",
        // ready to be used as a field prefix in the phrase.
        return UserManager.getInstance().getSearchEngine().getSuggestedValues( phrase, 0, null )
            .stream()
            .filter( value -> value.getType() == SuggestedValue.SuggestedValueType.FIELD )
            .map( tag -> new UserListEntry2( null, "", tag.getDisplayName() + ":", tag.getDisplayName(), UserListEntry.UserListEntryType.Tag ) )
            .collect( Collectors.toList() );
    }
}
