/*
 * Builds "ALTER TABLE <table> ADD [CONSTRAINT <name>] PRIMARY KEY " by filling the prefix and name
 * hooks of DefaultCreateIndexCommand and blanking its table target. accepts matches index nodes
 * named "PRIMARY" in any case.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

public class MySQLAddPrimaryCommand extends DefaultCreateIndexCommand
{
    private Node tableName;

    private IDatabaseInfos dbInfo;

    /**
     * Fügt einer bestehenden Tabelle einen Primärschlüssel hinzu.
     */
    public MySQLAddPrimaryCommand( DatabaseInfos dbInfo, Node tableName )
    {
        super( dbInfo, tableName );
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public void printCreatePrefix( Node element, StringBuilder b )
    {
        // The table node from the constructor must implement ISchemaNode for this cast to succeed.
        b.append( "ALTER TABLE " ).append( ((ISchemaNode)tableName).getSourceName(dbInfo) );
    }

    @Override
    public void printName( Node element, StringBuilder b )
    {
        b.append( " ADD " );
        // optionaler constrainName
        String name = element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
        // A null name or the exact name "PRIMARY" adds no constraint clause. For example,
        // index_name PK_orders gives " ADD CONSTRAINT <quoted PK_orders> PRIMARY KEY ", and
        // "PRIMARY" gives " ADD PRIMARY KEY ".
        if( name != null && !"PRIMARY".equals( name ) )
        {
            b.append( "CONSTRAINT " );
            b.append( dbInfo.getQuote( name ) );
            b.append( " " );
        }
        b.append( "PRIMARY KEY " );
    }

    @Override
    public void printTableTarget( Node element, StringBuilder b )
    {
        // NOP
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // Any action is accepted. A null index_name gives false.
        if( element.getName() == NodeFactory.TAG.index
            && "PRIMARY".equalsIgnoreCase( element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) ) )
        {
            return true;
        }
        return false;
    }

}
