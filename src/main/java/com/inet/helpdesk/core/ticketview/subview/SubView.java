package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A sub view created by a grouping.
 */
public class SubView<ID> implements TicketViewFactory
{

    private final TicketViewFactory parent;
    private final SubViewGroupingDefinition subViewGrouping;
    private final ID id;
    private final String displayName;
    private final String description;
    private final String iconKey;

    /**
     * @param parent the parent
     * @param subViewGrouping the grouping the child belongs to
     * @param id of the child
     * @param displayName to display
     * @param description to display
     * @param iconKey the icon to display
     */
    public SubView( @Nonnull TicketViewFactory parent,
                    @Nonnull SubViewGroupingDefinition subViewGrouping,
                    ID id,
                    String displayName,
                    String description,
                    String iconKey )
    {
        this.parent = parent;
        this.subViewGrouping = subViewGrouping;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.iconKey = iconKey;
    }

    @Override
    public String getID()
    {
        // The full id is the parent id, a dot, then the child id. For example, parent "open" and
        // child 3 give "open.3".
        return parent.getID() + '.' + getChildID();
    }

    /**
     * @return the sub ID of the view.
     */
    public ID getChildID()
    {
        return id;
    }

    /**
     * @return the ID which should be used for filtering
     */
    public Object getFilterID()
    {
        // Defaults to the child id; subclasses can filter by a different value than the one used
        // in the id.
        return id;
    }

    @Override
    public String getDisplayName()
    {
        // Never returns null, so case-insensitive sorting and display can rely on a string.
        return displayName == null ? "" : displayName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getIconKey()
    {
        return iconKey;
    }

    @Override
    public String getCategoryKey()
    {
        // Sub views share the parent's category key; TicketViewState resolves unregistered keys
        // per root.
        return parent.getCategoryKey();
    }

    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, Locale locale, IndexSearchEngine<Integer> engine )
    {
        SearchCommand command = parent.createSearchCommand( accountID, locale, engine );
        if( command != null )
        {
            // Only patches when the parent produced a command; a null command is passed straight
            // through.
            subViewGrouping.patchSearchCommand( getFilterID(), command, accountID );
        }
        return command;
    }
}
