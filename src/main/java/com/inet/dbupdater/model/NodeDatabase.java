/*
 * Database node under the root, holding every kind of schema object as children and keyed by its
 * productname parameter.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * Node representing a DATABASE.
 */
public class NodeDatabase extends Node {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();
    static {
        CI_KEYS.add( "product_name" );
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        // Each tag gets an empty list in init; write outputs the lists in case-insensitive tag
        // order, not in this order.
        return new TAG[]{ TAG.table, TAG.view, TAG.trigger, TAG.sequence, TAG.customscripts, TAG.function, TAG.procedure, TAG.data, TAG.modules };
    }

    @Override
    public String[] getKeyParamNames() {
        return new String[]{ "productname" };
    }
}
