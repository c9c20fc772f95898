package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.search.user.SearchResultsBooster;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Creator of the HelpDesk user search response.
 */
public class UserSearchResponseCreator {

    /**
     * May be any GUID-to-account lookup; it can return null or throw, and both cases are handled
     * further down.
     */
    private final Function<GUID, UserAccount> userAccountProvider;

    /**
     * Constructor which allows custom user account provider.
     * @param userAccountProvider A function from {@link GUID} to {@link UserAccount} which provides user accounts.
     */
    public UserSearchResponseCreator( Function<GUID, UserAccount> userAccountProvider ) {
        this.userAccountProvider = userAccountProvider;
    }

    /**
     * Logs a warning that the user search returned IDs for which no user list entry could be created.
     * This indicates a search index that is out of sync with the user data.
     *
     * If this warning gets triggered then the search index might need to be rebuilt.
     *
     * @param outOfSyncUserIDs The IDs thas cannot ba retrieved.
     */
    public static void logWarningThatUserSearchIndexAndUserCacheAreOutOfSync( List outOfSyncUserIDs ) {
        // Nothing is logged when every hit could be resolved.
        if( outOfSyncUserIDs == null || outOfSyncUserIDs.isEmpty() ) {
            return;
        }

        String optionalEllipsis = "";
        int limitOfLoggedIDs = 10;
        // At most ten IDs go into the log line, and ", ..." shows that more were left out, e.g. 25
        // IDs log the first ten plus the marker.
        if( outOfSyncUserIDs.size() > limitOfLoggedIDs ) {
            outOfSyncUserIDs = outOfSyncUserIDs.subList( 0, limitOfLoggedIDs );
            optionalEllipsis = ", ...";
        }

        // Strips the list brackets so the IDs read as a plain comma-separated run.
        String ids = outOfSyncUserIDs.toString().replace("[", "").replace( "]", "" );

        HDLogger.warn( "User Search Index and User Cache are out of sync for users with IDs: " +
                       ids + optionalEllipsis );
    }

    /**
     * Prepares the result of the generated search task to be returned as a {@link UserSearchResponse}.
     *
     * @param searchResult The result of the search task.
     * @param booster The booster that was used for the search.
     * @param requestEmailAddresses The user data as list e-mail addresses.
     * @param maxResults The maximum number of results to return by the task. 0 or less means no limit.
     *
     * @return The user search response that represents the result of the search task.
     */
    public UserSearchResponse prepareResultOfTheRequest( SearchResult<GUID> searchResult, SearchResultsBooster booster,
                                                         boolean requestEmailAddresses, int maxResults ) {
        List<SearchResultEntry<GUID>> entries = searchResult.getEntries();

        // Boosting reorders entries before the limit loop, so it decides which users survive the
        // cut.
        booster.boostSearchResultEntry( entries );

        ArrayList<UserListEntry2> result = new ArrayList<>();
        List outOfSyncUserIDs = new ArrayList<>();
        for( SearchResultEntry entry : entries ) {
            // A failing entry is skipped rather than failing the whole response; it does not count
            // towards maxResults.
            try {
                // Once the limit is reached the loop stops, so entries beyond it are never
                // resolved or checked.
                if( maxResults <= 0 || result.size() < maxResults ) {
                    UserListEntry2 userListEntry = createUserListEntryFromSearchResultEntry( entry, requestEmailAddresses );
                    result.add( userListEntry );
                } else {
                    break;
                }
            } catch( Throwable t ) {
                outOfSyncUserIDs.add( entry.getId() );
            }
        }

        logWarningThatUserSearchIndexAndUserCacheAreOutOfSync( outOfSyncUserIDs );

        // With maxResults 20 and 50 entries this is true; a limit of 0 or less never counts as
        // exceeded.
        boolean receivedMoreResultEntriesThanLimit = (maxResults > 0) && entries.size() > maxResults;
        // Only checked when no limit cut happened, because after a break result is smaller than
        // entries anyway and that difference does not point to skipped entries.
        boolean hadResultEntriesThatAreOutOfSyncWithCache = !(receivedMoreResultEntriesThanLimit)
                                                            && result.size() < entries.size();

        boolean partialResult = searchResult.isPartialResult() ||
                                receivedMoreResultEntriesThanLimit ||
                                hadResultEntriesThatAreOutOfSyncWithCache;

        return new UserSearchResponse( result, partialResult );
    }

