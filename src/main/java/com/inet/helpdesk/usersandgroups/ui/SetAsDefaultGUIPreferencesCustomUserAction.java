/*
 * Custom user action that makes one user's settings the defaults for everyone. It first has the
 * ServerDataConnector save the user's properties as defaults. It then collects the user fields
 * from every UserFieldsWithClientSettings provider, and UserFieldsWithClientSettingManager stores
 * the user's values for them on the all-users group as a JSON map. A ServerDataException is logged
 * and rethrown as a ClientMessageException with a user-friendly message.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the users GUI preferences as this applications default.
 */
public class SetAsDefaultGUIPreferencesCustomUserAction implements CustomUserAction
{
    @Override
    public String getActionKey()
    {
        // Key that identifies this action.
        return "setasdefaultguipreferences";
    }

    @Override
    public boolean isAvailable( UserAccount userAccount )
    {
        // Only an existing, active account offers the action.
        if( userAccount == null )
        {
            return false;
        }
        return userAccount.isActive();
    }

    @Override
    public String getActionLabel()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.customuseraction.setAsDefaultGUIPreferences" );
    }

    @Override
    public void performUserAction( UserAccount userAccount ) throws ClientMessageException
    {
        try
        {
            ServerDataConnector sdc =
                (ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
            // This step runs first, so if it throws, the field values below are not written.
            sdc.saveUserPropertiesAsDefault( HDUsersAndGroups.getUserID( userAccount ) );

            //save the current users field values to the all users usergroup as default values
            // this is saved as a json string map for key (the field key) to the user fields value
            ArrayList<UserField<String>> userProperties = new ArrayList<UserField<String>>();
            List<UserFieldsWithClientSettings> udp =
                ServerPluginManager.getInstance().get( UserFieldsWithClientSettings.class );
            // Fields from all providers are merged into one list; a key that appears twice ends up
            // once in the stored map, because a later put replaces the earlier one.
            for( UserFieldsWithClientSettings provider : udp )
            {
                userProperties.addAll( provider.getUserFieldsWithClientSettings() );
            }
            UserFieldsWithClientSettingManager.getInstance().saveUserFieldValues( userProperties, userAccount );
        }
        catch( ServerDataException e )
        {
            UsersAndGroups.LOGGER.error( e );
            // Only ServerDataException is converted here; any other exception propagates
            // unchanged.
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

}
