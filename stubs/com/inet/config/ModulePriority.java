// Stand-in for the platform's com.inet.config.ModulePriority, written from its callers in this tree.
package com.inet.config;

import java.util.List;

/**
 * The order in which the modules of the web interface are offered.
 */
public class ModulePriority {

    private List<String> priorityModules;

    private List<String> otherModules;

    /**
     * @param priorityModules the modules offered first
     */
    public void setPriorityModules( List<String> priorityModules ) {
        this.priorityModules = priorityModules;
    }

    /**
     * @param otherModules the modules offered after them; "" stands for all remaining modules
     */
    public void setOtherModules( List<String> otherModules ) {
        this.otherModules = otherModules;
    }
}
