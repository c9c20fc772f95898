/*
 * Builds an Oracle statement of the form ALTER TABLE table ADD [CONSTRAINT name] PRIMARY KEY (...)
 * by overriding pieces of the inherited create-index output. The prefix names the table, the name
 * part adds the keyword and the optional constraint name, and the table-target part is left empty
 * because the table already appears in the prefix.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * Command to add an index that is an Oracle Primary Key to a table.
 * <pre>CONSTRAINT "PK_name" PRIMARY KEY ("column1","column2");</pre>
 */
public class OracleAddPrimaryCommand extends DefaultCreateIndexCommand {

    private Node tableName;
    private DatabaseInfos dbInfo;

    public OracleAddPrimaryCommand( DatabaseInfos dbInfo, Node tableName ) {
        super( dbInfo, tableName );
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printCreatePrefix( Node element, StringBuilder b ) {
        // The table is written with its source name, so the statement targets the table as it
        // exists in the database.
        b.append( "ALTER TABLE " ).append( ( (ISchemaNode)tableName ).getSourceName( dbInfo ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printName( Node element, StringBuilder b ) {
        b.append( " ADD " );
        // Without an index_name parameter the constraint clause is skipped and only ADD PRIMARY
        // KEY is written.
        String name = element.getParameter( INDEX_PARAM.index_name.name() );
        if( name != null ) {
            b.append( "CONSTRAINT " );
            // The name goes through checkIndexName before it is quoted.
            b.append( dbInfo.getQuote( dbInfo.checkIndexName( name ) ) );
            b.append( " " );
        }
        b.append( "PRIMARY KEY " );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printTableTarget( Node element, StringBuilder b ) {
    }

    /**
     * Add the command, if the index has a PRIMARY Key
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // Only index nodes named PRIMARY are accepted, in any letter case; for example "primary"
        // passes and "PK_ORDERS" does not. The action argument is not checked.
        if( element.getName() == TAG.index && "PRIMARY".equalsIgnoreCase(element.getAttributeMap().get(INDEX_PARAM.index_name)) ) {
            return true;
        }
        return false;
    }



}
