/*
 * Rewrites reference nodes so that an on-delete or on-update action of "noaction" becomes
 * "restrict". Every node, changed or not, is then handed on to the base replaceNode.
 */
package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * MSSQL specific patches.
 */
public class MSSQLModelPatcher extends ModelPatcherBase {

  @Override
  public Node replaceNode( Node toReplace ) {
    if( toReplace != null && toReplace.getName() == NodeFactory.TAG.reference ) {
      // equalsIgnoreCase gives false for a missing (null) parameter, so an undefined action stays
      // undefined.
      if( NodeReference.onChange.noaction.name().equalsIgnoreCase(
          toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.restrict.name() );
      }
      if( NodeReference.onChange.noaction.name().equalsIgnoreCase(
          toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name(), NodeReference.onChange.restrict.name() );
      }
    }
    // The base contract requires this super call.
    return super.replaceNode( toReplace );
  }

}
