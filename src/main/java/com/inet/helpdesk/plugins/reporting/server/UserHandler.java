/*
 * Serves the user picker of the report prompt dialog in two modes chosen by the request. In tag
 * mode it returns search suggestions for the typed term. Otherwise it searches users once per
 * account type, plus locked and inactive pseudo-types, and sends back the found users with display
 * names for every type. Results are capped at MAX_ENTRIES, and hasMore is set when more users
 * matched. The request number is echoed, so the client can match a response to its request.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServiceMethod to load helpdesk users / tags used to filter users.
 */
public class UserHandler extends ServiceMethod<UserRequestData, UserResponseData>
{
    /**
     * Account type of locked users.
     */
    public final static String USERACCOUNTTYPE_LOCKED = "locked";

    /**
     * Account type of inactive users.
     */
    public final static String USERACCOUNTTYPE_INACTIVE = "inactive";
    /**
     * Cap on user entries per response; the loops collect one entry beyond it to detect that more
     * exist.
     */
    private final static int MAX_ENTRIES = 1000;

    /**
     * {@inheritDoc}}
     */
    @Override
    public UserResponseData invoke( HttpServletRequest req, HttpServletResponse resp, UserRequestData input )
            throws ClientMessageException
    {
        UserManager manager = UserManager.getRecoveryEnabledInstance();
        ArrayList<UserEntry> users = new ArrayList<>();

        UserResponseData responseData = new UserResponseData();
        // Set before either branch, so tag responses and user responses both carry the echoed
        // number.
        responseData.setResponseNumber( input.getRequestNumber() );

        //switched on if only tag-names should be searched
        if( input.isTagsOnly() )
        {
            //get max 13 tags
            int maxTags = 13;
            //list to return tags
            ArrayList<SuggestedEntry> tags = new ArrayList<>();

            //get all available tags from search engine
            List<SuggestedValue> suggestedValues = manager.getSearchEngine().getSuggestedValues( input.getSearchTerm().toLowerCase(), maxTags, null );

            //sort according to tag-type and tag-name
            suggestedValues.sort( Comparator.naturalOrder() );

            //add suggested values until max-tag-constraint is reached
            for( SuggestedValue value : suggestedValues )
            {
                tags.add( new SuggestedEntry( value ) );
                // Only VALUE-type suggestions are checked against the limit; other suggestion
                // types are added without stopping the loop, so the list can exceed 13 entries,
                // and the loop ends at the first VALUE entry added once it holds 13 or more.
                if( value.getType() == SuggestedValue.SuggestedValueType.VALUE )
                {
                    if( tags.size() >= maxTags )
                    {
                        break;
                    }
                }
            }
            responseData.setTags( tags );
            return responseData;
        }


        //otherwise search users per account type
        HashMap<String, String> accountTypeNames = new HashMap<>();
        // The list fixes the search order: enum account types first, then locked, then inactive;
        // the map gives the client a display name for each key.
        ArrayList<String> accountTypes = new ArrayList<>();

        //add account types to map
        for( UserAccountType accType : UserAccountType.values() )
        {
            accountTypes.add( accType.name() );
            // Every enum type maps to its display name.
            accountTypeNames.put( accType.name(), accType.getDisplayName() );
        }

        //locked / inactive users
        accountTypes.add( USERACCOUNTTYPE_LOCKED );
        // The two pseudo-types use client messages for their names because they are not
        // UserAccountType values.
        accountTypeNames.put( USERACCOUNTTYPE_LOCKED,
                              ReportingServerPluginRegistration.CLIENT_MSG.getMsg( "promptdialog.userselect.useraccounttype.locked" ) );
        accountTypes.add( USERACCOUNTTYPE_INACTIVE );
        accountTypeNames.put( USERACCOUNTTYPE_INACTIVE,
                              ReportingServerPluginRegistration.CLIENT_MSG.getMsg( "promptdialog.userselect.useraccounttype.inactive" ) );

        responseData.setAccountTypeNames( accountTypeNames );

        //search over all available usertypes
        for( String accountType : accountTypes )
        {
            //put together search conditions
            ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();

            // Inactive means not active and not locked, locked means not active and locked, and
            // any real account type means active with that type, so a user appears under at most
            // one key.
            if( USERACCOUNTTYPE_INACTIVE.equals( accountType ) )
            {
                additionalExpressions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                additionalExpressions.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt( false ) ) );
            }
            else if( USERACCOUNTTYPE_LOCKED.equals( accountType ) )
            {
                additionalExpressions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( false ) ) ) );
                additionalExpressions.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt( true ) ) );
            }
            else
            {
                additionalExpressions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
                additionalExpressions.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, accountType ) );
            }

            //define search id
            SearchID searchID = new SearchID( getMethodName() + "_" + req.getSession().getId() + (input.getSearchID() != null ? input.getSearchID() : ""));

            //get search-result
            SearchResult<GUID> searchResult = manager.search( ""+input.getSearchTerm(), additionalExpressions, new ArrayList<>(), 2000, searchID );
            // Each search is limited to 2000 hits and uses an ID built from the method name, the
            // HTTP session and the client's optional search ID, so searches from different
            // sessions or client searches get different IDs.
            List<SearchResultEntry<GUID>> entries = searchResult.getEntries();

            //generate a list with the entrys to return
            for( SearchResultEntry<GUID> searchResultEntry : entries )
            {
                users.add( new UserEntry( searchResultEntry.getId().toString(),
                                          searchResultEntry.getFirstResultLine(),
                                          searchResultEntry.getSecondResultLine(),
                                          HDUsersAndGroups.getUserID( searchResultEntry.getId() ),
                                          accountType ) );
                // The inner break stops at the first entry past the cap; the outer check below
                // then skips the remaining account types.
                if( users.size() > MAX_ENTRIES )
                {
                    break;
                }
            }
            // Stops searching further account types once the cap is passed.
            if( users.size() > MAX_ENTRIES )
            {
                break;
            }
        }
        if( users.size() > MAX_ENTRIES )
        {
            responseData.setHasMore( true );
            // The loops stop at exactly MAX_ENTRIES + 1 entries, so removing index 1000 drops the
            // extra entry: 1001 entries become 1000 with hasMore set.
            users.remove( MAX_ENTRIES );
        }

        responseData.setUsers( users );
        return responseData;
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public String getMethodName()
    {
        return "helpdeskreporting_userhandler";
    }
}
