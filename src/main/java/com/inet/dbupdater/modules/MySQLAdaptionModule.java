/*
 * Rewrites single nodes of the model in place for MySQL: primary key indexes get the index name
 * PRIMARY, type names of function columns are lowercased, and restrict actions of references
 * become noaction. Every other node passes through unchanged, and the node passed in is the one
 * returned, so the runner never has to replace it.
 */
package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * Adaption module which remove or update not supported elements.
 *
 */
public class MySQLAdaptionModule implements IPatcherModul
{

    /** {@inheritDoc} */
    @Override
    public Node patchNode( Node node, IDatabaseInfos dbReference )
    {
        // Null is passed back without change.
        if( node == null ) {
            return node;
        }
        if( node.getName() == NodeFactory.TAG.index ) {
            String unique = node.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() );
            // Only the exact string "true" marks a primary key here; "TRUE" leaves the index name
            // as it is.
            if( "true".equals( unique ) ) {
                node.readParameter( IDatabaseInfos.INDEX_PARAM.index_name.name(), "PRIMARY" );
            }
        }
        // Applies only to column nodes whose direct parent is a function, e.g. a type name
        // "VARCHAR" becomes "varchar"; table columns are untouched.
        if( node.getParent() != null && node.getParent().getName() == NodeFactory.TAG.function && node.getName() == NodeFactory.TAG.column ) {
            if( node.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ) != null ) {
                node.readParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name(), node.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() )
                                .toLowerCase() );
            }
        }
        if( node.getName() == NodeFactory.TAG.reference ) {
            String onDelete = node.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() );
            try {
                // A missing action becomes "", and that or any unknown text makes valueOf throw;
                // the empty catch then keeps the parameter as it was. E.g. "RESTRICT" lowercases
                // to restrict and is rewritten to noaction.
                NodeReference.onChange action = NodeReference.onChange.valueOf( onDelete != null ? onDelete.toLowerCase() : "" );
                if( action == NodeReference.onChange.restrict ) {
                    node.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.noaction.name() );
                }
            } catch( Throwable e ) {
            }
            // The update action gets the same rewrite, independently of the delete action.
            String onUpdate = node.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() );
            try {
                NodeReference.onChange action = NodeReference.onChange.valueOf( onUpdate != null ? onUpdate.toLowerCase() : "" );
                if( action == NodeReference.onChange.restrict ) {
                    node.readParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name(), NodeReference.onChange.noaction.name() );
                }
            } catch( Throwable e ) {
            }
        }
        return node;
    }

    @Override
    public void clean()
    {
    }
}
