/*
 * Checks MailEncodingUtilities on raw UTF-7 text and on encoded words in a subject, with the
 * expected strings written as Unicode escapes.
 */
package com.inet.helpdesk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Mails in UTF-7, which Java can not decode, are read by the mail reader through these rules.
 */
public class MailEncodingUtilitiesTest
{
    @Test
    public void utf7()
    {
        assertEquals( "Hi Mom -\u263A-!", MailEncodingUtilities.replaceUTF7codes( "Hi Mom -+Jjo--!", false ) );
        assertEquals( "\u65E5\u672C\u8A9E", MailEncodingUtilities.replaceUTF7codes( "+ZeVnLIqe-", false ) );
        // "+-" is the UTF-7 form of a literal plus sign.
        assertEquals( "1 + 1", MailEncodingUtilities.replaceUTF7codes( "1 +- 1", false ) );
        // With the second argument true, the decoded characters come back escaped as HTML
        // entities.
        assertEquals( "&lt;b&gt;", MailEncodingUtilities.replaceUTF7codes( "+ADw-b+AD4-", true ) );
    }

    @Test
    public void encodedWordsOfASubject()
    {
        // An encoded word that declares utf-7 is expected to be decoded the same way as the raw
        // UTF-7 above.
        assertEquals( "Gr\u00FC\u00DFe", MailEncodingUtilities.tryEncoding( "=?utf-7?Q?Gr+APwA3w-e?=", true, false ) );
        // The text around an encoded word is kept as it is.
        assertEquals( "Re: caf\u00E9 ok", MailEncodingUtilities.tryEncoding( "Re: =?ISO-8859-1?Q?caf=E9?= ok", true, false ) );
    }
}
