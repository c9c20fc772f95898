/*
 * Checks ReaStepTextVO.isEmpty: a plain text is empty only when it is blank, while an HTML text is
 * empty when it shows neither text nor an image.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A step text is empty when it shows nothing, HTML or plain.
 */
public class ReaStepTextVOTest
{
    @Test
    public void emptyPlainAndHtml()
    {
        // A null text is read back as the empty string, not null.
        assertEquals( "", ReaStepTextVO.of( null, false ).getText() );
        assertTrue( ReaStepTextVO.empty().isEmpty() );
        assertTrue( ReaStepTextVO.of( " \n\t", false ).isEmpty() );
        assertFalse( ReaStepTextVO.of( "Printer broken", false ).isEmpty() );
        // markup in a plain text is text
        assertFalse( ReaStepTextVO.of( "<p></p>", false ).isEmpty() );

        // Tags, a non-breaking space entity and a line break on their own count as empty HTML.
        assertTrue( ReaStepTextVO.of( "<html><body><p>&nbsp;</p><br></body></html>", true ).isEmpty() );
        assertFalse( ReaStepTextVO.of( "<html><body><p><b>Printer</b> broken</p></body></html>", true ).isEmpty() );
        // An image alone counts as content, although there is no text.
        assertFalse( ReaStepTextVO.of( "<p><img src=\"attachment://1/screen.png\"></p>", true ).isEmpty() );
    }
}
