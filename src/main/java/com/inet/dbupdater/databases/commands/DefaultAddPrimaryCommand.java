/*
 * Reuses the index creation of DefaultCreateIndexCommand to produce "ALTER TABLE <table> ADD
 * PRIMARY KEY ..." by overriding the pieces for the statement prefix, the index name and the table
 * target. The table's source name already sits in the prefix, so the table target prints nothing.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

public class DefaultAddPrimaryCommand extends DefaultCreateIndexCommand
{
    private Node tableName;

    private IDatabaseInfos dbInfo;

    public DefaultAddPrimaryCommand( DatabaseInfos dbInfo, Node tableName )
    {
        super( dbInfo, tableName );
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public void printCreatePrefix( Node element, StringBuilder b )
    {
        b.append( "ALTER TABLE " ).append( ((ISchemaNode)tableName).getSourceName(dbInfo) );
    }

    @Override
    public void printName( Node element, StringBuilder b )
    {
        b.append( " ADD PRIMARY KEY " );
    }

    @Override
    public void printTableTarget( Node element, StringBuilder b )
    {
        // already included in the prefix "ALTER TABLE " + tableName
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // Accepts any action, with no create check; only index nodes whose index_name is PRIMARY,
        // in any letter case, qualify. element must not be null.
        if( element.getName() == NodeFactory.TAG.index
                && "PRIMARY".equalsIgnoreCase(
                        element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) ) )
        {
            return true;
        }
        return false;
    }
}
