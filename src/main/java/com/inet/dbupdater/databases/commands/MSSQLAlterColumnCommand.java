/*
 * Builds and runs the MS-SQL statements that change one column of a table. Through addDataset, it
 * also places itself in a list of companion commands that drop the indexes and foreign keys
 * depending on that column beforehand and recreate them afterwards. accepts and addDataset fill a
 * command once, storing the column node and action that getSqlStatement and execute read later.
 * For an ordinary change, getSqlStatement asks the catalog for the column's primary key and
 * default constraint and builds one batch that drops them, alters the column, and adds back the
 * key and any wanted default. Removing the identity property instead rebuilds the whole table
 * through a temporary copy.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DBReader;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.dbupdater.model.NodeTrigger;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation alters the columns of a table for MS-SQL. An existing
 * default constraint of the column is dropped before the column is altered; if
 * dropping it fails, the default is unbound with sp_unbindefault instead.
 * Removing the identity property of a column is done by copying the table.
 */
public class MSSQLAlterColumnCommand extends BaseAlterColumnCommand {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    /**
     * Table node that owns the column: its source name forms the statement prefix, and its plain
     * name is compared in the catalog queries.
     */
    private final Node name;

    /**
     * Every statement fragment starts with this, and it already ends in a space.
     */
    private final String prefix;

    /**
     * Cached batch; it stays null until getSqlStatement builds it, and accepts refuses further
     * datasets once it is set.
     */
    private String statement;
    /**
     * Set together only when a default constraint was found, so execute can swap the DROP
     * CONSTRAINT fragment for an sp_unbindefault call.
     */
    private String origDropDefault, altDropDefault;
    /**
     * Column node and action stored by addDataset; execute and getSqlStatement read them, so
     * addDataset must run first.
     */
    private Node element;
    private COMMAND_TYPE action;
    /**
     * Only passed on to the drop and add-reference commands created in addDataset.
     */
    private DefaultCommandSyntax syntax;


