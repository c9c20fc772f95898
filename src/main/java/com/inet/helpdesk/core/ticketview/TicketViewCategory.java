package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Define a category to group different ticket views
 */
@InternalApi
public class TicketViewCategory
{
    /** search on all tickets */
    public static final String KEY_GLOBAL_SEARCH = "globalsearch";

    /** views that are shared with user groups */
    public static final String KEY_GLOBAL_VIEWS = "globalviews";

    /** views of a single user */
    public static final String KEY_MY_VIEWS = "myviews";

    /** show trees for supervisors */
    public static final String KEY_SUPERVISOR = "supervisor";
    
    /** category for ITIL views */
    public static final String KEY_ITIL = "itil";
    
    /** category for priority views */
    public static final String KEY_PRIORITY = "priority";

    /**
     * Category key such as "myviews"; CustomTicketViewDefinition returns these keys from
     * getCategoryKey.
     */
    private String key;

    private Supplier<String> displayName;

    private Supplier<String> description;

    /**
     * Create an instance with given key and take the display name from the message "viewgroup." + key
     * 
     * @param key the key of the category
     */
    public TicketViewCategory( @Nonnull String key )
    {
        // Message key is resolved on every getDisplayName call, so it follows the locale of the
        // calling thread.
        this( key, () -> Tickets.MSG.getMsg( "viewgroup." + key ) );
    }

    /**
     * @param key the key of the category
     * @param displayName the name of the category
     */
    public TicketViewCategory( @Nonnull String key, @Nonnull Supplier<String> displayName )
    {
        // No description supplier; getDescription then returns null.
        this( key, displayName, null );
    }

    /**
     * @param key the key of the category
     * @param displayName the name of the category
     * @param description a description for the category
     */
    public TicketViewCategory( @Nonnull String key, @Nonnull Supplier<String> displayName, @Nullable Supplier<String> description )
    {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Get the key.
     * 
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Get the name.
     * 
     * @return the name
     */
    public String getDisplayName()
    {
        return displayName.get();
    }

    /**
     * Get a description of the category.
     * 
     * @return the description
     */
    public String getDescription()
    {
        // Description is optional and null when no supplier was given.
        return description != null ? description.get() : null;
    }

}
