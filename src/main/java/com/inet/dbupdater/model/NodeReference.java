/*
 * Models a foreign-key reference with no child nodes, keyed by constraint name, foreign-key
 * column, key sequence, primary-key column and primary-key table. The onChange enum maps each
 * action to its SQL keyword text through toString. Defaults for parameters named after
 * REFERENCE_PARAM constants come from the on-change defaults of the given database infos.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.HashSet;

/**
 * Node of reference
 */
public class NodeReference extends Node {

    /**
     * Action on changes
     */
    public enum onChange {
        /**  cascade  */
        cascade("CASCADE"),
        /** restrict  */
        restrict("RESTRICT"),
        /** setnull  */
        setnull("SET NULL"),
        /** noaction  */
        noaction("NO ACTION"),
        /** setdefault  */
        setdefault("SET DEFAULT");

        private final String sqlCommand;

        onChange( String sqlCommand )
        {
          this.sqlCommand = sqlCommand;
        }

        @Override
        public String toString()
        {
          // Returns the SQL text rather than the constant name, so setnull prints as SET NULL.
          return sqlCommand;
        }
    }

    private final static HashSet<String> CI_KEYS = new HashSet<>();
    static {
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.fk_name.name());
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name());
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.key_seq.name());
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name());
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.pktable_name.name());
        // The on-delete and on-update actions are compared case-insensitively but, unlike the
        // other five entries, are not part of the key.
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.ondelete.name());
        CI_KEYS.add(IDatabaseInfos.REFERENCE_PARAM.onupdate.name());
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
        return new String[]{
                IDatabaseInfos.REFERENCE_PARAM.fk_name.toString(),
                IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.toString(),
                IDatabaseInfos.REFERENCE_PARAM.key_seq.toString(),
                IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.toString(),
                IDatabaseInfos.REFERENCE_PARAM.pktable_name.toString()
        };
    }

    @Override public boolean hasDefault(String parameterName, DatabaseInfos dbDescription ) {
        if(dbDescription==null) {
            return false;
        }
        try {
            // valueOf throws IllegalArgumentException for a name that is no REFERENCE_PARAM
            // constant, for example minrows, which lands in the catch and yields false.
            IDatabaseInfos.REFERENCE_PARAM type = IDatabaseInfos.REFERENCE_PARAM.valueOf( parameterName );
            return (dbDescription.getDefaultForOnChange(type)!=null);
        } catch( IllegalArgumentException e ) {
            // nothing to do, fall down
        }
        return false;
    }

    @Override public String getDefault(String parameterName, DatabaseInfos dbDescription ) {
        if(dbDescription==null) {
            return null;
        }
        try {
            // Same lookup as hasDefault; a known parameter with no database default also returns
            // null.
            IDatabaseInfos.REFERENCE_PARAM type = IDatabaseInfos.REFERENCE_PARAM.valueOf( parameterName );
            return dbDescription.getDefaultForOnChange(type);
        } catch( IllegalArgumentException e ) {
            // nothing to do, fall down
        }
        return null;
    }
}
