/*
 * Wraps a result set so that every row update, delete or insert written through it is followed by
 * a reload of the category cache from the database.
 */
package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ResultSetDelegate;

/**
 * Update the cache of categories after changing a category.
 */
public class UpdateCategoryResultSet extends ResultSetDelegate
{

    public UpdateCategoryResultSet( ResultSet rs ) throws SQLException
    {
        super( rs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRow() throws SQLException
    {
        super.updateRow();
        // The reload runs after the delegate's write so the cache picks up the changed row; if the
        // write throws, no reload happens.
        CategoryManager.getInstance().reloadFromDatabase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRow() throws SQLException
    {
        super.deleteRow();
        CategoryManager.getInstance().reloadFromDatabase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertRow() throws SQLException
    {
        super.insertRow();
        CategoryManager.getInstance().reloadFromDatabase();
    }

}
