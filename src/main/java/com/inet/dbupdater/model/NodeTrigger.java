/*
 * Defines a trigger whose body comes from the text content, keyed by name alone though name and
 * table are both compared case-insensitively. Its source name is the schema prefix from the
 * database infos followed by the quoted name.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.HashSet;
import java.util.List;

/**
 * Node that defines a Trigger.
 */
public class NodeTrigger extends NodeWithContent implements ISchemaNode {

    /**
     * One shared array is returned by getKeyParamNames, so writing into it would change the key of
     * every trigger.
     */
    private static final String[] PARAMS_KEY = new String[]{IDatabaseInfos.TRIGGER_PARAM.name.name()};
    private final static HashSet<String> CI_KEYS = new HashSet<>();
    static {
        CI_KEYS.add(IDatabaseInfos.TRIGGER_PARAM.name.name());
        CI_KEYS.add(IDatabaseInfos.TRIGGER_PARAM.table.name());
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
    public String[] getKeyParamNames() {
        return PARAMS_KEY;
    }

    @Override
    public List<String> getOptionalAttributes() {
        List<String> list = super.getOptionalAttributes();
        // Schema is optional, added to whatever the superclass lists.
        list.add("schema");
        return list;
    }

    @Override
    public String getName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getQuote( getParameter( IDatabaseInfos.TRIGGER_PARAM.name.name() ) );
    }

    @Override
    public String getSourceName( IDatabaseInfos dbInfo )
    {
      return dbInfo.getSchemaPrefix( this ) + getName( dbInfo );
    }
}
