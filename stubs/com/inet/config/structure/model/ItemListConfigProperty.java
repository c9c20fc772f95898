// Stand-in for the platform's com.inet.config.structure.model.ItemListConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A list of items (rows of key/value maps) that are added and edited with row actions.
 */
public abstract class ItemListConfigProperty extends ConfigProperty {

    private Object            items;

    private String            addLabel;

    private ConfigRowAction[] rowActions;

    private ConfigCondition   deleteDisabledCondition;

    private boolean           reloadAfterRowDeletion;

    /**
     * @param sortId the position
     * @param key the key
     * @param label the label
     * @param items the items
     * @param addLabel the text of the add button, null for the default
     * @param rowActions the forms to add and edit rows
     */
    public ItemListConfigProperty( int sortId, String key, String label, Object items, String addLabel, ConfigRowAction... rowActions ) {
        super( sortId, key, "ItemList", label, null, null, null );
        this.items = items;
        this.addLabel = addLabel;
        this.rowActions = rowActions;
    }

    /**
     * @return the forms to add and edit rows
     */
    public ConfigRowAction[] getRowActions() {
        return rowActions;
    }

    /**
     * @param condition rows that meet it can not be deleted
     */
    public void setDeleteDisabledCondition( ConfigCondition condition ) {
        this.deleteDisabledCondition = condition;
    }

    /**
     * @param reload true to show the values again after a row was deleted
     */
    public void setReloadAfterRowDeletion( boolean reload ) {
        this.reloadAfterRowDeletion = reload;
    }
}
