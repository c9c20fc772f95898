package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.model.Node;

/**
 * Provide none patching for the given model
 */
public class ModelPatcherAdapter implements IModelPatcher {

  @Override
  public Node patchModel( Node model ) {
    // Returns the same instance unchanged, so callers see no copy.
    return model;
  }
}
