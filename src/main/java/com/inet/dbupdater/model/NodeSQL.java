/*
 * Holds a keyless block of SQL text read from the node content; it takes no child tags and has no
 * case-insensitive attributes.
 */
package com.inet.dbupdater.model;

import java.util.HashSet;

/**
 * Node containing SQL
 */
public class NodeSQL extends NodeWithContent {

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
        // No key, so getKeyParamNames returns null.
        return false;
    }

    @Override
    public String[] getKeyParamNames() {
        return null;
    }

}
