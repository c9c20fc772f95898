// Stand-in for the platform's com.inet.plugin.DynamicExtensionManager, written from its callers in this tree.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry of extensions that can be removed again at run time.
 */
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager INSTANCE   = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>>     extensions = new ConcurrentHashMap<>();

    /**
     * @return the instance
     */
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param <T> the extension type
     * @param type the extension point
     * @param extension the extension
     */
    public <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, k -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * @param <T> the extension type
     * @param type the extension point
     * @param extension the extension to remove
     */
    public <T> void unregister( Class<T> type, T extension )
    {
        List<Object> list = extensions.get( type );
        if( list != null ) {
            list.remove( extension );
        }
    }

    /**
     * @param <T> the extension type
     * @param type the extension point
     * @return a new list of the registered extensions
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type )
    {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }
}
