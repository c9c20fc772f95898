/*
 * Validates one imported user row. data[0] must hold a non-blank user name; if it is longer than
 * UserImporter.DB_COLUMN_SIZES[0], it is cut to that size and an error is logged. Column 1 or
 * column 2 must also pass, where a column passes if it is unmapped or its value is non-blank.
 */
package srv.automatic;

import com.inet.logging.LogManager;

public class FieldImportRules
{

    public static boolean areUserNamesValid( String[] columnMap, String[] data )
    {
        if( isUsernameValid( data ) && (checkColumnValueValid( columnMap[1], data[1] ) || checkColumnValueValid( columnMap[2], data[2] )) )
        {
            return true;
        }
        return false;
    }

    protected static boolean isUsernameValid( String[] data )
    {
        if( !hasContent( data[0] ) )
        {
            return false;
        }
        if( data[0].length() > UserImporter.DB_COLUMN_SIZES[0] )
        {
            LogManager.getLogger( "Data Import" ).error( "Benutzernamen -" + data[0] + "- wird gekürzt!" );
            data[0] = data[0].substring( 0, UserImporter.DB_COLUMN_SIZES[0] );
        }
        return true;
    }

    /**
     * Example: mapping "x" with value "  " fails, while a null mapping passes whatever the value.
     */
    private static boolean checkColumnValueValid( String mapedColumn, String value )
    {
        if( hasContent( mapedColumn ) && !hasContent( value ) )
        {
            return false;
        }
        return true;
    }

    private static boolean hasContent( String data )
    {
        return data != null && data.trim().length() > 0;
    }

}
