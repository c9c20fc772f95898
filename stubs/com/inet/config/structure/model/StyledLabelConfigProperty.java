// Stand-in for the platform's com.inet.config.structure.model.StyledLabelConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

import java.util.Set;

/**
 * A text shown with styles.
 */
public class StyledLabelConfigProperty extends ConfigProperty {

    /**
     * The styles of the text.
     */
    public enum Style {
        bold, danger
    }

    private Set<Style> styles;

    /**
     * @param styles the styles
     * @param sortId the position
     * @param key the key
     * @param label the text
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortId, String key, String label ) {
        super( sortId, key, "StyledLabel", label, null, null, null );
        this.styles = styles;
    }
}
