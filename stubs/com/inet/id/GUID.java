// Stand-in for the platform's com.inet.id.GUID, written from its callers in this tree.
package com.inet.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A 128-bit id. Its string form is the id in base 36 (lower case letters and digits), 25 characters for a
 * generated id; fixed ids of the tree (e.g. "sys02qmoxwlwprnnovhrxtx7n") use the same alphabet.
 */
public class GUID implements Serializable, Comparable<GUID> {

    private static final long         serialVersionUID = 1L;

    private static final SecureRandom RANDOM           = new SecureRandom();

    private static final int          LENGTH           = 25;

    private final String              id;

    /**
     * Creates a new random id.
     */
    public GUID() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes( bytes );
        this.id = format( bytes );
    }

    /**
     * Creates the id with the given string form.
     * @param id the string form
     * @throws IllegalArgumentException if the string is not the string form of a GUID
     */
    public GUID( String id ) {
        if( !isValid( id ) ) {
            throw new IllegalArgumentException( "Not a GUID: " + id );
        }
        this.id = id;
    }

    /**
     * Parses the string form of a GUID.
     * @param id the string form, can be null
     * @return the GUID or null if the string is null
     * @throws IllegalArgumentException if the string is not the string form of a GUID
     */
    public static GUID valueOf( String id ) {
        return id == null ? null : new GUID( id );
    }

    /**
     * Creates the same GUID for the same seed, every time.
     * @param seed the seed
     * @return the GUID for this seed
     */
    public static GUID generateFor( int seed ) {
        byte[] bytes = new byte[16];
        new Random( seed ).nextBytes( bytes );
        return new GUID( format( bytes ) );
    }

    /**
     * The id as an SQL string literal.
     * @return the quoted string form
     */
    public String toSQLString() {
        return "'" + id + "'";
    }

    private static String format( byte[] bytes ) {
        StringBuilder builder = new StringBuilder( new BigInteger( 1, bytes ).toString( 36 ) );
        while( builder.length() < LENGTH ) {
            builder.insert( 0, '0' );
        }
        return builder.toString();
    }

    private static boolean isValid( String id ) {
        if( id == null || id.length() < 16 || id.length() > LENGTH ) {
            return false;
        }
        for( int i = 0; i < id.length(); i++ ) {
            char c = id.charAt( i );
            if( !(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'z') ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo( GUID other ) {
        return id.compareTo( other.id );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && id.equals( ((GUID)obj).id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
