/*
 * Oracle settings for dropping indexes: the statement carries no table name, and the object
 * keyword is INDEX.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * Oracle specific commands
 */
public class OracleCommandSyntax extends DefaultCommandSyntax {

    public OracleCommandSyntax( IDatabaseInfos targetDB ) {
        super( targetDB );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useTableNameOnDropIndex() {
        // OracleAlterDropCommand reads this, so its DROP INDEX gets no ALTER TABLE prefix.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDropNameOnDropIndex() {
        return "INDEX";
    }

}
