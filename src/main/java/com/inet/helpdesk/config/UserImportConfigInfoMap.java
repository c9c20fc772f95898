package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.HashMap;

/**
 * Map of user import configurations.
 */
public class UserImportConfigInfoMap extends HashMap<String, UserImportConfigInfo>
{

    /**
     * Creates an empty map of user import configurations
     */
    UserImportConfigInfoMap()
    {
        super();
    }

    /**
     * Creates a user import configuration map from the string.
     *
     * @param json the string
     * @return a user import configuration map
     */
    public static UserImportConfigInfoMap valueOf( String json )
    {
        // This quick check rejects anything that is not a JSON object before parsing starts. The
        // message includes the rejected value. A null argument throws NullPointerException.
        if( !json.startsWith( "{" ) )
        {
            throw new IllegalArgumentException( "invalid value: " + json );
        }
        return new Json().fromJson( json, UserImportConfigInfoMap.class );
    }

    /**
     * Creates a string for the map.
     *
     * @return a json object
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // The serialized form is the JSON object that valueOf reads back.
        new Json().toJson( this, builder );
        return builder.toString();
    }

}
