package com.inet.helpdesk.core.ticketview;

import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The state of the ticket view.
 */
public class TicketViewState extends ArrayList<TicketViewState>
{

    /**
     * Shared by all states and filled lazily on the first category lookup. Categories registered
     * later are not seen, and two threads may each build the map; the last assignment wins.
     */
    private static Map<String,TicketViewCategory> viewCategories = null;

    /**
     * The counts and version are compared in hasChanges to decide whether a view needs to be
     * redrawn.
     */
    private final int totalTicketCount;
    private final int unreadTicketCount;
    private final String id;
    private final TicketViewState parent;
    private final String parentId;
    private final TicketViewFactory factory;
    private final int metaDataVersion;

    /**
     * @param id of the view
     * @param totalTicketCount number of tickets in this view
     * @param unreadTicketCount number of unread tickets in this view
     * @param factory the ticket view corresponding to this state
     * @param parent the parent view state
     */
    public TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, TicketViewState parent )
    {
        // The parent must be non-null: its id becomes this state's parent id, and the child
        // inherits the parent's meta data version.
        this( id, totalTicketCount, unreadTicketCount, factory, parent, parent.id, parent.metaDataVersion );
    }

    /**
     * @param id of the view
     * @param totalTicketCount number of tickets in this view
     * @param unreadTicketCount number of unread tickets in this view
     * @param factory the ticket view corresponding to this state
     * @param metaDataVersion the version of the meta data
     */
    public TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, int metaDataVersion )
    {
        // Root state: it has no parent and no parent id, so getCategory climbs no further.
        this( id, totalTicketCount, unreadTicketCount, factory, null, null, metaDataVersion );
    }

    private TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, TicketViewState parent, String parentID, int metaDataVersion )
    {
        // Starts empty with no capacity; the list holds the child states that sub-view groupings
        // add.
        super( 0 );
        this.id = id;
        this.parent = parent;
        this.parentId = parentID;
        this.totalTicketCount = totalTicketCount;
        this.unreadTicketCount = unreadTicketCount;
        this.factory = factory;
        this.metaDataVersion = metaDataVersion;
    }

    /**
     * Get the ID of this state.
     * 
     * @return the ID
     */
    public String getID()
    {
        return id;
    }

    /**
     * @return ID of the parent TicketViewState
     */
    public String getParentID()
    {
        return parentId;
    }

    /**
     * Get the name to display.
     * 
     * @return the display name
     */
    public String getDisplayName()
    {
        return factory.getDisplayName();
    }

    /**
     * Get the description to display for this ticket view.
     * 
     * @return the description
     */
    public String getDescription()
    {
        return factory.getDescription();
    }

    /**
     * Get the icon key to display.
     * 
     * @return the icon key
     */
    public String getIconKey()
    {
        return factory.getIconKey();
    }

    /**
     * Get the total number of tickets.
     * 
     * @return the number
     */
    public int getTotalTicketCount()
    {
        return totalTicketCount;
    }

    /**
     * Get the number of tickets with status unread.
     * 
     * @return the number
     */
    public int getUnreadTicketCount()
    {
        return unreadTicketCount;
    }

    /**
     * Get the category. It located the category by the id of the registered {@link TicketViewCategory}s.
     *
     * @return the category
     */
    public TicketViewCategory getCategory()
    {
        Map<String,TicketViewCategory> map;
        // The map is built from the plugin manager only once. Later calls reuse it, so this path
        // runs only on the first lookup.
        if( viewCategories == null )
        {
            map = new HashMap<>();
            List<TicketViewCategory> categories = ServerPluginManager.getInstance().get( TicketViewCategory.class );
            for( TicketViewCategory cat : categories )
            {
                // A later category with the same key replaces an earlier one.
                map.put( cat.getKey(), cat );
            }
            viewCategories = map;
        }
        else
        {
            map = viewCategories;
        }

        // If the factory's key matches a registered category, that category is used as it is.
        String categoryKey = factory.getCategoryKey();
        TicketViewCategory cat = map.get( categoryKey );
        if( cat != null )
        {
            return cat;
        }

        // We might have a subfolder. We might create it without the parents
        TicketViewState root = parent;
        // Walks up to the topmost state. rootID ends as the id of the highest ancestor, or stays
        // parentId when there is no parent.
        String rootID = parentId;
        while( root != null )
        {
            rootID = root.id;
            root = root.parent;
        }

        // Builds a category that is not registered, keyed by root id plus category key so
        // sub-folders under different roots don't collide. For example, root "mine" with key
        // "status" gives "mineStatus". For a root state, rootID is null and the key starts with
        // "null".
        return new TicketViewCategory( rootID + categoryKey,
                                       () -> categoryKey,
                                       () -> ( parent != null ? parent.getDescription() : null ) );
    }

    /**
     * Check if the display data has changes.
     * 
     * @param old compare state
     * @return true if changes have been found
     */
    public boolean hasChanges( @Nonnull TicketViewState old )
    {
        // Only display data is compared: the counts, meta version, icon, name and description.
        // Children and the id are not compared, so structure changes must be found elsewhere.
        return totalTicketCount != old.totalTicketCount
               || unreadTicketCount != old.unreadTicketCount
               || metaDataVersion != old.metaDataVersion
               || !Objects.equals( getIconKey(), old.getIconKey() )
               || !Objects.equals( getDisplayName(), old.getDisplayName() )
               || !Objects.equals( getDescription(), old.getDescription() );
    }
}
