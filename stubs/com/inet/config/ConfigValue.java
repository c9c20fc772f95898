// Stand-in for the platform's com.inet.config.ConfigValue, written from its callers in this tree.
package com.inet.config;

import com.inet.lib.json.Json;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

/**
 * The value of a {@link ConfigKey} in the current configuration, converted to the type of the key. It is set on
 * creation and again every time the value changes; subclasses override {@link #setValue(String)} to react.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey configKey;

    private volatile T      value;

    /**
     * Creates the value and reads it from the current configuration.
     * @param configKey the key
     */
    public ConfigValue( ConfigKey configKey ) {
        this.configKey = configKey;
        ConfigurationManager.getInstance().register( this );
    }

    /**
     * @return the key of this value
     */
    public ConfigKey getConfigKey() {
        return configKey;
    }

    /**
     * @return the current value, converted; the converted default if the configured text can not be converted
     */
    public T get() {
        return value;
    }

    /**
     * Called with the text of the value on creation and on every change.
     * @param strValue the configured text, or the default of the key if nothing is configured
     * @throws IllegalArgumentException if neither the text nor the default can be converted
     */
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
        T converted;
        try {
            converted = convert( strValue );
        } catch( IllegalArgumentException e ) {
            String def = configKey.getDefault();
            if( def == null || def.equals( strValue ) ) {
                throw e;
            }
            converted = convert( def );
        }
        if( converted == null && configKey.getDefault() != null && !configKey.getDefault().equals( strValue ) ) {
            converted = convert( configKey.getDefault() );
        }
        value = converted;
    }

    /**
     * Converts the text to the type of the key: text, numbers, booleans and enums and other types with a static
     * valueOf(String), types with a constructor taking the text (for example File), else JSON.
     * @param <X> the type of the key
     * @param strValue the text, can be null
     * @return the converted value
     * @throws IllegalArgumentException if the text can not be converted
     */
    @SuppressWarnings( "unchecked" )
    protected <X> X convert( @Nullable String strValue ) throws IllegalArgumentException {
        return (X)convertTo( configKey.type, strValue );
    }

    /**
     * Reads a new text value; called by the configuration manager.
     * @param strValue the text value
     */
    void update( String strValue ) {
        try {
            setValue( strValue );
        } catch( RuntimeException e ) {
            ConfigurationManager.LOGGER.error( e );
        }
    }

    /**
     * Converts with fallback to the default.
     * @param type the target type
     * @param strValue the text
     * @param defaultValue the default text
     * @return the converted value or the converted default
     */
    static Object convertTo( Class<?> type, String strValue, String defaultValue ) {
        try {
            Object value = convertTo( type, strValue != null ? strValue : defaultValue );
            if( value == null && defaultValue != null && !defaultValue.equals( strValue ) ) {
                value = convertTo( type, defaultValue );
            }
            return value;
        } catch( IllegalArgumentException e ) {
            if( defaultValue == null || defaultValue.equals( strValue ) ) {
                throw e;
            }
            return convertTo( type, defaultValue );
        }
    }

    /**
     * Converts a text to the given type.
     * @param type the target type
     * @param strValue the text
     * @return the value
     */
    static Object convertTo( Class<?> type, String strValue ) {
        if( type == null || type == String.class || type == Object.class ) {
            return strValue;
        }
        if( ( strValue == null || strValue.isEmpty() ) && ( Number.class.isAssignableFrom( type ) || type == Boolean.class ) ) {
            return null;
        }
        if( type.isEnum() ) {
            return strValue == null || strValue.isEmpty() ? null : enumValue( type, strValue );
        }
        try {
            Method valueOf = type.getMethod( "valueOf", String.class );
            if( Modifier.isStatic( valueOf.getModifiers() ) && type.isAssignableFrom( valueOf.getReturnType() ) ) {
                return valueOf.invoke( null, strValue );
            }
        } catch( NoSuchMethodException e ) {
            // try the other ways
        } catch( InvocationTargetException e ) {
            throw illegal( strValue, e.getCause() );
        } catch( IllegalAccessException e ) {
            throw illegal( strValue, e );
        }
        if( strValue == null ) {
            return null;
        }
        try {
            Constructor<?> constructor = type.getConstructor( String.class );
            return constructor.newInstance( strValue );
        } catch( NoSuchMethodException e ) {
            // JSON below
        } catch( InvocationTargetException e ) {
            throw illegal( strValue, e.getCause() );
        } catch( ReflectiveOperationException e ) {
            throw illegal( strValue, e );
        }
        try {
            return new Json().fromJson( strValue, type );
        } catch( Exception e ) {
            throw illegal( strValue, e );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object enumValue( Class type, String strValue ) {
        return Enum.valueOf( type, strValue );
    }

    private static IllegalArgumentException illegal( String strValue, Throwable cause ) {
        if( cause instanceof IllegalArgumentException ) {
            return (IllegalArgumentException)cause;
        }
        return new IllegalArgumentException( "invalid value: " + strValue, cause );
    }
}
