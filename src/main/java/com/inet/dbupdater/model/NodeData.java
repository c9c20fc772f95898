/*
 * Data node carrying text content, with no children, no key and no case-insensitive parameters,
 * compared as COMPARE_INCLUDE.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * Node representing data
 */
public class NodeData extends NodeWithContent {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        // With an empty child map, write opens this node as self-closing only when its content is
        // null.
        return null;
    }

    @Override
    public int getCompareType() {
        return COMPARE_INCLUDE;
    }

    @Override
    public String[] getKeyParamNames() {
        return null;
    }

    @Override
    public boolean hasKey() {
        return false;
    }
}
