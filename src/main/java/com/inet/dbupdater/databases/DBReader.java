/*
 * Reads the schema, and on request the data, of a live database through JDBC metadata and feeds it
 * as nested elements into a Constructor, which builds the internal model. Each public reader opens
 * one element per table, view, procedure, function, trigger or sequence with startElement, fills
 * it with parameters and text, and ends it with endCurrentElement. The constructor's current
 * element is therefore shared state that must stay balanced. When a row fails, the readers log the
 * error and call closeUpToLevel with the table, database or data tag before going on.
 * DBMS-specific decisions are delegated to the DatabaseInfos object, and readDatasets emits DELETE
 * and INSERT text instead of elements.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultInsertDataCommand;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeIndex;
import com.inet.dbupdater.model.NodeReference;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Gets table, view and procedure definition from target database.
 */
public class DBReader
{

    /**
     * Supplies the connection, the default schema and every DBMS-specific decision such as table
     * type, quoting, default translation and view or routine text; every reader goes through it.
     */
    private final DatabaseInfos dbinfo;

    /**
     * Receives the elements in document order; the readers rely on its current element, so each
     * startElement here is paired with an end call, or with a closeUpToLevel call on failure.
     */
    private final Constructor constructor;

    /**
     * Shared logger; most failures are only logged here and reading continues instead of throwing
     * to the caller.
     */
    private Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * The constructor
     * 
     * @param dbinfo object to access the target database
     * @param constructor accept meta information and build the internal model
     */
    public DBReader( DatabaseInfos dbinfo, Constructor constructor )
    {
        this.dbinfo = dbinfo;
        this.constructor = constructor;
    }

