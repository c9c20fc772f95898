/*
 * Models a procedure definition whose body comes from the node's text content and which accepts
 * column children. Its source name joins the schema prefix from the database infos to the quoted
 * name parameter.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.HashSet;
import java.util.List;

/**
 * Node that defines a procedure.
 */
public class NodeProcedure extends NodeWithContent implements ISchemaNode {

    private final static HashSet<String> CI_KEYS = new HashSet<>();
    static {
        CI_KEYS.add(IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name());
        CI_KEYS.add(IDatabaseInfos.FUNCTION_HEAD_PARAM.type.name());
    }

    @Override
    public HashSet<String> getCIkeys() {
        return CI_KEYS;
    }

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return new NodeFactory.TAG[]{NodeFactory.TAG.column};
    }

    @Override
    public String getName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getQuote( getParameter( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() ) );
    }

    @Override
    public String getSourceName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getSchemaPrefix( this ) + getName( dbInfo );
    }

    @Override
    public List<String> getOptionalAttributes()
    {
      // Adds schema to the list from the superclass, so that list must accept additions.
      List<String> list = super.getOptionalAttributes();
      list.add( "schema" );
      return list;
    }
}
