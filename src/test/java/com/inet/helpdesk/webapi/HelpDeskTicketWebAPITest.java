/*
 * Exercises the ticket web API end to end against the shared test server, signed in as the master
 * account. Tickets are created either by a JSON POST to create or, in createWithFile, by a
 * hand-built multipart body. Each test then uses the returned ticket ID to read the ticket, apply
 * actions, list steps or search. The call helper fails the test on any status but 200, so the
 * refusal test sends its requests through TestServer directly to see the 400 answers. Checks match
 * substrings or regular expressions on the raw JSON bodies instead of parsing them.
 */
package com.inet.helpdesk.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The ticket web API (/api/ticket/...) as the master account.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class HelpDeskTicketWebAPITest
{
    /**
     * Prefixes the path with /api/ticket/ and asserts status 200, showing the body as the failure
     * message, so callers only ever get successful answers.
     */
    private static Answer call( String method, String path, String body ) throws Exception
    {
        Answer answer = TestServer.get().request( method, "/api/ticket/" + path, body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return answer;
    }

    /**
     * Creates a ticket by a multipart request: the JSON data and one attached file.
     */
    private static String createWithFile( String json, String fileName ) throws Exception
    {
        // Builds the connection here rather than through TestServer.request, which sets no
        // Content-Type, so that the multipart boundary header can be given.
        HttpURLConnection con = (HttpURLConnection)new URL( "http://127.0.0.1:" + TestServer.get().port() + "/api/ticket/create" ).openConnection();
        con.setRequestMethod( "POST" );
        con.setRequestProperty( "Authorization", TestServer.master() );
        con.setRequestProperty( "Content-Type", "multipart/form-data; boundary=XyZ" );
        con.setDoOutput( true );
        // Two parts separated by the boundary XyZ with CRLF line ends: the part "data" holds the
        // JSON, and the part "attachment0" holds a file named fileName with the text "file
        // content". The closing --XyZ-- ends the body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"data\"\r\nContent-Type: application/json\r\n\r\n" + json
                        + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"" + fileName + "\"\r\n\r\nfile content\r\n--XyZ--\r\n";
        try( OutputStream out = con.getOutputStream() ) {
            out.write( body.getBytes( StandardCharsets.UTF_8 ) );
        }
        // The status is checked before reading the input stream, because getInputStream throws on
        // an error status; the body read here is used as the new ticket's ID.
        assertEquals( 200, con.getResponseCode() );
        try( InputStream in = con.getInputStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    @Test
    void createReadApplyAndSteps() throws Exception
    {
        // The JSON names jam.txt under attachments, the same name as the filename of the multipart
        // part.
        String id = createWithFile( "{\"text\":\"Paper jam\",\"fields\":{\"subject\":\"Printer webapi\"},\"attachments\":[{\"name\":\"jam.txt\"}]}", "jam.txt" );
        String ticket = call( "GET", id + "?fields=subject,attachments,initialreastepid", null ).body();
        assertTrue( ticket.contains( "\"subject\":\"Printer webapi\"" ) && ticket.contains( "\"attachments\":true" ), ticket );
        // Cuts the whole body down to the digits after initialreastepid: for
        // ...,"initialreastepid":42} it yields 42. If the field is missing, the body stays
        // unchanged and the step request below fails.
        String inquiry = ticket.replaceAll( ".*\"initialreastepid\":(\\d+).*", "$1" );
        assertTrue( call( "GET", id + "/steps/" + inquiry, null ).body().contains( "\"name\":\"jam.txt\"" ) );
        assertTrue( call( "GET", id + "/actions", null ).body().contains( "\"-12\":" ) );

        // apply answers with the ID of the step it created, which is used below to find that step
        // in the list and read its text.
        String stepId = call( "POST", id + "/apply", "{\"actionId\":-12,\"text\":\"Cleared it\"}" ).body();
        // since=0 lists every step; the trailing comma stops an ID such as 12 from matching inside
        // 123.
        assertTrue( call( "GET", id + "/steps?since=0", null ).body().contains( "\"id\":" + stepId + "," ) );
        assertTrue( call( "GET", id + "/steps/" + stepId, null ).body().contains( "\"text\":\"Cleared it\"" ) );
    }

    @Test
    void searchFindsTicketByStepText() throws Exception
    {
        // The assertion below expects exactly this one ticket in ticketList, so the query word
        // must appear in no other ticket's text.
        String id = call( "POST", "create", "{\"text\":\"The zebrafinch stopped working\",\"fields\":{\"subject\":\"Search webapi\"}}" ).body();
        String found = call( "POST", "search", "{\"query\":\"zebrafinch\",\"start\":0,\"limit\":10,\"locale\":\"en\"}" ).body();
        assertTrue( found.contains( "\"ticketList\":[" + id + "]" ), found );
        // the master account is a dispatcher: an empty query is not restricted
        String all = call( "POST", "search", "{\"query\":\"\",\"start\":0,\"limit\":100000,\"locale\":\"en\"}" ).body();
        // (?s) lets .* cross line breaks, [^\]]* stays inside the ticketList array, and \b keeps
        // ID 12 from matching inside 123; the large limit keeps the ticket from being cut off the
        // page.
        assertTrue( all.matches( "(?s).*\"ticketList\":\\[[^\\]]*\\b" + id + "\\b.*" ), all );
    }

    @Test
    void applyRefusesUserGuidAndUnknownAction() throws Exception
    {
        // The requests go through server.post, because call would fail the test on the expected
        // 400.
        TestServer server = TestServer.get();
        String id = call( "POST", "create", "{\"text\":\"x\",\"fields\":{\"subject\":\"Refusals webapi\"}}" ).body();
        // only the privileged account may act for another user, not the master account
        assertEquals( 400, server.post( "/api/ticket/" + id + "/apply", "{\"actionId\":-12,\"text\":\"y\",\"userGUID\":\"sys01masteraccount0000000\"}", TestServer.master() ).code() );
        assertEquals( 400, server.post( "/api/ticket/" + id + "/apply", "{\"actionId\":12345,\"text\":\"y\"}", TestServer.master() ).code() );
        // a refusal of the ticket manager (an exception with an error code) with its message
        Answer noText = server.post( "/api/ticket/" + id + "/apply", "{\"actionId\":-7}", TestServer.master() );
        assertTrue( noText.code() == 400 && noText.body().contains( "The email has no text." ), noText.code() + " " + noText.body() );
        // a number beyond the range of ticket IDs is no ticket ID
        Answer tooLong = server.request( "GET", "/api/ticket/99999999999", null, TestServer.master() );
        // 99999999999 is larger than 2147483647, the largest int.
        assertTrue( tooLong.code() == 400 && tooLong.body().contains( "99999999999 is not a valid ticket ID." ), tooLong.code() + " " + tooLong.body() );
    }
}
