package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Execution class to convert the model within the dbms conversion process.
 *
 */
public class ModulesRunner
{

    private final ModuleFactory         factory;

    private List<? extends IPatcherModul> list;

    private DatabaseInfos               infos;

    /**
     * Create a instance for a complete conversion process.
     * 
     * @param factory to find the moduls after database dection
     */
    public ModulesRunner( ModuleFactory factory )
    {
        this.factory = factory;
    }

    /**
     * Execute the conversion process on a already parsed model.
     * 
     * @param model
     * @param infos
     * @return the new model or the same
     */
    public Node run( Node model, DatabaseInfos infos )
    {
        // Stored in fields so crawl can reach them; this makes a runner unsafe to share between
        // concurrent runs.
        this.infos = infos;
        list = factory.getModulsForDBMS( infos.getDBMSTypeName() );
        if( list != null ) {
            model = crawl( model );
        }
        return model;
    }

    /**
     * Search all nodes and apply modules.
     * 
     * @param node
     * @return new node or the old node
     */
    private Node crawl( Node node )
    {
        Node result = node;
        // All modules run on a node before its children are visited, so a module sees parents
        // first; the node returned by patchNode replaces the current node for the next module.
        for( IPatcherModul modul : list ) {
            if( result != null ) {
                result = modul.patchNode( result, infos );
            }
        }
        if( result == null ) {
            return null;
        }
        // Operate on a copy to avoid concurrent changes problems
        List<? extends Node> oldNodes = result.getAllChildren();
        if( oldNodes != null && oldNodes.size() > 0 ) {
            // Children are copied first because replaceChild or removeChild would otherwise change
            // the list while it is iterated.
            List<? extends Node> children = new ArrayList<Node>( oldNodes );
            for( Node child : children ) {
                Node newChild = crawl( child );
                // crawl returns null for a null input or when a module returns null for the node.
                if( newChild == null ) {
                    result.removeChild( newChild );
                } else if( newChild != child ) {
                    result.replaceChild( child, newChild );
                }
            }
        }
        return result;
    }

    /** Clean up other module resources. Note the parsed model and the list of moduls must discarted by GC. */
    public void clean()
    {
        // Throws NullPointerException if run has not been called yet, because list is only set
        // there.
        for( IPatcherModul modul : list ) {
            modul.clean();
        }
    }

}
