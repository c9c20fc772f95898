package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A class to calculate a model diff object between two models<br>
 * <br>
 * Returns a new model with all the differenes between two models.<br>
 * <br>
 * The generic diff is a diff which is empty if there is no difference; if there is any difference, it contains some parameters
 * 
 *
 */
public class Diff
{
  /**
   * the new value code if a column/table was removed
   */
  public static final String REMOVED  = "#removed#";

  private Node               root;
  private Node               sourceModel;
  private Node               targetModel;
  private String             targetDBMS   = null;

  private final DatabaseInfos sourceInfos;
  private final DatabaseInfos targetInfos;
  private final IModelComparator comparator;
  
  
  /**
   * Calculate a new diff model between source and target
   * 
   *
   * @param source the source model
   * @param target the target model
   */
  public Diff( Node source, Node target )
  {
    // This delegates to the five-argument constructor, so the comparator is a DiffComparator with
    // no database infos.
    this( source, target, null, null, null );
  }
  
  /**
   * Calculate a new diff model between source and target<br>
   * <br>
   * The parameter sourceInfos and targetInfos is only for the DiffComparator. For generic comparators it should be null<br>
   * 
   * <br>
   * Diff has several possibilities to get a valid target model: <br>
   * target dbupdater and source dbupdater: use targetDBMS<br>
   * target dbupdater and source database: find the first database that matches sourceInfos; naive
   * <code>Diff.findDatabaseByType(source, sourceInfos)</code><br>
   * target database and source database: use this<code>Diff.findDatabaseByType(source, sourceInfos)</code><br>
   * target database and source dbupdater: search the target dbupdater for the same type than the source node; naive
   * <code>Diff.findDatabaseByType(source, sourceInfos)</code>
   * <br>
   * <br>
   * Failure cases:<br>
   * target == null leads into an IllegalArgumentException
   * 
   *
   * @param source the source model: might be Node or a {@link ISchemaNode}
   * @param target the target model
   * @param sourceInfos the informations about the source database, may be null
   * @param targetInfos the informations about the target database
   * @param targetDBMS the database product name of target
   * @param comparator a comparator implementation to merge or split to model nodes into a diff node
   */
  public Diff( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos, String targetDBMS, IModelComparator comparator )
  {
    this.sourceInfos = sourceInfos;
    this.targetInfos = targetInfos;
    if( target == null )
    {
      throw new IllegalArgumentException( "Cannot start a database diff without a target state!" );
    }
    sourceModel = source;
    targetModel = target;
    this.targetDBMS = targetDBMS;
    this.comparator = comparator;
  }
  public Diff( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos, String targetDBMS )
  {
    this(source, target, sourceInfos, targetInfos, targetDBMS, new DiffComparator());
  }
  /**
   * Perform the diff operation on the provided models<br>
   * If one of the provided node elements is a dbupdater file, it will be searched for a valid database node element that matches the target
   * constraint.
   * 
   *
   * @return a new model with all the differences
   */
  public Node run()
  {
    // prepare returns true when the result is already fixed. Otherwise it narrows source and
    // target to database nodes for the comparator.
    if( prepare() )
    {
      return root;
    }
    return comparator.compare(sourceModel, targetModel, sourceInfos, targetInfos);
  }


