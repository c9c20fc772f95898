package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.html.utils.Base64;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a view that will be displayed in the "Eigene Ticketansichten" panel on the client and
 * will not be backed from a special implementation of a class extending {@link TicketViewFactory}.
 */
@JsonData
public class CustomTicketViewDefinition implements TicketViewDefinition
{

    /**
     * New tickets
     */
    public static final String GLOBAL_UNREAD = "statusid:>=\"100\" statusid:<=\"101\"";

    /**
     * Recently changed
     */
    public static final String GLOBAL_RECENTLY_CHANGED = "lastchanged:7d";

    /**
     * Termin
     */
    public static final String GLOBAL_TERMIN = "terminvereinbarungdate:>1d";

    /**
     * Reminders
     */
    public static final String GLOBAL_REMINDER = "statusid:\"150\"";

    /**
     * Open tickets that were not changed for a month
     */
    public static final String GLOBAL_UNTOUCHED = "opentickets|lastchanged:<1m";

    /**
     * Open tickets with an inquiry date older than a month
     */
    public static final String GLOBAL_OLD = "opentickets|inquirydate:<1m";

    /**
     * Closed tickets, followed by the number of days and "d"
     */
    private static final String GLOBAL_CLOSED_BASE = "statusid:>=\"300\" closeddate:";

    /**
     * Closed tickets within the last 14 days; getDisplayName parses the day count between
     * GLOBAL_CLOSED_BASE and the trailing "d", so "statusid:>=\"300\" closeddate:14d" yields 14.
     */
    public static final String GLOBAL_CLOSED_14 = GLOBAL_CLOSED_BASE + "14d";

    /**
     * Bundled
     */
    public static final String GLOBAL_BUNDELD = "opentickets|tickettags:\"0\"";

    /**
     * Dead Lined
     */
    public static final String GLOBAL_DEADLINE = "opentickets|tickettags:\"2\"";

    /**
     * Escalated
     */
    public static final String GLOBAL_ESCALATED = "opentickets|tickettags:\"3\"";

    /**
     * Expansiv
     */
    public static final String GLOBAL_EXPANSIV = "opentickets|sumtime:>300";

    /**
     * Unique id; for global views it is derived from the phrase unless an explicit view ID is
     * given, so changing the phrase of a global view changes its id.
     */
    private String id;

    /**
     * Text before the first '|' of a global definition, e.g. "opentickets" for GLOBAL_UNTOUCHED;
     * null when the phrase has no parent part.
     */
    private String parentId;

    private String displayName;

    private String description;

    /**
     * Stored search phrase; generic (locale independent) when locale is null, otherwise in the
     * syntax of the creating client's locale.
     */
    private String phrase;

    private String subViewGroupingKey;

    private List<String> userGroups;

    private byte[] icondata;

    /**
     * Locale string of the creating client, or null when the phrase is generic;
     * createSearchCommand and getSearchPhrase branch on this.
     */
    private String locale;

    private CustomTicketViewDefinition()
    {
        // jackson
    }

