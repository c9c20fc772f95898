// Stand-in for the platform's com.inet.config.ConfigurationChangeEvent, written from its callers in this tree.
package com.inet.config;

/**
 * A change of configurations. Type 0: another configuration became the current one; type 2: values of a
 * configuration were modified (a {@link ConfigurationModificationEvent}).
 */
public class ConfigurationChangeEvent {

    private final int    type;

    private final String name;

    private final int    scope;

    ConfigurationChangeEvent( int type, String name, int scope ) {
        this.type = type;
        this.name = name;
        this.scope = scope;
    }

    /**
     * @return 0 if the current configuration was switched, 2 if values were modified
     */
    public int getType() {
        return type;
    }

    /**
     * @return the name of the changed configuration
     */
    public String getChangedConfigurationName() {
        return name;
    }

    /**
     * @return the scope of the changed configuration
     */
    public int getChangedConfigurationScope() {
        return scope;
    }
}
