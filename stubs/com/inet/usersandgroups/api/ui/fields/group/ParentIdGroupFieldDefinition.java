// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;

/**
 * The parent of a group, chosen from the groups of the same type where the group fits below within the tree level
 * limit. The value is the parent's ID as text, empty for a top level group.
 */
public abstract class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<String> {

    private final GroupType groupType;

    private final int maxTreeLevel;

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the place in the panel, lower first
     * @param groupType the type of the groups
     * @param maxTreeLevel the number of levels a tree of these groups may have
     */
    public ParentIdGroupFieldDefinition( String fieldPanelKey, String fieldKey, int priority, GroupType groupType, int maxTreeLevel ) {
        super( fieldPanelKey, fieldKey, priority );
        this.groupType = groupType;
        this.maxTreeLevel = maxTreeLevel;
    }

    @Override
    public SelectOption getValue( UserGroupInfo group ) {
        if( group != null && group.hasParent() ) {
            UserGroupManager manager = UserGroupManager.getInstance();
            UserGroupInfo parent = manager.getGroup( group.getParentID() );
            if( parent != null ) {
                return new SelectOption( parent.getID().toString(), manager.getFullDisplayName( parent ) );
            }
        }
        return new SelectOption( "", "" );
    }

    private static int levelOf( UserGroupManager manager, UserGroupInfo group ) {
        int level = 1;
        Set<GUID> seen = new HashSet<>();
        for( UserGroupInfo g = group; g != null && g.hasParent() && seen.add( g.getID() ); g = manager.getGroup( g.getParentID() ) ) {
            level++;
        }
        return level;
    }

    /**
     * "No parent" first, then the active groups of the type that the group may be moved below, by full display name.
     */
    @Override
    public SelectOptionResult getOptions( UserGroupInfo group, String searchTerm, int currentSize, int chunkSize ) {
        UserGroupManager manager = UserGroupManager.getInstance();
        Set<UserGroupInfo> candidates = new HashSet<>( manager.getGroups( groupType ) );
        int ownDepth = 1;
        if( group != null ) {
            List<UserGroupInfo> descendants = UserGroupTreeUtils.findDescendantGroups( group, manager.getAllGroupsIncludingDeactivated() ).getDescendantGroups();
            candidates.removeAll( descendants );
            candidates.removeIf( g -> g.getID().equals( group.getID() ) );
            for( UserGroupInfo descendant : descendants ) {
                ownDepth = Math.max( ownDepth, levelOf( manager, descendant ) - levelOf( manager, group ) + 1 );
            }
        }
        String term = searchTerm == null ? "" : searchTerm.trim().toLowerCase();
        List<SelectOption> all = new ArrayList<>();
        all.add( new SelectOption( "", "" ) );
        for( UserGroupInfo candidate : candidates ) {
            String name = manager.getFullDisplayName( candidate );
            if( levelOf( manager, candidate ) + ownDepth <= maxTreeLevel && name.toLowerCase().contains( term ) ) {
                all.add( new SelectOption( candidate.getID().toString(), name ) );
            }
        }
        all.subList( 1, all.size() ).sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getLabel(), b.getLabel() ) );
        List<SelectOption> chunk = currentSize >= all.size() ? new ArrayList<>() : all.subList( currentSize, Math.min( all.size(), currentSize + chunkSize ) );
        return new SelectOptionResult( all.size(), chunk );
    }

    /**
     * @return the ID as text from the option sent as JSON, empty for none
     */
    @Override
    public String convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return "";
        }
        SelectOption option = new Json().fromJson( value, SelectOption.class );
        return option == null || option.getValue() == null ? "" : option.getValue();
    }

    /**
     * Moves an existing group below the chosen parent; the parent of a new group is given when it is created.
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        if( group == null ) {
            return;
        }
        GUID parentID = value == null || value.toString().isEmpty() ? null : GUID.valueOf( value.toString() );
        if( parentID == null ? group.hasParent() : !parentID.equals( group.getParentID() ) ) {
            UserGroupManager.getInstance().setParentGroup( group.getID(), parentID );
        }
    }

    /**
     * The chosen parent is checked when the group is moved.
     */
    @Override
    public void validate( Object value ) {
    }
}
