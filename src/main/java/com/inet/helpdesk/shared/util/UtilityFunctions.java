package com.inet.helpdesk.shared.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Small helpers shared by server and client code.
 */
public class UtilityFunctions
{
    /**
     * @param value the value to look for
     * @param values the values, can be null
     * @return true if the array holds the value
     */
    public static boolean contains( int value, int[] values )
    {
        // A null array holds nothing, so the answer is false.
        if( values != null )
        {
            for( int v : values )
            {
                if( v == value )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of a user to show: "last name, first name", or the user name if the user has
     * neither.
     *
     * @param userName the user name
     * @param lastName the last name, can be null
     * @param firstName the first name, can be null
     * @return the name to show
     */
    public static String getDisplayNameFor( String userName, String lastName, String firstName )
    {
        String names = joinNames( lastName, firstName );
        // Examples: ("jsmith", null, " ") gives "jsmith"; ("jsmith", "Smith", null) gives "Smith".
        return names.isEmpty() ? userName : names;
    }

    /**
     * Returns the name of a user to show together with the user name, e.g. "Smith, John (jsmith)".
     *
     * @param userName the user name
     * @param lastName the last name, can be null
     * @param firstName the first name, can be null
     * @return the name to show
     */
    public static String getDisplayNameWhichIncludesUserName( String userName, String lastName, String firstName )
    {
        String names = joinNames( lastName, firstName );
        // The user name is appended only if both are present and differ. ("jsmith", "Smith",
        // "John") gives "Smith, John (jsmith)", and a user name equal to the names is not
        // repeated.
        if( names.isEmpty() || userName == null || userName.isEmpty() || names.equals( userName ) )
        {
            // Null when there are no names and userName is null.
            return names.isEmpty() ? userName : names;
        }
        return names + " (" + userName + ")";
    }

    private static String joinNames( String lastName, String firstName )
    {
        String last = lastName == null ? "" : lastName.trim();
        String first = firstName == null ? "" : firstName.trim();
        // A single name comes alone, without a comma; two blank names give "". The names are
        // trimmed first.
        if( last.isEmpty() || first.isEmpty() )
        {
            return last + first;
        }
        return last + ", " + first;
    }

    /**
     * @param locale the locale
     * @return the collator for sorting texts of the locale
     */
    public static RuleBasedCollator getRuleBasedCollator( Locale locale )
    {
        return (RuleBasedCollator)Collator.getInstance( locale );
    }

    /**
     * Reads properties that were stored with {@link #getEncodedBytesFromProperties(Properties)}.
     *
     * @param bytes the stored properties, can be null
     * @return the properties, null for null or empty bytes
     * @throws IOException if the bytes are not in the properties file form
     */
    public static Properties loadConfigProperties( byte[] bytes ) throws IOException
    {
        // Empty bytes give null, not an empty Properties, so callers must check for null.
        if( bytes == null || bytes.length == 0 )
        {
            return null;
        }
        Properties props = new Properties();
        try
        {
            // load(InputStream) reads ISO-8859-1 with unicode escapes, the form
            // getEncodedBytesFromProperties writes.
            props.load( new ByteArrayInputStream( bytes ) );
        }
        catch( IllegalArgumentException e )
        {
            throw new IOException( e ); // a malformed unicode escape
        }
        return props;
    }

    /**
     * Writes properties in the properties file form (ISO-8859-1, other chars as unicode escapes).
     *
     * @param props the properties
     * @return the bytes
     * @throws IOException if the properties can not be written
     */
    public static byte[] getEncodedBytesFromProperties( Properties props ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // store always writes a date comment line, which load skips. The key order is not fixed,
        // so equal properties can give different bytes.
        props.store( out, null );
        return out.toByteArray();
    }

    /**
     * Returns a file name that the list does not hold yet: "name(1).ext", "name(2).ext", ...
     *
     * @param fileName the wanted file name
     * @param existing the names in use
     * @return a name not in the list
     */
    public static String getUniqueFileName( String fileName, List<String> existing )
    {
        // existing must not be null. A name not yet in use comes back unchanged.
        if( !existing.contains( fileName ) )
        {
            return fileName;
        }
        // Requiring dot > 0 makes a leading-dot name have no extension: ".profile" gives
        // ".profile(1)". Otherwise "report.pdf" gives "report(1).pdf" and "a.tar.gz" gives
        // "a.tar(1).gz".
        int dot = fileName.lastIndexOf( '.' );
        String name = dot > 0 ? fileName.substring( 0, dot ) : fileName;
        String ext = dot > 0 ? fileName.substring( dot ) : "";
        // Ends after at most existing.size() + 1 tries, because each used name blocks at most one
        // number.
        for( int n = 1;; n++ )
        {
            String test = name + '(' + n + ')' + ext;
            if( !existing.contains( test ) )
            {
                return test;
            }
        }
    }
}
