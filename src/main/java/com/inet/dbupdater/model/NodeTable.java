/*
 * Defines a table that can hold column, reference and index children and is matched
 * case-insensitively by its name attribute. Its source name joins the schema prefix from the
 * database infos to the quoted name.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.HashSet;
import java.util.List;

/**
 * Node that defines a table.
 */
public class NodeTable extends Node implements ISchemaNode {

    private final static HashSet<String> CI_KEYS = new HashSet<>();

    static {
        CI_KEYS.add("name");
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return new NodeFactory.TAG[]{NodeFactory.TAG.column, NodeFactory.TAG.reference, NodeFactory.TAG.index};
    }

    @Override
    public List<String> getOptionalAttributes() {
        // Extends the superclass list with minrows, schema and engine, so that list must accept
        // additions.
        List<String> list = super.getOptionalAttributes();
        list.add("minrows");
        list.add("schema");
        list.add("engine");
        return list;
    }

    @Override
    public String getName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getQuote( getParameter( "name" ) );
    }

    @Override
    public String getSourceName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getSchemaPrefix( this ) + getName( dbInfo );
    }

}
