package com.inet.dbupdater.model;

/**
 * Interface to write model nodes ({@link Node}s) to an arbitrary target.<br>
 * The node is therefore reconstructued in xml style into a target
 *  
 *
 */

public interface IModelWriter {

  /**
   * Opens a new node tag.
   * 
   */
  void openNode(String name, boolean firstNode);
  /**
   * Writes the given parameter.
   * 
   */
  void writeParameter(String key, String value);

  /**
   * Writes the given content.
   */
  void writeContent(String content);
  
  /**
   * Marks a node as closed.
   */
  void closeNode( );
  
}
