// Stand-in for the platform's com.inet.config.structure.model.TableConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A table of text rows with one property per column.
 */
public class TableConfigProperty extends ConfigProperty {

    private List<String[]>   rows;

    private ConfigProperty[] columns;

    private int[]            columnSizes;

    private ConfigAction[]   actions;

    private boolean          sortable;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the input type
     * @param label the label
     * @param description the description
     * @param rows the rows
     * @param columns one property per column
     * @param columnSizes the widths of the columns in percent
     * @param actions the actions of the table
     * @param placeholder the placeholder
     */
    public TableConfigProperty( int sortId, String key, String type, String label, String description, List<String[]> rows, ConfigProperty[] columns,
                                int[] columnSizes, ConfigAction[] actions, String placeholder ) {
        super( sortId, key, type, label, null, description, placeholder );
        this.rows = rows;
        this.columns = columns;
        this.columnSizes = columnSizes;
        this.actions = actions;
    }

    /**
     * @param sortable true if the rows can be reordered
     */
    public void setSortable( boolean sortable ) {
        this.sortable = sortable;
    }
}
