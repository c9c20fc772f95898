package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Writes the primary key as "ALTER TABLE <table> ADD [CONSTRAINT <name>] PRIMARY KEY ..." rather
 * than as CREATE INDEX.
 */
public class MSSQLAddPrimaryCommand extends DefaultCreateIndexCommand {

    private Node tableName;

    private IDatabaseInfos dbInfo;

    public MSSQLAddPrimaryCommand( DatabaseInfos dbInfo, Node tableName ) {
        super( dbInfo, tableName );
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    /**
     * Print Command prefix. (e.g CREATE INDEX)
     *
     * @param element
     * @param b - SQL fragment print this fragment via b.append
     */
    @Override
    public void printCreatePrefix( Node element, StringBuilder b ) {
        b.append( "ALTER TABLE " ).append( ((ISchemaNode)tableName).getSourceName( dbInfo ) );
    }

    /**
     * Print the name of the index to be created
     *
     * @param element
     * @param b - SQL fragment print this fragment via b.append
     */
    @Override
    public void printName( Node element, StringBuilder b ) {
        b.append( " ADD " );
        String name = element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
        // Without an index_name, the CONSTRAINT clause is left out and the server picks the name.
        if( name != null ) {
            b.append( "CONSTRAINT " );
            b.append( dbInfo.getQuote( name ) );
            b.append( " " );
        }
        b.append( "PRIMARY KEY " );
    }

    /**
     * Intentionally empty, because the table is already named in the prefix.
     */
    @Override
    public void printTableTarget( Node element, StringBuilder b ) {
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // This matches any index named PRIMARY, in any letter case, whatever the action. element
        // must not be null.
        if( element.getName() == NodeFactory.TAG.index && "PRIMARY".equalsIgnoreCase( element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) ) ) {
            return true;
        }
        return false;
    }
}
