// Stand-in for the platform's com.inet.config.structure.model.UnitConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A number that can be entered in one of several units.
 */
public class UnitConfigProperty extends ConfigProperty {

    private List<Unit> units;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the input type
     * @param label the label
     * @param value the value in the base unit
     * @param description the description
     * @param units the units
     * @param placeholder the placeholder
     */
    public UnitConfigProperty( int sortId, String key, String type, String label, String value, String description, List<Unit> units, String placeholder ) {
        super( sortId, key, type, label, value, description, placeholder );
        this.units = units;
    }

    /**
     * A unit: the stored value times the factor gives the value in this unit.
     */
    public static class Unit {

        private double factor;

        private String label;

        /**
         * @param factor the factor from the base unit to this unit
         * @param label the name of the unit
         */
        public Unit( double factor, String label ) {
            this.factor = factor;
            this.label = label;
        }
    }
}
