/*
 * Drops one column, index or foreign key from an MS-SQL table. accepts ties the command to the
 * first element's tag and name, addDataset builds the statement once from that element, and
 * execute runs it. Two fallbacks apply: a failed constraint drop for a unique index is ignored,
 * and a failed default-constraint drop is retried through sp_unbindefault. A column's bound
 * default is looked up in the catalog and dropped in the same batch, before the column itself.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation drops a column, index, or reference of a table for MS-SQL.
 * A default constraint bound to a dropped column is dropped first; if that fails,
 * the default is unbound with sp_unbindefault instead.
 */
public class MSSQLAlterDropCommand implements IComposedCommand {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    /**
     * Table node whose source name appears in the statements and whose plain name is compared in
     * the catalog query.
     */
    private final Node tableName;

    /**
     * Name of the dropped element; once set, accepts takes only elements with this name.
     */
    private String name;

    private String statement;

    private TAG type;
    /**
     * Filled only for a column with a bound default, for the retry in execute.
     */
    private String origDropDefault, altDropDefault;

    /**
     * Set only for a unique index, whose constraint drop may fail without stopping the update.
     */
    private boolean mayFail = false;

    /**
     * Creates a new instance using the specified syntax for the query.
     * 
     * @param dbInfo the properties of the database this command is created for
     * @param syntax the syntax information for accessing this command
     * @param tableName the table node container for this column
     */
    protected MSSQLAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        if( element == null ) {
            return false;
        }
        TAG localType = element.getName();
        // On the first call any column, index or reference is accepted; after that the tag must
        // match the one stored by addDataset.
        if( type == null ) {
            // supported TAGs
            if( localType == TAG.column || localType == TAG.index || localType == TAG.reference ) {
                // supported
            } else {
                // not supported
                return false;
            }
        } else {
            // check if the same type is used again
            if( type != localType ) {
                return false;
            }
        }
        if( name != null ) {
            // only the same element is accepted again
            if( name.equals( getNameFromNode( element ) ) ) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the name parameter that fits the tag; for any other tag it returns null.
     */
    private String getNameFromNode( Node element ) {
        TAG localType = element.getName();
        if( localType == TAG.column ) {
            return element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.toString() );
        } else if( localType == TAG.index ) {
            return element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.toString() );
        } else if( localType == TAG.reference ) {
            return element.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.toString() );
        }
        return null;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // Only the first dataset builds a statement; later calls are ignored.
        if( statement != null ) {
            return null;
        }
        String tabName = ((ISchemaNode)tableName).getSourceName( dbInfo );
        String origTabName = ((ISchemaNode)tableName).getName( dbInfo);

        type = element.getName();

        name = getNameFromNode( element );
        if( type == TAG.column ) {
            // drop
            statement = "";

			ResultSet result = null;

			try {
				// The sys catalog views are queried first; if that query throws, the legacy tables
				// are queried instead.
				try {
					result = dbInfo
							.getDBConnection()
							.executeQuery("select object_name(c.default_object_id) as bound_to_default from sys.columns as c join sys.tables as t on t.object_id = c.object_id join sys.schemas as s on s.schema_id = t.schema_id where c.default_object_id is not null and c.default_object_id is not null AND t.name='"
									+ origTabName
									+ "' AND c.name='"
									+ name
									+ "';");

				} catch (SQLException sqle) {
					result = dbInfo
							.getDBConnection()
							.executeQuery("select o.name as bound_to_default from syscolumns c inner join sysobjects o on c.cdefault = o.id  where c.cdefault > 0 and object_name(c.id) = '"
									+ origTabName + "' and c.name = '" + name
									+ "';");
				}

                // Each non-null default adds its own drop to the batch, but the retry pair keeps
                // only the last one.
                while (result != null && result.next()) {
                    String defBound = result.getString("bound_to_default");
                    if (defBound != null) {
                    	altDropDefault = "EXEC sp_unbindefault '"+ tabName + "." + name +"'; ";
					origDropDefault = "ALTER TABLE " + tabName
							+ " DROP CONSTRAINT " + dbInfo.getQuote(defBound) + "; ";
                        statement += origDropDefault;
                    }
                }
            }  catch (SQLException sqle) {
				logger.error(sqle);
			} finally {
				if (result != null) {
					result.close();
				}
			}

            statement = statement + "ALTER TABLE " + tabName + " DROP COLUMN " + dbInfo.getQuote(name);
        }
        if( type == TAG.index ) {
            // Primary-key and uniqueness flags are read from the diff source when one exists,
            // otherwise from the element itself.
            Node constraint = element.getDiffSource() != null ? element.getDiffSource() : element;
            if( "true".equals( constraint.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
                statement = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote(name);
            } else if( "false".equals( constraint.getParameter( IDatabaseInfos.INDEX_PARAM.non_unique.toString() ) ) ) {
                statement = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote(name);
                mayFail = true;
                List<IComposedCommand> additional = new ArrayList<IComposedCommand>();
            additional.add(
                new DefaultSimpleCommand( "DROP INDEX " + tabName + "." + dbInfo.getQuote(name), dbInfo, false, TIME.dropreferences, true ) );
                return additional;
            } else {
                // Any other index is dropped by the table-qualified name.
                statement = "DROP INDEX " + tabName + "." + dbInfo.getQuote(name);
            }
        }
        if( type == TAG.reference ) {
            statement = "ALTER TABLE " + tabName + " DROP CONSTRAINT " + dbInfo.getQuote(name);
        }
        return null;
    }

    @Override
    public int execute() throws SQLException {

        String sqlStatement = getSqlStatement();

        try {
            int executeUpdate = dbInfo.getDBConnection().executeUpdate( sqlStatement );
            return executeUpdate;
        } catch( SQLException sqle ) {
            // Only the unique-index case reaches this and reports success with 1.
            if( mayFail ) {
                return 1;
            }

            if( origDropDefault == null || altDropDefault == null ) {
                throw sqle;
            }
            sqlStatement = sqlStatement.replace( origDropDefault, altDropDefault );
            return dbInfo.getDBConnection().executeUpdate( sqlStatement );
        }
    }

    @Override
    public TIME getEvaluationTime() {
        // Columns drop at the dropstructure stage; indexes, references, and a command with no type
        // yet use dropreferences.
        return type == TAG.column ? TIME.dropstructure : TIME.dropreferences;
    }

    @Override
    public String getSqlStatement() {
        return statement;
    }

}
