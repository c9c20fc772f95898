/*
 * Takes one autotext through its whole life on the test server: saveautotext creates it,
 * loadavailableautotexts lists it, createoreditautotext opens it and deleteautotext removes it.
 * The calls must run in this order because the last two need the id, which is read from the list
 * answer.
 */
package com.inet.helpdesk.config.autotext.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The autotext configuration page's service methods: save a new autotext, find it in the list, open it for editing,
 * delete it.
 */
class AutoTextServiceMethodsTest
{
    /**
     * Posts the JSON body to /service/autotext.<method> as master, fails on any status but 200 and
     * returns the body for the caller's checks.
     */
    private static String call( String method, String body ) throws Exception
    {
        Answer answer = TestServer.get().post( "/service/autotext." + method, body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return answer.body();
    }

    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void saveListEditDelete() throws Exception
    {
        // nanoTime makes the label unique per run, so the pattern below matches this autotext and
        // not one left over from an earlier run.
        String label = "Autotext " + System.nanoTime();
        call( "saveautotext", "{\"autoTextDescription\":{\"label\":\"" + label + "\",\"group\":\"Greetings\",\"shortcut\":\"gr\",\"flags\":7},"
                              + "\"fieldValues\":{\"htmleditor\":\"<p>Hello $ticketid$</p>\"}}" );
        String list = call( "loadavailableautotexts", "{\"filter\":\"admin\"}" );
        // Keeps only the digits of the id just before this label; if the label is absent,
        // replaceAll returns the list unchanged and the next check fails.
        String id = list.replaceAll( ".*\\{\"id\":(\\d+),\"label\":\"" + label + "\".*", "$1" );
        assertTrue( id.matches( "\\d+" ), list );
        // The preview is expected to be the editor's HTML without its tags, with the placeholder
        // left as it was.
        assertTrue( list.contains( "\"previewText\":\"Hello $ticketid$\"" ), list );

        String edit = call( "createoreditautotext", "{\"id\":" + id + "}" );
        assertTrue( edit.contains( "\"label\":\"" + label + "\"" ) && edit.contains( "\"isReadOnly\":false" ), edit );

        call( "deleteautotext", "{\"id\":" + id + "}" );
        assertFalse( call( "loadavailableautotexts", "{\"filter\":\"admin\"}" ).contains( label ) );
    }
}
