// Stand-in for the platform's com.inet.config.structure.model.ConfigPage, written from its callers in this tree.
package com.inet.config.structure.model;

import com.inet.config.structure.ConfigStructure;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A page of the configuration, showing config groups or its own template.
 */
public interface ConfigPage {

    /**
     * @return the key of the page
     */
    String getPageKey();

    /**
     * @return the key of the parent page, null for a top page
     */
    String getParentKey();

    /**
     * @return the short name
     */
    String getShortDisplayName();

    /**
     * @return the full name
     */
    String getFullDisplayName();

    /**
     * @return the description or null
     */
    String getDescription();

    /**
     * @return the icon or null
     */
    URL getIconURL();

    /**
     * @return true if the current user may open the page
     */
    boolean isAccessAllowed();

    /**
     * @return the position, null for none
     */
    default Integer getOptionalPriority() {
        return null;
    }

    /**
     * @return the key of the help page
     */
    default String getHelpKey() {
        return getPageKey();
    }

    /**
     * @return the URL of an own template relative to the server, null to show config groups
     */
    default String getRelativeTemplateUrl() {
        return null;
    }

    /**
     * @return true if the page shows the header
     */
    default boolean displaysHeader() {
        return true;
    }

    /**
     * @param configStructure the structure
     * @return the child pages
     */
    default List<ConfigPage> getChildren( ConfigStructure configStructure ) {
        return Collections.emptyList();
    }

    /**
     * @param configStructure the structure
     * @return the keys of the config groups shown on the page
     */
    default Set<String> getIncludedConfigGroups( ConfigStructure configStructure ) {
        return Collections.emptySet();
    }
}
