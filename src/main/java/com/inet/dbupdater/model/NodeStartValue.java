package com.inet.dbupdater.model;

import java.util.HashSet;

/**
 * Node for the start value of a sequence
 */
public class NodeStartValue extends NodeWithContent {

    /**
     * Left empty; the start value has no parameters compared without regard to case.
     */
    private final static HashSet<String> CI_KEYS = new HashSet<>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren(){
        // A start value holds only text content and no child nodes.
        return null;
    }
}
