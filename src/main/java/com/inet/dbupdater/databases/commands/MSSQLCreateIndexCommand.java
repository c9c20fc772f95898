/*
 * Writes the MSSQL start of a CREATE INDEX statement, taking uniqueness and clustering from the
 * index node's attributes. The rest of the statement is left to DefaultCreateIndexCommand. For
 * example, a unique index of type tableIndexClustered gets "CREATE UNIQUE CLUSTERED INDEX ".
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeIndex;

public class MSSQLCreateIndexCommand extends DefaultCreateIndexCommand
{

    /**
     * Erzeugt einen SQL befehl um einen Index in der DB anzulegen.
     * 
     * @param dbInfo DatabaseInfos
     * @param tableNode Node
     */
    public MSSQLCreateIndexCommand( DatabaseInfos dbInfo, Node tableNode )
    {
        super( dbInfo, tableNode );
    }

    @Override
    public void printCreatePrefix( Node element, StringBuilder b )
    {
        b.append( "CREATE " );
        AttributeMap<String> map = element.getAttributeMap();
        // The index is UNIQUE unless non_unique is exactly "true". A missing value or a value such
        // as "TRUE" yields a unique index.
        if( !map.containsKey( IDatabaseInfos.INDEX_PARAM.non_unique )
            || !"true".equals( map.get( IDatabaseInfos.INDEX_PARAM.non_unique ) ) )
        {
            b.append( "UNIQUE " );
        }

        // type must match a NodeIndex.TYPE constant name exactly. An unknown or null value throws
        // inside valueOf and is swallowed, and so is any other exception, so no clustering keyword
        // is written. Constants other than the two handled ones also write nothing.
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
        b.append( "INDEX " );
    }
}
