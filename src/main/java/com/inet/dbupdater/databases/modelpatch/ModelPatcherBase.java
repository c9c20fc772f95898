package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.util.List;

/**
 * Meta class that crawl trough the model an offer single elements willing to be replaced.
 */
public abstract class ModelPatcherBase implements IModelPatcher {

  /**
   * Replace this node with the given node. Must call super in derived classes.
   * 
   * @param toReplace to replace
   * @return the node that will be used instead of the toReplace node
   */
  public Node replaceNode( Node toReplace ) {
    return toReplace;
  }

  /**
   * Replace or remove a parameter of a node.
   * 
   * @param key the parameter key
   * @param value the parameter value
   * @param nodeType the node type from which the parameter is taken
   * @param parentType the parent type node
   * @return the replacement parameter value, "#removed#" to remove this parameter
   */
  public String replaceParameter( String key, String value, NodeFactory.TAG nodeType, NodeFactory.TAG parentType ) {
    return value;
  }

  @Override
  public Node patchModel( Node model ) {
    return crawl( model );
  }

  /**
   * Depth first: the node itself is replaced before its parameters and children are visited, so
   * the patches see the replacement.
   */
  private Node crawl( Node node ) {
    node = replaceNode( node );
    // A null replacement removes the node and its whole subtree.
    if( node == null ) {
      return node;
    }

    for( String key : node.getParameterNames() ) {
      String value = node.getParameter( key );
      String newValue =
          replaceParameter( key, value, node.getName(), node.getParent() != null ? node.getParent().getName() : null );

      // Reference comparison: a replaceParameter that returns its value argument unchanged leaves
      // the parameter alone.
      if( newValue != value ) {
        // Only the "#removed#" literal constant matches here, because the check uses identity; an
        // equal string built at runtime would be stored as a value instead.
        if( newValue == "#removed#" ) {
          node.dropParameter( key );
        } else {
          node.readParameter( key, newValue );
        }
      }
    }

    // Replaced children are removed and appended at the end, so their sibling order changes; the
    // loop still walks the list by index while it is being edited.
    List<? extends Node> children = node.getAllChildren();
    if( children != null ) {
      for( int i = 0; i < children.size(); i++ ) {
        Node child = children.get( i );
        Node child2 = crawl( child );

        if( child2 != child ) {
          node.removeChild( child );
          if( child2 != null ) {
            node.addChild( child2 );
          }
        }
      }
    }

    return node;
  }
}
