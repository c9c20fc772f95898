/*
 * Makes index drops for MSSQL include the table name and use the keyword "INDEX", so
 * MSSQLAlterIndexCommand builds "DROP INDEX <table>.<index>".
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.IDatabaseInfos;

public class MSSQLCommandSyntax extends DefaultCommandSyntax
{

    /**
     * @param targetDB DatabaseInfos
     */
    public MSSQLCommandSyntax( IDatabaseInfos targetDB )
    {
        super( targetDB );
    }

    /** {@inheritDoc} */
    @Override
    public boolean useTableNameOnDropIndex()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getDropNameOnDropIndex()
    {
        return "INDEX";
    }

}
