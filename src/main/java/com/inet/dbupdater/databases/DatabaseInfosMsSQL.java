/*
 * Adapts the generic database metadata handling to Microsoft SQL Server. It supplies the SQL
 * Server command factory, model patcher and comparator, maps JDBC and numeric types to SQL Server
 * column types, and cleans up default expressions read from metadata. It answers questions about
 * views, procedures, user objects and triggers by querying INFORMATION_SCHEMA, sysobjects and
 * syscomments. prepareInsertInto and finishInsertInto work as a pair around copying rows into
 * tables with identity columns, and they share lastInsertTable to track which table has
 * IDENTITY_INSERT switched on. Failed procedure and user-entry lookups are logged and fall back to
 * the superclass.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.MSSQLCommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.MSSQLModelPatcher;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.MSSQLPatcher;
import com.inet.dbupdater.model.NodeReference;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class DatabaseInfosMsSQL extends DatabaseInfos {

   
    /**
     * Name of the table whose IDENTITY_INSERT is currently on, or null when none is;
     * prepareInsertInto sets it and finishInsertInto clears it.
     */
    private String lastInsertTable;

    /**
     * @param dbcon
     *            the DBConnection
     */
    public DatabaseInfosMsSQL( DBConnection dbcon ) {
        super( dbcon );
        
    }
    

    @Override
    protected ICommandFactory createCommandFactory() {
    	// A new SQL Server command factory is built on each call and is given this instance.
    	return new MSSQLCommandFactory(this);
    }
    
    @Override
	protected IModelPatcher createModelPatcher() {
		return new MSSQLModelPatcher();
	}

     /**
     * {@inheritDoc}
     */
    @Override
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        // LONGVARBINARY and BLOB become image, the character LOB types become text, DOUBLE becomes
        // float, and every date and time type becomes datetime. VARBINARY changes only when it is
        // longer than 8000: size 9000 gives varbinary(max), while size 200 goes to the superclass.
        switch( datatype ) {
            case Types.LONGVARBINARY : // sql server dont have longvarbinary
            case Types.BLOB :
                return "image";

            case Types.VARBINARY :
                if( size > 8000 ) {
                    return "varbinary(max)";
                }
                break;

            case Types.LONGVARCHAR :
            case Types.CLOB :
                return "text";

            case Types.DOUBLE :
                return "float";

            case Types.DATE :
            case Types.TIME :
            case Types.TIMESTAMP :
                return "datetime";

            default :
                break;
        }
        return super.getDestDataType( datatype, size, scale, originalName, identity );
    }

   
    @Override
    public String getIdentityString() {
        // The identity clause starts at 1 and counts up by 1.
        return "IDENTITY(1,1)";
    }
    
    @Override
    public IModelComparator getModelPatchComparator() {
    	return new MSSQLPatcher();
    }


    /** {@inheritDoc} */
    @Override
    public int getSupportedDataType( int sourceDataType ) {
        // Every branch returns the source type unchanged, so all types, including the listed
        // vendor codes, NVARCHAR and ROWID, count as supported as they are.
        switch( sourceDataType ) {
            case -150 :
            case -11 :
            case -10 :
            case Types.NVARCHAR :
            case Types.ROWID :
                return sourceDataType;
            default :
                return sourceDataType;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getNumericDataType( String defaultDataType, int size, int scale, String originalName ) {

        // The first matching range wins: scale 0 and size up to 3 gives tinyint, then up to 5 gives
        // smallint, then scale 2 to 4 with size up to 19 gives money.
        if( scale == 0 && size <= 3 ) {
            return "tinyint";
        }
        if( scale == 0 && size <= 5 ) {
            return "smallint";
        }
        // For example, size 10 scale 2 gives money, while size 10 scale 0 or size 25 scale 2 falls
        // through to float.
        if( ( scale <= 4 && scale >= 2 ) && size <= 19 ) {
            return "money";
        }

        // Default
        return "float";
    }

    /** {@inheritDoc} */
    @Override
    public String translateDefault( String def, int datatype ) {
        // Default values in Database metadata are formated 
        // ((0)) for "0"
        // ((1)=(1)) for "1"
        // ('abc') for "abc"
        // ('This is ''unique''...') for A computed column = "This is 'unique'..."
        // ('1'='1' AND CONVERT(nvarchar,(user_name())) IS NOT NULL)
        // (ISDATE((''+isnull(CONVERT(nvarchar,'2007/6/6'),'')+'')))
        // (([FROMTile]>='a')AND ([FROMTile]<'c'))

        def = def.trim();
        // Computed Column
        int idx = def.toLowerCase().replace( '\n', ' ' ).replace( '\t', ' ' ).indexOf( " as " );
        // def must not be null, since it is trimmed. The search runs on a lower-cased copy with
        // line breaks and tabs turned into spaces, which keeps every character position, so idx
        // also points into def. For a computed column only the text after the first " as " is
        // kept, and a match at position 0 is ignored.
        if( idx > 0 ) {
            def = def.substring( idx + 4 );
        }
        // Strip Brackets (((
        def = removeStartingAndEndingCharacter( '(', ')', def );
        // Strip Strings '
        def = removeStartingAndEndingCharacter( '\'', '\'', def );

        // Only values ending in an empty argument list are lower-cased, so plain string literals
        // keep their case.
        if( def.endsWith( "()" ) ) {
            def = def.toLowerCase(); // e.g. GETDATE() -> getdate()
        }

        return def;
    }

    /** {@inheritDoc} */
    @Override
    public int getTableType( String name, String type ) {
        int t = super.getTableType( name, type );
        // A system-table result of 2 is changed to 0 only for these two names; every other name
        // keeps the superclass result.
        if( t == 2 && ( "sysconstraints".equals( name ) || "syssegments".equals( name ) ) ) {
            return 0; // treat these system tables as normal tables
        }
        return t;
    }

    /** {@inheritDoc} */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public void prepareInsertInto( String tableName, ResultSetMetaData md ) throws SQLException {
        
        // IDENTITY_INSERT is only touched when the target has at least one auto-increment column;
        // otherwise the call does nothing.
        boolean isIdentity = false;
        int columnCount = md.getColumnCount();
        for( int i = 1; i <= columnCount; i++ ) {
            if( md.isAutoIncrement( i ) ) {
                isIdentity = true;
                break;
            }
        }
        if( isIdentity ) {
            StringBuilder builder = new StringBuilder();
            // SQL Server lets only one table per session have IDENTITY_INSERT on. A table still
            // switched on is therefore turned off first through finishInsertInto, which acts on
            // lastInsertTable and not on the name passed here.
            if( lastInsertTable != null ) {
                finishInsertInto( tableName, md );
            }
            builder.append( "SET IDENTITY_INSERT " ).append( tableName ).append( " ON" );
            Statement st = getDBConnection().getConnection().createStatement();
            st.execute( builder.toString() );
            // Remembered so that finishInsertInto knows which table to switch off.
            lastInsertTable = tableName;
            getDBConnection().close(st);
        }
        
    }

    /** {@inheritDoc} */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public void finishInsertInto( String tableName, ResultSetMetaData md ) throws SQLException {
        // Repeats the auto-increment check of prepareInsertInto, so the switch is only turned off
        // for metadata that has such a column.
        boolean isIdentity = false;
        int columnCount = md.getColumnCount();
        for( int i = 1; i <= columnCount; i++ ) {
            if( md.isAutoIncrement( i ) ) {
                isIdentity = true;
                break;
            }
        }
        if( isIdentity ) {
            StringBuilder builder = new StringBuilder();
            // The statement names lastInsertTable, the table switched on earlier, not tableName.
            builder.append( "SET IDENTITY_INSERT " ).append( lastInsertTable ).append( " OFF " );
            Statement st = getDBConnection().getConnection().createStatement();
            st.execute( builder.toString() );
            lastInsertTable = null;
            st.close();
        }
    }

    @Override
    public String readView( String cat, String schema,String name ) throws SQLException {
       
        // Looks the view up by catalog, schema and name and returns View_Definition from the first
        // matching row. The finally block closes the statement before the return, or before the
        // exception when no row matches.
        PreparedStatement pr = getDBConnection().prepareStatement( "select * from INFORMATION_SCHEMA.VIEWS Where Table_Catalog = ? and Table_Schema = ? and Table_Name = ?" );
        try {
            pr.setString( 1, cat );
            pr.setString( 2, schema );
            pr.setString( 3, name );
            ResultSet rs = pr.executeQuery();
            if( rs.next() ) {
                return rs.getString( "View_Definition" );
            }
        } finally {
            getDBConnection().close( pr );
        }
        throw new SQLException( "View Definition not found for " + name );
    }
    
    @Override
    public boolean isProcedure( int type, String name ) throws SQLException {
        // object_id resolves the name, and a type code of P, after trimming, marks a procedure.
        // SQL errors are logged and, like a missing row, lead to the superclass answer.
        PreparedStatement pr = getDBConnection().prepareStatement( "Select type from sysobjects c where c.id = object_id(?)" );
        try {
            pr.setString( 1, name );
            ResultSet rs = pr.executeQuery();
            if( rs.next() ) {
                String string = rs.getString( "type" );
                return string != null && string.trim().equalsIgnoreCase( "P" );
            }
        } catch( SQLException sqle ) {
            logger.error( sqle );
        } finally {
            getDBConnection().close( pr );
        }
        return super.isProcedure( type, name );
    }
    
    @Override
    public String getSimpleName( String name ) {
        
        if( name != null ) {
            // The ';' suffix is cut before the '@' prefix: name;1 becomes name and x@y becomes y.
            // Null skips both steps, and every result then goes through the superclass rule.
            if (name.indexOf( ';' )>=0) {
                // suffix ';' + group number is removed
                name = name.substring( 0, name.indexOf( ';' ));
            }
            if (name.indexOf( '@' )>=0) {
                // sp_MSALreadyExist; -> sp_MSALreadyExist@160070693_0
                name = name.substring( name.indexOf( '@' )+1 );
            }
        }
        return super.getSimpleName( name );
    }

    /**
     * Checks if the name belongs to a user defined procedure or function and not
     * from the system, by looking for exactly one matching entry of type 'P' or 'FN'
     * with category 0 in sysobjects.
     *
     * @param name
     *            the name of an table, function or procedure
     * @return true if no system function
     */
    @Override
    public boolean isUserEntry( String name ) throws SQLException {

        PreparedStatement pr = getDBConnection().prepareStatement( "select count(name) from sysobjects Where name = ? AND type IN ('P', 'FN') and category = 0" );
        try {
            pr.setString( 1, name );
            ResultSet rs = pr.executeQuery();
            if( rs.next() ) {
                // A count of 0, or of more than one, yields false; an SQL error is logged and the
                // superclass decides.
                return rs.getInt( 1 ) == 1;
            }
        } catch( SQLException sqle ) {
            logger.error( sqle );
        } finally {
            getDBConnection().close( pr );
        }
        return super.isUserEntry( name );
    }
    
    @Override
    public ResultSet getTriggers() throws SQLException {
        // Lists each trigger with its schema, table, name, timing, event and text. The event
        // checks update, then insert, then delete, so a trigger for several events reports only
        // the first that matches. The join on syscomments gives one row for each stored text row
        // of a trigger.
        return getDBConnection().executeQuery( "select user_name(s1.uid) as 'Schema', " + 
                                             "s2.name as 'Table', " + 
                                             "s1.name as 'Trigger', " + 
                                             "CASE WHEN ObjectProperty( s1.id, 'ExecIsAfterTrigger')=1 THEN 'AFTER' ELSE " + 
                                             "'INSTEAD OF' END as Timing, " + 
                                             "CASE WHEN ObjectProperty( s1.id, 'ExecIsUpdateTrigger')=1 THEN 'UPDATE' ELSE " + 
                                             "(CASE WHEN ObjectProperty( s1.id, 'ExecIsInsertTrigger')=1 THEN 'INSERT' ELSE " + 
                                             "(CASE WHEN ObjectProperty( s1.id, 'ExecIsDeleteTrigger')=1 THEN 'DELETE' ELSE " + 
                                             "NULL END) " +
                                             "END) END as 'Event', " + 
                                             "syscomments.text as Statement " + 
                                             "from sysobjects as s1 " + 
                                             "inner join sysobjects as s2 on s1.parent_obj=s2.id " + 
                                             "inner join syscomments on s1.id=syscomments.id " + 
                                             "WHERE s1.type='TR'");



    }


    /** {@inheritDoc} */
    @Override
    public ResultSet getSequences() throws SQLException {
        // No sequence list is produced for SQL Server; callers receive null.
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public String getDBMSTypeName() {
        return "MsSQL";
    }

    /** {@inheritDoc} */
    @Override
    public int getTypeID() {
        // Numeric identifier of this database kind: 3 for SQL Server.
        return 3;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.inet.dbupdater.databases.IDatabaseInfos#getDefaultForOnChange(com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM)
     */
    @Override
	public String getDefaultForOnChange( final IDatabaseInfos.REFERENCE_PARAM type ) {
    	
    	// on delete and on update default to restrict
        switch( type ) {
            case ondelete : return NodeReference.onChange.restrict.name();
            case onupdate : return NodeReference.onChange.restrict.name();
            default : return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.dbupdater.databases.IDatabaseInfos#getOnChangeDirective(com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM, com.inet.dbupdater.model.NodeReference.onChange)
     */
    @Override
	public String getOnChangeDirective( final IDatabaseInfos.REFERENCE_PARAM type, final NodeReference.onChange action ) {
        // A null type or action gives an empty string, and any type other than ondelete is written
        // as ON UPDATE.
        if( type != null && action != null ) {
            StringBuilder b = new StringBuilder();
            if( type == IDatabaseInfos.REFERENCE_PARAM.ondelete ) {
                b.append( " ON DELETE " );
            } else {
                b.append( " ON UPDATE " );
            }
            // cascade, setnull and setdefault append the action's toString and fall through to the
            // default branch, which returns the built clause because they are neither noaction nor
            // restrict. For example, ondelete with cascade gives " ON DELETE " followed by that
            // text, while noaction and restrict give an empty string.
            switch( action ) {
                case cascade :
                case setnull :
                case setdefault : 
                	b.append( action.toString() );
                default : 
                	if(action == NodeReference.onChange.noaction
                	|| action == NodeReference.onChange.restrict){
                		return ""; //. default, no need to set it
                	}
            }
            return b.toString();
        }
        return "";
    }
    
}
