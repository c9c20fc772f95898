/*
 * Applies three rewrites to each node before the base replaceNode. A primary-key index gets the
 * index name "PRIMARY". A reference whose on-delete or on-update action is missing or "restrict"
 * gets "noaction". A column under a function node gets its type name lower-cased.
 */
package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;

/**
 * MySQL specific patches.
 */
public class MySQLModelPatcher extends ModelPatcherBase {

  @Override
  public Node replaceNode( Node toReplace ) {
    // Only the exact lower-case string "true" marks a primary key.
    if( toReplace != null && toReplace.getName() == NodeFactory.TAG.index
        && "true".equals( toReplace.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() ) ) ) {
      toReplace.readParameter( IDatabaseInfos.INDEX_PARAM.index_name.name(), "PRIMARY" );
    }

    if( toReplace != null && toReplace.getName() == NodeFactory.TAG.reference ) {

      // Unlike the check for "restrict", an undefined action is filled in too, so every reference
      // leaves with both actions set.
      if( !toReplace.isDefined( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() )
          || NodeReference.onChange.restrict.name().equalsIgnoreCase(
              toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name(), NodeReference.onChange.noaction.name() );
      }
      if( !toReplace.isDefined( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() )
          || NodeReference.onChange.restrict.name().equalsIgnoreCase(
              toReplace.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) ) ) {
        toReplace.readParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name(), NodeReference.onChange.noaction.name() );
      }
    }

    // The parent is checked for null first, because a top-level node has none and
    // getParent().getName() would otherwise throw.
    if( toReplace != null && toReplace.getParent() != null
        && toReplace.getParent().getName() == NodeFactory.TAG.function && toReplace.getName() == NodeFactory.TAG.column
        && toReplace.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ) != null ) {
      // type names of function columns are kept in lower case
      toReplace.readParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name(),
          toReplace.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ).toLowerCase() );
    }
    return super.replaceNode( toReplace );
  }

}
