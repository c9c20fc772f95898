package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A SubViewGrouping based on {@link SimpleSubViewGrouping} for grouping documents based on a single {@link TicketField}.
 */
public class TicketFieldSubViewGrouping extends SimpleSubViewGrouping
{

    private TicketField<?> field;

    /**
     * @param field the field
     */
    public TicketFieldSubViewGrouping( @Nonnull TicketField<?> field )
    {
        // The field key becomes the grouping key, which is the left operand matched in the search
        // conditions.
        super( field.getKey() );
        this.field = field;
    }

    @Override
    public String getDisplayName()
    {
        return field.getSearchTag().getDisplayName();
    }

    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale )
    {
        List<TicketViewFactory> result = new ArrayList<>();
        switch( field.getSearchTag().getDataType() )
        {
            case IntegerMap :
            case StringMap :
                for( Map.Entry<? extends Comparable<?>, String> entry : field.getSearchTag().getMapData().entrySet() )
                {
                    // Map fields give one sub view per map entry: the key is the filter id and the
                    // value is the label.
                    result.add( new SubView<>( parent, this, entry.getKey(), entry.getValue(), null, null ) );
                }
                // Sorted by label ignoring case; SubView never gives a null name, so the
                // comparator always gets a string.
                result.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) );
                break;
            default :
                IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
                // Other types list the distinct values found in the index. Each value is both the
                // id and the label, in the iterator's order, unsorted.
                Iterator<String> it = engine.createDisplayValuesIterator( field.getSearchTag(), "" );
                while( it.hasNext() )
                {
                    String val = it.next();
                    result.add( new SubView<>( parent, this, val, val, null, null ) );
                }
                break;
        }

        return result;
    }

}
