package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Interface to compare two model nodes
 *
 */

public interface IModelComparator {

  /**
   * DiffComparator returns null when nothing differs, while MSSQLPatcher returns the adjusted
   * source.
   */
  public Node compare(Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos);
}
