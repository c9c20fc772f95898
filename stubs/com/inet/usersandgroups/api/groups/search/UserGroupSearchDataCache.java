// Stand-in for the platform's com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache, written from its callers in this tree.
package com.inet.usersandgroups.api.groups.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * The data of the group search index: the groups of the group manager's cache, each as the values of its search
 * tags. The group manager tells it about every change, and it passes them on to the index.
 */
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID> {

    /** tag of the group name; also matches the group ID */
    private static final String TAG_GROUPNAME = "groupname";

    /** tag of the group type name */
    private static final String TAG_GROUPTYPE = "grouptype";

    /** tag of the permission keys */
    private static final String TAG_PERMISSIONS = "permissions";

    private final Map<GUID, UserGroupInfo> groupInfoCache;

    private final List<UserGroupField<Object>> userGroupFields;

    /**
     * @param groupInfoCache the groups by ID, as the group manager keeps them
     * @param userGroupFields the group fields; those with a search tag are indexed
     */
    public UserGroupSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        this.groupInfoCache = groupInfoCache;
        this.userGroupFields = new ArrayList<>( userGroupFields );
    }

    /**
     * @return the tags of the values that {@link #toMap(UserGroupInfo)} gives
     */
    public List<SearchTag> getSearchTags() {
        List<SearchTag> tags = new ArrayList<>();
        tags.add( new SearchTag( TAG_GROUPNAME, SearchDataType.String, false, 100, TAG_GROUPNAME, true ) );
        tags.add( new SearchTag( TAG_GROUPTYPE, SearchDataType.String, false, 10, TAG_GROUPTYPE, false ) );
        tags.add( new SearchTag( TAG_PERMISSIONS, SearchDataType.String, false, 0, TAG_PERMISSIONS, false ) );
        for( UserGroupField<Object> field : userGroupFields ) {
            if( field.getSearchTag() != null ) {
                tags.add( field.getSearchTag() );
            }
        }
        return tags;
    }

    /**
     * @param groupInfo a group
     * @return the values of the group's search tags by tag key
     */
    protected Map<String, Object> toMap( UserGroupInfo groupInfo ) {
        Map<String, Object> map = new HashMap<>();
        List<String> names = new ArrayList<>();
        names.add( groupInfo.getDisplayName() );
        names.add( groupInfo.getID().toString() );
        map.put( TAG_GROUPNAME, names );
        map.put( TAG_GROUPTYPE, groupInfo.getType().getName() );
        Set<String> permissionKeys = groupInfo.getPermissions().stream().map( Permission::getKey ).collect( Collectors.toSet() );
        map.put( TAG_PERMISSIONS, permissionKeys );
        for( UserGroupField<Object> field : userGroupFields ) {
            if( field.getSearchTag() != null ) {
                map.put( field.getKey(), groupInfo.getValue( field ) );
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> getCacheEntry( GUID id ) {
        UserGroupInfo groupInfo = groupInfoCache.get( id );
        return groupInfo == null ? null : toMap( groupInfo );
    }

    @Override
    public Iterator<GUID> iterator() {
        return new ArrayList<>( groupInfoCache.keySet() ).iterator();
    }

    /**
     * Tells the index about a new group.
     * @param groupInfo the group
     */
    public void groupAdded( UserGroupInfo groupInfo ) {
        Map<String, Object> data = toMap( groupInfo );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryAdded( groupInfo.getID(), data );
        }
    }

    /**
     * Tells the index about a changed group.
     * @param oldInfo the group before
     * @param newInfo the group after
     */
    public void groupChanged( UserGroupInfo oldInfo, UserGroupInfo newInfo ) {
        Map<String, Object> oldData = toMap( oldInfo );
        Map<String, Object> newData = toMap( newInfo );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryChanged( newInfo.getID(), oldData, newData );
        }
    }

    /**
     * Tells the index about a removed group.
     * @param oldInfo the group as it was
     */
    public void groupRemoved( UserGroupInfo oldInfo ) {
        Map<String, Object> data = toMap( oldInfo );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryRemoved( oldInfo.getID(), data );
        }
    }
}
