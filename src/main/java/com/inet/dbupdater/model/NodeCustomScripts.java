/*
 * Keyless container for version children, compared as COMPARE_INCLUDE, so it is paired with a
 * counterpart through its children rather than a key value.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * Node representing customscripts.
 */
public class NodeCustomScripts extends Node {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        // addChild throws IllegalArgumentException for any child whose tag is not version.
        return new TAG[]{ TAG.version };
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
