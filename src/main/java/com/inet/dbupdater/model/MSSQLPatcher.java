/*
 * Adjusts the source tree in place toward the target instead of building a separate diff, and
 * returns the same source node; the database infos are ignored. Same-tag pairs are walked
 * recursively, with children matched by lower-cased key. Column nodes get target values copied
 * over as described below.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.List;
import java.util.Map;

/**
 * <code>MSSQLPatcher</code> implements a comparator to compare two model nodes for a {@link com.inet.dbupdater.databases.MSSQLDatabaseInfos}
 *  
 *
 */
public class MSSQLPatcher implements IModelComparator
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos )
  {
    return compare(source, target);
  }

  private Node compare( Node source, Node target )
  {
    if( source.getName() == target.getName() )
    {
      if( source.getName() == NodeFactory.TAG.column && source.getName() == NodeFactory.TAG.column )
      {
        // Autoincrement is only ever switched on from the target, never off.
        if( "true".equalsIgnoreCase( target.getParameter( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name() ) ) )
        {
          source.readParameter( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name(), "true" );
        }
        String type = target.getParameter( IDatabaseInfos.COLUMN_PARAM.data_type.name() );
        // Matches only whole negative integer strings: "-5" copies every target attribute onto the
        // source, but "5" or "-5a" does not.
        if( type != null && type.matches( "-\\d+" ) )
        {
          for( Map.Entry<Object, String> set : target.getAttributeMap().entrySet() )
          {
            source.readParameter( set.getKey().toString(), set.getValue() );
          }
        }
        String defaultValue = source.getParameter( IDatabaseInfos.COLUMN_PARAM.column_def.name() );
        // An Oracle-style SYSDATE default is rewritten to the SQL Server getdate() form.
        if( defaultValue != null && "SYSDATE".equalsIgnoreCase( defaultValue ) )
        {
          source.readParameter( IDatabaseInfos.COLUMN_PARAM.column_def.name(), "getdate()" );
        }
      }
      List<? extends Node> children = source.getAllChildren();
      if( children != null )
      {
        for( Node child : children )
        {
          Node tChild = target.findChildMatching( child.getKeyValueLowerCase(), child.getName() );
          // Source children without a target match are left unchanged.
          if( tChild != null )
          {
            compare( child, tChild );
          }
        }
      }
    }
    return source;
  }

}
