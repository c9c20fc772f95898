/*
 * Adapts the generic database metadata handling to Microsoft Access. It maps JDBC types and
 * numeric precision to Access column types and reports which features Access lacks. It reads
 * structure that the Access metadata does not expose directly from the Access system tables. View
 * text is rebuilt by walking the MSysQueries rows of a saved query and assembling the SELECT,
 * FROM, join, WHERE, GROUP BY, HAVING and ORDER BY clauses from them. Foreign keys are read from
 * MSysRelationships and copied into an in-memory result set, so the statement can be closed before
 * returning; anything not special to Access goes to the superclass.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.data.ListResultSet;
import com.inet.dbupdater.dbconnection.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains data for Database MSAccess.
 *
 */
public class DatabaseInfosMsAccess extends DatabaseInfos {


    /**
     * @param dbcon
     *            the DBConnection
     */
    public DatabaseInfosMsAccess( DBConnection dbcon ) {
        super( dbcon );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        // An identity column always becomes counter, whatever its JDBC type, size or scale, so
        // this check runs before the type switch.
        if( identity ) {
            return "counter";
        }
        switch( datatype ) {
            // This code is not a java.sql.Types constant; it gets the same longchar as LONGVARCHAR
            // and CLOB.
            case -10 : // driver specific type
                return "longchar";
            // NVARCHAR keeps its size as a plain varchar, e.g. size 50 gives varchar(50).
            case Types.NVARCHAR :
                return "varchar(" + size + ")";
            case Types.ROWID :
                return "char(" + size + ")";
            case Types.TINYINT :
                return "byte";
            // BIGINT maps to double, in line with getSupportedDataType, which also turns BIGINT
            // into DOUBLE.
            case Types.BIGINT :
                return "double";
            case Types.LONGVARBINARY :
            case Types.BLOB :
                return "longbinary"; // OLE-Object
            case Types.LONGVARCHAR :
            case Types.CLOB :
                return "longchar"; // Memo
            case Types.DOUBLE :
                return "float";
            default :
                // Every type not listed above uses the generic mapping of the superclass.
                return super.getDestDataType( datatype, size, scale, originalName, identity );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getNumericDataType( String defaultDataType, int size, int scale, String originalName ) {
        // The first matching rule wins: size 19 scale 4 gives currency, size 3 scale 0 gives byte,
        // size 5 scale 0 gives smallint, and any other pair, such as size 10 scale 2, falls
        // through to double.
        if( scale == 4 && size <= 19 ) {
            return "currency";
        }
        if( scale == 0 && size <= 3 ) {
            return "byte";
        }
        if( scale == 0 && size <= 5 ) {
            return "smallint";
        }
        return "double"; // force double as default, all size and scale

    }

    /**
     * Replaces source types with ones Access can store: BIGINT and FLOAT become DOUBLE,
     * LONGVARBINARY and BLOB become LONGVARCHAR, VARBINARY and BINARY become VARCHAR, and DECIMAL
     * becomes NUMERIC.
     */
    @Override
    public int getSupportedDataType( int sourceDataType ) {
        switch( sourceDataType ) {
            case Types.BIGINT :
                return Types.DOUBLE;
            case Types.LONGVARBINARY : // fallthru
            case Types.BLOB :
                return Types.LONGVARCHAR;
            case Types.VARBINARY : // fallthru
            case Types.BINARY :
                return Types.VARCHAR;
            case Types.DECIMAL :
                return Types.NUMERIC;
            case Types.FLOAT :
                return Types.DOUBLE;
            default :
                return super.getSupportedDataType( sourceDataType );
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean supportsDefaultInCreateTable(){
        // Returning false tells callers that default values cannot be given inside CREATE TABLE
        // for Access.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String readView( String cat, String schema, String name ) throws SQLException {
        // The result always starts with CREATE VIEW and the possibly quoted name; when no query
        // rows match, that header is all that is returned.
        StringBuilder sql = new StringBuilder();
        sql.append( "CREATE VIEW " );
        sql.append( getQuoteIdentiferIfNeeded( name ) );
        sql.append( " AS\n" );

        // TODO: Recognize about LongName
        PreparedStatement pr = getDBConnection().prepareStatement(
          "Select MSysQueries.* from MSysObjects inner join MSysQueries on MSysObjects.id = MSysQueries.ObjectId Where Type = 5 and Name = ?" );
        pr.setString( 1, name );

        // Maps each table name to the text that currently stands for it in FROM. At first this is
        // the bare name, later the whole parenthesised join it was merged into, so tables joined
        // together share one string.
        Hashtable<String, String> joins = new Hashtable<String, String>();
        ResultSet rs = pr.executeQuery();
        // The isFirst flags decide whether a separator or a clause keyword goes before the next
        // union part, column, GROUP BY item or ORDER BY item.
        boolean isFirst5 = true;
        boolean isFirst6 = true;
        boolean isFirst9 = true;
        boolean isFirst11 = true;
        boolean isFrom = false;
        String union = null;
        // type holds the Flag of the attribute 1 row and steers how later attribute 3 and 5 rows
        // are read, so that row has to be read before the rows it governs.
        int type = 0;
        while( rs.next() ) {
            int attribute = rs.getInt( "Attribute" );
            String expression = rs.getString( "Expression" );
            // FROM is written once, just before the first row with an attribute above 7; union
            // queries (type 9) skip it because each union part carries its own text. Clauses come
            // out in row order, so rows up to attribute 7 must come first for FROM to land in the
            // right place.
            if( attribute > 7 && !isFrom && type != 9 ) {
                isFrom = true;
                sql.append( "\nFROM " );
                Enumeration<String> elements = joins.elements();
                Vector<String> isUsed = new Vector<String>();
                boolean isFirst = true;
                // Several tables can map to the same join string, so isUsed keeps it from being
                // written twice. Separate groups are joined by commas in Hashtable enumeration
                // order, which is not sorted.
                while( elements.hasMoreElements() ) {
                    String join = elements.nextElement();
                    if( !isUsed.contains( join ) ) {
                        if( !isFirst ) {
                            sql.append( ", " );
                        }
                        isFirst = false;
                        isUsed.add( join );
                        sql.append( join );
                    }
                }
            }

            switch( attribute ) {
                case 1 :
                    // Flags 1 and 2 both start a SELECT, and 7 and 8 copy the Expression text as
                    // it is. Flag 9 writes nothing because the union parts follow in attribute 5
                    // rows, and any other flag stops with an SQLException naming the view.
                    type = rs.getInt( "Flag" );
                    switch( type ) {
                        case 1 :
                            sql.append( "SELECT " );
                            break;
                        case 2 :
                            sql.append( "SELECT " );
                            break;
                        case 3 :
                            sql.append( "INSERT INTO " );
                            break;
                        case 4 :
                            sql.append( "UPDATE " );
                            break;
                        case 5 :
                            sql.append( "DELETE " );
                            break;
                        case 6 :
                            sql.append( "TRANSFORM " );
                            break;
                        case 7 :
                            sql.append( expression );
                            break;
                        case 8 :
                            sql.append( expression );
                            break;
                        case 9 : // Union
                            break;
                        default :
                            throw new SQLException( "Unknown SQL type:" + type + " in " + name );
                    }
                    break;
                case 3 :
                    // For a select these are bit flags: 2 adds DISTINCT, 8 adds DISTINCTROW, 16
                    // adds TOP with the count from Name1, and 1 adds all columns plus a comma. For
                    // example, flag 18 gives DISTINCT TOP n. For a union, flag 1 selects UNION ALL
                    // and any other value plain UNION.
                    int rowOption = rs.getInt( "Flag" );
                    switch( type ) {
                        case 1 :
                            if( ( rowOption & 2 ) > 0 ) {
                                sql.append( "DISTINCT " );
                            }
                            if( ( rowOption & 8 ) > 0 ) {
                                sql.append( "DISTINCTROW " );
                            }
                            if( ( rowOption & 16 ) == 16 ) {
                                sql.append( "TOP " ).append( rs.getString( "Name1" ) ).append( ' ' );
                            }
                            if( ( rowOption & 1 ) > 0 ) {
                                sql.append( "*, " );
                            }
                            break;
                        case 9 : // Union
                            if( rowOption == 1 ) {
                                union = "UNION ALL ";
                            } else {
                                union = "UNION ";
                            }
                            break;
                    }
                    break;
                case 5 :
                    switch( type ) {
                        case 1 :
                            // For a select, each attribute 5 row names a source table, stored
                            // under its own name until a join merges it.
                            String tableName = rs.getString( "Name1" );
                            joins.put( tableName, tableName );
                            break;
                        case 9 : // Union
                            // Union parts are written one after another, with the keyword chosen
                            // by the attribute 3 row placed before each part except the first.
                            if( !isFirst5 ) {
                                sql.append( union );
                            }
                            isFirst5 = false;
                            sql.append( expression );
                            break;
                    }
                    break;
                case 6 : // Columns
                    if( !isFirst6 ) {
                        sql.append( ", " );
                    }
                    isFirst6 = false;
                    sql.append( expression );
                    break;
                case 7 : // Join
                    // Tables first seen in a join are added under their bare name, so left and
                    // right are either a table name or an earlier join string that already
                    // contains that table.
                    String table1 = rs.getString( "Name1" );
                    String table2 = rs.getString( "Name2" );
                    String left = joins.get( table1 );
                    if( left == null ) {
                        left = table1;
                        joins.put( table1, table1 );
                    }
                    String right = joins.get( table2 );
                    if( right == null ) {
                        right = table2;
                        joins.put( table2, table2 );
                    }
                    StringBuilder join = new StringBuilder();
                    // The new join wraps both sides in parentheses. For example, A and B with flag
                    // 2 and expression A.id=B.id give (A LEFT JOIN B ON A.id=B.id), and a later
                    // join of B to C then uses that whole string as its left side.
                    join.append( '(' ).append( left );
                    int joinOperation = rs.getInt( "Flag" );
                    switch( joinOperation ) {
                        case 1 :
                            join.append( " INNER JOIN " );
                            break;
                        case 2 :
                            join.append( " LEFT JOIN " );
                            break;
                        case 3 :
                            join.append( " RIGHT JOIN " );
                            break;
                        default :
                            throw new SQLException( "Unknown JOIN :" + joinOperation + " in View " + name );
                    }
                    join.append( right );
                    join.append( " ON " );
                    join.append( expression );
                    join.append( ')' );
                    String joinStr = join.toString();
                    joins.put( table1, left );
                    // Every table whose value is the very same string object as left or right is
                    // pointed at the new join. All tables of both merged groups then share it, and
                    // FROM prints the group once.
                    Enumeration<String> keys = joins.keys();
                    while( keys.hasMoreElements() ) {
                        String obj = keys.nextElement();
                        Object value = joins.get( obj );
                        if( value == left || value == right ) {
                            joins.put( obj, joinStr );
                        }
                    }
                    break;
                case 8 : // Where
                    sql.append( "\nWHERE " ).append( expression );
                    break;
                case 9 : // Group By

                    if( isFirst9 ) {
                        sql.append( "\nGroup By " );
                    } else {
                        sql.append( ", " );
                    }
                    isFirst9 = false;
                    sql.append( expression );
                    break;
                case 10 : // Having 
                    sql.append( "\nHAVING " ).append( expression );
                    break;
                case 11 : // Order By
                    if( isFirst11 ) {
                        sql.append( "\nORDER BY " );
                    } else {
                        sql.append( ", " );
                    }
                    isFirst11 = false;
                    sql.append( expression );
                    break;
            }

        }
        return sql.toString();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isNotNullable( int dbMetaNullabale, int rsMetaNullable, int datatype ) {
        // For BIT columns the MS Access metadata reports IS_NULLABLE = 'NO'.
        // In the code here, 'NO' is treated later as not-null, 
        // which must cause an error when adding the column, which 
        // presumably won't have any values at this point.
        if( datatype == Types.BIT ) {
            return false;
        }
        // All other types keep the generic decision made from both metadata nullability values.
        return super.isNotNullable( dbMetaNullabale, rsMetaNullable, datatype );
    }
    /** {@inheritDoc} */
    @Override
    public boolean isPrimaryKey( String cat, String schema, String name, String keyName ) {
        // PrimaryKey TABLE_CAT=, TABLE_SCHEM=, TABLE_NAME=Tmessages, COLUMN_NAME=MsgID, KEY_SEQ=1, PK_NAME=PrimaryKey
        return "PrimaryKey".equalsIgnoreCase( keyName );
    }

    /** {@inheritDoc} */
    @Override
    public ResultSet getForeignKeys( String catalog, String schema, String table ) throws SQLException {
        // Reads relationships straight from MSysRelationships, with the given table as the
        // referencing side, under JDBC imported-key column names. KEY_SEQ is icolumn plus one, so
        // column 0 becomes sequence 1.
        PreparedStatement pr = getDBConnection().prepareStatement(
                "SELECT szReferencedColumn as PKCOLUMN_NAME, szReferencedObject as PKTABLE_NAME, szColumn as FKCOLUMN_NAME, szRelationship as FK_NAME, icolumn+1 as KEY_SEQ FROM MSysRelationships WHERE szObject=?" );
        pr.setString( 1, table );
        ResultSet rs = pr.executeQuery();
        // The rows are copied into a list result set, since closing the statement closes its
        // result set.
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        while( rs.next() ) {
            rows.add( new Object[] { rs.getObject( 1 ), rs.getObject( 2 ), rs.getObject( 3 ), rs.getObject( 4 ), rs.getObject( 5 ) } );
        }
        getDBConnection().close( pr );
        // The list result set exposes exactly these five columns, in the same order as each row
        // array.
        ListResultSet result = new ListResultSet();
        result.setValues( rows );
        result.setColumns( new String[] { "PKCOLUMN_NAME", "PKTABLE_NAME", "FKCOLUMN_NAME", "FK_NAME", "KEY_SEQ" } );
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public ResultSet getSequences() throws SQLException {
        // No sequence list is produced for Access; callers receive null rather than an empty
        // result set.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getDBMSTypeName() {
        return "Access";
    }

    /** {@inheritDoc} */
    @Override
    public int getTypeID() {
        // Numeric identifier of this database kind: 2 for Access.
        return 2;
    }
}
