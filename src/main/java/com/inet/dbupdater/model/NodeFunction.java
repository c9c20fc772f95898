/*
 * Function node with text content and column children, keyed by the inherited name parameter;
 * through ISchemaNode it supplies its name quoted, and schema-prefixed, for a given database.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.HashSet;
import java.util.List;

/**
 * Node representing a FUNCTION.
 */
public class NodeFunction extends NodeWithContent implements ISchemaNode {

    private static final HashSet<String> CI_KEYS = new HashSet<String>();
    static {
        CI_KEYS.add( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() );
        CI_KEYS.add( IDatabaseInfos.FUNCTION_HEAD_PARAM.type.name() );
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public TAG[] getAllowedChildren() {
        return new TAG[]{ TAG.column };
    }

    @Override
    public String getName( IDatabaseInfos dbInfo ) {
        return dbInfo.getQuote( getParameter( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() ) );
    }

    /**
     * The prefix is joined without a separator, so any separator must already be part of what
     * getSchemaPrefix returns.
     */
    @Override
    public String getSourceName( IDatabaseInfos dbInfo ) {
        return dbInfo.getSchemaPrefix( this ) + getName( dbInfo );
    }

    @Override
    public List<String> getOptionalAttributes() {
        // The base method builds a new list on each call, so adding here changes no other node.
        List<String> list = super.getOptionalAttributes();
        // Listed as optional, yet write never outputs schema as an attribute.
        list.add( "schema" );
        return list;
    }
}
