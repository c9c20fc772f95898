/*
 * Answers the getCurrentUser command with the logged-in account's user model, permission bits,
 * dispatcher flag, allowed ticket actions and stored view properties. handle builds the response
 * from the account, then loadUserProperties reads the user's tblUser row through the injected
 * ConnectionFactory and adds the merged properties and the change time. A failure in handle yields
 * null instead of a response. Database and I/O errors in loadUserProperties are only logged and
 * leave the properties unset, while a missing user row propagates to handle and also yields null.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissionsMapper;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.shared.model.user.CurrentUserResponse;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Provide user specific data.
 */
public class CurrentUserHandler extends AbstractPacketHandler<Void, CurrentUserResponse> {

    private ConnectionFactory connectionfactory;

    /**
     * Create a new instance
     * 
     * @param connectionfactory the factory for the database connections
     */
    public CurrentUserHandler( ConnectionFactory connectionfactory )
    {
        this.connectionfactory = connectionfactory;
    }

    @Override
    public String getCommand() {
        return "getCurrentUser";
    }


    @Override
    protected CurrentUserResponse handle( HttpServletRequest request, Void input )
    {
        try {
            final UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            // Without a current account, the problem is logged and the answer is null rather than
            // an exception.
            if( account == null ) {
                HDLogger.error( new ServerDataException( new IllegalStateException( "No current user" ) ) );
                return null;
            }

            User userInfo = UserModelConverter.convertUserAccount( account );
            HdPermissionsMapper hdPermissionsMapper = new HdPermissionsMapper( account );
            int rechte = hdPermissionsMapper.userPermissions();
            boolean isDispatcher = hdPermissionsMapper.isDispatcher();

            CurrentUserResponse response = new CurrentUserResponse();
            response.setDispatcher( isDispatcher );
            response.setUser( userInfo );
            response.setPermissions( rechte );
            response.setAllowedActions( TicketManager.getTicketActionChecker().getEffectiveAllowedActionsForCurrentUser() );
            // Called last, so the response already holds the user data when property loading fails
            // and only logs.
            loadUserProperties( HDUsersAndGroups.getUserID( account ), response );
            return response;
        } catch( Exception e ) {
            HDLogger.error( e );
            return null;
        }
    }

    /**
     * Reads the Properties and Aenderung columns of the row whose UsrID equals userId.
     */
    private void loadUserProperties( final int userId, final CurrentUserResponse response )
    {
        try ( Connection connection = connectionfactory.getConnection(); ){
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(String.format("select Properties, Aenderung from tblUser where UsrID = %d", userId))
                ){
                if( rs.next() ) {
                    ServerDataConnector serverDataConnector =
                        ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
                // The defaults come first and the user's stored entries overwrite them key by key.
                // For example, a key present in both ends up with the stored value.
                final Properties viewProperties = serverDataConnector.getDefaultUserViewProperties();
                // The column holds serialized Properties bytes; a null result skips the merge, so
                // only the defaults are sent.
                final Properties userProperties = UtilityFunctions.loadConfigProperties( rs.getBytes( "Properties" ) );
                if( userProperties != null ) {
                    for( Map.Entry<Object, Object> entry : userProperties.entrySet() ) {
                            if (entry.getValue() == null) {
                                // don't add properties that are null
                                continue;
                        }
                        viewProperties.put( entry.getKey(), entry.getValue() );
                    }
                }
                    // The merged set is sent as encoded bytes, and Aenderung is sent as the
                    // last-modified timestamp.
                    response.setProperties( UtilityFunctions.getEncodedBytesFromProperties( viewProperties ) );
                    response.setLastModified( rs.getTimestamp( "Aenderung" ) );
                } else {
                    // None of the catch clauses below handles this exception, so it reaches
                    // handle's catch and the whole response becomes null.
                    throw new IllegalStateException( String.format( "User with ID %d does not exist", userId ) );
                }
                }
            } catch( ServerDataException e ) {
            HDLogger.error( e );
        } catch( IOException e ) {
            HDLogger.error( e );
        } catch( SQLException e ) {
            HDLogger.error( e );
        }
    }
}
