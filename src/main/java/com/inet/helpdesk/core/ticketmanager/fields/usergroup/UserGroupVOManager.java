package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class maintains the usergroups
 * 
 */
public class UserGroupVOManager extends GenericFieldsManager<UserGroupVO> {

	private final static String LIST_SUPERVISORS = "SELECT UsrID, BgrID, ImpName FROM tblBGSuperUser";
	private final static String REMOVE_SUPERVISOR_FROM_LIST = "DELETE FROM tblBGSuperUser WHERE UsrID = ? AND BgrID = ?";
	private final static String UPDATE_SUPERVISOR_SOURCE = "UPDATE tblBGSuperUser SET ImpName = ? WHERE UsrID = ? AND BgrID = ?";
	private final static String INSERT_SUPERVISOR = "INSERT INTO tblBGSuperUser(UsrID,BgrID,ImpName) VALUES(?, ?, ?)";

	/**
	 * A class that defines a membership of a Supervisor relation
	 *
	 */
	public class SupervisorMemberShip {
		private int userID;
		private int groupID;
		private String source;

		private SupervisorMemberShip( int userID, int groupID, String source ) {
			this.userID = userID;
			this.groupID = groupID;
			this.source = source;
		}

		/**
		 * @return the userID
		 */
		public int getUserID() {
			return userID;
		}

		/**
		 * @return the groupID
		 */
		public int getGroupID() {
			return groupID;
		}

		/**
		 * @return the source or null if not set
		 */
		public String getSource() {
			return source;
		}
	}

	/**
	 * Created eagerly when the class loads, unlike the lazy holder used for statuses.
	 */
	private static final UserGroupVOManager manager = new UserGroupVOManager();
	/**
	 * Keyed by user id; each list holds that user's supervisor entries. Built on reload and
	 * changed in place by the add and remove methods.
	 */
	private Map<Integer, List<SupervisorMemberShip>> supervisorToGroup = new HashMap<Integer, List<SupervisorMemberShip>>();

	UserGroupVOManager() {
		super( UserGroupVO.class, "tblBenutzerGruppe" );
	}

	/**
	 * @return the single instance of user group manager.
	 */
	public static UserGroupVOManager getInstance() {
		return manager;
	}

	@Override
	protected void addDefaultData( Map<Integer, UserGroupVO> map ) {
		super.addDefaultData( map );
		// Filled into a new map and swapped in at the end, so readers see the old mapping or the
		// complete new one, never a half-filled one.
		Map<Integer, List<SupervisorMemberShip>> newSupervisorToGroup = new HashMap<Integer, List<SupervisorMemberShip>>();
		ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
		try( Connection con = factory.getConnection(); Statement stm = con.createStatement();
			 ResultSet rs = stm.executeQuery( LIST_SUPERVISORS ) ) {
			while( rs.next() ) {
				int userID = rs.getInt( 1 );
				int groupID = rs.getInt( 2 );
				String importName = rs.getString( 3 );
				// Groups rows by user so one user supervising several groups gets a single list.
				List<SupervisorMemberShip> groups = newSupervisorToGroup.get( userID );
				if (groups == null) {
					groups = new ArrayList<UserGroupVOManager.SupervisorMemberShip>();
					newSupervisorToGroup.put( userID, groups );
				}
				groups.add(new SupervisorMemberShip( userID, groupID, importName ));
			}
		} catch( SQLException e ) {
			// A database failure aborts the reload and keeps the previous mapping, because the
			// assignment below is then skipped.
			throw new IllegalStateException( e );
		}
		this.supervisorToGroup = newSupervisorToGroup;
	}

	/**
	 * List all user groups where the given user is supervisor.
	 * 
	 * @see #getGroupsWhereUserIsSupervisor(int)
	 * @param userID the users id
	 * @return the list of groups, never <code>null</code>
	 */
	public @Nonnull List<UserGroupVO> getGroupsWhereUserIsSupervisor( GUID userID ) {
		return getGroupsWhereUserIsSupervisor( HDUsersAndGroups.getUserID( userID ) );
	}

	/**
	 * List all user groups where the given user is supervisor.
	 * 
	 * @param userID the users id
	 * @return the list of groups, never <code>null</code>
	 */
	public @Nonnull List<UserGroupVO> getGroupsWhereUserIsSupervisor( int userID ) {
		checkInitialization();
		List<SupervisorMemberShip> groupMemberShips = supervisorToGroup.get( userID );
		if( groupMemberShips == null ) {
			// A user who supervises nothing gets an empty list, never null.
			return new ArrayList<UserGroupVO>( 0 );
		}

		// Memberships that point at an unknown group or a deleted group are dropped here, so the
		// result can be shorter than the stored list.
		return groupMemberShips.stream().map( gms -> get( gms.getGroupID() ) )
			.filter( g -> g != null && !g.isDeleted() ).collect( Collectors.toList() );
	}

