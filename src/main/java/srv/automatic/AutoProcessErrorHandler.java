/*
 * Decides which logged-in users are told that the last timer loop did not finish, and toggles that
 * warning on their sessions. Construction logs the failure and creates a WriteThreadDump.
 * checkConnectedUsers picks the targets: dispatchers if any are online, otherwise users with
 * resources. It clears the flag for users who dropped out of the previous target list and sets it
 * for the new targets. blockadeReversed later clears it for the current targets.
 */
package srv.automatic;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import srv.ServerUtilities;
import srv.WriteThreadDump;
import srv.controller.UserSession;

public class AutoProcessErrorHandler
{
    /**
     * Targets flagged by the last checkConnectedUsers call; null until that call.
     */
    private ArrayList<UserAccount> errorMessageTargets;
    
    protected AutoProcessErrorHandler()
    {
        ServerUtilities.systemOut( "TimerExecutionError", null, "Couldn't finish last timer loop!!");
        new WriteThreadDump();
        
    }
    
    /**
     * Only open sessions count, and each owner enters a list once even with several sessions.
     * Example: with two dispatchers online, resource members are never flagged. Users flagged in
     * the prior call who are now absent get their flag reset before the new targets are set.
     */
    protected void checkConnectedUsers( TypespecificIntMap<UserSession> connectedUsers )
    {
        int[] allSessionKeys = connectedUsers.getAllKeys();
        ArrayList<UserAccount> listDispatcher = new ArrayList<>();
        ArrayList<UserAccount> listResourceMembers = new ArrayList<>();
        for( int allSessionKey : allSessionKeys )
        {
            UserSession session = connectedUsers.get( allSessionKey );
            if( session != null && !session.isClosed() )
            {
                if( SystemPermissionChecker.hasAnyPermission( session.getOwner(), new Permission[] { HdPermissions.DISPATCHER } ) )
                {
                    if( !listDispatcher.contains( session.getOwner() ) )
                    {
                        listDispatcher.add( session.getOwner() );
                    }
                }
                else
                {
                    int[] resIds = ServerUtilities.getOpenOrderController().getResources( HDUsersAndGroups.getUserID( session.getOwner() ), false );
                    if( resIds != null && resIds.length > 0 )
                    {
                        if( !listResourceMembers.contains( session.getOwner() ) )
                        {
                            listResourceMembers.add( session.getOwner() );
                        }
                    }
                }
            }
        }
        
        ArrayList<UserAccount> errorMessageTargetsTemp = (listDispatcher.size() > 0 ? listDispatcher : listResourceMembers);
        if( errorMessageTargets != null )
        {
            for( int i = 0; i < errorMessageTargets.size(); i++ )
            {
                UserAccount user = errorMessageTargets.get( i );
                if( !errorMessageTargetsTemp.contains( user ) )
                {
                    setServerErrorFlag( HDUsersAndGroups.getUserID( user ), false );
                }
            }
        }
        
        errorMessageTargets = errorMessageTargetsTemp;
        
        for( int i = 0; i < errorMessageTargets.size(); i++ )
        {
            UserAccount user = errorMessageTargets.get( i );
            setServerErrorFlag( HDUsersAndGroups.getUserID( user ), true );
        }
        
    }
    
    /**
     * Requires an earlier checkConnectedUsers call, since errorMessageTargets is otherwise null;
     * the list itself is kept unchanged.
     */
    protected void blockadeReversed()
    {
        for( int i = 0; i < errorMessageTargets.size(); i++ )
        {
            setServerErrorFlag( HDUsersAndGroups.getUserID( errorMessageTargets.get( i ) ), false );
        }
    }
    
    /**
     * Applies the value to every session of the user; a user without a session list is skipped.
     */
    private void setServerErrorFlag( int userID, boolean value )
    {
        ArrayList<UserSession> theSessions = ServerUtilities.conti.getSessionsForUser( userID );
        
        if( theSessions != null )
        {
            for( int i = 0; i < theSessions.size(); i++ )
            {
                theSessions.get( i ).setDeliverAutoProcessError( value );
            }
        }
    }
}
