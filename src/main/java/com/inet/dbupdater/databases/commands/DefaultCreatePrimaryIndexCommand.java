package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;

/**
 * This create a table primary.
 *
 *
 */
public class DefaultCreatePrimaryIndexCommand extends DefaultCreateIndexCommand {

    private DatabaseInfos dbInfos;

    /**
     * constructor
     *
     * @param dbInfos target db
     */
    public DefaultCreatePrimaryIndexCommand( DatabaseInfos dbInfos ) {
        // No table node is passed; the empty print hooks below keep the null table from being
        // used.
        super( dbInfos, null );
        this.dbInfos = dbInfos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        return super.execute();
    }

    /**
     * @param element table index node
     * @param b string builder
     */
    @Override
    public void printCreatePrefix( Node element, StringBuilder b ) {
        // The constraint name is written in the prefix, which is why printName writes nothing.
        String name = element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
        if( name != null ) {
            b.append( "CONSTRAINT " );
            b.append( dbInfos.checkIndexName( dbInfos.getQuote( name ) ) );
            b.append( " " );
        }
        b.append( "PRIMARY KEY " );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printName( Node element, StringBuilder b ) {
        // we use the prior created name
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printTableTarget( Node element, StringBuilder b ) {
        // primary keys are always directly appended to the table
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // The match on PRIMARY ignores case, unlike the factory check.
        if( element.getName() == NodeFactory.TAG.index
                && "PRIMARY".equalsIgnoreCase( element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) ) ) {
            return true;
        }
        return false;
    }

}
