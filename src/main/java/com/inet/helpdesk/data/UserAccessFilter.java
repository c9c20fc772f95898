package com.inet.helpdesk.data;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;

/**
 * Creates the user access filter for the search to filter out users
 * that are not allowed to be shown for the supporter
 */
public class UserAccessFilter {

    private final Integer locationID;
    
    private UserAccessFilter(Integer locationID) {
        super();
        this.locationID = locationID;
    }

    /**
     * Create user access filter.
     * @param userAccessFilter from config
     * @param userAccount of the supporter
     * @return {@code null} if no filter must be activated. Otherwise the filter.
     */
    public static UserAccessFilter createIfRequired(int userAccessFilter, @Nonnull UserAccount userAccount) {
        // Only filter mode 1 limits results by location; mode 2 is applied afterwards in
        // UserDataConnectorImpl by group.
        if (userAccessFilter != 1) {
            return null;
        }
        
        // A supporter without a location gives a filter whose condition is null, so the search is
        // not limited.
        Integer locationID = (Integer)userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
        return new UserAccessFilter(locationID);
    }
    
    /**
     * Create the search condition.
     * @return condition or {@code null}
     */
    public SearchCondition createSearchConditionThatLimitsResultsToUserLocation() {
        if (this.locationID != null) {
            return new SearchCondition(HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), SearchCondition.SearchTermOperator.Equals, locationID);
        }
       return null; 
    }
    
}
