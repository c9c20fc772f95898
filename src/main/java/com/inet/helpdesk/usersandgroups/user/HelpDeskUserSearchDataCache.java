/*
 * Indexes the master account as allowed to use every valid action. toMap rebuilds only the master
 * account, with the allowed-actions field set to all valid action ids, before the base conversion.
 * The constructor hooks action creation so that each new action id is reported to the cache's
 * change listeners as an update of the master entry. Other accounts reach the base toMap
 * unchanged.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search data cache for users that grants the master account all valid actions.
 */
public class HelpDeskUserSearchDataCache extends UserSearchDataCache
{
    /**
     * Created by HelpDeskUserManager.init through the overridden createSearchDataCache, so one
     * action listener is registered per initialized manager.
     */
    public HelpDeskUserSearchDataCache( UserPersistence persistence, List<UserField<Object>> userFields )
    {
        super( persistence, userFields );

        ActionCreationNotificator acn = ServerPluginManager.getInstance()
                                                           .getSingleInstance( ActionCreationNotificator.class );
        acn.registerListener( actionID -> {
            // The change carries an empty old map and a new map holding only the allowed-actions
            // key with a singleton set of the new id, so the reported change names only that new
            // action.
            Map<String, Object> oldData = new HashMap<>();
            Map<String, Object> newData = new HashMap<>();
            newData.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(), Collections.singleton( actionID ) );
            for( SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryChanged( UserManager.MASTER_ACCOUNT_ID, oldData, newData );
            }
        } );
    }

    @Override
    protected Map<String, Object> toMap( UserAccount userAccount, boolean hasAuthGroupNames )
    {
        if( UserManager.MASTER_ACCOUNT_ID.equals( userAccount.getID() ) )
        {
            MutableUserData userData = new MutableUserData();
            // The given account is not changed in place; its included fields are copied into fresh
            // data, then allowed actions is set to all valid ids, replacing any stored value.
            for( UserField<Object> field : userAccount.getIncludedFields() )
            {
                userData.put( field, userAccount.getValue( field ) );
            }
            userData.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, ActionManager.getInstance().getAllValidIds() );
            // The replacement keeps the id, type, timestamps, login settings, permissions and
            // active flag of the original.
            userAccount = UserAccount.create( userAccount.getID(),
                                              userAccount.getAccountType(),
                                              userAccount.getLastModified(),
                                              userAccount.getLastAccess(),
                                              userData,
                                              userAccount.getLoginSettings(),
                                              userAccount.getPermissions(),
                                              userAccount.isActive() );
        }

        return super.toMap( userAccount, hasAuthGroupNames );
    }

}
