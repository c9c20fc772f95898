// Stand-in for the platform's com.inet.config.structure.provider.ConfigValidator, written from its callers in this tree.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Checks values of the settings and adds a message for each value that is not valid.
 */
public class ConfigValidator {

    private static final Pattern               EMAIL = Pattern.compile( "[^@\\s<>,;]+@[^@\\s<>,;]+\\.[^@\\s<>,;]+" );

    private final ArrayList<ConfigValidationMsg> messages;

    private final ConfigStructureSettings      settings;

    /**
     * @param messages receives the messages
     * @param settings the values to check
     */
    public ConfigValidator( ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    private boolean invalid( String key, String message ) {
        messages.add( new ConfigValidationMsg( Type.Invalid, message, key ) );
        return false;
    }

    /**
     * @param key the key
     * @return true if the value is not empty
     */
    public boolean checkNotEmpty( String key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            return invalid( key, "A value is required." );
        }
        return true;
    }

    /**
     * @param path the path of the file
     * @param key the key the message is for
     * @return true if the file exists
     */
    public boolean checkFileExists( String path, String key ) {
        if( path == null || !new File( path ).isFile() ) {
            return invalid( key, "The file does not exist: " + path );
        }
        return true;
    }

    /**
     * @param key the key the message is for
     * @param path the path of the directory
     * @return true if the directory exists
     */
    public boolean checkDirectoryExists( String key, String path ) {
        if( path == null || !new File( path ).isDirectory() ) {
            return invalid( key, "The directory does not exist: " + path );
        }
        return true;
    }

    /**
     * Tells that a restart is needed if the value of the key was changed.
     * @param key the key
     */
    public void checkNeedRestart( ConfigKey key ) {
        String changed = settings.getChangedValue( key.getKey() );
        if( changed != null ) {
            checkNeedRestart( key, settings.getOriginalValue( key ), changed );
        }
    }

    /**
     * Tells that a restart is needed if the two values differ.
     * @param key the key
     * @param oldValue the value before
     * @param newValue the value after
     */
    public void checkNeedRestart( ConfigKey key, String oldValue, String newValue ) {
        if( !Objects.equals( oldValue, newValue ) ) {
            messages.add( new ConfigValidationMsg( Type.Confirmation, "The change takes effect after a restart of the server.", key ) );
        }
    }

    /**
     * @param value an email address
     * @param key the key the message is for
     * @return true if valid
     */
    public boolean validateEmail( String value, String key ) {
        if( value == null || !EMAIL.matcher( value.trim() ).matches() ) {
            return invalid( key, "Not a valid email address: " + value );
        }
        return true;
    }

    /**
     * @param key a key whose value is a list of email addresses, separated by "," or ";"; empty is valid
     * @return true if all are valid
     */
    public boolean validateEmails( ConfigKey key ) {
        String value = settings.getValue( key );
        boolean valid = true;
        if( value != null ) {
            for( String address : value.split( "[,;]" ) ) {
                if( !address.trim().isEmpty() ) {
                    valid &= validateEmail( address, key.getKey() );
                }
            }
        }
        return valid;
    }

    /**
     * @param key a key whose value is an http or https URL; empty is valid
     * @return true if valid
     */
    public boolean validateHttpURL( ConfigKey key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            return true;
        }
        try {
            URI uri = new URI( value.trim() );
            String scheme = uri.getScheme();
            if( ( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) ) && uri.getHost() != null ) {
                return true;
            }
        } catch( Exception e ) {
            // invalid below
        }
        return invalid( key.getKey(), "Not a valid http URL: " + value );
    }

    /**
     * @param key the key
     * @param min the minimum length
     * @param max the maximum length
     * @return true if the length of the value is in range
     */
    public boolean validateStringLength( String key, int min, int max ) {
        String value = settings.getValue( key );
        int length = value == null ? 0 : value.length();
        if( length < min || length > max ) {
            return invalid( key, "The length must be between " + min + " and " + max + "." );
        }
        return true;
    }

    /**
     * @param key the key
     * @param min the minimum length
     * @param max the maximum length
     * @return true if the length of the value is in range
     */
    public boolean validateStringLength( ConfigKey key, int min, int max ) {
        return validateStringLength( key.getKey(), min, max );
    }

    /**
     * @param key the key the message is for
     * @param value the value
     * @param min the minimum
     * @param max the maximum
     * @return true if the value is a number in range
     */
    public boolean validateNumberRange( String key, String value, long min, long max ) {
        try {
            double number = Double.parseDouble( value.trim() );
            if( number >= min && number <= max ) {
                return true;
            }
        } catch( RuntimeException e ) {
            // invalid below
        }
        return invalid( key, "The value must be a number between " + min + " and " + max + "." );
    }

    /**
     * @param key the key
     * @param min the minimum
     * @param max the maximum
     * @return true if the value is a number in range
     */
    public boolean validateNumberRange( ConfigKey key, long min, long max ) {
        return validateNumberRange( key.getKey(), settings.getValue( key ), min, max );
    }

    /**
     * @param key the key the message is for
     * @param value the value in the base unit
     * @param min the minimum in the base unit
     * @param max the maximum in the base unit
     * @param unit the name of the base unit
     * @return true if the value is a number in range
     */
    public boolean validateUnitNumberRange( String key, String value, double min, double max, String unit ) {
        try {
            double number = Double.parseDouble( value.trim() );
            if( number >= min && number <= max ) {
                return true;
            }
        } catch( RuntimeException e ) {
            // invalid below
        }
        return invalid( key, "The value must be between " + min + unit + " and " + max + unit + "." );
    }

    /**
     * @param key the key
     * @param min the minimum in the base unit
     * @param max the maximum in the base unit
     * @param unit the name of the base unit
     * @return true if the value is a whole number in range
     */
    public boolean validateUnitNumberRangeWholeNumbers( ConfigKey key, long min, long max, String unit ) {
        String value = settings.getValue( key );
        try {
            double number = Double.parseDouble( value.trim() );
            if( number == Math.rint( number ) && number >= min && number <= max ) {
                return true;
            }
        } catch( RuntimeException e ) {
            // invalid below
        }
        return invalid( key.getKey(), "The value must be a whole number between " + min + unit + " and " + max + unit + "." );
    }
}
