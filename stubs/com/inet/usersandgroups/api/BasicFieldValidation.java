// Stand-in for the platform's com.inet.usersandgroups.api.BasicFieldValidation, written from its callers in this tree.
package com.inet.usersandgroups.api;

/**
 * Checks that fields use in their validate methods; each throws a {@link FieldValidationException}.
 */
public class BasicFieldValidation {

    /**
     * @param value the value
     * @throws FieldValidationException if the value is null
     */
    public static void throwIfNull( Object value ) {
        if( value == null ) {
            throw new FieldValidationException( "The value must not be null." );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is negative
     */
    public static void throwIfNegative( long value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is negative
     */
    public static void throwIfNegative( double value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is zero
     */
    public static void throwIfZero( long value ) {
        if( value == 0 ) {
            throw new FieldValidationException( "The value must not be zero." );
        }
    }

    /**
     * @param value the value
     * @param limit the largest allowed value
     * @throws FieldValidationException if the value is larger than the limit
     */
    public static void throwIfExceedsLimit( long value, long limit ) {
        if( value > limit ) {
            throw new FieldValidationException( "The value " + value + " exceeds the limit " + limit + "." );
        }
    }

    /**
     * @param value the value
     * @param limit the largest allowed value
     * @throws FieldValidationException if the value is larger than the limit
     */
    public static void throwIfExceedsLimit( double value, double limit ) {
        if( value > limit ) {
            throw new FieldValidationException( "The value " + value + " exceeds the limit " + limit + "." );
        }
    }

    /**
     * @param value the text, null passes
     * @param limit the largest allowed length
     * @throws FieldValidationException if the text is longer than the limit
     */
    public static void throwIfLengthExceedsLimit( String value, int limit ) {
        if( value != null && value.length() > limit ) {
            throw new FieldValidationException( "The text is longer than " + limit + " characters." );
        }
    }
}
