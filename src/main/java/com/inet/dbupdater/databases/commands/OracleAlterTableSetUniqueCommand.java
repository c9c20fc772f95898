/*
 * Turns the inherited create-index output into ALTER TABLE table ADD CONSTRAINT name UNIQUE. The
 * prefix is reduced to ALTER TABLE and the name part is suppressed. The table, the constraint name
 * and UNIQUE are all written in the table-target part. OracleCreateIndexCommand creates it for
 * unique indexes.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * Adds a UNIQUE constraint to a table with ALTER TABLE ... ADD CONSTRAINT.
 */
public class OracleAlterTableSetUniqueCommand extends DefaultCreateIndexCommand {

    private DatabaseInfos dbInfo;
    private Node tableName;

    public OracleAlterTableSetUniqueCommand( DatabaseInfos dbInfo, Node tableName ) {
        super( dbInfo, tableName );
        this.dbInfo = dbInfo;
        this.tableName = tableName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printName( Node element, StringBuilder b ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printTableTarget( Node element, StringBuilder b ) {
        // The table is written with getName rather than the source name used by the other Oracle
        // commands.
        b.append( ( (ISchemaNode)tableName ).getName( dbInfo ) ).append( " ADD CONSTRAINT " );
        String indexName;
        try {
            // The index name is quoted only if needed and then checked. Because this override
            // cannot throw checked exceptions, a SQLException is rethrown as
            // IllegalStateException.
            indexName = dbInfo.getQuoteIdentiferIfNeeded( element.getAttributeMap().get( INDEX_PARAM.index_name ) );
            indexName = dbInfo.checkIndexName( indexName );
            b.append( indexName );
        } catch( SQLException e ) {
            throw new IllegalStateException( e );
        }
        b.append( " UNIQUE" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printCreatePrefix( Node element, StringBuilder b ) {
        b.append( "ALTER TABLE " );
    }

}
