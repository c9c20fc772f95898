// Stand-in for the platform's com.inet.logging.LogLevelsDefaults, written from its callers in this tree.
package com.inet.logging;

import java.util.HashMap;

/**
 * The default level per logger name, as the configuration stores it.
 */
public abstract class LogLevelsDefaults extends HashMap<String, Integer> {

    private static final long serialVersionUID = 1L;
}
