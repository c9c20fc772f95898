/*
 * Swaps the columns of two indexes of the table tblwordindex when the primary key index lies on
 * Word: the primary key index moves to WordID and the WordID index to Word. Other nodes, and
 * tables where either index is missing or the Word index is not the primary key, pass through
 * unchanged.
 */
package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.util.List;

/**
 * This is a sample for a module which did workaround a problem in a specific table.
 *
 */
public class TblWordIndexPatcher implements IPatcherModul
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Node patchNode( Node node, IDatabaseInfos dbReference )
    {
        // The table name compare is case-insensitive through the lowercased key value.
        if( node != null && node.getName() == NodeFactory.TAG.table && node.getKeyValueLowerCase().equals( "tblwordindex" ) ) {
            Node primary = null;
            Node index = null;
            List<? extends Node> indices = node.getChildren( NodeFactory.TAG.index );
            if( indices != null ) {
                // Column names match case-insensitively; with several indexes on the same column
                // the last one found is used.
                for( Node indexNode : indices ) {
                    if( "Word".equalsIgnoreCase( indexNode.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                        primary = indexNode;
                    }
                    if( "WordID".equalsIgnoreCase( indexNode.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                        index = indexNode;
                    }
                }
                if( primary != null && index != null ) {
                    // E.g. a primary key on Word plus an index on WordID become a primary key on
                    // WordID and an index on Word; patching again finds the primary key on WordID
                    // and changes nothing.
                    if( "true".equalsIgnoreCase( primary.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() ) ) ) {
                        primary.readParameter( IDatabaseInfos.INDEX_PARAM.column_name.name(), "WordID" );
                        index.readParameter( IDatabaseInfos.INDEX_PARAM.column_name.name(), "Word" );
                    }
                }
            }
            return node;
        }
        return node;
    }

    @Override
    public void clean()
    {
    }

}
