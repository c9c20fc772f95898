package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashSet;
import java.util.Set;

import srv.controller.UserMessage;
import srv.controller.UserSession;

/**
 * in case an error occurs while trying to connect to an email server, we have two requirements:
 * <ul>
 * <li>put the error message into a mailbox folder, to be sent back to the business service
 * <li>alert all ticket admins and HD supporters by message and notification
 * </ul>
 * TODO an enhancement could be to provide a set of resource GUIDs along with the supporter to deliver messages to. they might filter the messages based on the resource.
 */
public class MailErrorHandler {

	public MailErrorHandler(String account, String errorMessage, TypespecificIntMap<UserSession> connectedSwingClients,
                            int resID)
	{
	    String message = "Could not read E-Mail in account \"" + account +"\"\nCopy messsage to folder HD Error Messages\n" + errorMessage;

		// distribute to Swing UserSessions of specific kind:
		Set<GUID> accessors = new HashSet<>();
		// A positive resource id adds that resource's members plus users with ticket-resource or
		// configuration rights; otherwise only dispatchers and configuration users are notified.
		if(resID>0) {
	        HDLogger.debug("fetching users in resource "+resID+" plus any admins + supporters...");
			IHelpDeskUserGroupManager manager = (IHelpDeskUserGroupManager) UserGroupManager.getInstance();
			UserGroupInfo resource = manager.getUserGroupInfoForResourceId( resID );
            if(resource!=null)
                accessors.addAll( resource.getMemberIDs() );
            else
                HDLogger.error("resource "+resID+" is unknown!");
			accessors.addAll( SystemPermissionChecker.getAllUsersWithAnyPermission( HdPermissions.TICKET_RESOURCES_READ_WRITE,
                                                                                    Permission.CONFIGURATION ) );
		} else {
		    HDLogger.debug("fetching admin and dispatcher users...");
			accessors.addAll(SystemPermissionChecker.getAllUsersWithAnyPermission(HdPermissions.DISPATCHER, Permission.CONFIGURATION));
		}
		for( int allSessionKey : connectedSwingClients.getAllKeys())
		{
			// permission check for all the following
			UserSession session = connectedSwingClients.get( allSessionKey );

			// Closed or missing sessions are skipped, and a session gets the message only if its
			// owner is one of the collected users.
			if( session != null && !session.isClosed() )
			{
			    if(accessors.contains(session.getOwner().getID()))
			        session.addMessage( new UserMessage( "E-Mail Error!", message ) );
			}
		}
		HDLogger.debug("about to notify the following users of an error: "+accessors);
		NotificationManager notiMan = NotificationManager.getInstance();
		Notification notification = new Notification("E-Mail Error!", message);
		notification.setCritical( true );
		// Notifications go to every collected user, whether or not they have an open session.
		for( GUID guid : accessors )
		{
		    notiMan.sendNotification( guid, notification );
		}
	}
}
