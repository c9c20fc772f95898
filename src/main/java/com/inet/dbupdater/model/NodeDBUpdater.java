package com.inet.dbupdater.model;

import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * The global Model representation of any XML model. This is always the root element, under which any model definitions
 * can be.
 */
public class NodeDBUpdater extends Node {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        // The root may hold only database elements.
        return new TAG[]{ TAG.database };
    }
}
