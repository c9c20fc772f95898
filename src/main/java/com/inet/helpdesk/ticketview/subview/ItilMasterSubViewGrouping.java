/*
 * Builds a two-level ticket view grouping: getSubViews lists one node per ITIL master type and,
 * under each type, up to 100 master tickets found by adding an itilid condition to the parent
 * view's search. When a node is opened, patchSearchCommand or getSearchCommandFactory puts a
 * prefiltered ID expression in front of the parent's search. For a type node the IDs are the
 * matching master tickets plus their linked slaves, and for a ticket node they are that ticket
 * plus its slaves; both sets are computed anew on each getIDs call. Child IDs print as "itil<n>"
 * or "ticket<n>", which getSearchCommandFactory parses back. Icon keys use the same prefixes and
 * getIconURL resolves them to ITIL type or status icons.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Special subview grouping (ITIL Master) which groups at the first level all ITIL Master fields (each ITIL Master type is an entry) and at the second
 * level the ITIL Master tickets of that type. Selecting a master ticket shows the ticket together with its linked ITIL Slave tickets.
 */
public class ItilMasterSubViewGrouping extends SimpleSubViewGrouping
{

    /**
     * Shared instance that every type node and ticket node names as its grouping, so that opening
     * any of them comes back to this class.
     */
    public static final ItilMasterSubViewGrouping INSTANCE = new ItilMasterSubViewGrouping();

    /**
     * Filled on first use by getItilLinkManager and reused by every later prefilter.
     */
    private static ItilLinkManager itilLinkManager;

    public ItilMasterSubViewGrouping()
    {
        // Registers the grouping with the base class under the key itilmaster.
        super( "itilmaster" );
    }

