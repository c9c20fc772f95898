/*
 * Runs the set-as-default action on the master account and checks that its ticket view visibility
 * becomes the default for all users: the all users group lists the field among its client settings
 * fields, and the settings manager returns the master's value as the default.
 */
package com.inet.helpdesk.usersandgroups.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The custom user action "set as default GUI preferences", run on an account through the users and groups manager's
 * route.
 */
class SetAsDefaultGUIPreferencesTest
{
    @Test
    void theAccountsClientSettingsBecomeTheDefaultsOfAllUsers() throws Exception
    {
        TestServer server = TestServer.get();
        // The visibilities are set inside the master's scope, so they are stored for that account.
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            // the master keeps the views the ticket list shows now as the own setting
            TicketViewManager.getInstance().setViewVisibilities( TicketViewManager.getInstance().getViewVisibilities() );
        }
        // The action path ends in the id of the account whose settings become the defaults.
        TestServer.Answer answer = server.post( "/usersandgroups/useraction/setasdefaultguipreferences/" + UserManager.MASTER_ACCOUNT_ID, "", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        UserAccount master = UserManager.getInstance().getUserAccount( UserManager.MASTER_ACCOUNT_ID );
        String defaults = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getValue( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
        assertTrue( defaults != null && defaults.contains( TicketViewManager.TICKET_VIEW_VISIBILITY.getKey() ), defaults );
        // The master's stored value and the default must be equal.
        assertEquals( master.getValue( TicketViewManager.TICKET_VIEW_VISIBILITY ),
                      UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField( TicketViewManager.TICKET_VIEW_VISIBILITY ) );
    }
}
