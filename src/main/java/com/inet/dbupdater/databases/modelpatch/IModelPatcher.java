package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.model.Node;

/**
 * Turns a node tree into the variant a specific database expects.
 */
public interface IModelPatcher {

  /**
   * Patch the model.
   * 
   * @param model the model to patch
   * @return the model instances with all changes
   */
  public Node patchModel( Node model );
}
