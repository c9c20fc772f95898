package com.inet.helpdesk.core.ticketmanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.lib.json.Json;

import org.junit.jupiter.api.Test;

/**
 * A step text is empty when it shows nothing, HTML or plain, and keeps text and HTML flag through the
 * editing object and through JSON (as in the extension argument of a step text change).
 */
public class ReaStepTextVOTest
{
    @Test
    public void emptyPlainAndHtml()
    {
        assertEquals( "", ReaStepTextVO.of( null, false ).getText() );
        assertTrue( ReaStepTextVO.empty().isEmpty() );
        assertTrue( ReaStepTextVO.of( " \n\t", false ).isEmpty() );
        assertFalse( ReaStepTextVO.of( "Printer broken", false ).isEmpty() );
        // markup in a plain text is text
        assertFalse( ReaStepTextVO.of( "<p></p>", false ).isEmpty() );

        assertTrue( ReaStepTextVO.of( "<html><body><p>&nbsp;</p><br></body></html>", true ).isEmpty() );
        assertFalse( ReaStepTextVO.of( "<html><body><p><b>Printer</b> broken</p></body></html>", true ).isEmpty() );
        assertFalse( ReaStepTextVO.of( "<p><img src=\"attachment://1/screen.png\"></p>", true ).isEmpty() );
    }

    @Test
    public void roundTrips()
    {
        ReaStepTextVO html = ReaStepTextVO.of( "<p>Hello</p>", true );
        assertEquals( html, MutableReaStepText.of( html ).toVO() );
        assertTrue( MutableReaStepText.of( html ).isHtml() );
        assertFalse( html.equals( ReaStepTextVO.of( "<p>Hello</p>", false ) ) );

        ReaStepTextVO read = new Json().fromJson( new Json().toJson( html ), ReaStepTextVO.class );
        assertEquals( html, read );
        assertTrue( read.hasHtmlContent() );
        assertEquals( "<p>Hello</p>", read.getText() );
    }
}