    /**
     * Create a new view with given values.
     * 
     * @param id the unique id of the view. must not be <code>null</code>
     * @param parentId the id of a parent view. Can be <code>null</code>
     * @param displayName the name of the view. Can be <code>null</code>
     * @param description the description of the view. Can be <code>null</code>
     * @param phrase the search phrase for the filter. Can be <code>null</code>
     * @param subViewGroupingKey a subview grouping the sub state ot this sub view. Can be <code>null</code>
     * @param userGroups if null then only users can see the view otherwise only users which a group
     *            that has id in the given list can see this view.
     * @param icondata a icon for this view
     */
    public CustomTicketViewDefinition( @Nonnull String id,
                                       @Nullable String parentId,
                                       @Nullable String displayName,
                                       @Nullable String description,
                                       String phrase,
                                       String subViewGroupingKey,
                                       @Nullable List<String> userGroups,
                                       byte[] icondata )
    {
        // Fails fast on a null id before any field is set.
        Objects.requireNonNull( id );
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.description = description;
        this.phrase = phrase;
        this.subViewGroupingKey = subViewGroupingKey;
        this.userGroups = userGroups;
        this.icondata = icondata;
        // Locale is taken first and dropped below only if the phrase parses the same with the
        // generic locale.
        this.locale = ClientLocale.getThreadLocale().toString();
        try
        {
            IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
            AndSearchExpression originalSearch = new TextSearchCommandBuilder( searchEngine, phrase).build()
                                                                                                   .getSearchExpression();
            StringBuilder phraseBuilder = new StringBuilder();
            // Re-serializes the parsed phrase in its generic form so it can be re-parsed without
            // the client locale.
            originalSearch.toPhrase( phraseBuilder, searchEngine, true );
            String genericPhrase = phraseBuilder.toString();
            AndSearchExpression genericSearch = new TextSearchCommandBuilder( searchEngine, genericPhrase).buildWithGenericLocale()
                                                                                                          .getSearchExpression();
            // locale is only relevant if the phrase has a different effect with the generic locale,
            // e.g. dates in a locale specific format
            if( originalSearch.equals( genericSearch ) )
            {
                locale = null;
                this.phrase = genericPhrase;
            }
        }
        catch( Throwable th )
        {
            // On any failure the locale and raw phrase are kept, so the view still searches with
            // the client locale.
            LogManager.getApplicationLogger().debug( th );
        }
    }

