/*
 * Collects the rows of one index, one node per indexed column, and turns them into a single CREATE
 * INDEX statement run in the add-indices phase. The first node passed to addDataset fixes the
 * index name. After that, accepts only takes nodes with that name, so the further columns of the
 * same index join this command. getSqlStatement sorts the collected columns by ordinal position
 * and builds the statement through printCreatePrefix, printName and printTableTarget, which
 * subclasses override to produce other forms such as a primary-key clause.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This create a table index.
 *
 *
 */
public class DefaultCreateIndexCommand implements IComposedCommand {

    private DatabaseInfos dbInfo;

    /**
     * Table node used for the ON clause. The primary-key subclass passes null and overrides
     * printTableTarget, so the cast there is not reached for it.
     */
    private Node tableName;

    /**
     * Null until the first addDataset call.
     */
    private String indexName = null;

    private List<Node> indexColumns = new ArrayList<Node>();

    /**
     * A missing ordinal position counts as 0. For example, nodes at positions 2 and 1 sort the one
     * at position 1 first.
     */
    private static final Comparator<Node> INDEXSORTER = new Comparator<Node>() {
        @Override
        public int compare( Node o1, Node o2 ) {
            int o1Pos = 0;
            int o2Pos = 0;
            if( o1 != null && o1.getAttributeMap().containsKey( IDatabaseInfos.INDEX_PARAM.ordinal_position ) ) {
                o1Pos = Integer.parseInt( o1.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.ordinal_position ) );
            }
            if( o2 != null && o2.getAttributeMap().containsKey( IDatabaseInfos.INDEX_PARAM.ordinal_position ) ) {
                o2Pos = Integer.parseInt( o2.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.ordinal_position ) );
            }
            return o1Pos - o2Pos;
        }
    };

    /**
     * constructor
     *
     * @param dbInfo target db
     * @param tableNode table
     */
    public DefaultCreateIndexCommand( DatabaseInfos dbInfo, Node tableNode ) {
        this.dbInfo = dbInfo;
        this.tableName = tableNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // Only the first node's name is kept.
        if( indexName == null ) {
            indexName = element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name );
        }
        indexColumns.add( element );
        // No additional commands for this index
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        /* execute statement */
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     *
     * Creates the prefix of the CREATE INDEX command to the {@link StringBuilder}.
     *
     * @param element table index node
     * @param b string builder
     */
    public void printCreatePrefix( Node element, StringBuilder b ) {
        b.append( "CREATE " );
        AttributeMap<String> attributes = element.getAttributeMap();
        // UNIQUE unless non_unique is exactly "true", so a missing flag also gives a unique index.
        if( !attributes.containsKey( IDatabaseInfos.INDEX_PARAM.non_unique )
                || !"true".equals( attributes.get( IDatabaseInfos.INDEX_PARAM.non_unique ) ) ) {
            b.append( "UNIQUE " );
        }
        b.append( "INDEX " );
    }

    /**
     * Append name of the index
     *
     * @param element table index node
     * @param b string builder
     */
    public void printName( Node element, StringBuilder b ) {
        try {
            String indexName = dbInfo.getQuoteIdentiferIfNeeded(
                    element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name ) );
            indexName = dbInfo.checkIndexName( indexName );
            b.append( indexName ).append( " " );
        } catch( SQLException e ) {
            // Quoting errors surface as unchecked exceptions because this method does not declare
            // SQLException.
            throw new IllegalStateException( e );
        }
    }

    /**
     * Append the ON clause with the name of the table.
     *
     * @param element table index node
     * @param b string builder
     */
    public void printTableTarget( Node element, StringBuilder b ) {
        // No space is appended, so the column list opens directly after the table name.
        b.append( "ON " ).append( ( (ISchemaNode) this.tableName ).getName( this.dbInfo ) ).append( "" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        // If no columns were collected, there is no statement.
        if( indexColumns.size() == 0 ) {
            return null;
        }
        Node element = indexColumns.get( 0 );
        AttributeMap<String> attributes = element.getAttributeMap();
        // Only the first node is checked for a name and a column.
        if( !attributes.containsKey( IDatabaseInfos.INDEX_PARAM.index_name ) ) {
            throw new IllegalStateException( "Cannot create an unnamed index in table '" + tableName + "'" );
        }
        if( !attributes.containsKey( IDatabaseInfos.INDEX_PARAM.column_name ) ) {
            throw new IllegalStateException(
                    "Cannot create a table index in table '" + tableName + "' without a column to index" );
        }
        StringBuilder b = new StringBuilder();
        printCreatePrefix( element, b );
        printName( element, b );
        printTableTarget( element, b );
        // Example: on table T, index IDX with column A at position 2 and B at position 1 gives
        // "CREATE UNIQUE INDEX IDX ON T(B,A)" when no quoting is needed.
        Collections.sort( indexColumns, INDEXSORTER );
        b.append( '(' );
        for( Node column : indexColumns ) {
            try {
                String columnName = dbInfo.getQuoteIdentiferIfNeeded(
                        column.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.column_name ) );
                b.append( columnName ).append( "," );
            } catch( SQLException e ) {
                throw new IllegalStateException( e );
            }
        }
        // Removes the comma after the last column; the list cannot be empty here.
        b.deleteCharAt( b.length() - 1 );
        b.append( ")" );
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        if( element.getName() == NodeFactory.TAG.index ) {
            String elementIndexName = element.getAttributeMap().get( IDatabaseInfos.INDEX_PARAM.index_name );
            // With no name set yet, any index node is accepted. Once a name is set, a node with a
            // null name is rejected.
            if( indexName == null || indexName.equals( elementIndexName ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.addindices;
    }

}
