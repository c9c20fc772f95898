package com.inet.helpdesk.plugin.extensionpoint.filter;

import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

/**
 * Filter menu extensions by their group. A null group accepts only extensions without group.
 */
public class MenuExtensionGroupFilter implements ExtensionFilter<MenuExtension>
{

    /**
     * Null selects only extensions that have no group.
     */
    private String group;

    /**
     * @param group the group to filter for
     */
    public MenuExtensionGroupFilter( String group )
    {
        this.group = group;
    }

    @Override
    public boolean accept( MenuExtension t )
    {
        // Null is matched only against null, never used as a wildcard. For example, filters for
        // null, "a" and "b" each accept a disjoint set of extensions.
        return group == null ? t.getGroup() == null : group.equals( t.getGroup() );
    }

}
