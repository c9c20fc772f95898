/*
 * Writes a primary-key clause with an optional named constraint and an optional clustering
 * keyword. The name and table-target hooks of DefaultCreateIndexCommand are blanked, so those
 * parts add nothing to the statement. accepts matches index nodes named "PRIMARY".
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeIndex;

import java.sql.SQLException;

public class MSSQLCreatePrimaryIndexCommand extends DefaultCreateIndexCommand
{
    private DatabaseInfos dbInfos;

    /**
     * Ein Objekt das einen Primary Index anlegen kann.
     * 
     * @param dbInfos DatabaseInfos
     */
    public MSSQLCreatePrimaryIndexCommand( DatabaseInfos dbInfos )
    {
        // The base class receives no table node, and the table-target hook below writes nothing.
        super( dbInfos, null );
        this.dbInfos = dbInfos;
    }

    @Override
    public int execute() throws SQLException
    {
        return super.execute();
    }

    @Override
    public void printCreatePrefix( Node element, StringBuilder b )
    {
        // The constraint name is optional. It is quoted and then passed through checkIndexName.
        // Without index_name only "PRIMARY KEY " is written. For example, index_name PK_X with
        // type tableIndexOther gives "CONSTRAINT <checked quoted PK_X> PRIMARY KEY NONCLUSTERED ".
        String constrainName = element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
        if( constrainName != null )
        {
            b.append( "CONSTRAINT " );
            b.append( dbInfos.checkIndexName( dbInfos.getQuote( constrainName ) ) );
            b.append( " " );
        }
        b.append( "PRIMARY KEY " );
        AttributeMap<String> map = element.getAttributeMap();
        // Clustering follows the same mapping as MSSQLCreateIndexCommand, and unknown type names
        // are ignored through the catch.
        if( map.containsKey( IDatabaseInfos.INDEX_PARAM.type ) )
        {
            // entweder 'clustered' 'heap' oder 'other'
            String type = map.get( IDatabaseInfos.INDEX_PARAM.type );
            try
            {
                NodeIndex.TYPE typeEnum = Enum.valueOf( NodeIndex.TYPE.class, type );
                switch( typeEnum )
                {
                    case tableIndexClustered:
                        b.append( "CLUSTERED " );
                        break;
                    case tableIndexOther:
                        b.append( "NONCLUSTERED " );
                        break;
                    default:
                        break;
                }
            }
            catch( Throwable t )
            {
                // ignore type - not supported
            }
        }
    }

    /**
     * The constraint name is already written in the prefix, so no index name is printed here.
     */
    @Override
    public void printName( Node element, StringBuilder b )
    {
        // NOP
    }

    /**
     * No table target is written for this clause.
     */
    @Override
    public void printTableTarget( Node element, StringBuilder b )
    {
        // NOP
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // This matches index nodes whose index_name is "PRIMARY" in any case, whatever the action.
        // A null index_name gives false.
        if( element.getName() == NodeFactory.TAG.index && "PRIMARY".equalsIgnoreCase( element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) ) )
        {
            return true;
        }
        return false;
    }
}
