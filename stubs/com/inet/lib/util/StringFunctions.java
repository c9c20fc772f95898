// Stand-in for the platform's com.inet.lib.util.StringFunctions, written from its callers in this tree.
package com.inet.lib.util;

/**
 * Small string helpers.
 */
public class StringFunctions {

    /**
     * Whether the string is null or has no characters.
     * @param str the string
     * @return true if null or ""
     */
    public static boolean isEmpty( String str ) {
        return str == null || str.isEmpty();
    }

    /**
     * Escapes the characters that have a meaning in HTML (&amp;, &lt;, &gt;, quotes).
     * @param str the text, can be null
     * @return the escaped text, "" for null
     */
    public static String encodeHTML( String str ) {
        if( str == null ) {
            return "";
        }
        StringBuilder builder = new StringBuilder( str.length() + 16 );
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            switch( c ) {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * A message for the user: the message of the innermost cause that has one, else the name of the
     * exception class.
     * @param th the error
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        String message = null;
        Throwable last = th;
        for( Throwable t = th; t != null; t = t.getCause() ) {
            last = t;
            if( !isEmpty( t.getMessage() ) ) {
                message = t.getMessage();
            }
            if( t.getCause() == t ) {
                break;
            }
        }
        if( message != null ) {
            return message;
        }
        return last == null ? "" : last.getClass().getSimpleName();
    }
}
