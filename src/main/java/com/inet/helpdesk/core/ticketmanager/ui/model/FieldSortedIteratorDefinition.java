package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * A sort definition where the tickets are sorted by a sub sort, ticket property. Default sort is by the created date of
 * that sub entry.
 *
 */
public class FieldSortedIteratorDefinition {

    private final String mainColumn;

    private final IndexSearchEngine<GUID> subSearchEngine;

    private final String subColumn;

    public FieldSortedIteratorDefinition( @Nonnull String anMainColumn,
            @Nonnull IndexSearchEngine<GUID> anSubSearchEngine, @Nonnull String anSubColumn )
    {
        // The arguments are stored as given, without null checks, despite the @Nonnull
        // annotations.
        super();
        mainColumn = anMainColumn;
        subSearchEngine = anSubSearchEngine;
        subColumn = anSubColumn;
    }

    @Nonnull
    public String getMainColumn()
    {
        return mainColumn;
    }

    @Nonnull
    public IndexSearchEngine<GUID> getSubSearchEngine()
    {
        return subSearchEngine;
    }

    @Nonnull
    public String getSubColumn()
    {
        return subColumn;
    }

}