  private boolean prepare()
  {
    if( targetModel == null )
    {
      root = sourceModel.createEmptyClone();
      return true;
    }
    NodeFactory.TAG tName = targetModel.getName();
    if( tName != NodeFactory.TAG.database && tName != NodeFactory.TAG.dbupdater )
    {
      throw new IllegalArgumentException( "The diff operation requires a dbupdater- or a database-element as diff root" );
    }
    // With no source, the diff is the whole target database, copied with replicate(0). That is the
    // same form DiffComparator uses for nodes found only in the target.
    if( sourceModel == null )
    {
      Node newTarget = targetModel;
      if( tName != NodeFactory.TAG.database )
      {
        // A dbupdater target is searched first by the targetDBMS key value. If that fails, the
        // first child whose productname maps to the connection type of targetInfos is used.
        newTarget = targetModel.findChildMatching( targetDBMS, NodeFactory.TAG.database );
        if( newTarget == null )
        {
          newTarget = findDatabaseByType( targetModel, targetInfos );
        }
        if( newTarget == null )
        {
          throw new IllegalArgumentException( "The diff operation could not find a valid target state" );
        }
      }
      root = newTarget.replicate( 0 );
      return true;
    }
    NodeFactory.TAG sName = sourceModel.getName();
    if( sName != NodeFactory.TAG.database && sName != NodeFactory.TAG.dbupdater )
    {
      throw new IllegalArgumentException( "The diff operation requires a dbupdater- or a database-element as diff root" );
    }

    if( sName == NodeFactory.TAG.dbupdater )
    { //source is a dbupdater contents
      // The source database is looked up by the target DBMS name first. Only then is it looked up
      // by the connection type of sourceInfos.
      Node newSource = sourceModel.findChildMatching( targetDBMS, NodeFactory.TAG.database );
      if( newSource == null )
      {
        newSource = findDatabaseByType( sourceModel, sourceInfos );
      }
      if( newSource == null )
      {
        throw new IllegalArgumentException( "The diff operation could not find a valid source state" );
      }
      sourceModel = newSource;
    }

    // The first key parameter of the database node holds its DBMS name.
    String databaseKey = sourceModel.getKeyParamNames()[0];
    String sourceDBMS = sourceModel.getParameter( databaseKey );
    if( tName == NodeFactory.TAG.dbupdater )
    {
      // An explicit targetDBMS overrides the source's own DBMS name. The source name is used only
      // when targetDBMS is null.
      if( sourceDBMS == null || targetDBMS != null )
      {
        sourceDBMS = targetDBMS;
      }
      Node newTarget = targetModel.findChildMatching( sourceDBMS, NodeFactory.TAG.database );
      if( newTarget == null )
      {
        newTarget = findDatabaseByType( targetModel, targetInfos );
      }
      if( newTarget == null )
      {
        throw new IllegalArgumentException( "The diff operation could not find a valid target state" );
      }
      targetModel = newTarget;
    }
    else if( tName != NodeFactory.TAG.database && DatabaseInfoFactory.getDatabaseType( sourceDBMS ) != DatabaseInfoFactory.getDatabaseType( targetModel.getParameter( databaseKey ) ) )
    { //the target model is not compatible to the source model
      throw new IllegalArgumentException( "There is no valid target model for the DBMS type '" + sourceDBMS + "'" );
    }
    return false; //the comparator has to run
  }

  /**
   * 
   * @param rootNode a root database element in a Database-XML (maybe extended by more databases)
   * @param dbInfos the database infos for the target database
   * @return null or the <code>Node</code> which is the first match with the provided target
   */
  public static Node findDatabaseByType( Node rootNode, DatabaseInfos dbInfos )
  {
    // Returns null when either argument is null or when no connection is available.
    if( rootNode == null || dbInfos == null )
    {
      return null;
    }
    Connection connection = dbInfos.getDBConnection().getConnection();
    if( connection == null )
    {
      return null;
    }
    try
    {
      // The type comes from the live connection, and an SQLException counts as no match.
      int type = DatabaseInfoFactory.getDatabaseType( connection );
      // The first child in getAllChildren order whose productname maps to the same type wins.
      // Children without productname are skipped.
      for( Node dbNode : rootNode.getAllChildren() )
      {
        String name = dbNode.getParameter( "productname" );
        if( name != null )
        {
          int nodeType = DatabaseInfoFactory.getDatabaseType( name );
          if( nodeType == type )
          {
            return dbNode;
          }
        }
      }
    }
    catch( SQLException e )
    {
      // database type not determinable
    }
    return null;
  }

}