    @Override
    public String getDisplayName()
    {
        return "ITIL Master";
    }

    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale )
    {
        // A type node already holds its ticket children, built in the call that created it, so
        // they are returned without a new search.
        if( parent instanceof ItilMasterTypeSubView )
            return ((ItilMasterTypeSubView)parent).getSubViews();

        TicketReader ticketReader = TicketManager.getReader();

        // Every master-ticket search below is combined with this command's expressions; if the
        // parent yields no command, null is returned and no nodes are built.
        SearchCommand parentCommand = parent.createSearchCommand( accountID, locale, ticketReader.getSearchEngine() );
        if( parentCommand == null )
        {
            return null;
        }

        // Decides once, for the requesting account, whether ticket IDs are converted to BUN IDs
        // below.
        boolean showBunId = HDUsersAndGroups.isSupporter( UserManager.getInstance().getUserAccount( accountID ) );
        List<TicketViewFactory> result = new ArrayList<>();

        // The ITIL lookup and all searches run in the context of the requesting account.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            // all "master types" (fields) are subviews here
            Map<Integer, ItilVO> masterItils =
                ItilManager.getInstance().getAll( false ).stream().filter( ItilVO::isMasterType ).collect( Collectors.toMap( FieldVO::getId, i -> i ) );

            // Each master type gets a node even when no ticket matches; its child list then stays
            // null.
            for( ItilVO itilVO : masterItils.values() )
            {
                ItilMasterTypeSubView view = new ItilMasterTypeSubView( parent, itilVO );
                result.add( view );

                // -- search command to find the master tickets (find master ticket ids)
                SearchCommand command =
                    new SearchCommand( locale, "itilid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( itilVO.getId() ) );
                // Copying the parent's expressions limits the result to tickets the parent view
                // shows. For example, with master type 5 and a parent that filters open tickets,
                // the result is the open tickets whose itilid is 5.
                command.getSearchExpression().addAll( parentCommand.getSearchExpression() );

                Set<Integer> matchedTicketIDs = ticketReader.getSearchEngine().simpleSearch( command );
                if( showBunId )
                {
                    // convert Ticket IDs into BUN IDs, only for supporters
                    TicketViewManager.getInstance().convertToBunIdsIfNeeded( ticketReader.getSlaveInfoEngine(), matchedTicketIDs, accountID );
                }
                // The IDs are read from the set after the optional conversion above.
                for( int itilMasterTicketID : matchedTicketIDs )
                {
                    // The size is checked before each add, so a type holds at most 100 ticket
                    // nodes; which ones are kept depends on the order in which the set is
                    // iterated.
                    if( view.getSubViews() != null && view.getSubViews().size() >= 100 )
                        break; // the master type should contain max 100 master tickets.

                    TicketVO ticket = ticketReader.getTicket( itilMasterTicketID );
                    // Tickets the reader does not return are skipped and do not count toward the
                    // 100.
                    if( ticket == null )
                        continue;

                    // Gives a label such as "#42 Printer broken". The icon key for status 3 is
                    // "ticket3", which getIconURL maps to the icon of status 3 rather than of
                    // ticket 3.
                    String displayName = "#" + ticket.getID() + " " + ticket.getSubject();
                    String iconKey = "ticket" + ticket.getStatusID();
                    String description = null;

                    // The ticket node takes the grouping's parent, not the type node, as its
                    // parent, and a TicketID as its child ID, so patchSearchCommand receives a
                    // TicketID for it.
                    view.addSubView( new SubView<>( parent, INSTANCE, new TicketID( ticket.getID() ), displayName, description, iconKey ) );
                }

                // The sort is by label text, not by number, so "#100 ..." comes before "#20 ...".
                if( view.getSubViews() != null )
                    view.getSubViews().sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) );

            }

        }

        // Type nodes are sorted case-insensitively by their display names.
        result.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) );
        return result;
    }

    @Override
    public void appendMarker( SearchCommand command )
    {
        // boost any value of the ITIL ID, subject and status fields
        command.addBoostingExpression(
            new SearchCondition( "itilid", SearchCondition.SearchTermOperator.StartsWith, "" ) );

        command.addBoostingExpression(
            new SearchCondition( "subject", SearchCondition.SearchTermOperator.StartsWith, "" ) );

        command.addBoostingExpression(
            new SearchCondition( "statusid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
    }

    @Override
    public void patchSearchCommand( Object id, SearchCommand parentCommand, GUID accountID )
    {
        // Any id that is not an ItilMasterTypeID is treated as a TicketID.
        PrefilteredSearchExpression prefilteredSearchExpression;
        if( id instanceof ItilMasterTypeID )
        {
            // master tickets of the ITIL master type and their linked tickets
            int itilMasterTypeID = ((ItilMasterTypeID)id).getID();
            prefilteredSearchExpression = createPrefilteredIDsOfItilMasterType( accountID, parentCommand, itilMasterTypeID );
        }
        else
        {
            // links of a master ticket
            int itilMasterTicketID = ((TicketID)id).getID();
            prefilteredSearchExpression = createPrefilteredIDsOfItelMasterTicket( itilMasterTicketID );
        }

        // Index 0 puts the ID prefilter ahead of the parent's own conditions, which stay in the
        // command.
        parentCommand.getSearchExpression().add( 0, prefilteredSearchExpression );
    }

    /**
     * Parses the child ID: "itil7" gives a factory for master type 7, and "ticket42" gives a
     * prefilter for ticket 42 and its slaves. Any other ID, or a non-numeric suffix such as
     * "ticketx", falls back to a prefilter that holds only -1.
     */
    @Override
    public TicketViewSearchCommandFactory getSearchCommandFactory( final TicketViewSearchCommandFactory parentFactory, final String fullID, String subID )
    {
        PrefilteredSearchExpression expr = null;
        try
        {
            if( subID.startsWith( ItilMasterTypeID.PREFIX ) )
            {
                int itilMasterTypeID = Integer.parseInt( subID.substring( ItilMasterTypeID.PREFIX.length() ) );
                // A type node needs the parent command's expressions, which exist only when the
                // command is built, so it gets its own factory instead of a fixed prefilter.
                return createSearchCmdFactoryForItilMasterType( parentFactory, fullID, itilMasterTypeID );
            }

            if( subID.startsWith( TicketID.PREFIX ) )
            {
                int itilMasterTicketID = Integer.parseInt( subID.substring( TicketID.PREFIX.length() ) );
                expr = createPrefilteredIDsOfItelMasterTicket( itilMasterTicketID );
            }
        }
        catch( NumberFormatException e )
        {
        }

        if( expr == null )
            expr = new PrefilteredSearchExpression( Collections.singletonList( -1 ) );

        return createSearchCmdFactory( parentFactory, fullID, expr );
    }

    /**
     * @return ItilLinkManager
     */
    @Nonnull
    private static ItilLinkManager getItilLinkManager()
    {
        // The plugin lookup runs only while the cached field is still null.
        if( itilLinkManager == null )
            itilLinkManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
        return itilLinkManager;
    }

    private PrefilteredSearchExpression createPrefilteredIDsOfItilMasterType( final GUID accountID, SearchCommand parentCommand, final int itilMasterTypeID )
    {
        // The parent expressions are copied before the prefilter is inserted into parentCommand,
        // so the master search never contains the prefilter itself.
        final ArrayList<SearchExpression> parentExpressions = new ArrayList<>( parentCommand.getSearchExpression() );
        return new PrefilteredSearchExpression( null )
        {
            @Override
            public boolean isEmpty()
            {
                // Reported as never empty, even though it is built with null IDs, because the real
                // IDs come from getIDs.
                return false;
            }

            @Override
            public Collection<?> getIDs()
            {
                // Each call runs a fresh search as the account. For example, masters 10 and 11
                // with slaves {12, 13} and {13} give {10, 11, 12, 13}; the set drops the duplicate
                // 13.
                try( UserAccountScope scope = UserAccountScope.create( accountID ) )
                {
                    SearchCommand command =
                        new SearchCommand( "itilid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( itilMasterTypeID ) );

                    // add original condition
                    command.getSearchExpression().addAll( parentExpressions );

                    Set<Integer> matchedItilMasterTicketIDs = TicketManager.getReader().getSearchEngine().simpleSearch( command );
                    ItilLinkManager itilLinkManager = getItilLinkManager();
                    Set<Integer> allTicketIDs = new HashSet<>();

                    // also add all its linked itil tickets
                    for( int itilMasterTicketID : matchedItilMasterTicketIDs )
                    {
                        Set<Integer> itilSlaveTicketIDs = itilLinkManager.getItilSlavesLinkedTo( itilMasterTicketID );
                        allTicketIDs.add( Integer.valueOf( itilMasterTicketID ) );
                        allTicketIDs.addAll( itilSlaveTicketIDs );
                    }

                    return allTicketIDs;
                }
            }
        };
    }


    /**
     * Builds the parent command each time and then prefilters it with the master search, which is
     * derived from that same command before the prefilter is inserted.
     */
    private TicketViewSearchCommandFactory createSearchCmdFactoryForItilMasterType( final TicketViewSearchCommandFactory parentFactory, final String fullID,
                                                                                    final int itilMasterTypeID )
    {
        return new TicketViewSearchCommandFactory()
        {
            @Override
            public String getID()
            {
                return fullID;
            }

            @Override
            public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
            {
                SearchCommand command = parentFactory.createSearchCommand( accountID, locale, searchEngine );
                // A null parent command is returned as it is, without a prefilter.
                if( command != null )
                {
                    PrefilteredSearchExpression allTicketIDs =
                        createPrefilteredIDsOfItilMasterType( accountID, command, itilMasterTypeID );

                    command.getSearchExpression().add( 0, allTicketIDs );
                }
                return command;
            }
        };
    }

    /**
     * One prefiltered expression object is put into every command this factory builds; its IDs are
     * computed whenever getIDs is called.
     */
    private TicketViewSearchCommandFactory createSearchCmdFactory( final TicketViewSearchCommandFactory parentFactory, final String fullID,
                                                                   final PrefilteredSearchExpression prefilteredExpression )
    {
        return new TicketViewSearchCommandFactory()
        {
            @Override
            public String getID()
            {
                return fullID;
            }

            @Override
            public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
            {
                SearchCommand command = parentFactory.createSearchCommand( accountID, locale, searchEngine );
                if( command != null )
                {
                    command.getSearchExpression().add( 0, prefilteredExpression );
                }
                return command;
            }
        };
    }

    /**
     * "itil7" gives the icon of ITIL type 7, and "ticket3" gives the icon of status 3. An empty
     * key, any other prefix, or a non-numeric suffix gives null.
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        if( StringFunctions.isEmpty( iconKey ) )
            return null;

        try
        {
            if( iconKey.startsWith( ItilMasterTypeID.PREFIX ) )
            {
                int itilMasterTypeID = Integer.parseInt( iconKey.substring( ItilMasterTypeID.PREFIX.length() ) );
                return ItilManager.getInstance().getIcon( itilMasterTypeID, size );
            }

            if( !iconKey.startsWith( TicketID.PREFIX ) )
            {
                return null;
            }
            int statusID = Integer.parseInt( iconKey.substring( TicketID.PREFIX.length() ) );
            return StatusManager.getInstance().getIcon( statusID, size );
        }
        catch( NumberFormatException e )
        {
        }
        return null;
    }

    /**
     * On each getIDs call, returns the slaves linked to the master plus the master itself. The
     * master is added to a local copy, not to the set the link manager returns.
     */
    private PrefilteredSearchExpression createPrefilteredIDsOfItelMasterTicket( final int itilMasterTicketID )
    {
        return new PrefilteredSearchExpression( null )
        {
            @Override
            public boolean isEmpty()
            {
                return false;
            }

            @Override
            public Collection<?> getIDs()
            {
                ItilLinkManager itilLinkManager = getItilLinkManager();
                Set<Integer> ticketIDs = new HashSet<>( itilLinkManager.getItilSlavesLinkedTo( itilMasterTicketID ) );
                ticketIDs.add( Integer.valueOf( itilMasterTicketID ) );
                return ticketIDs;
            }
        };
    }

    /**
     * Child ID of a type node; type 7 prints as "itil7", the form that getSearchCommandFactory
     * parses.
     */
    private static class ItilMasterTypeID
    {
        private static final String PREFIX = "itil";

        private final int id;

        public ItilMasterTypeID( int itilID )
        {
            this.id = itilID;
        }

        public int getID()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return PREFIX + id;
        }
    }

    /**
     * Child ID of a ticket node; ticket 42 prints as "ticket42". Icon keys reuse this prefix with
     * a status ID.
     */
    private static class TicketID
    {
        private static final String PREFIX = "ticket";

        private final int id;

        public TicketID( int ticketID )
        {
            this.id = ticketID;
        }

        public int getID()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return PREFIX + id;
        }
    }

    /**
     * Node for one master type. Its ticket children are held in a list that stays null until the
     * first addSubView, so callers check for null.
     */
    private static class ItilMasterTypeSubView extends SubView<ItilMasterTypeID>
    {
        private List<TicketViewFactory> subViews;

        public ItilMasterTypeSubView( @Nonnull TicketViewFactory parent, ItilVO itil )
        {
            // The icon key "itil" plus the ITIL ID leads getIconURL to the ITIL type icon; the
            // description is the ITIL value's info text.
            super( parent, INSTANCE, new ItilMasterTypeID( itil.getId() ), itil.getDisplayValue(), itil.getInfo(),
                   ItilMasterTypeID.PREFIX + itil.getId() );
        }

        @Override
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            // Returning this grouping makes getSubViews see the node as a parent and return its
            // prebuilt children.
            return INSTANCE;
        }

        @Nullable
        public List<TicketViewFactory> getSubViews()
        {
            return subViews;
        }

        public void addSubView( TicketViewFactory view )
        {
            if( subViews == null )
                subViews = new ArrayList<>();
            subViews.add( view );
        }
    }
}
