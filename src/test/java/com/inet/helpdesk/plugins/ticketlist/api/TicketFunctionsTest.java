package com.inet.helpdesk.plugins.ticketlist.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The HTML-to-plain-text rule of the step and autotext texts.
 */
public class TicketFunctionsTest
{
    @Test
    public void convertToPlainText()
    {
        // HTML: tags go, paragraphs and breaks become line breaks, entities are decoded, styles are left out
        assertEquals( "Hello World\nLine 2\nnext", TicketFunctions.convertToPlainText(
                        "<html><head><style>p { color: red; }</style></head><body><p>Hello <b>World</b></p><p>Line&nbsp;2<br>next</p></body></html>" ) );
        // plain text stays as it is
        assertEquals( "a < b\n  c > d", TicketFunctions.convertToPlainText( "a < b\n  c > d" ) );
        // null gives an empty string, not null.
        assertEquals( "", TicketFunctions.convertToPlainText( null ) );
    }
}
