package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory to collect all modules an to find the modules assigned to a specific DBMS.
 *
 */
public class ModuleFactory
{

    /**
     * Modules grouped by the type id from DatabaseInfoFactory.getDatabaseType; key -1 holds the
     * generic modules, which getModulsForDBMS adds for every DBMS.
     */
    private Map<Integer, List<IPatcherModul>> modules = new HashMap<Integer, List<IPatcherModul>>();

    private static Logger                     logger  = LogManager.getLogger( "DB Updater" );

    /**
     * Add a modul to the list.
     * 
     * @param dbms is the name of the dbms or null for a generic modul
     * @param modul the modul to add; a second instance of the same class is ignored
     */
    public void addModul( String dbms, IPatcherModul modul )
    {
        if( modul == null ) {
            return;
        }
        Integer id = DatabaseInfoFactory.getDatabaseType( dbms );
        List<IPatcherModul> list = modules.get( id );
        if( list == null ) {
            list = new ArrayList<IPatcherModul>();
            modules.put( id, list );
        }
        // Duplicates are found by exact runtime class, so a second instance of a class already
        // listed for this DBMS is dropped and the first instance keeps its state.
        Class<?> modulClass = modul.getClass();
        for( IPatcherModul m : list ) {
            if( m.getClass() == modulClass ) {
                return;
            }
        }
        logger.debug( "Loaded module '" + modul.getClass().getName() + "' for DBMS '" + ( dbms != null ? dbms : "GENERIC'" ) );
        list.add( modul );
    }

    /**
     * Add a modul by classname to the list.<br>
     * Note: this is a limitation of this implemenation
     * 
     * @param dbms is the name of the dbms or null for a generic modul
     * @param classname use to create the IPatcherModul instance
     */
    public void addModul( String dbms, String classname )
    {
        try {
            Class<?> clazz = Class.forName( classname );
            // Class.newInstance needs a public no-argument constructor; a class that is not an
            // IPatcherModul is silently ignored.
            Object instance = clazz.newInstance(); // Note we can't use parameters here
            if( instance instanceof IPatcherModul ) {
                addModul( dbms, (IPatcherModul)instance );
            }
        } catch( ClassNotFoundException e ) {
            throw new IllegalArgumentException( e );
        } catch( InstantiationException e ) {
            throw new IllegalArgumentException( e );
        } catch( IllegalAccessException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Return all modules which are assigned to the given DBMS.
     * 
     * @param dbms is the name of the dbms
     * @return the list of moduls which are assigned to the DBMS. Note it will alsways contains the generic
     *         module for all dbms. The list is never null and can be empty.
     */
    public List<? extends IPatcherModul> getModulsForDBMS( String dbms )
    {
        List<IPatcherModul> modulList = new ArrayList<IPatcherModul>();
        Integer id = DatabaseInfoFactory.getDatabaseType( dbms );
        List<IPatcherModul> module = modules.get( id );
        if( module != null ) {
            modulList.addAll( module );
        }
        // Generic modules are appended after the DBMS-specific ones, so they always run last on
        // each node.
        module = modules.get( -1 ); // add generic modules
        if( module != null ) {
            modulList.addAll( module );
        }
        return modulList;
    }

    /**
     * Scan the model to find the assigned modules.
     * 
     * @param model
     */
    public void scanModel( Node model )
    {
        if( model == null ) {
            return;
        }
        // Tags are compared by identity, which holds because TAG is an enum.
        if( model.getName() == NodeFactory.TAG.database ) {
            loadModulesForDatabase( model );
        }
        // enumerate all possible nodes to find modules
        if( model.getName() == NodeFactory.TAG.dbupdater ) {
            List<? extends Node> list = model.getChildren( NodeFactory.TAG.database );
            if( list != null ) {
                for( Node database : list ) {
                    loadModulesForDatabase( database );
                }
            }
        }
    }

    private void loadModulesForDatabase( Node dbNode )
    {
        if( dbNode == null || dbNode.getName() != NodeFactory.TAG.database ) {
            return;
        }
        String dbms = dbNode.getParameter( IDatabaseInfos.DATABASE_PARAM.productname.name() );
        List<? extends Node> dbModules = dbNode.getChildren( NodeFactory.TAG.modules );
        // A database node without a productname parameter contributes no modules, since they could
        // not be assigned to a DBMS.
        if( dbModules != null && dbms != null ) {
            for( Node module : dbModules ) {
                // Every content line of a modules node is taken as one fully qualified class name.
                List<String> content = module.getContentLines();
                if( content != null ) {
                    for( String className : content ) {
                        addModul( dbms, className );
                    }
                }
            }
        }
    }

}
