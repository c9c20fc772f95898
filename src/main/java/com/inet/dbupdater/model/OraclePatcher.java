/*
 * Walks source and target trees together and, for each pair of column nodes matched by tag and
 * lowercase key, replaces the source column's parameters with the target's attributes. The source
 * tree is changed in place and returned; the database infos are ignored.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;

import java.util.List;
import java.util.Map;

/**
 * Oracle Patch for column editions.
 */
public class OraclePatcher implements IModelComparator {

    @Override
    public Node compare(Node source, Node target, DatabaseInfos sourceInfos,  DatabaseInfos targetInfos) {
        return compare(source, target);
    }

    private Node compare(Node source, Node target) {
        // Tags are enum constants, so == compares them; differing tags leave source untouched.
        if (source.getName() == target.getName()) {
            if (source.getName() == NodeFactory.TAG.column && target.getName()==NodeFactory.TAG.column) {
                String[] params = source.getParameterNames();
                for (String param:params) {
                    // Drops the parameter names taken beforehand, then copies each target
                    // attribute, so parameters absent from target are not kept.
                    source.dropParameter(param);
                }
                for (Map.Entry<Object,String> set : target.getAttributeMap().entrySet()) {
                    source.readParameter(set.getKey().toString(), set.getValue());
                }
            }
            List<? extends Node> children = source.getAllChildren();
            if (children != null) {
                for (Node child : children) {
                    Node tChild = target.findChildMatching(child.getKeyValueLowerCase(), child.getName());
                    if (tChild != null) {
                        compare(child, tChild);
                    }
                }
            }
        }
        return source;
    }

}
