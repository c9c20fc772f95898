package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Node for an index
 */
public class NodeIndex extends Node {

    /**
     * Type of the Index node
     */
    public enum TYPE {
        /** statistic index */
        tableIndexStatistic,
        /** clustered index */
        tableIndexClustered,
        /** hashed index */
        tableIndexHashed,
        /** other index */
        tableIndexOther
    }

    /**
     * Names of the index parameters whose values are compared without regard to case, here the
     * index name and the column name.
     */
    private final static HashSet<String> CI_KEYS = new HashSet<>();
    static {
        CI_KEYS.add(IDatabaseInfos.INDEX_PARAM.index_name.name());
        CI_KEYS.add(IDatabaseInfos.INDEX_PARAM.column_name.name());
    }

    /**
     * Hidden constructor, this node should not be instantiated by hand
     */
    protected NodeIndex() {
    }

    @Override
    public List<String> getOptionalAttributes() {
        // A fresh list with the single entry for the index type parameter.
        return Arrays.asList(IDatabaseInfos.INDEX_PARAM.type.name());
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        // Null means an index node takes no child nodes.
        return null;
    }

    @Override
    public String[] getKeyParamNames() {
        // An index is keyed by column name and index name together, in that order, so each column
        // of a multi-column index forms its own entry.
        return new String[]{IDatabaseInfos.INDEX_PARAM.column_name.toString(), IDatabaseInfos.INDEX_PARAM.index_name.toString()};
    }
}
