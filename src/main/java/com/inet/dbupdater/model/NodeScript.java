/*
 * Groups sql child nodes into a keyless script node with no case-insensitive attributes.
 */
package com.inet.dbupdater.model;

import java.util.HashSet;

/**
 * Node for a script with SQL
 */
public class NodeScript extends Node {
    private final static HashSet<String> CI_KEYS = new HashSet<>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        // Only sql tags are accepted as children.
        return new NodeFactory.TAG[] {NodeFactory.TAG.sql};
    }

    @Override
    public int getCompareType() {
        return 3;
    }

    @Override
    public boolean hasKey() {
        // Without a key, getKeyParamNames can return null.
        return false;
    }

    @Override
    public String[] getKeyParamNames() {
        return null;
    }
}
