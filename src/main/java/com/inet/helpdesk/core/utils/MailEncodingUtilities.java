package com.inet.helpdesk.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Decoding of mail texts that Java can not decode by itself: the charset UTF-7 (RFC 2152), which the JDK
 * does not know, in mail bodies and in encoded words (RFC 2047) of headers.
 */
public class MailEncodingUtilities
{
    /** an encoded word: =?charset?B|Q?text?= */
    private static final Pattern ENCODED_WORD = Pattern.compile( "=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=" );

    /**
     * The Base64 alphabet without "=". UTF-7 uses Base64 without padding, so an "=" ends a
     * sequence like any other char outside it.
     */
    private static final String  BASE64       = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes the UTF-7 sequences of a text: "+" followed by modified Base64 up to the first other char
     * (a "-" there is dropped); "+-" is a "+". Everything else stays as it is.
     *
     * @param text the UTF-7 text, each char one byte
     * @param html true if the text is HTML: decoded "&lt;", "&gt;", "&amp;" and quotes are written as
     *            entities, so that encoded text can not form markup
     * @return the decoded text
     */
    public static String replaceUTF7codes( String text, boolean html )
    {
        // Without a "+" there is nothing to decode, so the same text is returned; null stays null.
        if( text == null || text.indexOf( '+' ) < 0 )
        {
            return text;
        }
        StringBuilder result = new StringBuilder( text.length() );
        int i = 0;
        while( i < text.length() )
        {
            char c = text.charAt( i++ );
            if( c != '+' )
            {
                result.append( c );
                continue;
            }
            // "+-" is a literal "+" and starts no sequence.
            if( i < text.length() && text.charAt( i ) == '-' )
            {
                result.append( '+' );
                i++;
                continue;
            }
            int bits = 0;
            int bitCount = 0;
            // Each alphabet char adds 6 bits; the sequence ends at the first char outside the
            // alphabet, or at the end of the text.
            while( i < text.length() && BASE64.indexOf( text.charAt( i ) ) >= 0 )
            {
                bits = (bits << 6) | BASE64.indexOf( text.charAt( i++ ) );
                bitCount += 6;
                // Every 16 collected bits give one UTF-16 char. For example "+AGE-": A=0, G=6, E=4
                // gives bits=388 and bitCount=18, then 388 >> 2 = 97 = 'a', and 2 bits are left
                // over. At most 21 bits are ever needed, so older bits shifted out of the int do
                // not matter.
                if( bitCount >= 16 )
                {
                    bitCount -= 16;
                    char decoded = (char)((bits >> bitCount) & 0xFFFF);
                    // A char outside the BMP comes as two surrogate chars that join again in the
                    // builder.
                    appendDecoded( result, decoded, html );
                }
            }
            // A "-" that ends the sequence is dropped. Any other char is kept by the next round of
            // the outer loop, and bits left over are discarded.
            if( i < text.length() && text.charAt( i ) == '-' )
            {
                i++;
            }
        }
        return result.toString();
    }

    private static void appendDecoded( StringBuilder result, char c, boolean html )
    {
        // Only decoded chars are escaped; markup written outside UTF-7 sequences stays as it is.
        if( html )
        {
            switch( c )
            {
                case '<':
                    result.append( "&lt;" );
                    return;
                case '>':
                    result.append( "&gt;" );
                    return;
                case '&':
                    result.append( "&amp;" );
                    return;
                case '"':
                    result.append( "&quot;" );
                    return;
                default:
                    break;
            }
        }
        result.append( c );
    }

    /**
     * Decodes a mail part in UTF-7: the headers are skipped, the transfer encoding is undone and the text
     * is decoded with {@link #replaceUTF7codes(String, boolean)}.
     *
     * @param part the part as written, headers and body
     * @param html true if the part is HTML
     * @return the decoded text
     * @throws MessagingException if the headers can not be read
     * @throws IOException if the transfer encoding can not be undone
     */
    public static String decodeUTF7( byte[] part, boolean html ) throws MessagingException, IOException
    {
        InputStream in = new ByteArrayInputStream( part );
        // The stream now stands at the start of the body.
        InternetHeaders headers = new InternetHeaders( in ); // reads up to the empty line
        String encoding = headers.getHeader( "Content-Transfer-Encoding", null );
        if( encoding != null )
        {
            in = MimeUtility.decode( in, encoding.trim() );
        }
        // ISO-8859-1 maps each byte to exactly one char, which is the form replaceUTF7codes
        // expects.
        return replaceUTF7codes( new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 ), html );
    }

    /**
     * Decodes a text as far as possible. With encodedWords the text can hold encoded words (RFC 2047)
     * that are not decoded yet, e.g. a subject in the charset UTF-7 that javax.mail left as it was: they
     * are decoded, those in UTF-7 with {@link #replaceUTF7codes(String, boolean)}. Without encodedWords the
     * whole text is taken as UTF-7. Words that can not be decoded stay as they are.
     *
     * @param text the text, can be null
     * @param encodedWords true if the text can hold encoded words, false if it is UTF-7
     * @param html true if the text is HTML
     * @return the decoded text
     */
    public static String tryEncoding( String text, boolean encodedWords, boolean html )
    {
        if( text == null )
        {
            return null;
        }
        if( !encodedWords )
        {
            return replaceUTF7codes( text, html );
        }
        Matcher matcher = ENCODED_WORD.matcher( text );
        StringBuilder result = new StringBuilder();
        int last = 0;
        boolean lastWasWord = false;
        while( matcher.find() )
        {
            String between = text.substring( last, matcher.start() );
            // white space between two encoded words is not part of the text (RFC 2047)
            if( !(lastWasWord && between.trim().isEmpty()) )
            {
                result.append( between );
            }
            result.append( decodeWord( matcher, html ) );
            last = matcher.end();
            lastWasWord = true;
        }
        // Text after the last encoded word is kept as it is.
        result.append( text.substring( last ) );
        return result.toString();
    }

    private static String decodeWord( Matcher word, boolean html )
    {
        try
        {
            // Charsets that javax.mail can decode are handled here. On failure, only UTF-7 words
            // go on to the decoding below; all others are kept as written.
            return MimeUtility.decodeWord( word.group() );
        }
        catch( Exception e )
        {
            if( !"utf-7".equalsIgnoreCase( word.group( 1 ) ) )
            {
                return word.group();
            }
        }
        try
        {
            byte[] bytes;
            if( "b".equalsIgnoreCase( word.group( 2 ) ) )
            {
                // The MIME decoder skips chars outside the Base64 alphabet instead of failing.
                bytes = Base64.getMimeDecoder().decode( word.group( 3 ) );
            }
            else
            {
                // In the Q encoding "_" stands for a space (RFC 2047); quoted-printable then
                // undoes the =XX escapes.
                InputStream in = MimeUtility.decode( new ByteArrayInputStream( word.group( 3 ).replace( '_', ' ' ).getBytes( StandardCharsets.ISO_8859_1 ) ), "quoted-printable" );
                bytes = in.readAllBytes();
            }
            return replaceUTF7codes( new String( bytes, StandardCharsets.ISO_8859_1 ), html );
        }
        catch( Exception e )
        {
            // A UTF-7 word whose encoding is broken stays as written.
            return word.group();
        }
    }
}
