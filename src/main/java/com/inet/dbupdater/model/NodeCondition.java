/*
 * Condition node with text content, no children and no key, compared as COMPARE_INCLUDE; its
 * expect parameter is handled case insensitively.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;

/**
 * Node representing a condition.
 */
public class NodeCondition extends NodeWithContent {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();
    static {
        CI_KEYS.add( IDatabaseInfos.CONDITION_PARAM.expect.name() );
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        return null;
    }

    @Override
    public int getCompareType() {
        return COMPARE_INCLUDE;
    }

    @Override
    public String[] getKeyParamNames() {
        // Null keys make getKeyValueLowerCase return null, so findChildMatching pairs this node
        // only when it is its parent's sole child.
        return null;
    }

    @Override
    public boolean hasKey() {
        // searchList returns null on reaching a keyless node, ending the key lookup in that list.
        return false;
    }
}
