/*
 * Adjusts reference nodes: any on-update action is dropped. An on-delete action of "restrict"
 * becomes "noaction", and one of "setdefault" becomes "setnull".
 */
package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * Oracle specific patches.
 */
public class OracleModelPatcher extends ModelPatcherBase {

  @Override
  public Node replaceNode( Node toReplace ) {
    if( toReplace != null && toReplace.getName() == NodeFactory.TAG.reference ) {
      if( toReplace.isDefined( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) ) {
        toReplace.dropParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() );
      }
      // A value rewritten to "noaction" here no longer matches the "setdefault" check below, so
      // the two rewrites cannot chain.
      if( NodeReference.onChange.restrict.name().equalsIgnoreCase(
          toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.noaction.name() );
      }
      // For example, an on-delete of "setdefault" leaves as "setnull".
      if( NodeReference.onChange.setdefault.name().equalsIgnoreCase(
          toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.setnull.name() );
      }
    }

    return super.replaceNode( toReplace );
  }

}
