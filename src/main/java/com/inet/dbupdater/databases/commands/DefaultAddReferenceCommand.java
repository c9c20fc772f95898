/*
 * Builds and runs one "ALTER TABLE <table> ADD CONSTRAINT <fk> FOREIGN KEY (<col>) REFERENCES
 * <table> (<col>)" statement, followed by optional ON DELETE and ON UPDATE directives. accepts
 * takes a create action on a reference node only while no statement is stored. addDataset then
 * validates the node, builds the whole statement and records the referenced table name for
 * getRefName. execute and getSqlStatement both return that stored statement, so addDataset must
 * run first; the command belongs to the addreferences phase.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

public class DefaultAddReferenceCommand implements ITableCommand
{

    private DatabaseInfos dbInfo;

    private final Node name;

    /**
     * Complete statement; null until addDataset succeeds, and while it is set accepts takes no
     * more references.
     */
    private String reference;

    private final String prefix;

    /**
     * Schema-prefixed, quoted name of the referenced table, set by addDataset; null before that.
     */
    private String refName;

    private static Logger LOGGER = LogManager.getLogger( "DB Updater" );

    public DefaultAddReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node name )
    {
        this.name = name;
        this.dbInfo = dbInfo;
        // Computed once; the cast requires the node to implement ISchemaNode.
        this.prefix = "ALTER TABLE " + ((ISchemaNode)name).getSourceName( dbInfo );
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        return reference;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        if( action == ICommandFactory.COMMAND_TYPE.create && element != null && element.getName() == NodeFactory.TAG.reference && reference == null )
        {
            return true;
        }
        return false;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.addreferences;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        // Used only in the error messages below.
        String tabName = ((ISchemaNode)name).getSourceName(dbInfo);
        // All four attributes are checked before building, so a missing one throws SQLException
        // and leaves reference null.
        if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.fk_name ) )
        {
            throw new SQLException( "Cannot create an unnamed reference in table " + tabName );
        }
        if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name ) )
        {
            throw new SQLException( "Cannot create an reference without a column in table " + tabName );
        }
        if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name ) )
        {
            throw new SQLException( "Cannot create an reference wihtout a referenced column in table " + tabName );
        }
        if( !attributes.containsKey( IDatabaseInfos.REFERENCE_PARAM.pktable_name ) )
        {
            throw new SQLException( "Cannot create an reference without a referenced table in table " + tabName );
        }
        StringBuilder b = new StringBuilder();
        b.append( prefix );
        // Constraint and column names always pass through getQuote, not through
        // getQuoteIdentiferIfNeeded.
        b.append( " ADD CONSTRAINT " ).append( dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.fk_name ) ) );
        b.append( " FOREIGN KEY (" ).append( dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name ) ) );
        // The referenced table is addressed with the schema prefix of the referencing table.
        refName = (dbInfo.getSchemaPrefix( name )
                + dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.pktable_name ) ) );
        b.append( ") REFERENCES " ).append( refName );
        b.append( " (" ).append( dbInfo.getQuote( attributes.get( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name ) ) );
        b.append( ")" );
        // Appended right after the closing parenthesis; empty when neither directive is defined.
        b.append( getOnDeleteOnUpdate( element ) );
        reference = b.toString();
        return null;
    }

    /**
     * @return the ON DELETE and ON UPDATE directives of the reference
     */
    public String getOnDeleteOnUpdate( Node referenceElement )
    {
        StringBuilder b = new StringBuilder();
        // The value is lower-cased and matched to a NodeReference.onChange constant name; null
        // becomes "", which valueOf rejects. An unknown value is only logged, so the statement is
        // still built, just without that directive.
        if( referenceElement.isDefined( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() ) )
        {
            String onDelete = referenceElement.getParameter( IDatabaseInfos.REFERENCE_PARAM.ondelete.name() );
            try
            {
                NodeReference.onChange action = NodeReference.onChange
                        .valueOf( onDelete != null ? onDelete.toLowerCase() : "" );
                // Nothing separates the directives here, so any blank between them must come from
                // getOnChangeDirective.
                b.append( dbInfo.getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM.ondelete, action ) );
            }
            catch( IllegalArgumentException e )
            {
                LOGGER.error( "Unknown reference 'onDelete' directive: " + onDelete );
            }
        }
        if( referenceElement.isDefined( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() ) )
        {
            String onUpdate = referenceElement.getParameter( IDatabaseInfos.REFERENCE_PARAM.onupdate.name() );
            try
            {
                NodeReference.onChange action = NodeReference.onChange
                        .valueOf( onUpdate != null ? onUpdate.toLowerCase() : "" );
                b.append( dbInfo.getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM.onupdate, action ) );
            }
            catch( IllegalArgumentException e )
            {
                LOGGER.error( "Unknown reference 'onUpdate' directive: " + onUpdate );
            }
        }
        return b.toString();
    }

    /**
     * Null until addDataset has built a statement.
     */
    public String getRefName()
    {
        return refName;
    }
}