    /**
     * Creates a new instance using the specified syntax for the query.
     * 
     * @param dbInfo the properties of the database this command is created for
     * @param syntax the syntax information for accessing this command
     * @param tableName the table node container for this column
     */
    public MSSQLAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.syntax = syntax;
        this.name = tableName;
        this.dbInfo = dbInfo;
        prefix = "ALTER TABLE " + ((ISchemaNode)name).getSourceName( dbInfo ) + " ";
    }

    @Override
    public int execute() throws SQLException {

        // removing the identity property requires a copy of the table
		String isautoincrement = element
				.getParameter(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
		// Checked before any statement is built, so getSqlStatement is skipped for identity
		// removal. The comparison ignores case, and a null or any other value takes the normal
		// path.
		if (action == COMMAND_TYPE.alter && isautoincrement != null
				&& "false".equalsIgnoreCase(isautoincrement)) {
			removeIdentitiy();
			// The table rebuild reports a fixed count of 1.
			return 1;
		}
        String sqlStatement = getSqlStatement();

        try {
            int executeUpdate = dbInfo.getDBConnection().executeUpdate( sqlStatement );
            return executeUpdate;
        } catch( SQLException sqle ) {

            // A retry is possible only when a default constraint was found; otherwise the original
            // error is rethrown.
            if( origDropDefault == null || altDropDefault == null ) {
                throw sqle;
            }
            // Only the drop-default fragment changes: "ALTER TABLE t DROP CONSTRAINT x; " becomes
            // "EXEC sp_unbindefault 't.col'; ", and the alter, default and key parts of the batch
            // run unchanged.
            sqlStatement = sqlStatement.replace( origDropDefault, altDropDefault );
            // Maps any positive update count to 1 and anything else to -1.
            return dbInfo.getDBConnection().executeUpdate( sqlStatement ) > 0 ? 1 : -1;
        }

    }

    /**
     * Rebuilds the table without identity by moving its rows into a renamed copy, recreating the
     * original, and moving the rows back; each step needs the one before it.
     */
    private void removeIdentitiy() throws SQLException {
        Node sourceNode = element.getParent();

        // copy table to get primary keys and not null but without identity
        NodeFactory root = new NodeFactory();
        Constructor constructor = new Constructor(root);
        // The table's structure is read from the live database rather than the model, so the copy
        // matches what SWITCH TO will move.
        DBReader reader = new DBReader(dbInfo, constructor);
        String tableName = sourceNode.getParameter( IDatabaseInfos.TABLE_PARAM.name.name());
        String tableSchema = sourceNode.getParameter( IDatabaseInfos.TABLE_PARAM.schema.name());
        reader.readTable( null, tableSchema, tableName, null);
        Node currentTable = constructor.getRoot();
        DBConnection connection = dbInfo.getDBConnection();
        // For a table named Orders the temporary table is OrdersTEMP.
        String tableTemp = tableName + "TEMP";
        // The first copy renames its indexes and foreign keys, because the original table still
        // holds the real names.
        createTableCopy(currentTable, tableTemp, true);

        // SWITCH TO moves the rows into the empty copy without the original table being touched by
        // inserts.
        connection.executeUpdate("ALTER TABLE " + dbInfo.getQuoteIdentiferIfNeeded( tableName ) + " SWITCH TO " + dbInfo.getQuoteIdentiferIfNeeded( tableTemp ) );
        // Dropping the original frees its name and constraint names, so the recreation below can
        // reuse them.
        connection.executeUpdate("DROP TABLE " + dbInfo.getQuoteIdentiferIfNeeded(tableName) );

        // Recreated under the original name with the original index and reference names, again
        // without identity.
        createTableCopy(currentTable, tableName, false);

        connection.executeUpdate("ALTER TABLE " + dbInfo.getQuoteIdentiferIfNeeded( tableTemp ) + " SWITCH TO " + dbInfo.getQuoteIdentiferIfNeeded( tableName ) );
        // After the rows have been switched back, the temporary table is empty and is dropped.
        connection.executeUpdate("DROP TABLE " + dbInfo.getQuoteIdentiferIfNeeded(tableTemp) );
    }

    /**
     * Creates a table like currentTable under tableCopyName, with the altered column's identity
     * switched off, then creates its indexes, references and other children.
     */
    private void createTableCopy(Node currentTable, String tableCopyName, boolean renameReferences) throws SQLException {
        Node tableCopy = currentTable.replicate(0);

        ICommandFactory factory = dbInfo.getCommandFactory();

        tableCopy.readParameter(IDatabaseInfos.TABLE_PARAM.name.name(), tableCopyName );

        // here we remove the identity property
        Node columnToModify = tableCopy.findChildMatching(element.getKeyValueOriginalCase(),TAG.column);
        // The column is matched by the altered element's key value, and only this copy's parameter
        // is set to "false".
        columnToModify.readParameter( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name(), "false");

        // first recreate table
        List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
        // The table's create command comes first in the list, so the children created after it can
        // refer to it.
        IComposedCommand tableCommand = factory.getCommand( COMMAND_TYPE.create, TAG.table, TIME.addstructure, tableCopy, tableCopyName);
        commands.add(tableCommand);

        // then the children, with renamed indexes and references if renameReferences
        for( TAG tag : tableCopy.getAllowedChildren() ) {
            List<? extends Node> children = tableCopy.getChildren( tag );
            if( children != null && children.size() > 0 ) {
                for( Node field : children ) {

                    // change the names of constraint to avoid duplicate names
                    if(renameReferences) {
                        if(tag == TAG.index) {
                            String currentName = field.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
                            if(currentName != null) {
                                // For example an index IX_Name becomes IX_NameCOPY.
                                field.readParameter(IDatabaseInfos.INDEX_PARAM.index_name.name(), currentName + "COPY");
                            }
                        }
                        if(tag == TAG.reference) {
                            String currentName = field.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() );
                            if(currentName != null) {
                                field.readParameter(IDatabaseInfos.REFERENCE_PARAM.fk_name.name(), currentName + "COPY");
                            }
                        }
                    }

                    // The table command's addDataset may return extra commands, which are queued
                    // after the commands already in the list.
                    IComposedCommand.addToList( commands, tableCommand.addDataset( field, COMMAND_TYPE.create ) );
                }
            }
        }

        // Runs in list order: table first, then each child's commands in the order the allowed
        // tags were visited.
        for( IComposedCommand command : commands ) {
            command.execute();
        }
    }

    @Override
    public String getSqlStatement() {
        AttributeMap<String> attributes = element.getAttributeMap();
        String sourceTable = ((ISchemaNode)name).getSourceName(  dbInfo );
        String origTableName = ((ISchemaNode)name).getName( dbInfo);
        // This local hides the table field of the same name for the rest of the method.
        String name = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name );
        // The column name is needed by every fragment, so an unnamed column is rejected rather
        // than producing broken SQL.
        if( name == null ) {
            throw new IllegalStateException( "Cannot alter an unnamed column in table '" + sourceTable + "'" );
        }
        // getRecentValue is used for the type, size, default and nullability values, so the
        // statement reflects the current settings.
        String data_type = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.data_type.name());
        String decimal_digits = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.decimal_digits.name());
        String column_size = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.column_size.name());
        String type_name = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.type_name.name());
        String column_def = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.column_def.name());
        String isnotnullable = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isnotnullable.name());

        // colName is unquoted here. The catalog queries below compare against this form, and it
        // is quoted where it is written into a statement.
        String colName = element.getRecentValue (IDatabaseInfos.COLUMN_PARAM.column_name.name());

        // Without a data type nothing is built, and the current value of the field (possibly null)
        // is returned.
        if( data_type != null ) {
            try {
                int iData_Type = 0;
                int iSize = 0;
                int iScale = 0;
                // A missing or non-numeric value leaves its number at 0; for example, a null
                // decimal_digits gives scale 0.
                try {iData_Type = Integer.parseInt (data_type);} catch (Exception e){}
                try {iSize = Integer.parseInt (column_size);} catch (Exception e){}
                try {iScale = Integer.parseInt (decimal_digits);} catch (Exception e){}
                try {iData_Type = Integer.parseInt (data_type);} catch (Exception e){}
                String dataType = dbInfo.getDestDataType(iData_Type,iSize,iScale,type_name,false);

                StringBuilder b = new StringBuilder();

                ResultSet result = null;
                String tempPk = null;
                try {
                    // Finds the primary key constraint that contains this column, matching the
                    // plain table and column names.
                    result = dbInfo.getDBConnection().executeQuery("select pk.CONSTRAINT_NAME as constrName from INFORMATION_SCHEMA.TABLE_CONSTRAINTS pk , INFORMATION_SCHEMA.KEY_COLUMN_USAGE c where pk.TABLE_NAME = '"
							+ origTableName + "' AND c.COLUMN_NAME = '"
							+ colName
							+ "' and CONSTRAINT_TYPE = 'PRIMARY KEY' and c.TABLE_NAME = pk.TABLE_NAME and c.CONSTRAINT_NAME = pk.CONSTRAINT_NAME;");
                    // If several rows come back, the last constraint name wins.
                    while (result != null && result.next()) {
                        tempPk = result.getString( "constrName" );
                    }
                } catch (SQLException sqle) {
                    // A failed lookup is logged and treated as having no key, so the alter is
                    // still attempted.
                    logger.error(sqle);
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }

                // The key is dropped at the start of the batch and re-added at its end around the
                // column change.
                if (tempPk != null) {
 					b.append(prefix + "DROP CONSTRAINT "
							+ dbInfo.getQuote(tempPk) + "; ");
                }

                // Drop default first
                String tempDF = null;
                result = null;
                try {
					// The query on the sys catalog views is tried first; if it throws, the older
					// syscolumns/sysobjects query is tried instead.
					try {

						// First test with the new default constraint view.
						result = dbInfo
								.getDBConnection()
								.executeQuery("select object_name(c.default_object_id) as bound_to_default from sys.columns as c join sys.tables as t on t.object_id = c.object_id join sys.schemas as s on s.schema_id = t.schema_id where c.default_object_id is not null and c.default_object_id is not null AND t.name='"
										+ origTableName
										+ "' AND c.name='"
										+ colName + "';");

					} catch (SQLException sqle) {

						// Legacy default constraint test
						result = dbInfo
								.getDBConnection()
								.executeQuery("select o.name as bound_to_default from syscolumns c inner join sysobjects o on c.cdefault = o.id  where c.cdefault > 0 and object_name(c.id) = '"
										+ origTableName
										+ "' and c.name = '"
										+ colName
										+ "';");

					}

                    // As with the key, the last default name returned is the one kept.
                    while (result != null && result.next()) {
                         tempDF = result.getString("bound_to_default");
                    }

                } catch (SQLException sqle) {
                    logger.error(sqle);
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }

                if (tempDF != null) {
                    // The found default is dropped before the alter; the matching sp_unbindefault
                    // form is kept for the retry in execute.
                    origDropDefault = prefix + "DROP CONSTRAINT " + dbInfo.getQuote(tempDF) + "; ";
                    altDropDefault = "EXEC sp_unbindefault '" + sourceTable +"." + dbInfo.getQuote(colName) + "'; ";
                    b.append( origDropDefault);

                } else {
                    // For table Orders and column Status this gives DF_Orders_Status; it is used
                    // only if a new default is added below.
                    tempDF = "DF_" + origTableName + "_" + colName; // Generated default constraint name.
                }
                

                // than alter table
                b.append( prefix );
                // Because the prefix already ends in a space, this adds a second one, which SQL
                // Server ignores.
                b.append( " ALTER COLUMN " );
                b.append( dbInfo.getQuote(colName) ).append( " " );
                b.append( dataType ).append( " " );
                // Only the exact string "true" yields NOT NULL; null or any other value yields
                // NULL.
                b.append(  "true".equals(isnotnullable) ? "NOT NULL" : "NULL").append( " " );

                b.append( ";" );

                // The "#removed#" marker means the column should end up with no default, so none
                // is added back.
                if (column_def != null && !"#removed#".equals(column_def)) {
                    // Re-adds the default under the dropped constraint's name when one existed,
                    // otherwise under the generated name.
                    b.append(prefix + "add Constraint " + tempDF + " Default " + dbInfo.getQuotedValue(column_def, iData_Type) + " For " + dbInfo.getQuote(colName) + ";");
                }
                
                if( tempPk != null ) {
					// The key is re-added on this column alone.
					b.append(prefix + "ADD CONSTRAINT "
							+ dbInfo.getQuote(tempPk)
							+ " PRIMARY KEY (" + dbInfo.getQuote(colName) + "); ");
                }

                // Stored so later calls and the retry in execute work on the same batch.
                statement = b.toString();
            } catch( SQLException e ) {
                // An SQLException here can only come from closing a result set; it is logged and
                // the statement is left unchanged.
                logger.error( "Alter for MSSQL failed" );
                logger.error( e );
            }
        }
        return statement;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // Only a fresh command accepts a dataset, so each instance alters exactly one column.
        if( this.element == null && this.action == null && statement == null ) {
            if( action != COMMAND_TYPE.alter ) {
                return false;
            }
            TAG type = element.getName();
            if( type == TAG.column ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TIME getEvaluationTime() {
        // Runs at the alterstructure stage; the companion drop and add commands carry their own
        // times.
        return TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // The element and action are stored even when the action is not alter, and accepts refuses
        // any later dataset.
        this.element = element;
        this.action = action;
        if( action != COMMAND_TYPE.alter ) {
            return null;
        }

        String isnotnullable = element.getParameter( IDatabaseInfos.COLUMN_PARAM.isnotnullable.name() );
        String isautoincrement = element.getParameter(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
        // The branch that preserves dependencies for a nullability change comes first. When it
        // returns a list, the identity branch below is not reached for this element.
        if( action == COMMAND_TYPE.alter && isnotnullable != null ) {
            List<Node> allRefs = getAllRefs( element, false );
            Node index = getIndexBind( element );
            if( allRefs.size() > 0 || index != null ) {
                // Order of the list: drop references, drop the index, alter the column, recreate
                // the index, recreate the references.
                List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
                if( allRefs.size() > 0 ) {
                    for( Node ref : allRefs ) {
                        MSSQLAlterDropCommand dropRef = new MSSQLAlterDropCommand( dbInfo, syntax, ref.getParent() );
                        commands.add( dropRef );
                        IComposedCommand.addToList( commands, dropRef.addDataset( ref, COMMAND_TYPE.remove ) );
                    }
                }
                if( index != null ) {
                    MSSQLAlterDropCommand dropIndex = new MSSQLAlterDropCommand( dbInfo, syntax, index.getParent() );
                    commands.add( dropIndex );
                    IComposedCommand.addToList( commands, dropIndex.addDataset( index, COMMAND_TYPE.remove ) );
                }
                // The command places itself between the drops and the re-creations, so the list
                // decides when it runs.
                commands.add( this );
                if( index != null ) {
                    IComposedCommand addIndex = new DefaultCreateIndexCommand( dbInfo, index.getParent() );
                    commands.add( addIndex );
                    IComposedCommand.addToList( commands, addIndex.addDataset( index, COMMAND_TYPE.create ) );
                }
                if( allRefs.size() > 0 ) {
                    for( Node ref : allRefs ) {
                        IComposedCommand addRef = new DefaultAddReferenceCommand( dbInfo, syntax, ref.getParent() );
                        commands.add( addRef );
                        IComposedCommand.addToList( commands, addRef.addDataset( ref, COMMAND_TYPE.create ) );
                    }
                }
                return commands;
            }
        }
        if( action == COMMAND_TYPE.alter && isautoincrement != null && "false".equalsIgnoreCase(isautoincrement) ) {
        	
        	// the references are dropped before and added again after removing the identity
        	Node table = element.getParent();
        	Node database = table.getParent();
        	
        	// first check if we have a trigger related to the table
        	List<? extends Node> triggers = database.getChildren( TAG.trigger );
        	// Any trigger whose text contains the table name as a substring aborts the change. For
        	// example, table Order matches a trigger mentioning Orders.
        	if( triggers != null && triggers.size() > 0) {
        		String tableName = table.getParameter( IDatabaseInfos.TABLE_PARAM.name.name());
        		for( Node trigger : triggers ) {
        			NodeTrigger tNode = (NodeTrigger)trigger;
        			String triggerContent = tNode.getContent();
        			if(triggerContent != null && triggerContent.contains( tableName )) {
        				String triggerName = tNode.getParameter( IDatabaseInfos.TRIGGER_PARAM.name.name() );
    					throw new SQLException( "Cannot change the identity property on table '"+tableName+"' since there is a trigger reference by trigger '"+triggerName+"' to this table. Please remove the trigger manually and run the database setup again." );
        			}
        		}
        	}

            List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
            // References are fetched with the flag set to true here, unlike the nullability branch
            // above.
            List<Node> allRefs = getAllRefs(element, true);

            ICommandFactory factory = dbInfo.getCommandFactory();

            if(allRefs.size() > 0) {
                for( Node ref : allRefs ) {
                    // The drop and re-add commands come from the factory with times dropreferences
                    // and addreferences, so the rebuild in execute runs without those foreign
                    // keys.
                    IComposedCommand dropRef = factory.getCommand( COMMAND_TYPE.alter, TAG.reference, TIME.dropreferences, ref.getParent(), null);
                    commands.add( dropRef );
                    IComposedCommand.addToList( commands, dropRef.addDataset( ref, COMMAND_TYPE.remove ) );
                }
            }

            commands.add(this);

            if(allRefs.size() > 0) {
                for( Node ref : allRefs ) {
                    IComposedCommand addRef = factory.getCommand( COMMAND_TYPE.alter, TAG.reference, TIME.addreferences, ref.getParent(), null);
                    commands.add( addRef );

                    IComposedCommand.addToList( commands, addRef.addDataset( ref, COMMAND_TYPE.create ) );
                }
            }
            
            return commands;
        }
        // Returning null leaves this command as the only one for the column.
        return null;
    }

    /**
     * Returns the index bound to this column that must be dropped and recreated around the alter,
     * or null.
     */
    private Node getIndexBind( Node element ) {
        String refColumn = element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );

        // Searches the diff source's table for the first index on this column, compared without
        // regard to case.
        List<? extends Node> indices = element.getDiffSource().getParent().getChildren( TAG.index );
        if( indices == null || indices.size() == 0 ) {
            return null;
        }
        Node dependentIndex = null;
        for( Node ref : indices ) {
            if( refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                dependentIndex = ref;
                break;
            }
        }
        if( dependentIndex == null ) {
            return null;
        }

        // Then looks in the target table for that index's counterpart.
        indices = element.getParent().getChildren( TAG.index );
        if( indices == null || indices.size() == 0 ) {
            return dependentIndex;
        }
        for( Node ref : indices ) {
            // Returns the index only if the counterpart's diff target still covers this column;
            // otherwise returns null.
            if( ref.getDiffSource() == dependentIndex ) {
                if( ref.getDiffTarget() != null && refColumn.equalsIgnoreCase( ref.getDiffTarget().getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() ) ) ) {
                    return dependentIndex;
                } else {
                    return null;
                }
            }
        }
        // Returned when the target table has no counterpart for the index.
        return dependentIndex;
    }

}
