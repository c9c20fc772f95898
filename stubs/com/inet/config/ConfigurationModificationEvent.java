// Stand-in for the platform's com.inet.config.ConfigurationModificationEvent, written from its callers in this tree.
package com.inet.config;

import java.util.List;

/**
 * Values of a configuration were modified (type 2).
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {

    private final List<String> changedKeys;

    ConfigurationModificationEvent( String name, int scope, List<String> changedKeys ) {
        super( 2, name, scope );
        this.changedKeys = changedKeys;
    }

    /**
     * @return the keys whose values changed
     */
    public List<String> getChangedKeys() {
        return changedKeys;
    }
}
