/*
 * Defines a view whose definition comes from the text content, matched case-insensitively by name,
 * with no children and an optional schema attribute.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.HashSet;
import java.util.List;

/**
 * Node that defines a View.
 */
public class NodeView extends NodeWithContent implements ISchemaNode {

    private final static HashSet<String> CI_KEYS = new HashSet<>();

    static {
        CI_KEYS.add(IDatabaseInfos.VIEW_PARAM.name.name());
    }


    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return null;
    }

    @Override
    public List<String> getOptionalAttributes() {
        List<String> list = super.getOptionalAttributes();
        list.add("schema");
        return list;
    }

    @Override
    public String getName( IDatabaseInfos dbInfo ) {
      return dbInfo.getQuote( getParameter( IDatabaseInfos.VIEW_PARAM.name.name() ) );
    }

    @Override
    public String getSourceName( IDatabaseInfos dbInfo ) {
      // The schema prefix from the database infos goes before the quoted view name to form the
      // qualified source name.
      return dbInfo.getSchemaPrefix( this ) + getName( dbInfo );
    }

}
