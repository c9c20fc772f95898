// Stand-in for the platform's com.inet.lib.i18n.DisplayableKey, written from its callers in this tree.
package com.inet.lib.i18n;

/**
 * Something with a key and a name to show for it.
 * @param <K> the type of the key
 */
public interface DisplayableKey<K> {

    /**
     * @return the key
     */
    K getKey();

    /**
     * @return the name to show, in the locale of the current request
     */
    String getDisplayName();
}
