package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.List;

/**
 * Compares one Model with another to find differences and synchronizing them.
 */
public class MySQLPatcher implements IModelComparator {

    @Override
    public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos ) {
        return compare( source, target );
    }

    /**
     * checks to see if a node matches another.
     * 
     * @param source Node to check
     * @param target Node to match
     * @return the new source node
     */
    private Node compare( Node source, Node target ) {
        // TAG is an enum, so comparing by reference is exact; nodes of different kinds are
        // returned unchanged and their children are not visited.
        if( source.getName() == target.getName() ) {
            if( ( source.getName() == NodeFactory.TAG.table ) && ( source.getName() == NodeFactory.TAG.table ) ) {
                String name = IDatabaseInfos.TABLE_PARAM.name.name();
                // Takes the target's table name so that the source adopts the target's exact case.
                source.readParameter( name, target.getParameter( name ) );
            }
            if( ( source.getName() == NodeFactory.TAG.column ) && ( source.getName() == NodeFactory.TAG.column ) ) {
                // fix for using getdate as default by sqlserver
                // fix for using sysdate as default by Oracle
                String def = source.getParameter( IDatabaseInfos.COLUMN_PARAM.column_def.name() );
                // Defaults of getdate() or SYSDATE, in any case, are dropped from the source
                // column entirely.
                if( ( def != null ) && ( "getdate()".equalsIgnoreCase( def ) || "SYSDATE".equalsIgnoreCase( def ) ) ) {
                    source.dropParameter( IDatabaseInfos.COLUMN_PARAM.column_def.name() );
                }

                // adopt case sensitive parameters
                if( "true".equals( target.getParameter( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name() ) ) ) {
                    // Sets autoincrement only when the target has it; it is never cleared on the
                    // source.
                    source.readParameter( IDatabaseInfos.COLUMN_PARAM.isautoincrement.name(), "true" );
                }
                if( "Date".equalsIgnoreCase( source.getParameter( IDatabaseInfos.COLUMN_PARAM.type_name.name() ) ) ) {
                    // A source type of "Date", in any case, is replaced by the target's type name,
                    // which may be null.
                    source.readParameter( IDatabaseInfos.COLUMN_PARAM.type_name.name(), target.getParameter( IDatabaseInfos.COLUMN_PARAM.type_name.name() ) );
                }
                String name = IDatabaseInfos.COLUMN_PARAM.column_name.name();
                source.readParameter( name, target.getParameter( name ) );
            }

            List<? extends Node> children = source.getAllChildren();
            if( children != null ) {
                for( Node child : children ) {
                    // Children are matched by lowercase key and tag, so names that differ only in
                    // case still pair up; children without a match stay as they are.
                    Node tChild = target.findChildMatching( child.getKeyValueLowerCase(), child.getName() );
                    if( tChild != null ) {
                        compare( child, tChild );
                    }
                }
            }
        }
        return source;
    }
}
