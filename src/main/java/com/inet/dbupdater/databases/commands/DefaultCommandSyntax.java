package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * Helper class to build SQL statements
 */
public class DefaultCommandSyntax {

    private IDatabaseInfos targetDB;

    /**
     * constructor
     *
     * @param targetDB target db
     */
    public DefaultCommandSyntax( IDatabaseInfos targetDB ) {
        this.targetDB = targetDB;
    }

    /**
     * Getting the type string to be used inside CREATE TABLE/ALTER TABLE statements
     *
     * @param element containing type
     * @return type string
     * @throws SQLException
     */
    public String getTypeString( Node element ) throws SQLException {
        // The data type attribute is required: a missing entry fails in the toString call, and a
        // non-numeric one throws NumberFormatException.
        AttributeMap<String> attributes = element.getAttributeMap();

        int typeInt = Integer.parseInt( attributes.get( IDatabaseInfos.COLUMN_PARAM.data_type ).toString() );
        // Size and scale default to 0 when absent and are passed on as 0 to the type mapping.
        int size = 0;
        if( attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.column_size ) ) {
            size = Integer.parseInt( attributes.get( IDatabaseInfos.COLUMN_PARAM.column_size ).toString() );
        }
        int scale = 0;
        if( attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.decimal_digits ) ) {
            scale = Integer.parseInt( attributes.get( IDatabaseInfos.COLUMN_PARAM.decimal_digits ).toString() );
        }
        String originalName = attributes.get( IDatabaseInfos.COLUMN_PARAM.type_name );
        // Only the exact lowercase string "true" marks an identity column; any other value or a
        // missing key means false.
        boolean identity = attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.isautoincrement )
                ? "true".equals( attributes.get( IDatabaseInfos.COLUMN_PARAM.isautoincrement ) ) : false;
        return targetDB.getDestDataType( typeInt, size, scale, originalName, identity );
    }

    /**
     * @return true if drop index syntax needs the table name to identify the index to be dropped
     */
    public boolean useTableNameOnDropIndex() {
        // Subclasses override these three hooks for databases whose drop syntax differs; the
        // defaults here assume no table name and the CONSTRAINT keyword.
        return false;
    }

    /**
     * @return the keyword used to remove a foreign key constraint
     */
    public String getDropNameOnDropForeignKey() {
        return "CONSTRAINT";
    }

    /**
     * @return the keyword used to remove a index constraint
     */
    public String getDropNameOnDropIndex() {
        return "CONSTRAINT";
    }

}
