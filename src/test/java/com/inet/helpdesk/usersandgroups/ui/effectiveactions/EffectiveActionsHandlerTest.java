/*
 * Calls the effective actions service as the master twice with the same id: typed as a user it
 * answers 200 with action groups and effective actions, typed as a group it answers 400 with
 * Access denied.
 */
package com.inet.helpdesk.usersandgroups.ui.effectiveactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * usersandgroupsmanager_effectiveactions lists the actions with who grants them for a user, and refuses a group.
 */
class EffectiveActionsHandlerTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void forAUserNotForAGroup() throws Exception
    {
        TestServer server = TestServer.get();
        String master = UserManager.MASTER_ACCOUNT_ID.toString();
        Answer answer = server.post( "/service/usersandgroupsmanager_effectiveactions", "{\"hash\":{\"type\":\"user\",\"id\":\"" + master + "\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        // Checks fragments of the answer text: the first action group opens with an action id, and
        // an effectiveActions object is present.
        assertTrue( answer.body().contains( "\"actionGroups\":[{\"actions\":[{\"id\":" ) && answer.body().contains( "\"effectiveActions\":{" ), answer.body() );

        // The master's id sent with type group is refused.
        answer = server.post( "/service/usersandgroupsmanager_effectiveactions", "{\"hash\":{\"type\":\"group\",\"id\":\"" + master + "\"}}", TestServer.master() );
        assertTrue( answer.code() == 400 && answer.body().contains( "Access denied" ), answer.code() + " " + answer.body() );
    }
}
