package com.inet.dbupdater.model;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The factory is used by the parser to create specific node-types while parsing the XML definition.<br>
 * {@link NodeFactory#createNode(String)} will check if the given tag-name is a valid TAG and will instantiate a Node
 * for that TAG.<br>
 * Only TAGs to be instantiated will be listed in the {@link TAG} class.
 */
public class NodeFactory {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * Contains all possible tag names in this model-set with their specific Node implementation.<br>
     */
    public static enum TAG {
        dbupdater( NodeDBUpdater.class ), database( NodeDatabase.class ), modules( NodeModules.class ), table( NodeTable.class ),
        column( NodeColumn.class ), reference( NodeReference.class ), index( NodeIndex.class ), view( NodeView.class ),
        trigger( NodeTrigger.class ), sequence( NodeSequence.class ), startvalue( NodeStartValue.class ), function( NodeFunction.class ),
        procedure( NodeProcedure.class ), customscripts( NodeCustomScripts.class ), version( NodeVersion.class ), condition( NodeCondition.class ),
        script( NodeScript.class ), sql( NodeSQL.class ), data( NodeData.class );

        private Class<? extends Node> implementation;

        private TAG( Class<? extends Node> implementation ) {
            this.implementation = implementation;
        }

        public Node getInstance() {
            if( implementation != null ) {
                try {
                    // Every implementation needs an accessible no-argument constructor; a failure
                    // is logged and returns null, so createNode can give back null.
                    Node obj = implementation.newInstance();
                    obj.setName( this );
                    return obj;
                } catch( InstantiationException e ) {
                    logger.error( e );
                    return null;
                } catch( IllegalAccessException e ) {
                    logger.error( e );
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Get a instance of the matching Node for the given tag name.
     * 
     * @param tag The TAG of the node to create
     * @return the new Node-instance
     */
    public Node createNode( String tag ) {
        if( tag == null ) {
            throw new IllegalArgumentException( "Cannot create an model node without a tag-name" );
        }
        try {
            // Tag names are looked up without case, which relies on every enum constant being
            // spelled in lowercase.
            TAG tagRef = TAG.valueOf( tag.toLowerCase() );
            return tagRef.getInstance();
        } catch( IllegalArgumentException e ) {
            // valueOf throws IllegalArgumentException for an unknown name; it is thrown again with
            // the tag as it was given.
            throw new IllegalArgumentException( "Unknown tag '" + tag + "'" );
        }
    }
}