    /**
     * Create custom view for some special global views always for all users and client specific locale
     * 
     * @param generalizePhrase the search phrase must be language independent
     * @param group optional a sub view sub grouping for sub nodes of this view
     * @param userGroupIDs list of ids that can see this view, the ids are GUIDs of groups. The list
     *            can not be <code>null</code> but can be empty
     * @return the created view
     */
    @Nonnull
    public static CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                               SubViewGroupingDefinition group,
                                                               @Nonnull List<GUID> userGroupIDs )
    {
        return createGlobalView( generalizePhrase, group, userGroupIDs, null );
    }

    /**
     * Create custom view for some special global views always for all users and client specific locale
     * 
     * @param generalizePhrase the search phrase must be language independent
     * @param group optional a sub view sub grouping for sub nodes of this view
     * @param userGroupIDs list of ids that can see this view, the ids are GUIDs of groups. The list
     *            can not be <code>null</code> but can be empty
     * @param viewID an alternative view ID
     * @return the created view
     */
    @Nonnull
    public static CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                               SubViewGroupingDefinition group,
                                                               @Nonnull List<GUID> userGroupIDs,
                                                               String viewID )
    {
        CustomTicketViewDefinition view = new CustomTicketViewDefinition();
        // idx > 0 requires a non-empty prefix; a phrase starting with '|' keeps the bar and gets
        // no parent.
        int idx = generalizePhrase.indexOf( '|' );
        if( idx > 0 )
        {
            view.parentId = generalizePhrase.substring( 0, idx );
            generalizePhrase = generalizePhrase.substring( idx + 1 );
        }
        view.phrase = generalizePhrase;
        if( group != null )
        {
            view.subViewGroupingKey = group.getKey();
        }
        // Id is computed after parentId, phrase and subViewGroupingKey are set, because
        // createIdFromPhrase reads all three.
        view.id = viewID != null ? viewID : view.createIdFromPhrase();
        // Global views are always generic so every client parses the phrase the same way.
        view.locale = null;
        // The group ids are copied to strings in an unmodifiable list; a null list throws here
        // rather than producing a personal view.
        view.userGroups = Collections.unmodifiableList( userGroupIDs.stream()
                                                                    .map( GUID::toString )
                                                                    .collect( Collectors.toList() ) );
        return view;
    }

    @Nonnull
    private String createIdFromPhrase()
    {
        // Builds an id such as "opentickets_lastchanged.lt1m" from "opentickets" and
        // "lastchanged:<1m": quotes removed, spaces and colons become dots, comparison signs
        // become letters.
        String id = phrase;
        if( parentId != null )
        {
            id = parentId + "_" + phrase;
        }
        id = id.replace( "'", "" )
               .replace( "\"", "" )
               .replace( " ", "." )
               .replace( ":", "." );
        // "<=" and ">=" must be replaced before "<" and ">", otherwise "<=" would become "lt=".
        id = id.replace( "<=", "le" );
        id = id.replace( "<", "lt" );
        id = id.replace( ">=", "ge" );
        id = id.replace( ">", "gt" );

        // An empty phrase with a grouping key takes the key as id; the computed id is discarded in
        // that case.
        if( StringFunctions.isEmpty( phrase ) && subViewGroupingKey != null )
        {
            return subViewGroupingKey;
        }
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getID()
    {
        return id;
    }

    /**
     * Get the id of the parent view.
     * 
     * @return the parent id or <code>null</code>
     */
    @Nullable
    public String getParentID()
    {
        return parentId;
    }

    @Nonnull
    private String getGlobalViewDefinition()
    {
        // Rebuilds the "parent|phrase" form so it can be matched against the GLOBAL_* constants.
        return parentId == null ? phrase : parentId + "|" + phrase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        if( StringFunctions.isEmpty( displayName ) )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                String globalViewDefinition = getGlobalViewDefinition();
                // The known global views get a localized name from the message key "view." plus
                // their derived id.
                switch( globalViewDefinition )
                {
                    case GLOBAL_UNREAD:
                    case GLOBAL_RECENTLY_CHANGED:
                    case GLOBAL_TERMIN:
                    case GLOBAL_REMINDER:
                    case GLOBAL_UNTOUCHED:
                    case GLOBAL_OLD:
                    case GLOBAL_BUNDELD:
                    case GLOBAL_DEADLINE:
                    case GLOBAL_ESCALATED:
                    case GLOBAL_EXPANSIV:
                        return Tickets.MSG.getMsg( "view." + createIdFromPhrase() );
                }
                // Matches any closed-tickets view with a day count, not only 14; a non-numeric
                // count falls through.
                if( globalViewDefinition.startsWith( GLOBAL_CLOSED_BASE ) && globalViewDefinition.endsWith( "d" ) )
                {
                    try
                    {
                        int days = Integer.parseInt( globalViewDefinition.substring( GLOBAL_CLOSED_BASE.length(),
                                                                                     globalViewDefinition.length() - 1 ) );
                        return Tickets.MSG.getMsg( "view.closedtickets", days );
                    }
                    catch( NumberFormatException e )
                    {
                        // ignore this exception
                    }
                }
                // Generic phrases are shown converted back to the current user's readable syntax.
                if( locale == null )
                {
                    try
                    {
                        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                        AndSearchExpression searchExpression = new TextSearchCommandBuilder( searchEngine,
                                                                                             phrase).buildWithGenericLocale()
                                                                                                    .getSearchExpression();
                        StringBuilder phraseBuilder = new StringBuilder();
                        searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                        return phraseBuilder.toString();
                    }
                    catch( Throwable th )
                    {
                        LogManager.getApplicationLogger().debug( th );
                    }
                }
                // show phrase on client side in raw view
                return phrase;
            }
            if( subViewGroupingKey != null )
            {
                try
                {
                    // Uses the display name of the grouping plugin; an unknown key falls back to
                    // the id.
                    SubViewGroupingDefinition subViewGrouping = ServerPluginManager.getInstance()
                                                                                   .getSingleInstanceByName( SubViewGroupingDefinition.class,
                                                                                                             subViewGroupingKey,
                                                                                                             false );
                    return subViewGrouping.getDisplayName();
                }
                catch( IllegalStateException e )
                {
                    // can happen if sub view grouping key is not found
                }
            }
            return id;
        }
        return displayName;
    }

    /**
     * Get the display name as it was set.
     * 
     * @return the display name or <code>null</code>
     */
    @Nullable
    public String getRawDisplayName()
    {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDescription()
    {
        // Only the known global views get a localized description; all others return the stored
        // value, which may be null.
        if( StringFunctions.isEmpty( description ) && !StringFunctions.isEmpty( phrase ) )
        {
            switch( getGlobalViewDefinition() )
            {
                case GLOBAL_UNREAD:
                case GLOBAL_RECENTLY_CHANGED:
                case GLOBAL_TERMIN:
                case GLOBAL_REMINDER:
                case GLOBAL_UNTOUCHED:
                case GLOBAL_OLD:
                case GLOBAL_BUNDELD:
                case GLOBAL_DEADLINE:
                case GLOBAL_ESCALATED:
                case GLOBAL_EXPANSIV:
                    return Tickets.MSG.getMsg( "view.description." + createIdFromPhrase() );
            }
        }
        return description;
    }

    /**
     * Get the description as it was set.
     * 
     * @return the description or <code>null</code>
     */
    @Nullable
    public String getRawDescription()
    {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategoryKey()
    {
        // Views with a sub view grouping are not placed in any category.
        if( subViewGroupingKey != null )
        {
            return null;
        }
        // A null group list marks a personal view; any list, even empty, makes it a shared view.
        return userGroups == null ? TicketViewCategory.KEY_MY_VIEWS : TicketViewCategory.KEY_GLOBAL_VIEWS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubViewGroupingKey()
    {
        return subViewGroupingKey;
    }

    /**
     * Get the local dependent search phrase
     * 
     * @return a string that can be used in search commands
     */
    public String getSearchPhrase()
    {
        // Converts a generic phrase to the current locale's syntax; on error the stored phrase is
        // returned unchanged.
        if( locale == null )
        {
            try
            {
                IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                AndSearchExpression searchExpression = new TextSearchCommandBuilder( searchEngine,
                                                                                     phrase).buildWithGenericLocale()
                                                                                            .getSearchExpression();
                StringBuilder phraseBuilder = new StringBuilder();
                searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                return phraseBuilder.toString();
            }
            catch( Throwable th )
            {
                LogManager.getApplicationLogger().debug( th );
            }
        }
        return phrase;
    }

    /**
     * Create the search command for the phrase of this view.
     * 
     * @return the search command
     */
    @Nonnull
    public SearchCommand createSearchCommand()
    {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, phrase);
        // Parses with the locale of the creating client when one was kept, so locale specific
        // dates keep their meaning.
        SearchCommand command = locale == null ? builder.buildWithGenericLocale()
                                              : builder.build( LocaleUtils.valueOf( locale ) );
        return command;
    }

    /**
     * Get the ids of the groups that can see this view
     * 
     * @return the ids as strings that represent GUIDs, or <code>null</code> if the view is not shared
     *         with groups
     */
    public List<String> getUserGroups()
    {
        return userGroups;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        if( icondata == null )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                String globalViewDefinition = getGlobalViewDefinition();
                switch( globalViewDefinition )
                {
                    case GLOBAL_REMINDER:
                        return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/ticketview/remindertickets.png" );
                    // Only the exact 14 day closed view gets this icon; other day counts use the
                    // default icon.
                    case CustomTicketViewDefinition.GLOBAL_CLOSED_14:
                        return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/Status-erledigt.gif" );
                }
            }
            // Falls back to the icon of the sub view grouping, or null without one.
            return TicketViewDefinition.super.getIconURL( iconKey, size );
        }
        // Custom icon data is delivered inline as a PNG data URL.
        String url = "data:image/png;base64," + Base64.encodeBytes( icondata );
        try
        {
            return new URL( url );
        }
        catch( MalformedURLException e )
        {
            HDLogger.error( e );
            return null;
        }
    }

    /**
     * Clears the custom icon so getIconURL falls back to the built-in or grouping icon.
     */
    public void resetViewIcon()
    {
        icondata = null;
    }

}
