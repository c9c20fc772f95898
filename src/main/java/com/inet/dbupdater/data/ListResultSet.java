package com.inet.dbupdater.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A result set over rows held in memory, for meta data that a database gives in another form than
 * JDBC expects. It is the list result set of the helpdesk core, which also takes any list of rows.
 */
public class ListResultSet extends com.inet.helpdesk.core.swing.ListResultSet
{

    /**
     * @param rows the rows, each an array of the column values
     */
    public void setValues( List<Object[]> rows )
    {
        setValues( new ArrayList<Object[]>( rows ) );
    }
}
