package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.HashMap;

/**
 * Map for {@link DeviceImportConfigInfo}
 */
public class DeviceImportConfigInfoMap extends HashMap<String, DeviceImportConfigInfo>
{
    
    /**
     * Package-private constructor, so only this package creates maps directly.
     */
    DeviceImportConfigInfoMap()
    {
        
    }

    /**
     * Convert the serialized string to a {@link DeviceImportConfigInfoMap}
     * 
     * @param value string
     * @return map
     */
    public static DeviceImportConfigInfoMap valueOf(String value)
    {
        // Only a JSON object is accepted; unlike the list version, a null value throws here.
        if( !value.startsWith("{") )
        {
            throw new IllegalArgumentException("invalid value: " + value);
        }

        DeviceImportConfigInfoMap map = new Json().fromJson(value, DeviceImportConfigInfoMap.class);
        return map;
    }

    /**
     * Convert to string
     * 
     * @return the JSON representation of this map
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        new Json().toJson(this, sb);
        return sb.toString();
    }
    
}
