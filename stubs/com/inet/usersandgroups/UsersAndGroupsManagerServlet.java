// Stand-in for the platform's users and groups manager (its server side), written from the registered extensions' needs in this tree.
package com.inet.usersandgroups;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users and groups manager of the host, as routes for what the registered extensions take part in. Each needs a
 * login with the manager's permission.
 * <ul>
 * <li>GET /usersandgroups/filter/&lt;filter name&gt;[?search=&lt;phrase&gt;]: the users or groups that the registered
 * {@link UserOrGroupFilter} keeps of the hits of its search prefix and the phrase, as a JSON list of id and name.</li>
 * <li>POST /usersandgroups/group/&lt;group type&gt;[/&lt;group id&gt;] with a JSON object of field key to value
 * creates (or changes) a group through the registered field definitions of the type's panels and the group manager;
 * it answers {"id":...}, or 400 with the list of the fields' and the manager's messages. GET
 * /usersandgroups/group/&lt;group type&gt;/&lt;group id&gt; gives the fields' values.</li>
 * <li>POST /usersandgroups/useraction/&lt;action key&gt;/&lt;user id&gt; runs a registered {@link CustomUserAction} on
 * the user; it answers [] or 400 with the action's message.</li>
 * </ul>
 */
public class UsersAndGroupsManagerServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public String getPathSpec() {
        return "/usersandgroups";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        }
        List<String> tokens = PathTokenizer.convertPathToTokens( req.getPathInfo() );
        boolean post = "POST".equals( req.getMethod() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        String route = tokens.isEmpty() ? "" : tokens.get( 0 );
        if( "filter".equals( route ) && tokens.size() == 2 ) {
            for( UserOrGroupFilter filter : spm.get( UserOrGroupFilter.class ) ) {
                if( filter.getExtensionName().equals( tokens.get( 1 ) ) && filter.isApplicable() ) {
                    answer( resp, HttpServletResponse.SC_OK, filtered( filter, filter.getSearchPrefix() + Objects.toString( req.getParameter( "search" ), "" ) ) );
                    return;
                }
            }
        } else if( "group".equals( route ) && (tokens.size() == 2 && post || tokens.size() == 3) ) {
            UserGroupInfo group = tokens.size() == 3 ? UserGroupManager.getInstance().getGroup( GUID.valueOf( tokens.get( 2 ) ) ) : null;
            for( GroupTypeDef def : spm.get( GroupTypeDef.class ) ) {
                GroupType type = def.getGroupType();
                if( !type.getName().equals( tokens.get( 1 ) ) || (tokens.size() == 3 && (group == null || group.getType() != type)) ) {
                    continue;
                }
                if( post ) {
                    saveGroup( type, group, req, resp );
                } else {
                    Map<String, FieldValue> values = new LinkedHashMap<>();
                    fieldsOf( type, group ).forEach( field -> values.put( field.getFieldKey(), field.getFieldValue( group ) ) );
                    answer( resp, HttpServletResponse.SC_OK, values );
                }
                return;
            }
        } else if( "members".equals( route ) && tokens.size() == 2 && post ) {
            updateMembers( tokens.get( 1 ), req, resp );
            return;
        } else if( "useraction".equals( route ) && tokens.size() == 3 && post ) {
            UserAccount account = UserManager.getInstance().getUserAccount( GUID.valueOf( tokens.get( 2 ) ) );
            for( CustomUserAction action : spm.get( CustomUserAction.class ) ) {
                if( action.getActionKey().equals( tokens.get( 1 ) ) && action.isAvailable( account ) ) {
                    try {
                        action.performUserAction( account );
                        answer( resp, HttpServletResponse.SC_OK, List.of() );
                    } catch( ClientMessageException e ) {
                        answer( resp, HttpServletResponse.SC_BAD_REQUEST, List.of( e.getMessage() ) );
                    }
                    return;
                }
            }
        }
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * @return id and name of the users or groups that the search finds and the filter keeps
     */
    private static List<Map<String, String>> filtered( UserOrGroupFilter filter, String phrase ) {
        Type type = filter.getFilterType();
        List<SearchResultEntry<GUID>> entries = new ArrayList<>( (type == Type.user ? UserManager.getInstance().search( phrase, null, null, Integer.MAX_VALUE, null )
                        : UserGroupManager.getInstance().search( phrase, null, null, Integer.MAX_VALUE, null )).getEntries() );
        filter.filterEntries( entries.iterator(), type );
        List<Map<String, String>> list = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : entries ) {
            String name = type == Type.user ? UserManager.getInstance().getUserAccount( entry.getId() ).getDisplayName()
                            : UserGroupManager.getInstance().getGroup( entry.getId() ).getDisplayName();
            list.add( Map.of( "id", entry.getId().toString(), "name", name ) );
        }
        return list;
    }

    /**
     * @return the field definitions of the panels of the group type that are available for the group
     */
    private static List<GroupFieldDefinition<?>> fieldsOf( GroupType type, UserGroupInfo group ) {
        Set<String> panels = new HashSet<>();
        for( FieldPanelDefinition panel : ServerPluginManager.getInstance().get( FieldPanelDefinition.class ) ) {
            if( panel.getType() == Type.group && type.getName().equals( panel.getSubType() ) && panel.isAvailable() ) {
                panels.add( panel.getFieldPanelKey() );
            }
        }
        List<GroupFieldDefinition<?>> fields = new ArrayList<>();
        for( FieldDefinition definition : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
            if( definition instanceof GroupFieldDefinition && panels.contains( definition.getFieldPanelKey() )
                && ((GroupFieldDefinition<?>)definition).isAvailable( group ) ) {
                fields.add( (GroupFieldDefinition<?>)definition );
            }
        }
        return fields;
    }

    /**
     * Converts and validates the sent values (a new group always gets its name checked), lets the field definitions
     * save them and stores the group: a new one is created with the collected data below its parent, and then handed
     * to the fields that change an existing group themselves (members, permissions); a changed one gets the collected
     * data.
     */
    private static void saveGroup( GroupType type, UserGroupInfo group, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        Map<?, ?> sent;
        try( InputStream in = req.getInputStream() ) {
            sent = new Json().fromJson( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
        }
        Map<GroupFieldDefinition<?>, Object> values = new LinkedHashMap<>();
        List<String> messages = new ArrayList<>();
        String name = null;
        GUID parentID = null;
        for( GroupFieldDefinition<?> field : fieldsOf( type, group ) ) {
            boolean isName = field instanceof GroupNameFieldDefinition;
            if( !(sent != null && sent.containsKey( field.getFieldKey() )) && !(group == null && isName) ) {
                continue;
            }
            Object raw = sent == null ? null : sent.get( field.getFieldKey() );
            try {
                Object value = field.convertFromString( raw == null || raw instanceof String ? (String)raw : new Json().toJson( raw ) );
                field.validate( value );
                values.put( field, value );
                if( isName ) {
                    name = (String)value;
                } else if( field instanceof ParentIdGroupFieldDefinition && !value.toString().isEmpty() ) {
                    parentID = GUID.valueOf( value.toString() );
                }
            } catch( ClientMessageException | IllegalArgumentException | JsonException e ) {
                messages.add( e.getMessage() );
            }
        }
        GUID id = group == null ? null : group.getID();
        if( messages.isEmpty() ) {
            try {
                UserGroupManager manager = UserGroupManager.getInstance();
                UserGroupUpdateData data = new UserGroupUpdateData();
                values.forEach( ( field, value ) -> field.save( group, data, value ) );
                if( group == null ) {
                    id = manager.createGroup( parentID, name, type, data.getUserGroupData() );
                    UserGroupInfo created = manager.getGroup( id );
                    UserGroupUpdateData stored = new UserGroupUpdateData();
                    values.forEach( ( field, value ) -> field.save( created, stored, value ) );
                } else if( !data.getUserGroupData().getIncludedFields().isEmpty() ) {
                    manager.updateGroupData( id, data.getUserGroupData() );
                }
            } catch( ClientMessageException | IllegalArgumentException e ) {
                messages.add( e.getMessage() );
            }
        }
        if( messages.isEmpty() ) {
            answer( resp, HttpServletResponse.SC_OK, Map.of( "id", id.toString() ) );
        } else {
            answer( resp, HttpServletResponse.SC_BAD_REQUEST, messages );
        }
    }

    /**
     * The body of the members route: the keys of the membership types by user id, to add and to remove.
     */
    private static class MembersChange {

        private Map<GUID, List<String>> add;

        private Map<GUID, List<String>> remove;
    }

    /**
     * Hands the sent members to add and to remove to the group manager and answers the group's members.
     */
    private static void updateMembers( String groupID, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        try( InputStream in = req.getInputStream() ) {
            MembersChange sent = Objects.requireNonNullElseGet( new Json().fromJson( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), MembersChange.class ), MembersChange::new );
            GUID id = GUID.valueOf( groupID );
            UserGroupManager.getInstance().updateGroupMembers( id, membershipTypes( sent.add ), membershipTypes( sent.remove ) );
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
            Map<String, List<String>> members = new LinkedHashMap<>();
            group.getMemberIDs().forEach( member -> members.put( member.toString(), group.getMembershipTypes( member ).stream().map( MembershipType::getKey ).toList() ) );
            answer( resp, HttpServletResponse.SC_OK, members );
        } catch( IllegalArgumentException | IllegalStateException | JsonException e ) {
            answer( resp, HttpServletResponse.SC_BAD_REQUEST, List.of( e.getMessage() ) );
        }
    }

    /**
     * @return the membership types with the given keys by user id, the group manager checks them against the group's type
     */
    private static Map<GUID, Set<MembershipType>> membershipTypes( Map<GUID, List<String>> keys ) {
        Map<GUID, Set<MembershipType>> types = new HashMap<>();
        if( keys != null ) {
            keys.forEach( ( user, list ) -> types.put( user, list.stream().map( key -> new MembershipType( key, null ) ).collect( Collectors.toSet() ) ) );
        }
        return types;
    }

    private static void answer( HttpServletResponse resp, int status, Object value ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( "application/json" );
        resp.setCharacterEncoding( "UTF-8" );
        resp.getWriter().write( new Json().toJson( value ) );
    }
}