    /**
     * Creates an empty user search response
     *
     * @return The user search response that represents an empty result.
     */
    public UserSearchResponse createEmptyUserSearchResponse() {
        return new UserSearchResponse( new ArrayList<UserListEntry2>(), false );
    }

    /**
     * Creates an user list entry from a search result entry.
     *
     * @param entry The search result entry to be transformed into an user list entry.
     * @param requestEmailAddresses The user data as list e-mail addresses.
     *
     * @return The search result entry as an user list entry.
     */
    private UserListEntry2 createUserListEntryFromSearchResultEntry( SearchResultEntry<GUID> entry, boolean requestEmailAddresses ) {
        GUID accountID = entry.getId();
        UserAccount userAccount = userAccountProvider.apply( accountID );

        // A null account is passed on to the HelpDesk lookup without its own check; the string
        // concatenation never yields null itself.
        String userId = "" + HDUsersAndGroups.getUserID( userAccount );
        // The list entry shows either the email addresses or the display name, never both;
        // firstLine and secondLine come from the search index.
        String userDisplayText = requestEmailAddresses ? getUserEmails( userAccount ) : getDisplayName( userAccount );
        String firstLine = entry.getFirstResultLine();
        String secondLine = entry.getSecondResultLine();
        UserListEntry2 userListEntry = new UserListEntry2( userId, userDisplayText, firstLine, secondLine, UserListEntry.UserListEntryType.User );
        userListEntry.setToolTipText( getToolTipText( userAccount ) );
        return userListEntry;
    }

    /**
     * Converts the display name of the user account to a string.
     *
     * @param userAccount The user account which display name shall be converted.
     *
     * @return The display name of the user account as string.
     */
    private String getDisplayName( UserAccount userAccount ) {
        if( userAccount == null ) {
            return "";
        }
        return userAccount.getDisplayName();
    }

    /**
     * Generates the tooltip text that shall be used for the result entry of the user.
     *
     * @param userAccount The user account of which a tooltip shall be generated.
     *
     * @return The tool tip text.
     */
    public String getToolTipText( UserAccount userAccount ) {
        if( userAccount == null ) {
            return "";
        }
        String userName = getDisplayName( userAccount );
        String lastName = (String)userAccount.getValue( (UserField)UsersAndGroups.FIELD_LASTNAME );
        String firstName = (String)userAccount.getValue( (UserField)UsersAndGroups.FIELD_FIRSTNAME );

        return UtilityFunctions.getDisplayNameWhichIncludesUserName( userName, lastName, firstName );
    }

    /**
     * Converts the emails of the user account to string.
     *
     * @param userAccount The user account which emails shall be extracted.
     *
     * @return The emails of the user account as string.
     */
    private String getUserEmails( UserAccount userAccount ) {
        if( userAccount == null ) {
            return "";
        }
        // The email field can hold several values; conversion to one string is left to the
        // connector.
        return convertEmailsToString( userAccount.getValue( (UserField)UsersAndGroups.FIELD_EMAIL ) );
    }

    /**
     * Converts the emails of the user account to string.
     *
     * @param fieldValue The field value of the emails from the user account which shall be converted.
     *
     * @return The emails of the user account as string.
     */
    public String convertEmailsToString( Object fieldValue ) {
        if( fieldValue == null ) {
            return "";
        }
        String emailsConvertedToString = UserDataConnectorImpl.getFieldValueAsString( fieldValue );

        // Callers always get a string: a null field or a failed conversion both give "".
        return emailsConvertedToString != null ? emailsConvertedToString : "";
    }
}