	@Override
	public URL getIcon( int id, int size ) {
		UserGroupVO userGroup = get( id );
		if( userGroup != null && !userGroup.isDeleted() ) {
			// Unknown ids get the deleted icon, just as deleted groups do.
			return resolveImageURL( "benutzergr_16.gif", size );
		} else {
			return resolveImageURL( "delete_16.gif", size );
		}
	}

	/**
	 * Get all supervisor groupMemberShip
	 * 
	 * @return list of all supervisor
	 */
	public List<SupervisorMemberShip> getAllSupervisorMemberShips() {
		// Builds a new flat list over all users; adding to or removing from it leaves the cached
		// map unchanged.
		List<SupervisorMemberShip> supervisorGroupMemberShips = new ArrayList<SupervisorMemberShip>();
		for( Map.Entry<Integer, List<SupervisorMemberShip>> userMemberShips : supervisorToGroup.entrySet() ) {
			supervisorGroupMemberShips.addAll( userMemberShips.getValue() );
		}
		return supervisorGroupMemberShips;
	}

	/**
	 * Add or update a supervisor in the group
	 * 
	 * @param userID the id of the user to add as supervisor
	 * @param groupID the group id
	 * @param source the source field or null
	 * 
	 * @see #removeSupervisorMemberShip(int, int)
	 * @see SupervisorMemberShip
	 */
	public void addOrUpdateSupervisorMemberShip( int userID, int groupID, String source ) {
		// The user's list is created and put into the cache before any database write, so a
		// failing insert still leaves an empty list behind.
		List<SupervisorMemberShip> userSupervisorMemberShips = supervisorToGroup.get( userID );
		if( userSupervisorMemberShips == null ) {
			userSupervisorMemberShips = new ArrayList<UserGroupVOManager.SupervisorMemberShip>();
			supervisorToGroup.put( userID, userSupervisorMemberShips );
		}
		for( SupervisorMemberShip sms : userSupervisorMemberShips ) {
			if( sms.getGroupID() == groupID && sms.getUserID() == userID ) {
				// Null and the empty string count as the same source, so a switch between them is
				// neither written nor logged.
				if( ( !empty( source ) && source.equals( sms.getSource() ) )
					|| ( empty( source ) && empty( sms.getSource() ) ) ) {
					HDLogger.warn( "Supervisor Mebership already defined " + userID + " from group " + groupID
						+ " source " + source );
				} else {
					ConnectionFactory factory = ServerPluginManager.getInstance()
						.getSingleInstance( ConnectionFactory.class );
					try( Connection con = factory.getConnection();
						 PreparedStatement pst = con.prepareStatement( UPDATE_SUPERVISOR_SOURCE ) ) {
						pst.setString( 1, source );
						pst.setInt( 2, userID );
						pst.setInt( 3, groupID );
						pst.execute();
						// The cached source changes only after the update statement succeeds.
						sms.source = source;
					} catch( SQLException e ) {
						throw new IllegalStateException( e );
					}
				}
				// Returns after the first match, so one user and group pair is updated or reported
				// at most once.
				return;
			}
		}

		ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
		try( Connection con = factory.getConnection(); PreparedStatement pst = con.prepareStatement( INSERT_SUPERVISOR ) ) {
			pst.setInt( 1, userID );
			pst.setInt( 2, groupID );
			pst.setString( 3, source );
			pst.execute();
			// The cache gains the entry only after the insert succeeds; an exception leaves it
			// unchanged.
			userSupervisorMemberShips.add( new SupervisorMemberShip( userID, groupID, source ) );
		} catch( SQLException e ) {
			throw new IllegalStateException( e );

		}
	}


	/**
	 * Remove a supervisor from group
	 * 
	 * @param userID the id of the user to remove as supervisor
	 * @param groupID the group id
	 * @see #addOrUpdateSupervisorMemberShip(int, int, String)
	 */
	public void removeSupervisorMemberShip( int userID, int groupID ) {
		List<SupervisorMemberShip> userSupervisorMemberShips = supervisorToGroup.get( userID );
		if( userSupervisorMemberShips != null ) {
			for( SupervisorMemberShip sms : userSupervisorMemberShips ) {
				// The list belongs to one user only, so matching on the group id alone is enough.
				if( sms.getGroupID() == groupID ) {
					ConnectionFactory factory = ServerPluginManager.getInstance()
						.getSingleInstance( ConnectionFactory.class );
					try( Connection con = factory.getConnection();
						 PreparedStatement pst = con.prepareStatement( REMOVE_SUPERVISOR_FROM_LIST ); ) {
						pst.setInt( 1, userID );
						pst.setInt( 2, groupID );
						pst.execute();
						// Removing from the list being iterated is fine here only because the
						// method returns right after; continuing the loop would throw
						// ConcurrentModificationException.
						userSupervisorMemberShips.remove( sms );
					} catch( SQLException e ) {
						throw new IllegalStateException( e );
					}
					return;
				}
			}
		}
		// Reached only when no cached entry matched; the database is not touched in that case.
		HDLogger.error( "Could not remove Supervisor " + userID + " from group " + groupID );
	}

	private static boolean empty( String value ) {
		return value == null || value.length() == 0;
	}

}
