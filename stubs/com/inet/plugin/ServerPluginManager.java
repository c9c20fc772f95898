// Stand-in for the platform's com.inet.plugin.ServerPluginManager, written from its callers in this tree.
package com.inet.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.inet.plugin.fs.ResourceFile;

/**
 * The registry of extensions. Which plug-ins count as loaded is the host's choice: the host creates the
 * manager with the loaded plug-in ids and sets it with {@link #setInstance(ServerPluginManager)}.
 */
public class ServerPluginManager
{
    /**
     * The life cycle state of the plug-in manager: STARTING while the plug-ins load and start, INIT once they are
     * initialised and the server runs (the plug-ins react to configuration changes only then).
     */
    public enum ServerPluginManagerState
    {
        STARTING, INIT
    }

    private static volatile ServerPluginManager           instance;

    private final Map<Class<?>, List<Object>>             extensions   = new ConcurrentHashMap<>();

    private final Map<String, ServerPluginDescription>    descriptions = new ConcurrentHashMap<>();

    private final Set<String>                             loaded;

    private final String                                  corePluginId;

    private final Properties                              startProperties;

    private final File                                    pluginsFolder;

    private volatile ServerPluginManagerState             state        = ServerPluginManagerState.STARTING;

    /**
     * Creates a manager.
     * @param corePluginId the id of the core plug-in, can be null
     * @param loadedPluginIds the ids of the plug-ins that count as loaded
     * @param startProperties the start properties, can be null
     * @param pluginsFolder the folder that holds a sub folder of files per plug-in id, can be null
     */
    public ServerPluginManager( String corePluginId, Collection<String> loadedPluginIds, Properties startProperties, File pluginsFolder )
    {
        this.corePluginId = corePluginId;
        this.loaded = Collections.unmodifiableSet( new HashSet<>( loadedPluginIds ) );
        this.startProperties = startProperties != null ? startProperties : new Properties();
        this.pluginsFolder = pluginsFolder;
        for( String id : loaded ) {
            descriptions.put( id, new ServerPluginDescription( id ) );
        }
    }

    /**
     * Returns the current manager; an empty one with no loaded plug-ins if the host has set none.
     * @return the manager
     */
    public static ServerPluginManager getInstance()
    {
        ServerPluginManager spm = instance;
        if( spm == null ) {
            synchronized( ServerPluginManager.class ) {
                if( instance == null ) {
                    instance = new ServerPluginManager( null, Collections.emptySet(), null, null );
                }
                spm = instance;
            }
        }
        return spm;
    }

    /**
     * Sets the current manager (done by the host).
     * @param spm the manager
     */
    public static void setInstance( ServerPluginManager spm )
    {
        instance = spm;
    }

    /**
     * Registers an extension.
     * @param <T> the extension type
     * @param type the extension point
     * @param extension the extension
     */
    public <T> void register( Class<T> type, T extension )
    {
        if( extension == null ) {
            throw new IllegalArgumentException( "extension must not be null for " + type.getName() );
        }
        extensions.computeIfAbsent( type, k -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * Returns all extensions of a type in the order of registration.
     * @param <T> the extension type
     * @param type the extension point
     * @return a new list, never null
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type )
    {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * Returns the one extension of a type.
     * @param <T> the extension type
     * @param type the extension point
     * @return the extension
     * @throws IllegalStateException if none or more than one is registered
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() + ", expected exactly one" );
        }
        return list.get( 0 );
    }

    /**
     * Returns the one extension of a type or null if none is registered.
     * @param <T> the extension type
     * @param type the extension point
     * @return the extension or null
     * @throws IllegalStateException if more than one is registered
     */
    public <T> T getOptionalInstance( Class<T> type )
    {
        List<T> list = get( type );
        return list.isEmpty() ? null : getSingleInstance( type );
    }

    /**
     * Returns the extension of a type with the given extension name.
     * @param <T> the extension type
     * @param type the extension point
     * @param name the extension name
     * @param nullIfMissing true: return null for an unknown name; false: throw
     * @return the extension
     * @throws IllegalStateException if no extension has the name and nullIfMissing is false
     */
    public <T extends NamedExtension> T getSingleInstanceByName( Class<T> type, String name, boolean nullIfMissing )
    {
        for( T ext : get( type ) ) {
            if( ext.getExtensionName() != null && ext.getExtensionName().equals( name ) ) {
                return ext;
            }
        }
        if( nullIfMissing ) {
            return null;
        }
        throw new IllegalStateException( "No extension " + type.getName() + " with the name " + name );
    }

    /**
     * @param pluginId a plug-in id
     * @return true if the plug-in counts as loaded
     */
    public boolean isPluginLoaded( String pluginId )
    {
        return loaded.contains( pluginId );
    }

    /**
     * Runs the code that the supplier returns if the plug-in is loaded.
     * @param pluginId a plug-in id
     * @param code supplies the code
     */
    public void runIfPluginLoaded( String pluginId, Supplier<Executable> code )
    {
        if( isPluginLoaded( pluginId ) ) {
            code.get().execute();
        }
    }

    /**
     * @return the id of the core plug-in or null
     */
    public String getCorePluginId()
    {
        return corePluginId;
    }

    /**
     * @param pluginId a plug-in id
     * @return the description of the loaded plug-in or null
     */
    public ServerPluginDescription getPluginDescription( String pluginId )
    {
        return descriptions.get( pluginId );
    }

    /**
     * Returns a file of a loaded plug-in from its folder.
     * @param pluginId a plug-in id
     * @param path the relative path inside the plug-in
     * @return the file or null if the plug-in is not loaded, the path leaves the folder or the file does not exist
     */
    public ResourceFile getPluginFile( String pluginId, String path )
    {
        if( pluginsFolder == null || !isPluginLoaded( pluginId ) || path == null ) {
            return null;
        }
        try {
            File base = new File( pluginsFolder, pluginId ).getCanonicalFile();
            File file = new File( base, path ).getCanonicalFile();
            if( !file.toPath().startsWith( base.toPath() ) || !file.isFile() ) {
                return null;
            }
            return new ResourceFile( file );
        } catch( java.io.IOException e ) {
            return null;
        }
    }

    /**
     * @return the start properties of the server
     */
    public Properties getStartProperties()
    {
        return startProperties;
    }

    /**
     * @return the current state
     */
    public ServerPluginManagerState getState()
    {
        return state;
    }

    /**
     * Sets the state (done by the host).
     * @param state the new state
     */
    public void setState( ServerPluginManagerState state )
    {
        this.state = state;
    }
}
