package com.inet.helpdesk.shared.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL utilities methods.
 */
public class SqlUtilities
{
    /**
     * The database type.
     */
    public static final int TYPE_SQL_SERVER = 2, TYPE_ORACLE = 3, TYPE_MYSQL = 4;

    /**
     * Maximum number of params in a single SQL statement for Oracle.
     */
    public static final int ORACLE_MAX_PARAMS = 1000;

    /**
     * Maximum number of params in a single SQL statement for SqlServer and MySQL.
     */
    public static final int ALL_MAX_PARAMS = 10000;

    /**
     * Selects the dialect rules in addLike and appendSqlString and the IN list chunk size.
     */
    private int dbTyp;

    /**
     * Constructs a new instance.
     * 
     * @param databaseType the database type
     */
    public SqlUtilities( int databaseType )
    {
        dbTyp = databaseType;
    }

    /**
     * Enhances a where clause for fields which must be checked with LIKE because of * or ?.
     * @param erg StringBuilder for SQL-String
     * @param field String field name
     * @param where String like condition
     * @param addAnd boolean if an additional "AND " must be inserted
     */
    public void addLike( StringBuilder erg, String field, String where, boolean addAnd )
    {
        if( addAnd && !(dbTyp==TYPE_ORACLE && where.equals("*")) )
        {
            erg.append(" AND ");
        }

        // Oracle compares case-insensitively through LOWER on both sides; other databases rely on
        // the column collation.
        if(dbTyp==TYPE_ORACLE)
        {
            // Oracle stores an empty string as null, so the null test alone covers both cases.
            if( where.length()==0 )
            {
                //  field contains empty string or null
                erg.append(field).append(" is null ");
            }
            else if( !where.equals("*"))
            {
                //  do not check if * all input values are allowed
                erg.append("LOWER(").append(field).append(") LIKE LOWER('");
                appendSqlString(erg, where, true);
                erg.append("') ");
            }
        }
        else
        {
            // Other databases keep '' and null apart, so both are tested.
            if( where.length()==0 )
            {
                //  field contains empty string or null
                erg.append("(").append(field).append(" LIKE '' OR ").append(field).append(" is null) ");
            }
            else
            {
                erg.append(field).append(" LIKE '");
                appendSqlString(erg, where, true);
                erg.append("' ");
            }
        }
    }

    /**
     * Escape string to use it as value in SQL command.
     * @param erg StringBuilder for result
     * @param r String to escape
     * @param wildcards true means * and ? chars are used as wildcards and will be replaced with % and _
     */
    public void appendSqlString( StringBuilder erg, String r, boolean wildcards )
    {
        char c;
        final int len = r.length();
        // Doubling quotes keeps the value inside the literal; wildcard mapping turns "a*b?" into
        // "a%b_".
        for( int i=0; i<len; i++ )
        {
            c = r.charAt(i);
            switch(c)
            {
                case '\'':  erg.append("''");
                            break;
                // MySQL treats backslash as an escape inside string literals, so it is doubled
                // there only.
                case '\\':  if (dbTyp==TYPE_MYSQL)
                                erg.append("\\\\");
                            else
                                erg.append(c);
                          break;
                case '?':   if (wildcards)
                                erg.append("_");
                            else
                                erg.append(c);
                            break;
                case '*':   if (wildcards)
                                erg.append('%');
                            else
                                erg.append(c);
                    break;
                // SQL Server reads '[' as the start of a character class in LIKE; "[[]" matches a
                // literal bracket.
                case '[':   if (dbTyp==TYPE_SQL_SERVER)
                                erg.append("[[]");
                            else
                                erg.append(c);
                    break;
                default:    erg.append(c);
             }
        }
    }

    /**
     * Returns IN SQL for given ids.
     *
     * @param ids integer array with values
     * @return List in SQL expression
     */
    public List<String> getInSQL( int[] ids )
    {
        List<String> result = new ArrayList<>();
        if( ids != null && ids.length > 0 )
        {
            // Oracle rejects IN lists over 1000 entries, so larger arrays are split; e.g. 2500 ids
            // give chunks of 1000, 1000 and 500.
            int max = dbTyp == TYPE_ORACLE ? ORACLE_MAX_PARAMS : ALL_MAX_PARAMS;
            if( ids.length <= max )
            {
                result.add( getInSQLImpl( ids ) );
            }
            else
            {
                // Each chunk is a separate " IN(...)" fragment; the caller must join them, e.g.
                // with OR.
                for( int i = 0; i < ids.length; i += max )
                {
                    int endIndex = Math.min( i + max, ids.length );
                    result.add( getInSQLImpl( Arrays.copyOfRange( ids, i, endIndex ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Requires a non-empty array: the trailing comma is overwritten by ')', and with no ids the
     * '(' itself would be replaced.
     */
    private String getInSQLImpl( int[] ids )
    {
        StringBuilder erg = new StringBuilder(" IN(");
        for( int i = 0; i < ids.length; i++ )
        {
            erg.append( ids[i] ).append( ',' );
        }
        erg.setCharAt( erg.length() - 1, ')' );
        return erg.toString();
    }
}
