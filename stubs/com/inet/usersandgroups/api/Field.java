// Stand-in for the platform's com.inet.usersandgroups.api.Field, written from its callers in this tree.
package com.inet.usersandgroups.api;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.search.SearchTag;

/**
 * A typed value slot of a data record (user, group, ticket) with a key, a default value, a validation and an
 * optional search tag under which the value is indexed.
 *
 * @param <VALUE> the type of the value
 */
public abstract class Field<VALUE> {

    private final String    key;

    private final SearchTag searchTag;

    private VALUE           defaultValue;

    private Class<VALUE>    valueType;

    /**
     * A field that is not searchable.
     * @param key the key of the field
     * @param defaultValue the default value
     */
    public Field( String key, VALUE defaultValue ) {
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }
        this.key = key;
        this.searchTag = null;
        this.defaultValue = defaultValue;
    }

    /**
     * A searchable field; its key is the tag of the search tag.
     * @param searchTag the search tag
     * @param defaultValue the default value
     */
    public Field( SearchTag searchTag, VALUE defaultValue ) {
        if( searchTag == null ) {
            throw new IllegalArgumentException( "search tag must not be null" );
        }
        this.key = searchTag.getTag();
        this.searchTag = searchTag;
        this.defaultValue = defaultValue;
    }

    /**
     * @return the key of the field
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the search tag or null if the field is not searchable
     */
    public SearchTag getSearchTag() {
        return searchTag;
    }

    /**
     * @return a copy of the default value
     */
    public VALUE getDefaultValue() {
        return copyValue( defaultValue );
    }

    /**
     * @param defaultValue the new default value
     */
    public void setDefaultValue( VALUE defaultValue ) {
        this.defaultValue = defaultValue;
    }

    /**
     * Checks a value. The base accepts every value; subclasses add their rules.
     * @param value the value
     * @throws FieldValidationException if the value is not valid
     */
    public void validate( VALUE value ) {
        // every value is valid for the base field
    }

    /**
     * Returns the value if it is valid, else the default value.
     * @param value the value, can be null
     * @param entryID the id of the record the value belongs to, can be null
     * @return the value or the default value
     */
    public VALUE getValidOrDefaultValue( VALUE value, GUID entryID ) {
        if( value == null ) {
            return getDefaultValue();
        }
        try {
            validate( value );
            return value;
        } catch( FieldValidationException | ClassCastException ex ) {
            return getDefaultValue();
        }
    }

    /**
     * Copies a value so that changes of the copy do not reach the original. The base returns the value itself,
     * which is right for immutable values.
     * @param value the value
     * @return the copy
     */
    public VALUE copyValue( VALUE value ) {
        return value;
    }

    /**
     * The class of the values, taken from the type argument that the field's class gives for VALUE.
     * @return the class of the values
     */
    @SuppressWarnings( "unchecked" )
    public Class<VALUE> getValueType() {
        if( valueType == null ) {
            Class<?> type = resolveValueType( getClass() );
            if( type == null ) {
                type = defaultValue != null ? defaultValue.getClass() : Object.class;
            }
            valueType = (Class<VALUE>)type;
        }
        return valueType;
    }

    /**
     * Walks up from the class to Field and follows the type arguments.
     */
    private static Class<?> resolveValueType( Class<?> clazz ) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = clazz;
        while( current != null && current != Field.class ) {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if( superType instanceof ParameterizedType ) {
                Type[] args = ((ParameterizedType)superType).getActualTypeArguments();
                TypeVariable<?>[] vars = superClass.getTypeParameters();
                for( int i = 0; i < vars.length && i < args.length; i++ ) {
                    Type arg = args[i];
                    while( arg instanceof TypeVariable && bindings.containsKey( arg ) ) {
                        arg = bindings.get( arg );
                    }
                    bindings.put( vars[i], arg );
                }
            }
            current = superClass;
        }
        if( current == null ) {
            return null;
        }
        return toClass( bindings.get( Field.class.getTypeParameters()[0] ) );
    }

    private static Class<?> toClass( Type type ) {
        if( type instanceof Class ) {
            return (Class<?>)type;
        }
        if( type instanceof ParameterizedType ) {
            return toClass( ((ParameterizedType)type).getRawType() );
        }
        if( type instanceof GenericArrayType ) {
            Class<?> component = toClass( ((GenericArrayType)type).getGenericComponentType() );
            return component == null ? null : java.lang.reflect.Array.newInstance( component, 0 ).getClass();
        }
        return null;
    }

    @Override
    public String toString() {
        return key;
    }
}
