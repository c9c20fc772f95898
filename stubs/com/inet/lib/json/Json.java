// Stand-in for the platform's com.inet.lib.json.Json, written from its callers in this tree.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * Writes objects as JSON and reads JSON into objects (their fields, by name; transient fields are left out, and
 * so are fields whose value is null). The work is done by Gson; a {@link GUID} is written as its string form,
 * numbers read into a value of type Object are Long or Double.
 */
public class Json {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
                    .setObjectToNumberStrategy( in -> {
                        Number number = ToNumberPolicy.LONG_OR_DOUBLE.readNumber( in );
                        return number instanceof Long && number.longValue() == number.intValue() ? Integer.valueOf( number.intValue() ) : number;
                    } )
                    .registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {
                        @Override
                        public void write( JsonWriter out, GUID value ) throws IOException {
                            out.value( value.toString() );
                        }

                        @Override
                        public GUID read( JsonReader in ) throws IOException {
                            return GUID.valueOf( in.nextString() );
                        }
                    }.nullSafe() ).create();

    /**
     * Writes the object as JSON.
     * @param value the object, can be null
     * @return the JSON text
     * @throws JsonException if the object can not be written
     */
    public String toJson( Object value ) {
        StringBuilder builder = new StringBuilder();
        toJson( value, builder );
        return builder.toString();
    }

    /**
     * Writes the object as JSON to the given target.
     * @param value the object, can be null
     * @param target where the JSON goes, e.g. a StringBuilder or a Writer
     * @throws JsonException if the object can not be written
     */
    public void toJson( Object value, Appendable target ) {
        try {
            GSON.toJson( value, value == null ? Object.class : typeOf( value.getClass() ), target );
        } catch( JsonParseException | IllegalArgumentException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads JSON into the given class.
     * @param json the JSON text
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object, null for an empty text
     * @throws JsonException if the text is null or not JSON of this type
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return fromJson( json, (Type)type );
    }

    /**
     * Reads JSON into the given type, e.g. a {@link JsonParameterizedType}.
     * @param json the JSON text
     * @param type the type of the result
     * @param <T> the type of the result
     * @return the object, null for an empty text
     * @throws JsonException if the text is null or not JSON of this type
     */
    public <T> T fromJson( String json, Type type ) {
        if( json == null ) {
            throw new JsonException( new IllegalArgumentException( "There is no JSON text." ) );
        }
        try {
            return GSON.fromJson( json, type );
        } catch( JsonParseException | IllegalArgumentException | IllegalStateException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads JSON into a generic class with the given type arguments, e.g. ArrayList and String.
     * @param json the JSON text
     * @param type the generic class
     * @param typeArguments its type arguments
     * @param <T> the type of the result
     * @return the object, null for an empty text
     * @throws JsonException if the text is null or not JSON of this type
     */
    public <T> T fromJson( String json, Class<T> type, Type... typeArguments ) {
        return fromJson( json, parameterized( type, typeArguments ) );
    }

    /**
     * Reads JSON into the given type and remembers the members of the JSON object that the type has no field
     * for.
     * @param json the JSON text
     * @param type the type of the result
     * @param extraFields receives, under the result object, the JSON text of each member without a field,
     *            by member name
     * @param <T> the type of the result
     * @return the object, null for an empty text
     * @throws JsonException if the text is not JSON of this type
     */
    public <T> T fromJson( String json, Type type, Map<Object, Map<String, String>> extraFields ) {
        try {
            JsonElement element = JsonParser.parseString( json == null ? "" : json );
            T result = GSON.fromJson( element, type );
            if( result != null && extraFields != null && element.isJsonObject() ) {
                Set<String> known = new HashSet<>();
                for( Class<?> c = result.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
                    for( Field field : c.getDeclaredFields() ) {
                        if( !Modifier.isStatic( field.getModifiers() ) && !Modifier.isTransient( field.getModifiers() ) ) {
                            known.add( field.getName() );
                        }
                    }
                }
                Map<String, String> extra = new HashMap<>();
                for( Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet() ) {
                    if( !known.contains( entry.getKey() ) ) {
                        extra.put( entry.getKey(), entry.getValue().toString() );
                    }
                }
                if( !extra.isEmpty() && !(result instanceof Map) ) {
                    extraFields.put( result, extra );
                }
            }
            return result;
        } catch( JsonParseException | IllegalArgumentException | IllegalStateException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads UTF-8 JSON from the stream into the given class.
     * @param input the stream, read to its end
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object, null for an empty stream
     * @throws IOException if reading the stream fails
     * @throws JsonException if the text is not JSON of this type
     */
    public <T> T fromJson( InputStream input, Class<T> type ) throws IOException {
        return fromJson( new String( input.readAllBytes(), StandardCharsets.UTF_8 ), type );
    }

    /**
     * Reads UTF-8 JSON from the stream like {@link #fromJson(String, Type, Map)}.
     * @param input the stream, read to its end
     * @param type the class of the result
     * @param extraFields receives the members without a field, see {@link #fromJson(String, Type, Map)}
     * @param typeArguments the type arguments of a generic class, or null
     * @param <T> the type of the result
     * @return the object, null for an empty stream
     * @throws IOException if reading the stream fails
     * @throws JsonException if the text is not JSON of this type
     */
    public <T> T fromJson( InputStream input, Class<T> type, Map<Object, Map<String, String>> extraFields, Type[] typeArguments ) throws IOException {
        String json = new String( input.readAllBytes(), StandardCharsets.UTF_8 );
        return fromJson( json, parameterized( type, typeArguments ), extraFields );
    }

    /**
     * Reads JSON from the reader into the given class.
     * @param reader the reader
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object, null for an empty text
     * @throws JsonException if the text is not JSON of this type or can not be read
     */
    public <T> T fromJson( Reader reader, Class<T> type ) {
        try {
            return GSON.fromJson( reader, type );
        } catch( JsonParseException | IllegalArgumentException | IllegalStateException e ) {
            throw new JsonException( e );
        }
    }

    /**
     * Reads a JSON array from the reader, each element into the type at its position.
     * @param reader the reader
     * @param types the types of the elements
     * @return one value per type; null where the array is shorter
     * @throws JsonException if the text is not a JSON array of these types
     */
    public Object[] fromJson( Reader reader, Type[] types ) {
        try {
            JsonArray array = JsonParser.parseReader( reader ).getAsJsonArray();
            Object[] result = new Object[types.length];
            for( int i = 0; i < types.length && i < array.size(); i++ ) {
                result[i] = GSON.fromJson( array.get( i ), types[i] );
            }
            return result;
        } catch( JsonParseException | IllegalArgumentException | IllegalStateException e ) {
            throw new JsonException( e );
        }
    }

    private static Type parameterized( Class<?> type, Type[] typeArguments ) {
        return typeArguments == null || typeArguments.length == 0 ? type : TypeToken.getParameterized( type, typeArguments ).getType();
    }

    /**
     * Gson writes anonymous and local classes as null; they are written as the class they extend.
     */
    private static Type typeOf( Class<?> type ) {
        while( (type.isAnonymousClass() || type.isLocalClass()) && type.getSuperclass() != null ) {
            type = type.getSuperclass();
        }
        return type;
    }
}
