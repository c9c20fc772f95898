/*
 * Column node of the model: a leaf keyed by its column_name parameter, whose column and type names
 * are listed as keys to handle case insensitively.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * Node representing a COLUMN.
 */
public class NodeColumn extends Node {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();
    static {
        CI_KEYS.add( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        CI_KEYS.add( IDatabaseInfos.COLUMN_PARAM.type_name.name() );
        CI_KEYS.add( IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_name.name() );
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        // Null leaves the child map empty, so addChild rejects every child and write emits the
        // column as a self-closing element.
        return null;
    }

    @Override
    public String[] getKeyParamNames() {
        // getKeyValueLowerCase lowercases the built value, so columns "ID" and "id" pair up in
        // findChildMatching.
        return new String[]{ IDatabaseInfos.COLUMN_PARAM.column_name.toString().toLowerCase() };
    }
}
