/*
 * Describes a sequence, matched case-insensitively by its name and accepting only a startvalue
 * child. Cache is its sole optional attribute.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Node for a sequence
 */
public class NodeSequence extends Node {

    private final static HashSet<String> CI_KEYS = new HashSet<>(1);
    /**
     * The same static list is returned to every caller, so a change made through one reference
     * shows in all.
     */
    private final static List<String> OPTIONAL=new ArrayList<>(1);

    static {
        CI_KEYS.add(IDatabaseInfos.SEQUENCE_PARAM.name.name());
        OPTIONAL.add(IDatabaseInfos.SEQUENCE_PARAM.cache.name());
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren(){
        return new NodeFactory.TAG[]{NodeFactory.TAG.startvalue};
    }

    @Override
    public List<String> getOptionalAttributes() {
          return OPTIONAL;
    }
}
