package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation for alter table column commands which need
 * to search for references before they can alter a column.
 */
public abstract class BaseAlterColumnCommand implements ITableCommand
{
    /**
     * @param column the column which should be changed
     * @param onTable if true all foreign key node which point to the table of the column are returned.
     * @return the references which exist in both the diff source and the diff target
     */
    protected List<Node> getAllRefs( Node column, boolean onTable )
    {
        // A null column means every reference to the table matches, whatever its referenced
        // column.
        String refColumn = onTable ? null
                : column.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.name() );
        String refTable = column.getParent().getParameter( IDatabaseInfos.TABLE_PARAM.name.name() );
        Node thisTable = column.getParent();
        Node database = thisTable.getParent();

        // References are keyed by fk_name. If two tables hold references with the same fk_name,
        // the later one replaces the earlier one.
        List<? extends Node> allTables = database.getDiffSource().getChildren( NodeFactory.TAG.table );
        Map<String, Node> sourceRefs = new HashMap<String, Node>();
        for( Node table : allTables )
        {
            Node ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null )
            {
                sourceRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }
        allTables = database.getDiffTarget().getChildren( NodeFactory.TAG.table );
        Map<String, Node> targetRefs = new HashMap<String, Node>();
        for( Node table : allTables )
        {
            Node ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null )
            {
                targetRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }

        List<Node> refs = new ArrayList<Node>();
        // Keeps only references whose fk_name exists on both sides. The returned nodes come from
        // the diff source.
        for( Map.Entry<String, Node> e : sourceRefs.entrySet() )
        {
            if( targetRefs.containsKey( e.getKey() ) )
            {
                refs.add( e.getValue() );
            }
        }
        return refs;
    }

    /**
     * Returns only the first matching reference of the table, compared case-insensitively.
     * refTable must not be null.
     */
    private Node getReferenceBind( Node table, String refColumn, String refTable )
    {
        List<? extends Node> refs = table.getChildren( NodeFactory.TAG.reference );
        if( refs == null || refs.size() == 0 )
        {
            return null;
        }
        for( Node ref : refs )
        {
            if( ( refColumn == null || refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name() ) ) )
                    && refTable.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pktable_name.name() ) ) )
            {
                return ref;
            }
        }
        return null;
    }
}