    /**
     * Reads all tables and views from database and writes them in document
     * 
     * @throws SQLException if anything goes wrong
     */
    public void readTablesAndViews() throws SQLException
    {
        // Schema names whose tables and views are never read; the check in the loop upper-cases
        // the reported schema, so "sys" or "Sys" also match.
        ArrayList<String> ignoredSchemas = new ArrayList<>();
        ignoredSchemas.add( "INFORMATION_SCHEMA" );
        ignoredSchemas.add( "SYS" );
        ignoredSchemas.add( "MASTER" );
        ignoredSchemas.add( "SYSTEM" );
        ignoredSchemas.add( "MYSQL" );

        ResultSet tables = null;
        logger.debug( "starting table and view reader" );

        // Only an SQLTimeoutException from a view or a failure of the listing itself leaves this
        // method; the finally block still closes the listing.
        try
        {
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            // Some drivers report no catalog; a null or empty one is replaced by the database name
            // so the getTables call is still narrowed to this database.
            String catalog = dbinfo.getDBConnection().getConnection().getCatalog();
            if( catalog == null || catalog.length() == 0 )
            {
                catalog = dbinfo.getDBConnection().getDatabaseName();
            }
            // Fetched once for all tables and passed to readTable, which marks listed tables with
            // the innodb engine; the set may be null.
            Set<String> innoDBTables = dbinfo.getInnoDBTables();
            // A null name pattern lists every table and view of the default schema within the
            // catalog.
            tables = metaData.getTables( catalog, dbinfo.getDefaultSchema(), null, new String[] { "TABLE", "VIEW" } );
            while( tables.next() )
            {
                String cat = tables.getString( "TABLE_CAT" );
                String schema = tables.getString( "TABLE_SCHEM" );
                String name = tables.getString( "TABLE_NAME" );
                String type = tables.getString( "TABLE_TYPE" );
                // A row without a name cannot become an element, so it is skipped with an error
                // log.
                if( name == null )
                {
                    logger.error( "Table name is null." );
                    continue;
                }
                // A null schema is accepted, because only a named schema can be compared with the
                // ignore list.
                if( schema == null || !ignoredSchemas.contains( schema.toUpperCase() ) )
                {
                    // The DBMS-specific classification chooses the handling: 1 reads a table with
                    // its columns, indexes and references, 2 reads a view, and any other value
                    // skips the row without a log.
                    switch( dbinfo.getTableType( name, type ) )
                    {
                        case 1:
                            readTable( cat, schema, name, innoDBTables );
                            break;
                        case 2:
                            logger.debug( "VIEW: found view '" + name + "' in schema '" + schema + "'" );
                            try
                            {
                                // The view text is fetched before the element is opened, so a
                                // failed read leaves no half-open view element in the constructor.
                                String sql = dbinfo.readView( cat, schema, name );
                                constructor.startElement( NodeFactory.TAG.view.name() );
                                constructor.setParameterToCurrentElement( IDatabaseInfos.VIEW_PARAM.name, name );
                                constructor.setParameterToCurrentElement( IDatabaseInfos.VIEW_PARAM.schema, schema );
                                // The view's SQL becomes the element's text, while name and schema
                                // are stored as parameters.
                                constructor.addText( sql );
                                constructor.endCurrentElement( NodeFactory.TAG.view.name() );
                            }
                            catch( SQLTimeoutException e )
                            {
                                // A timeout is rethrown and ends the whole scan, while any other
                                // SQL error only drops this one view and the loop goes on.
                                throw e;
                            }
                            catch( SQLException e )
                            {
                                logger.error( e );
                            }
                            break;
                    }
                }
            }
        }
        finally
        {
            // A closing error is only logged, so it does not replace an exception already leaving
            // the try block.
            if( tables != null )
            {
                try
                {
                    tables.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads a table an all its columns, indexes and other entries.
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The table qualified name
     * @param innoDBTables names of the tables created with the InnoDB engine, can be null
     */
    public void readTable( String cat, String schema, String name, Set<String> innoDBTables )
    {
        // When the driver reports no schema, the log shows the catalog instead.
        logger.debug( "TABLE: found table '" + name + "' in schema '" + ( schema != null ? schema : cat ) + "'" );
        // The table element stays current while the three helpers run, so their column, index and
        // reference elements become its children; each helper calls closeUpToLevel with the table
        // tag on an SQL error.
        constructor.startElement( NodeFactory.TAG.table.name() );
        constructor.setParameterToCurrentElement( IDatabaseInfos.TABLE_PARAM.name, name );
        constructor.setParameterToCurrentElement( IDatabaseInfos.TABLE_PARAM.schema, schema );
        // columns
        readTableColumns( cat, schema, name );

        // indexes
        readTableIndexes( cat, schema, name );

        // references
        readTableReferences( cat, schema, name );

        // The node is taken before endCurrentElement, because afterwards the current node is the
        // parent that holds the table.
        Node currTable = constructor.getCurrentNode();

        // check if table is created in innodb
        if( innoDBTables != null && innoDBTables.contains( name ) )
        {
            // Set directly on the node after all children are read, rather than through
            // setParameterToCurrentElement.
            currTable.readParameter( "engine", "innodb" );
        }

        constructor.endCurrentElement( NodeFactory.TAG.table.name() );

        // do not write a empty table into xml
        if( currTable.getAllChildren().size() == 0 )
        {
            // A table with no children, for example when reading its columns failed before the
            // first column element, is removed from the parent so no empty table reaches the
            // model.
            Node currDatabase = constructor.getCurrentNode();
            currDatabase.removeChild( currTable );
            logger.warn( "Removed empty table '" + name + "' from model." );
        }
    }

    /**
     * Reads the indexes of a table
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The table name
     */
    private void readTableIndexes( String cat, String schema, String name )
    {
        ResultSet indexes = null;

        try
        {
            // With unique set to false the driver also returns non-unique indexes, and approximate
            // set to false asks it for exact values.
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            indexes = metaData.getIndexInfo( cat, schema, name, false, false );
            while( indexes.next() )
            {
                String indexName = indexes.getString( "INDEX_NAME" );
                // Rows without an index name, such as the JDBC tableIndexStatistic rows, are
                // skipped.
                if( indexName == null )
                {
                    continue;
                }
                // One index element is written per row, so an index over three columns yields
                // three elements with the same index_name and ordinal_position 1, 2 and 3.
                constructor.startElement( NodeFactory.TAG.index.name() );
                constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.column_name, indexes.getString( "COLUMN_NAME" ) );
                // NON_UNIQUE is read as a boolean and stored as the string "true" or "false".
                constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.non_unique, String.valueOf( indexes.getBoolean( "NON_UNIQUE" ) ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.index_name, indexName );
                constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.ordinal_position, String.valueOf( indexes.getInt( "ORDINAL_POSITION" ) ) );
                // Primary-key membership is decided by dbinfo per index name, not taken from this
                // result set.
                constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.isprimarykey, String.valueOf( dbinfo.isPrimaryKey( cat, schema, name, indexName ) ) );
                // TYPE is read as an Object, so a null or non-numeric value just writes no type
                // parameter.
                Object indexType = indexes.getObject( "TYPE" );
                if( indexType instanceof Number )
                {
                    int typeNum = ( (Number)indexType ).intValue();
                    // The JDBC index type number is used as ordinal into NodeIndex.TYPE; a number
                    // at or beyond the constant count is dropped, e.g. with four constants a value
                    // of 4 writes no type.
                    if( typeNum < NodeIndex.TYPE.values().length )
                    {
                        constructor.setParameterToCurrentElement( IDatabaseInfos.INDEX_PARAM.type,
                                                                  NodeIndex.TYPE.values()[typeNum].name() );
                    }
                }
                constructor.endCurrentElement( NodeFactory.TAG.index.name() );
            }
        }
        catch( SQLException e )
        {
            // On an SQL error the remaining indexes are skipped and closeUpToLevel is given the
            // table tag, so readTable's later steps again work on the table element.
            logger.error( e );
            // Müllabfuhr
            constructor.closeUpToLevel( NodeFactory.TAG.table );
        }
        finally
        {
            if( indexes != null )
            {
                try
                {
                    indexes.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads the references of a table
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The table name
     */
    private void readTableReferences( String cat, String schema, String name )
    {
        ResultSet references = null;
        try
        {

            // The foreign keys are fetched through dbinfo, and each row becomes one reference
            // element, so a key over two columns yields two elements with the same FK_NAME and
            // KEY_SEQ 1 and 2.
            references = dbinfo.getForeignKeys( cat, schema, name );
            while( references.next() )
            {
                constructor.startElement( NodeFactory.TAG.reference.name() );
                constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.key_seq, String.valueOf( references.getInt( "KEY_SEQ" ) ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.pktable_name, references.getString( "PKTABLE_NAME" ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name, references.getString( "PKCOLUMN_NAME" ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.fk_name, references.getString( "FK_NAME" ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name, references.getString( "FKCOLUMN_NAME" ) );
                try
                {
                    // DELETE_RULE is used as index into NodeReference.onChange; a value outside
                    // the constants or a failed read throws, and the catch falls back to noaction.
                    // JDBC getInt returns 0 for SQL NULL, which maps to the first constant.
                    int deleteRule = references.getInt( "DELETE_RULE" );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.ondelete, NodeReference.onChange.values()[deleteRule].name() );
                }
                catch( Exception e )
                {
                    constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.ondelete, NodeReference.onChange.noaction.name() );
                }
                // For a DBMS whose type name is oracle, ignoring case, no onupdate parameter is
                // written at all.
                if( !"oracle".equalsIgnoreCase( dbinfo.getDBMSTypeName() ) )
                {
                    try
                    {
                        // Same mapping and same noaction fallback as for the delete rule.
                        int updateRule = references.getInt( "UPDATE_RULE" );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.onupdate, NodeReference.onChange.values()[updateRule].name() );
                    }
                    catch( Exception e )
                    {
                        constructor.setParameterToCurrentElement( IDatabaseInfos.REFERENCE_PARAM.onupdate, NodeReference.onChange.noaction.name() );
                    }
                }
                constructor.endCurrentElement( NodeFactory.TAG.reference.name() );
            }
        }
        catch( SQLException e )
        {
            // Remaining references are skipped and the constructor is given the table tag, as in
            // readTableIndexes.
            logger.error( e );
            // Müllabfuhr
            constructor.closeUpToLevel( NodeFactory.TAG.table );
        }
        finally
        {
            if( references != null )
            {
                try
                {
                    references.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads the columns of a table
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The table name
     */
    private void readTableColumns( String cat, String schema, String name )
    {
        ResultSet columns = null;
        ResultSet rsSrc = null;
        try
        {
            // Create a ResultSetMetaData object and call its methods
            String tName = dbinfo.getQuoteIdentiferIfNeeded( name );
            // The name is quoted if dbinfo requires it and prefixed with the schema unless already
            // prefixed; e.g. name orders in schema app needing no quotes becomes app.orders.
            if( schema != null && !tName.startsWith( schema + "." ) )
            {
                tName = schema + "." + tName;
            }
            // The always false condition returns no rows but yields ResultSetMetaData, which
            // supplies the auto-increment and nullability flags alongside the JDBC column listing.
            rsSrc = dbinfo.getDBConnection().executeQuery( "Select * From " + tName + " Where 1 = 0" );
            ResultSetMetaData rsmd = rsSrc.getMetaData();

            // for the remaining data
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            // A null column pattern lists all columns, ordered by ordinal position per JDBC;
            // columnIdx counts them from 1 so that column n of this listing is looked up as column
            // n in rsmd.
            columns = metaData.getColumns( cat, schema, name, null );
            int columnIdx = 0;
            while( columns.next() )
            {
                columnIdx++;
                String colName = columns.getString( "COLUMN_NAME" );
                int datatype = columns.getInt( "DATA_TYPE" );
                String typeName = columns.getString( "TYPE_NAME" );
                int size = columns.getInt( "COLUMN_SIZE" );
                int scale = columns.getInt( "DECIMAL_DIGITS" );
                String column_default = columns.getString( "COLUMN_DEF" );
                constructor.startElement( NodeFactory.TAG.column.name() );
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.column_name, colName );
                // The data type is the java.sql.Types number, stored as a decimal string.
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.data_type, String.valueOf( datatype ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.type_name, typeName );
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.column_size, String.valueOf( size ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.decimal_digits, String.valueOf( scale ) );
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.isautoincrement, String.valueOf( rsmd.isAutoIncrement( columnIdx ) ) );
                // Nullability combines the NULLABLE code of the listing, the flag from the query
                // metadata and the data type, and dbinfo decides the result.
                constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.isnotnullable, String.valueOf( dbinfo.isNotNullable( columns.getInt( "NULLABLE" ),
                                                                                                                           rsmd.isNullable( columnIdx ),
                                                                                                                           datatype ) ) );
                // translate default value
                if( column_default != null && ( !dbinfo.isQuoteableDataType( datatype ) || column_default.length() > 0 ) )
                {
                    column_default = dbinfo.translateDefault( column_default, datatype );
                    // The translation may reduce a default to nothing, and then no column_def
                    // parameter is written.
                    if( column_default.length() > 0 )
                    {
                        constructor.setParameterToCurrentElement( IDatabaseInfos.COLUMN_PARAM.column_def, column_default );
                    }
                }

                constructor.endCurrentElement( NodeFactory.TAG.column.name() );
            }
        }
        catch( SQLException e )
        {
            // Remaining columns are skipped and the constructor is given the table tag; if no
            // column was written, readTable later removes the empty table.
            logger.error( e );
            // Müllabfuhr
            constructor.closeUpToLevel( NodeFactory.TAG.table );
        }
        finally
        {
            // Both result sets are closed in separate try blocks, so a failure closing one does
            // not leave the other open.
            if( rsSrc != null )
            {
                try
                {
                    rsSrc.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
            if( columns != null )
            {
                try
                {
                    columns.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads all procedures and all functions from database and writes them in document
     */
    public void readProceduresAndFunction()
    {
        ResultSet procedures = null;
        logger.debug( "starting procedure and function reader" );
        try
        {
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            // A null catalog does not narrow by catalog, and the pattern % matches every routine
            // in the default schema.
            procedures = metaData.getProcedures( null, dbinfo.getDefaultSchema(), "%" );

            while( procedures.next() )
            {
                // Each routine has its own try, so one failing routine is logged and skipped and
                // the loop continues with the next.
                try
                {
                    String cat = procedures.getString( "PROCEDURE_CAT" );
                    String schema = procedures.getString( "PROCEDURE_SCHEM" );
                    String name = procedures.getString( "PROCEDURE_NAME" );
                    // The name is reduced by dbinfo first, and this reduced name is used for
                    // filtering, for reading the body, for the parameter lookup and as element
                    // name.
                    name = dbinfo.getSimpleName( name );
                    String remarks = procedures.getString( "REMARKS" );
                    int type = procedures.getInt( "PROCEDURE_TYPE" );

                    // Only entries dbinfo accepts as user entries are written; others are skipped
                    // without a log.
                    if( dbinfo.isUserEntry( name ) )
                    {
                        // dbinfo chooses between procedure and function from the JDBC procedure
                        // type and the name.
                        if( dbinfo.isProcedure( type, name ) )
                        {
                            logger.debug( "PROCEDURE: found procedure '" + name + "' in schema '" + schema + "'" );
                            // The element is opened before the body is read, so a routine whose
                            // body cannot be read is still written with its parameters and
                            // columns, only without text.
                            constructor.startElement( NodeFactory.TAG.procedure.name() );
                            try
                            {
                                String readProcedure = dbinfo.readProcedure( cat, schema, name );
                                constructor.addText( readProcedure );
                            }
                            catch( SQLException sqle )
                            {
                                logger.warn( "PROCEDURE '" + name + "' has no content." );
                            }
                        }
                        else
                        {
                            logger.debug( "FUNCTION: found function '" + name + "' in schema '" + schema + "'" );
                            constructor.startElement( NodeFactory.TAG.function.name() );
                            try
                            {
                                String readFunction = dbinfo.readFunction( cat, schema, name );
                                constructor.addText( readFunction );
                            }
                            catch( SQLException sqle )
                            {
                                logger.warn( "FUNCTION '" + name + "' has no content." );
                            }
                        }
                        // Parameters are set after the text and go to whichever of the two
                        // elements was opened above; remarks are written only when present.
                        constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_HEAD_PARAM.name, name );
                        if( remarks != null )
                        {
                            constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_HEAD_PARAM.remarks, remarks );
                        }
                        constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_HEAD_PARAM.type, String.valueOf( type ) );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_HEAD_PARAM.schema, schema );
                        // columns
                        readProcedureAndFunctionColumns( cat, schema, name );

                        // No tag is passed because the open element may be either a procedure or a
                        // function.
                        constructor.endCurrentElement( null );
                    }
                }
                catch( Throwable e )
                {
                    // After any failure, including a non-SQL Throwable, the constructor is given
                    // the database tag before the next routine is read.
                    logger.error( e );

                    // Müllabfuhr
                    constructor.closeUpToLevel( NodeFactory.TAG.database );
                }
            }

        }
        catch( Throwable e )
        {
            // A failure of the listing itself ends the reader with a log entry; no exception
            // reaches the caller.
            logger.error( e );
        }
        finally
        {
            if( procedures != null )
            {
                try
                {
                    procedures.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads the columns of the currently open procedure/function. Reads the meta data and writes meta data into xml.
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The procedure or function name
     */
    private void readProcedureAndFunctionColumns( String cat, String schema, String name )
    {
        ResultSet procedurecols = null;
        try
        {
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            // Parameters are listed with the catalog and schema of the routine row and the reduced
            // name; % matches all parameter names.
            procedurecols = metaData.getProcedureColumns( cat, schema, name, "%" );

            while( procedurecols.next() )
            {
                // Tracks whether this row's column element is open, so the catch ends it only if
                // it was started and not yet ended.
                boolean columnOpen = false;
                try
                {
                    String colname = procedurecols.getString( "COLUMN_NAME" );
                    colname = dbinfo.getSimpleName( colname );
                    int coltype = procedurecols.getInt( "COLUMN_TYPE" );
                    int datatype = procedurecols.getInt( "DATA_TYPE" );
                    String typename = procedurecols.getString( "TYPE_NAME" );
                    int precision = procedurecols.getInt( "PRECISION" );
                    int scale = procedurecols.getInt( "SCALE" );
                    int radix = procedurecols.getInt( "RADIX" );
                    boolean nullable = procedurecols.getBoolean( "NULLABLE" );

                    // Rows of kind procedureColumnReturn are skipped, so only the other parameter
                    // kinds become column elements.
                    if( coltype == DatabaseMetaData.procedureColumnReturn )
                    {
                        // return = Read as result
                        continue;
                    }

                    constructor.startElement( NodeFactory.TAG.column.name() );
                    columnOpen = true;
                    // A parameter that has no name after reduction still gets a column element,
                    // only without column_name.
                    if( colname != null )
                    {
                        constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_name, colname );
                    }
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_type, String.valueOf( coltype ) );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.data_type, String.valueOf( datatype ) );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name, typename );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.precision, String.valueOf( precision ) );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.scale, String.valueOf( scale ) );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.radix, String.valueOf( radix ) );
                    constructor.setParameterToCurrentElement( IDatabaseInfos.FUNCTION_COLUMN_PARAM.nullable, String.valueOf( nullable ) );

                    constructor.endCurrentElement( NodeFactory.TAG.column.name() );
                    columnOpen = false;
                }
                catch( Throwable e )
                {
                    // A failed parameter row closes only its own column element, so the enclosing
                    // procedure or function element stays open for the remaining parameters.
                    logger.error( e );

                    // Müllabfuhr
                    if( columnOpen )
                    {
                        constructor.endCurrentElement( NodeFactory.TAG.column.name() );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // A failure of the parameter listing is only logged; the caller then ends the routine
            // element as usual.
            logger.error( e );
        }
        finally
        {
            if( procedurecols != null )
            {
                try
                {
                    procedurecols.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads all triggers
     */
    public void readTriggers()
    {
        ResultSet triggers = null;
        logger.debug( "starting trigger reader" );
        try
        {
            // dbinfo supplies the trigger listing; a null result writes nothing and logs nothing.
            triggers = dbinfo.getTriggers();
            if( triggers != null )
            {
                while( triggers.next() )
                {
                    try
                    {
                        // Columns are read by the labels Trigger, Event, Table, Statement and
                        // Timing, so the result set from dbinfo must use these labels.
                        String trigger = triggers.getString( "Trigger" );
                        String event = triggers.getString( "Event" );
                        String table = triggers.getString( "Table" );
                        String statement = triggers.getString( "Statement" );
                        String timing = triggers.getString( "Timing" );
                        String schema = null;
                        try
                        {
                            // For MySQL no schema is read, so its triggers carry no schema
                            // parameter.
                            if( !( dbinfo instanceof DatabaseInfosMySQL ) ) // the schema is not read for MySQL
                            {
                                schema = triggers.getString( "Schema" );
                            }
                        }
                        catch( Throwable e ) // the schema column may not exist
                        {
                        }

                        logger.debug( "TRIGGER: found trigger '" + trigger + "' in schema '" + schema + "'" );

                        constructor.startElement( NodeFactory.TAG.trigger.name() );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.TRIGGER_PARAM.name, trigger );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.TRIGGER_PARAM.event, event );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.TRIGGER_PARAM.table, table );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.TRIGGER_PARAM.timing, timing );
                        if( schema != null )
                        {
                            constructor.setParameterToCurrentElement( IDatabaseInfos.TRIGGER_PARAM.schema, schema );
                        }
                        // The trigger statement becomes the element text.
                        constructor.addText( statement );

                        constructor.endCurrentElement( NodeFactory.TAG.trigger.name() );
                    }
                    catch( Throwable e )
                    {
                        // A failed row is logged and the constructor is given the database tag,
                        // then the next row is read.
                        logger.error( e );
                        // Müllabfuhr
                        constructor.closeUpToLevel( NodeFactory.TAG.database );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            logger.error( e );
        }
        finally
        {
            if( triggers != null )
            {
                try
                {
                    triggers.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads all sequences
     */
    public void readSequences()
    {
        ResultSet sequences = null;
        logger.debug( "starting sequence reader" );
        try
        {
            // A null listing writes nothing and is reported at info level below.
            sequences = dbinfo.getSequences();
            if( sequences != null )
            {

                while( sequences.next() )
                {
                    try
                    {
                        // The labels sequence_name, min_value and increment_by must be present in
                        // the dbinfo result; the values are stored as read, without parsing.
                        String sequence = sequences.getString( "sequence_name" );
                        String minval = sequences.getString( "min_value" );
                        String incrementby = sequences.getString( "increment_by" );

                        logger.debug( "SEQUENCES: found sequence '" + sequence + "'" );

                        constructor.startElement( NodeFactory.TAG.sequence.name() );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.SEQUENCE_PARAM.name, sequence );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.SEQUENCE_PARAM.minvalue, minval );
                        constructor.setParameterToCurrentElement( IDatabaseInfos.SEQUENCE_PARAM.incrementby, incrementby );
                        constructor.endCurrentElement( NodeFactory.TAG.sequence.name() );
                    }
                    catch( Throwable e )
                    {
                        logger.error( e );
                        // Müllabfuhr
                        constructor.closeUpToLevel( NodeFactory.TAG.database );
                    }
                }
            }
            else
            {
                logger.info( "Sequences not available." );
            }
        }
        catch( Throwable e )
        {
            logger.error( e );
        }
        finally
        {
            if( sequences != null )
            {
                try
                {
                    sequences.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads all datasets
     * 
     * @param elementname the table name pattern
     */
    public void readDatasets( String elementname )
    {
        ResultSet tables = null;
        logger.debug( "starting dataset reader" );
        try
        {
            // Same catalog fallback as in readTablesAndViews.
            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();
            String catalog = dbinfo.getDBConnection().getConnection().getCatalog();
            if( catalog == null || catalog.length() == 0 )
            {
                catalog = dbinfo.getDBConnection().getDatabaseName();
            }
            // elementname is a JDBC name pattern, so % or _ in it may match several tables, and
            // each match is exported in turn.
            tables = metaData.getTables( catalog, dbinfo.getDefaultSchema(), elementname, new String[] { "TABLE", "VIEW" } );
            while( tables.next() )
            {
                try
                {
                    // Each table is handled in its own try, so one failing table does not stop the
                    // export of the rest.
                    String cat = tables.getString( "TABLE_CAT" );
                    String schema = tables.getString( "TABLE_SCHEM" );
                    String name = tables.getString( "TABLE_NAME" );
                    if( name == null )
                    {
                        logger.error( "Table name is null." );
                        continue;
                    }

                    // delete data in table before insert new data
                    constructor.addText( readAllDatasets( cat, schema, name ).toString() );
                }
                catch( Throwable e )
                {
                    // Müllabfuhr
                    constructor.closeUpToLevel( NodeFactory.TAG.data );
                    logger.error( e );
                }
            }
        }
        catch( Throwable e )
        {
            // A failure of the listing itself is logged and the constructor is given the data tag.
            logger.error( e );

            // Müllabfuhr
            constructor.closeUpToLevel( NodeFactory.TAG.data );
        }
        finally
        {
            if( tables != null )
            {
                try
                {
                    tables.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
    }

    /**
     * Reads all datasets of a table
     * 
     * @param cat The database catalog
     * @param schema The database schema
     * @param name The table name
     */
    private StringBuffer readAllDatasets( String cat, String schema, String name )
    {
        // The result is one block of SQL text: a DELETE for the table, one INSERT per row and then
        // any identity continuation statements, each line ended by a newline; e.g. two rows and no
        // identity column give three lines.
        StringBuffer buffer = new StringBuffer();
        ArrayList<AttributeMap<String>> columnmaps = null;
        ResultSet columns = null;
        ResultSet data = null;
        try
        {
            // The table name is quoted if needed but, unlike in readTableColumns, not prefixed
            // with the schema.
            buffer.append( "DELETE FROM " + dbinfo.getQuoteIdentiferIfNeeded( name ) + ";" );
            buffer.append( "\n" );

            //read data from table
            data = dbinfo.getDBConnection().executeQuery( "Select * From " + dbinfo.getQuoteIdentiferIfNeeded( name ) );

            DatabaseMetaData metaData = dbinfo.getDBConnection().getConnection().getMetaData();

            // The count only numbers rows in the debug log.
            long count = 0;
            while( data.next() )
            {
                // Column metadata is read lazily on the first row, so a table without rows makes
                // no getColumns call and yields only the DELETE line.
                if( columnmaps == null )
                {
                    columnmaps = new ArrayList<>();
                    logger.debug( "DATA: Reading column data" );
                    // read column meta data
                    columns = metaData.getColumns( cat, schema, name, null );
                    while( columns.next() )
                    {
                        AttributeMap<String> map = new AttributeMap<>();
                        String colName = columns.getString( "COLUMN_NAME" );
                        int datatype = columns.getInt( "DATA_TYPE" );
                        String typeName = columns.getString( "TYPE_NAME" );
                        int size = columns.getInt( "COLUMN_SIZE" );
                        int scale = columns.getInt( "DECIMAL_DIGITS" );
                        map.put( "COLUMN_NAME", colName );
                        map.put( "DATA_TYPE", String.valueOf( datatype ) );
                        map.put( "TYPE_NAME", String.valueOf( typeName ) );
                        map.put( "COLUMN_SIZE", String.valueOf( size ) );
                        map.put( "DECIMAL_DIGITS", String.valueOf( scale ) );
                        map.put( "IS_AUTOINCREMENT", columns.getString( "IS_AUTOINCREMENT" ) );
                        columnmaps.add( map );
                    }
                    // Closed right after use; the finally block closes it again, which JDBC allows
                    // on an already closed result set.
                    columns.close();
                }
                count++;
                logger.debug( "DATA: adding dataset " + count );

                // A new command collects each row's values; the i-th column of the metadata
                // listing is paired with the i-th column of Select *, so both must list the
                // columns in the same order.
                DefaultInsertDataCommand cmd = new DefaultInsertDataCommand( dbinfo, name );
                for( int i = 0; i < columnmaps.size(); i++ )
                {
                    cmd.addColumn( columnmaps.get( i ), data.getObject( i + 1 ) );
                }
                buffer.append( cmd.getSqlStatement() );
                buffer.append( "\n" );
            }
            // the numbering of identity columns continues after the rows, where the database needs a statement for it
            for( int i = 0; columnmaps != null && i < columnmaps.size(); i++ )
            {
                // Only columns whose IS_AUTOINCREMENT is exactly "YES" ask dbinfo for a statement;
                // "NO" or null skip it, and the loop does nothing if no row was read.
                String statement = "YES".equals( columnmaps.get( i ).get( "IS_AUTOINCREMENT" ) )
                                ? dbinfo.getContinueIdentity( dbinfo.getQuoteIdentiferIfNeeded( name ), columnmaps.get( i ).get( "COLUMN_NAME" ) ) : null;
                // A null statement from dbinfo appends nothing; otherwise the statement is ended
                // with a semicolon and a newline.
                if( statement != null )
                {
                    buffer.append( statement ).append( ";\n" );
                }
            }
        }
        catch( SQLException e )
        {
            // On failure the statements appended so far are discarded, so no DELETE is returned
            // without all of its INSERTs.
            logger.error( e );
            // Clearing the buffer means the caller receives no text for this table at all.
            buffer.setLength( 0 );
        }
        finally
        {
            // Both result sets are closed here even when the query failed midway.
            if( columns != null )
            {
                try
                {
                    columns.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
            if( data != null )
            {
                try
                {
                    data.close();
                }
                catch( SQLException e )
                {
                    // Müllabfuhr
                    logger.error( e );
                }
            }
        }
        // Returned as a StringBuffer; after an SQL error it is empty.
        return buffer;
    }
}
