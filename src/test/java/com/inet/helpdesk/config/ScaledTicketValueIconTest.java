/*
 * Sends a 64×64 transparent PNG to the configuration service getScaledTicketValueIcon as a base64
 * data URL with size 16, posting as the master account on the shared test server. It expects HTTP
 * 200 and an answer that holds a PNG data URL.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The configuration page's service method getScaledTicketValueIcon answers an image given as data URL as a PNG data URL.
 */
class ScaledTicketValueIconTest
{
    /**
     * The timeout runs the test in its own thread, so a server that hangs fails this test instead
     * of blocking the run.
     */
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void answersADataUrl() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( 64, 64, BufferedImage.TYPE_INT_ARGB ), "png", png );
        String body = "{\"size\":16,\"base64Image\":\"data:image/png;base64," + Base64.getEncoder().encodeToString( png.toByteArray() ) + "\"}";
        Answer answer = TestServer.get().post( "/service/getScaledTicketValueIcon", body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        // Only the data URL prefix is checked, not the pixel size of the returned image.
        assertTrue( answer.body().contains( "\"data:image/png;base64," ), answer.body() );
    }
}
