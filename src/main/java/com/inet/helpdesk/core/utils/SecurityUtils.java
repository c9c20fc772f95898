package com.inet.helpdesk.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of the passwords that the configuration stores (database, email and LDAP accounts) and
 * Base64 decoding of mail content.
 * <p>
 * A stored password is the Base64 of the UTF-8 bytes of a marker char 1 followed by every char of
 * the password XORed with 36. This is the form that {@link com.inet.helpdesk.config.EmailAccount}
 * reads. It hides the password from a casual reader of the configuration; it is no encryption.
 */
public class SecurityUtils
{
    /** marks the char-based form */
    private static final char MARKER = 1;

    /** the XOR value for every char */
    private static final int  XOR    = 36;

    /**
     * Encodes a password for storing.
     *
     * @param password the plain password
     * @return the encoded form
     */
    public static String encodePassword( char[] password )
    {
        // One char more, for the marker in front.
        char[] chars = new char[password.length + 1];
        chars[0] = MARKER;
        for( int i = 0; i < password.length; i++ )
        {
            // For example 'a' (97) XOR 36 gives 69, which is 'E'; XOR with 36 again gives back 97.
            chars[i + 1] = (char)(password[i] ^ XOR);
        }
        // In UTF-8 the marker and every char take one or more bytes, and decoding as UTF-8 gives
        // the same chars back.
        return Base64.getEncoder().encodeToString( new String( chars ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Decodes a stored password, the reverse of {@link #encodePassword(char[])}. Passwords of the older,
     * byte-based form (without the marker) are read as well.
     *
     * @param encoded the stored form, can be null
     * @return the plain password, "" for null or an empty value
     */
    public static String decodePassword( String encoded )
    {
        if( encoded == null || encoded.isEmpty() )
        {
            return "";
        }
        String pwd = encoded;
        try
        {
            // If the value is not Base64, pwd keeps the stored text as it is.
            pwd = new String( Base64.getDecoder().decode( encoded.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            // not Base64: the XOR steps are applied to the stored text
        }
        // A value that decodes to nothing, or stores an empty password, gives "".
        if( pwd.isEmpty() )
        {
            return "";
        }
        // The marker char 1 selects the char-based form.
        if( pwd.charAt( 0 ) == MARKER )
        {
            char[] chars = pwd.toCharArray();
            for( int i = 1; i < chars.length; i++ )
            {
                chars[i] ^= XOR;
            }
            // The marker at index 0 is not part of the password.
            return new String( chars, 1, chars.length - 1 );
        }
        // Without the marker the text is the older, byte-based form: every byte is XORed with 36.
        byte[] bytes = pwd.getBytes(); //NOSONAR legacy form, bytes of the platform charset
        for( int i = 0; i < bytes.length; i++ )
        {
            bytes[i] ^= XOR;
        }
        return new String( bytes ); //NOSONAR legacy form
    }

    /**
     * Decodes Base64 data, e.g. the content of a mail part. Characters outside the Base64 alphabet such
     * as line breaks are skipped.
     *
     * @param data the Base64 text as bytes
     * @return the decoded bytes
     */
    public static byte[] decodeBase64( byte[] data )
    {
        return Base64.getMimeDecoder().decode( data );
    }
}
