/*
 * Describes a keyless node whose text content lists required modules; it accepts no child tags and
 * has no case-insensitive key attributes.
 */
package com.inet.dbupdater.model;

import java.util.HashSet;

/**
 * Node to create a list of required modules
 */
public class NodeModules extends NodeWithContent {

    private final static HashSet<String> CI_KEYS = new HashSet<>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return null;
    }

    @Override
    public int getCompareType() {
        return 3;
    }

    @Override
    public boolean hasKey() {
        // Reports no key, matching the null key parameter names below.
        return false;
    }

    @Override
    public String[] getKeyParamNames() {
        return null;
    }

}
