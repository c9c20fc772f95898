/*
 * Builds a list of user filters from client filter conditions and combines their scores as a
 * logical AND. The constructor maps each condition's first operand to one filter and passes the
 * second operand as that filter's value. score runs the filters in list order, returns 0 as soon
 * as any filter gives 0 or less, and otherwise returns the sum. getBestSecondaryMatch reads the
 * value left by the first SearchUserFilter's last score call, so it only makes sense right after
 * score has reached that filter for the account in question.
 */
package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Combined User filter to filter User with a list of filters.
 */
@Deprecated
public class UserFilterCombined implements UserFilter
{

    /**
     * Filled only by the constructor, in the order of the conditions; that order decides which
     * filter runs first in score.
     */
    private List<UserFilter> filterList = new ArrayList<>();

    /**
     * Creates the user search filter with a list of UserListFilterConditions from the client.
     *
     * @param conditions filter conditions from the client
     * @throws ServerDataException a potential DataConnector problem
     */
    public UserFilterCombined( List<UserListFilterCondition> conditions ) throws ServerDataException
    {
        // A null list adds no filters, so score then accepts every account with 1.
        if( conditions != null )
        {
            for( UserListFilterCondition condition : conditions )
            {
                switch( condition.getOperand1() )
                {
                    case SearchText:
                    {
                        // Because the user name is one of the listed fields, SearchUserFilter adds
                        // no extra user-name fallback field.
                        filterList.add( new SearchUserFilter( condition.getOperand2(),
                                                              Field.USERDATA_FIRSTNAME,
                                                              Field.USERDATA_LASTNAME,
                                                              Field.USERDATA_EMAIL,
                                                              Field.USERDATA_USERNAME ) );
                        break;
                    }
                    case EmailUser:
                    {
                        // Without the user name field, SearchUserFilter appends it by itself for
                        // accounts whose display name equals their user name.
                        filterList.add( new SearchUserFilter( condition.getOperand2(),
                                                              Field.USERDATA_FIRSTNAME,
                                                              Field.USERDATA_LASTNAME,
                                                              Field.USERDATA_EMAIL ) );
                        break;
                    }
                    case EmailAddress:
                    {
                        filterList.add( new HasMailFilter( condition.getOperand2() ) );
                        break;
                    }
                    case Location:
                    {
                        // The operator isNotEqual selects accounts outside the location; any other
                        // operator selects accounts in it.
                        filterList.add( new LocationFilter( condition.getFilterOperator(), condition.getOperand2() ) );
                        break;
                    }
                    case Resource:
                    {
                        filterList.add( new ResourceFilter() );
                        break;
                    }
                    case TouchedTicket:
                    {
                        // Loads the ticket's receivers here, once; a ServerDataException aborts
                        // building the whole combined filter.
                        filterList.add( new TicketRecipientFilter( condition.getOperand2() ) );
                        break;
                    }
                    case Supporter:
                    {
                        filterList.add( new SupporterUserFilter( condition.getOperand2() ) );
                        break;
                    }
                    case Permission:
                    {
                        filterList.add( new PermissionFilter( condition.getOperand2() ) );
                        break;
                    }
                    case Group:
                    {
                        // The operand holds comma-separated group IDs; startsWith selects members
                        // of those groups, and any other operator selects non-members.
                        filterList.add( new UserGroupFilter( condition.getFilterOperator(), condition.getOperand2() ) );
                        break;
                    }
                    // this case is only used to filter for users with a given USERDATA_USERID
                    case UserField:
                    {
                        // Conditions on any other user field add no filter and so do not narrow
                        // the result.
                        if( "USERDATA_USERID".equals( condition.getOperand1FieldName() ) )
                        {
                            // The ID is compared with the integer field, and an exact numeric
                            // match scores 3.
                            filterList.add( new SearchUserFilter( condition.getOperand2(),
                                                                  Field.USERDATA_USERID ) );
                        }
                        break;
                    }
                    // Operands without a case here add nothing, like an unsupported UserField.
                    default:
                    {
                        // ignore all other options in the list
                    }
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        if( filterList.isEmpty() )
        {
            return 1;
        }
        int score = 0;
        for( UserFilter filter : filterList )
        {
            int subScore = filter.score( userAccount );
            // Stops early, so later filters are not called once one rejects the account. Example:
            // scores 2 and 1 give 3, while scores 2, 0 and 5 give 0 without calling the third
            // filter.
            if( subScore <= 0 )
            {
                return 0;
            }
            score += subScore;
        }
        return score;
    }

    /**
     * Returns the best match of the first search filter.
     *
     * @return the best match or null if there is no search filter
     */
    public String getBestSecondaryMatch()
    {
        for( UserFilter filter : filterList )
        {
            // Only the first search filter counts, even when several SearchText or EmailUser
            // conditions were given.
            if( filter instanceof SearchUserFilter )
            {
                return ( (SearchUserFilter)filter ).getBestMatch();
            }
        }
        return null;
    }
}
