/*
 * Creates an index through the default command and, for unique indexes, also produces an
 * OracleAlterTableSetUniqueCommand that adds a UNIQUE constraint. Uniqueness is decided from the
 * first dataset and kept for the life of the instance. The first unique dataset creates and
 * returns the sub-command; later datasets are forwarded to it.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Command to create a new index, based on the default implementation {@link DefaultCreateIndexCommand}
 *
 * <pre>CREATE INDEX name ON table (columnnname,columnname)</pre>
 */
public class OracleCreateIndexCommand extends DefaultCreateIndexCommand {

    private DatabaseInfos dbInfo;

    private OracleAlterTableSetUniqueCommand subCommand;
    private Node tableName;
    private Boolean isUnique;

    public OracleCreateIndexCommand( DatabaseInfos dbInfo, Node tableName ) {
        super( dbInfo, tableName );
        this.dbInfo = dbInfo;
        this.tableName = tableName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // The parent's returned list is discarded.
        super.addDataset( element, action );
        // Only the non_unique value "true" makes the index non-unique; "false", any other value or
        // a missing key all mean unique.
        if( this.isUnique == null ) {
            AttributeMap<String> attributes = element.getAttributeMap();
            if( attributes.containsKey( INDEX_PARAM.non_unique ) ) {
                if( "true".equals( attributes.get( INDEX_PARAM.non_unique ) ) ) {
                    this.isUnique = Boolean.FALSE;
                } else {
                    this.isUnique = Boolean.TRUE;
                }
            } else {
                this.isUnique = Boolean.TRUE;
            }
        }
        if( !this.isUnique ) {
            return null;
        }
        if( this.subCommand == null ) {
            this.subCommand = new OracleAlterTableSetUniqueCommand( dbInfo, tableName );
            // The new sub-command is returned as a list so the caller can schedule it. Later
            // datasets go into the same sub-command and return null.
            return IComposedCommand.createCommandList( subCommand, element, action );
        }
        subCommand.addDataset( element, action );
        return null;
    }

}
