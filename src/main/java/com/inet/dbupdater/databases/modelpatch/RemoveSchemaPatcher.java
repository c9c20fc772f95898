/*
 * Marks the schema parameter of every node for removal; the base crawl then drops it with
 * dropParameter.
 */
package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Removes the schema parameter from all nodes.
 */
public class RemoveSchemaPatcher extends ModelPatcherBase {

  @Override
  public String replaceParameter( String key, String value, NodeFactory.TAG nodeType, NodeFactory.TAG parentType ) {
    if( IDatabaseInfos.TABLE_PARAM.schema.name().equals( key ) ) {
      // The base compares against "#removed#" by reference, which holds because identical string
      // literals are the same interned object.
      return "#removed#";
    }
    return value;
  }
}
