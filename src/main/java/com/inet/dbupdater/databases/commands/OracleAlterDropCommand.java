/*
 * Extends the default drop command so that dropping a unique, non-primary index on Oracle yields
 * two statements: ALTER TABLE ... DROP CONSTRAINT, then DROP INDEX. addDataset always delegates to
 * the parent first. The extra commands are returned only on the path where the parent has no
 * statement yet, only for an index node with a diff source.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Oracle we need to FIRST drop the constraint for a index and then the index itself.
 */
public class OracleAlterDropCommand extends DefaultAlterDropCommand {

    private DatabaseInfos dbInfo;

    private Node tableName;
    private DefaultCommandSyntax syntax;

    protected OracleAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        super( dbInfo, syntax, tableName );
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        this.tableName = tableName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // When the parent already yields a statement, its own result is returned unchanged.
        if( this.getSqlStatement() != null ) {
            return super.addDataset( element, action );
        }
        // The parent's result is discarded on this path.
        super.addDataset( element, action );
        if( element.getName() != TAG.index || element.getDiffSource() == null ) {
            return null;
        }
        // A diff source with non_unique "false" marks a unique index. Nodes flagged isprimarykey
        // "true" are excluded.
        if( "false".equals( element.getDiffSource().getParameter( INDEX_PARAM.non_unique.name() ) ) && !"true".equals( element.getParameter( "isprimarykey" ) ) ) {
            // is Unique Constrain -> Get constrain name...
            String tabName = ( (ISchemaNode)tableName ).getSourceName( dbInfo );
            String name = element.getParameter( INDEX_PARAM.index_name.name() );
            String dropIndexSQL = "";
            // With OracleCommandSyntax this is false, so no ALTER TABLE prefix is added.
            if( syntax.useTableNameOnDropIndex() ) {
                dropIndexSQL = "ALTER TABLE " + tabName + " ";
            }
            // The index is qualified with the quoted current schema when one is set.
            dropIndexSQL += "DROP INDEX " + ( dbInfo.getCurrentSchema() != null ? dbInfo.getQuote( dbInfo.getCurrentSchema() ) + "." : "" ) + dbInfo.getQuote( name );
            List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
            String dropConstrainSQL = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + name;
            // The constraint drop is added before the index drop; both run at dropreferences.
            commands.add( new DefaultSimpleCommand( dropConstrainSQL, dbInfo, true, TIME.dropreferences, false ) );
            commands.add( new DefaultSimpleCommand( dropIndexSQL, dbInfo, true, TIME.dropreferences, true ) );
            return commands;
        }
        return null;
    }

}
