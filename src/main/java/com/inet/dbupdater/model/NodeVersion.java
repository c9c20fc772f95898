/*
 * Represents an update version holding script and condition children; it reports no key yet names
 * version as its key parameter.
 */
package com.inet.dbupdater.model;

import java.util.HashSet;

/**
 * Node for the Update version
 */
public class NodeVersion extends Node {

    private final static HashSet<String> CI_KEYS = new HashSet<>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return new NodeFactory.TAG[]{NodeFactory.TAG.script, NodeFactory.TAG.condition};
    }

    @Override
    public String[] getKeyParamNames() {
        // A new array on each call, naming the version attribute.
        return new String[]{"version"};
    }

    @Override
    public int getCompareType() {
        return 3;
    }

    @Override
    public boolean hasKey() {
        return false;
    }
}
