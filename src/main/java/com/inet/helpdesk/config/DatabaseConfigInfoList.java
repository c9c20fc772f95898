package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * List for {@link DatabaseConfigInfo}
 */
public class DatabaseConfigInfoList extends ArrayList<DatabaseConfigInfo>
{

    /**
     * Convert the serialized string to a list of {@link DatabaseConfigInfo}
     * 
     * @param value string
     * @return list
     */
    public static DatabaseConfigInfoList valueOf(String value)
    {
        // A null value yields an empty list instead of an exception, so an unset property reads as
        // no connections.
        if( value == null )
        {
            return new DatabaseConfigInfoList();
        }
        // Only a JSON array is accepted; any other text is rejected before parsing is tried.
        if( !value.startsWith("[") )
        {
            throw new IllegalArgumentException("invalid value: " + value);
        }

        DatabaseConfigInfoList list = new Json().fromJson(value, DatabaseConfigInfoList.class);
        return list;
    }

    /**
     * Convert to string
     * 
     * @return the JSON representation of this list
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        new Json().toJson(this, sb);
        return sb.toString();
    }

    /**
     * gets a listentry by it's db-name
     * 
     * @param dbName the name of the database connection
     * @return the matching entry or null
     */
    public DatabaseConfigInfo get(String dbName)
    {
        for (DatabaseConfigInfo ei : this)
        {
            // The argument is the receiver, so a null dbName throws; an entry with a null name
            // never matches.
            if (dbName.equals(ei.getDbName()))
                return ei;
        }
        return null;
    }
    
}
