// Stand-in for the platform's com.inet.lib.json.JsonParameterizedType, written from its callers in this tree.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A generic type, e.g. ArrayList&lt;String&gt;, to read JSON into with {@link Json}.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> rawType;

    private final Type[]   typeArguments;

    /**
     * Creates the type.
     * @param rawType the generic class
     * @param typeArguments the type arguments
     */
    public JsonParameterizedType( Class<?> rawType, Type[] typeArguments ) {
        this.rawType = rawType;
        this.typeArguments = typeArguments.clone();
    }

    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
