// Stand-in for the platform's com.inet.config.structure.ConfigStructure, written from its callers in this tree.
package com.inet.config.structure;

import com.inet.config.structure.model.ConfigGroup;

import java.util.List;

/**
 * The configuration structure that the structure providers build.
 */
public interface ConfigStructure {

    /**
     * What a provider did with a value given to save.
     */
    public enum SaveState {
        /** not handled, the value is saved as it is */
        NONE,
        /** saved by the provider */
        SAVE,
        /** saved by the provider, the values must be shown again */
        RELOAD
    }

    /**
     * @return the groups of the structure
     */
    List<ConfigGroup> getGroups();
}
