package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TextSearchParameters;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.internal.CachedTicketSorter;
import com.inet.helpdesk.ticketmanager.internal.ReaStepEmailUsersCreator;
import com.inet.helpdesk.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.ticketmanager.search.SearchTagWorkflowSlave;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.search.TicketSearchEngine;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TicketReaderImpl {

    private final TicketReadDAO readDAO;

    private final TicketSearchDataCache searchDataCache;

    private final TicketSearchEngine searchEngine;

    public TicketReaderImpl( TicketReadDAO readDAO, TicketSearchDataCache searchDataCache, TicketSearchEngine searchEngine ) {
        if ( readDAO == null ) {
            throw new IllegalArgumentException( "DAO must not be null" );
        }
        if ( searchDataCache == null ) {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        if ( searchEngine == null ) {
            throw new IllegalArgumentException( "search engine must not be null" );
        }
        this.readDAO = readDAO;
        this.searchDataCache = searchDataCache;
        this.searchEngine = searchEngine;
    }

    /**
     * Inits the search data cache.
     */

    public void init() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<TicketAttribute> ticketAttributes = spm.get( TicketAttribute.class );
        List<TicketField> ticketFields = spm.get( TicketField.class );
        List<PluggableTicketSearchTag> pluggableTicketSearchTags = spm.get( PluggableTicketSearchTag.class );
        List<SearchTagTicketTags.TicketTag> ticketTags = spm.get( SearchTagTicketTags.TicketTag.class );
        searchDataCache.init( readDAO, (List)ticketAttributes, (List)ticketFields, (List)pluggableTicketSearchTags, ticketTags );
    }

    public IndexSearchEngine<Integer> getSearchEngine() {
        return searchEngine.getSearchEngine();
    }

    public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine() {
        return searchEngine.getSlaveInfoEngine();
    }

    /**
     * Gets the ticket for the given ticket id.
     * <p>
     * If the context is for an endusers the returned {@link TicketVO} can changed to not show informations about the bundle.
     * You will always get the informations from the bundled ticket or if no ticket is bundled the information from the given ticket.
     * <p>
     * The {@link TicketVO} for the end user also will always contain the id of the ticket.
     *
     * @param ticketId The id of the ticket to load
     * @param context The context
     * @return All informations from the current ticket or if the context is for an enduser the ticket informations could changed to mask informations about the bundle.
     */
    public TicketVO getTicket( int ticketId, TicketPermissionContext context ) {
        TicketVOSingle ticket = readDAO.getTicket( ticketId );
        if ( ticket == null ) {
            return null;
        }
        throwIfContextIsNull( context );
        // Only users without supporter permissions get the masked view of a slave ticket.
        if ( context.getSupporterPermissions() == TicketPermissionContext.SupporterPermission.NONE && ticket.isSlaveInBundle() ) {
            // for enduser hide bundle informations from slave tickets even from the slave ticket itself
            TicketVOSingle master = readDAO.getTicket( ticket.getBundleID() );
            // A slave whose master is missing yields null, as if the ticket did not exist.
            if ( master == null ) {
                HDLogger.error( String.format( "Master ticket %d of slave ticket %d does not exists!", ticket.getBundleID(), ticket.getID() ) );
                return null;
            }
            return TicketVOSlaveForEnduser.create( ticket, master );
        }
        return ticket;
    }

    private void throwIfContextIsNull( TicketPermissionContext context ) {
        if ( context == null ) {
            throw new IllegalArgumentException( "Context must not be null!" );
        }
    }

    /**
     * Loads a {@link ReaStepVO} step.
     * <p>
     * do not call yet see {@link #getReaStepsForTicket(int, TicketPermissionContext, BundleStepsFilter)}
     *
     * @param reaStepID the step id
     * @return the step
     */

    public ReaStepVO getReaStep( int reaStepID ) {
        ReaStepVO reaStep = readDAO.getReaStep( reaStepID );
        return reaStep;
    }

    /**
     * Loads a {@link ReaStepTextVO} step.
     *
     * @param reaStepId The step id
     * @return The step text or null if the given ticket was not found
     */
    public ReaStepTextVO getReaStepText( int reaStepId ) {
        ReaStepTextVO reaStepText = readDAO.getReaStepText( reaStepId );
        return reaStepText;
    }

    /**
     * Gets all the steps related to a ticket.
     *
     * @param ticketId The ticket id
     * @param context The current context
     * @param stepsFilter determins if bundle steps should be included
     * @return all the steps related to a ticket
     */
    public List<ReaStepVO> getReaStepsForTicket( int ticketId, TicketPermissionContext context, BundleStepsFilter stepsFilter ) {
        TicketVO ticket = getTicket( ticketId, context );
        if ( ticket == null ) {
            throw new IllegalArgumentException( "Ticket does not exist: " + ticketId );
        }
        // Because of the getTicket call above, context is non-null from here on.
        if ( context.hasEnduserAccessToTicket() ) {
            if ( ticket.isUnbundled() ) {
                return sortByID( filterStepsNotVisibleForEnduser( readDAO.getReaStepsForTicket( ticketId ) ) );
            }
        } else {
            // Supporters fall back to the ticket's own steps unless it is a master that asked for
            // bundle steps.
            if ( ticket.isUnbundled() || stepsFilter == BundleStepsFilter.WITHOUT_BUNDLE_STEPS || ticket.isSlaveInBundle() ) {
                return sortByID( readDAO.getReaStepsForTicket( ticketId ) );
            }
        }

        // Reached for end users on a bundled ticket, or for supporters viewing a bundle master
        // with bundle steps.
        List<ReaStepVO> stepsFromBundle = loadReaStepsFromBundle( ticket, context );

        if ( context.hasEnduserAccessToTicket() ) {
            return sortByID( filterStepsNotVisibleForEnduser( stepsFromBundle ) );
        } else {
            return sortByID( stepsFromBundle );
        }
    }

    private List<ReaStepVO> sortByID( List<ReaStepVO> reaStepList ) {
        // Sorts in descending order, so the newest (highest) step ID comes first. The list is
        // sorted in place and returned.
        Collections.sort( reaStepList, ( o1, o2 ) -> Integer.valueOf( o2.getID() ).compareTo( Integer.valueOf( o1.getID() ) ) );
        return reaStepList;
    }

    private List<ReaStepVO> loadReaStepsFromBundle( TicketVO ticket, TicketPermissionContext context ) {
        // Stays 0 when no bundling step is found. The end-user check "ID < 0" then hides no bundle
        // steps.
        AtomicInteger idOfBundlingStep = new AtomicInteger( 0 );

        // we have a bundle, we starts from the bundled ticket to get all FW steps
        List<ReaStepVO> stepsFromBundle = new ArrayList<>();
        // Loads every ticket of the bundle, the master included, and collects the steps of all of
        // them.
        List<TicketVOSingle> ticketsInBundle = readDAO.getTicketsInBundle( ticket.getBundleID(), true );
        for ( TicketVOSingle ticketInBundle : ticketsInBundle ) {
            List<ReaStepVO> reaStepsForTicket = readDAO.getReaStepsForTicket( ticketInBundle.getID() );
            stepsFromBundle.addAll( reaStepsForTicket );
            // find the bundling step
            if ( ticketInBundle.getID() == ticket.getID() && ticket.isSlaveInBundle() ) {
                // Sorted newest first, so findFirst picks the bundling step with the highest ID.
                sortByID( reaStepsForTicket );
                // Action ID -1 marks the step that bundled this slave.
                Optional<ReaStepVO> first = reaStepsForTicket.stream().filter( step -> step.getActionID() == -1 ).findFirst();
                if ( first.isPresent() ) {
                    idOfBundlingStep.set( first.get().getID() );
                }
            }
        }

        // remove steps from master ticket that should not be visible
        stepsFromBundle.removeIf( reaStep -> {
            // from master
            if ( reaStep.getOrgBunID() == ticket.getID() ) {
                // step is from master
                return false;
            }
            // comming from other ticked
            if ( reaStep.getBunID() != ticket.getBundleID() ) {
                // this step has been removed from bundle
                return true;
            }
            // Steps the end user may see must be bundle-visible and must not be older than the
            // slave's bundling step. For example, with a bundling step 500, step 480 is removed
            // and step 520 is kept.
            if ( context.hasEnduserAccessToTicket() ) {
                if ( !reaStep.isBundleVisible() ) {
                    // end user don't have permission for this step
                    return true;
                }
                // only steps after an FW step are visible to enduser.
                return reaStep.getID() < idOfBundlingStep.get(); // FW step is the first step on slave
            } else {
                return false;// supporter can see everything
            }

        } );

        return stepsFromBundle;

    }

    private List<ReaStepVO> filterStepsNotVisibleForEnduser( List<ReaStepVO> reaStepsForTicket ) {
        // remove steps whose action is hidden
        ActionManager actionManager = ActionManager.getInstance();
        // Steps with hidden actions are removed in place; a step whose action ID no longer
        // resolves in the ActionManager is kept.
        reaStepsForTicket.removeIf( step -> {
            ActionVO action = actionManager.get( step.getActionID() );
            return action != null && action.isHidden();
        } );
        return reaStepsForTicket;
    }

    /**
     * Gets all tickets for the given the bundle.
     *
     * @param bundleID The bundle id (same as the ticket id of the master ticket).
     * @param includeMasterTicket if the master, with the bundle id, should be included in the result
     * @return All tickets in the given bundle.
     */
    public List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket ) {
        return new ArrayList<>( readDAO.getTicketsInBundle( bundleID, includeMasterTicket ) );
    }



    /**
     * Gets the tickets for the given ids.
     * <p>
     * If the context is for an endusers the {@link TicketVO TicketVOs} to return are adjusted to mask information from the bundle.
     * If the ticket identified by the ticketId is a slave, the {@link TicketVO} will stand for the bundle (so only the informations from the slave ticket is important on enduser level).
     *
     * @param ticketIds The list of ticket ids
     * @param enduser whether the tickets are requested on enduser level
     * @return The tickets.
     */
    public List<TicketVO> getTickets( Collection<Integer> ticketIds, boolean enduser ) {
        List<TicketVO> result = new ArrayList<>();
        for ( TicketVOSingle ticket : readDAO.getTickets( ticketIds ) ) {
            // End users never see a slave directly. It is replaced by a view combined with its
            // master.
            if ( enduser && ( ticket.isSlaveInBundle() ) ) {
                // for enduser hide bundle informations from slave tickets even from the slave ticket itself
                TicketVOSingle master = readDAO.getTicket( ticket.getBundleID() );
                if ( master == null ) {
                    HDLogger.error( String.format( "Ticket %d is a slave ticket, but the master ticket of the bundle %d cannot be found.", ticket.getID(), ticket.getBundleID() ) );
                    // A slave with a missing master is skipped, so the result can be shorter than
                    // the requested ID list.
                    continue;
                }
                result.add( TicketVOSlaveForEnduser.create( ticket, master ) );
            } else {
                result.add( ticket );
            }
        }
        return result;
    }

    /**
     * Gets all email addresses related to the steps of a ticket. Only Emails of steps of the ticket itself are included
     *
     * @param ticketId the ticketId
     * @return all email addresses related to the steps of a ticket
     */
    @Deprecated
    public List<ReaStepEmailAddresses> getReaStepEmailAddresses( int ticketId ) {
        return readDAO.getAllReaStepEmailAddresses( ticketId );
    }

    /**
     * Gets all email user addresses related to the ticket. Only user Emails of steps of the ticket itself and the master are included
     *
     * @param stepID The stepId
     * @return all email addresses related to a ticket
     */
    public ReaStepEmailUsersVO getReaStepEmailUsers( int stepID ) {
        return ReaStepEmailUsersCreator.getReaStepEmailUsers( readDAO, stepID );
    }

    /**
     * Finds all tickets for a list of given user groups.
     *
     * @param groupIds The list of ids of user groups
     * @param numberOfTickets The maximal number of tickets, to find. Use -1 for unlimited.
     * @return a list of TicketVO
     */
    public List<TicketVO> findAllTicketsForUserGroups( List<Integer> groupIds, int numberOfTickets )
    {
        SearchCommand searchCmd = new SearchCommand( "groupid", SearchTermOperator.IN, groupIds );
        // Two-stage search: group IDs resolve to user GUIDs, which are then matched as ticket
        // owners.
        Set<GUID> idsOfUsersInGroups = UserManager.getInstance().getSearchEngine().simpleSearch( searchCmd );
        SearchCommand command = new SearchCommand( "ownerid", SearchTermOperator.IN, idsOfUsersInGroups );
        if ( numberOfTickets != -1 ) {
            command.setResultLimit( numberOfTickets );
        }
        Set<Integer> ticketIDs = getSearchEngine().simpleSearch( command );
        // Results are always in end-user form, with slaves masked.
        return getTickets( ticketIDs, true );
    }
    
    
    /**
     * Gets a list of all tickets with status &gt; -200 owned by a user
     *
     * @param user The user account.
     * @param numberOfTickets the maximun number of ticket to find
     * @return a list from TicketVO related to the user
     */
    public List<TicketVO> findAllTicketsOwnedByUser( UserAccount user, int numberOfTickets )
    {
        if ( user == null ) {
            throw new IllegalArgumentException( "User is null!" );
        }
        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( new SearchCondition( "ownerid", SearchTermOperator.Equals, user.getID().toString() ) );
        // Only tickets with a status above -200 are matched.
        searchExpression.add( new SearchCondition( "statusid", SearchTermOperator.GT, Integer.valueOf( -200 ) ) );
        searchExpression.add( new SearchCondition( "workflowslave", SearchTermOperator.Equals, SearchTagWorkflowSlave.valueAsInt(false) ) );
        SearchCommand command = new SearchCommand( searchExpression );
        if ( numberOfTickets != -1 ) {
            command.setResultLimit( numberOfTickets );
        }
        Set<Integer> searchResult = getSearchEngine().simpleSearch( command );
        // The limit is applied before sorting, so which IDs survive depends on the set's iteration
        // order. The kept IDs are then sorted in descending order.
        List<Integer> allTicketsOwnedByUser = searchResult.stream().limit( numberOfTickets == -1 ? Long.MAX_VALUE : numberOfTickets ).sorted( Collections.reverseOrder() ).collect( Collectors.toList() );
        return getTickets( allTicketsOwnedByUser, true );
    }

    /**
     * Find all tickets, which are visible for the current user. The current user must be set in the userManager!
     *
     * @param options a {@link TicketSearchFilterOptions} object with search filter options
     * @param sorting an optional {@link Sorting} that represent the result sort order
     * @param context {@link ContextType} of the search
     * @return a list from TicketVO
     * @deprecated use {@link #searchTicketsForUser(TicketSearchFilterOptions, TextSearchParameters)}
     */
    @Deprecated
    public List<TicketVO> findAllTicketsVisibleForUser( TicketSearchFilterOptions options, @Nullable Sorting sorting, ContextType context ) {
        List<Integer> list = searchTicketsForUser( options );
        List<TicketVO> tickets = getTickets( list, context == ContextType.enduser );
        // sort the result
        sortCachedTickets( tickets, sorting );
        return tickets;
    }

    /**
     * Find all tickets, which are found by a search string and visible for the current user. The current user must be set in the userManager!
     *
     * @param options a {@link TicketSearchFilterOptions} object with search filter options
     * @return a list of ticket ids
     */
    public List<Integer> searchTicketsForUser( TicketSearchFilterOptions options )
    {
        return searchTicketsForUser( options, null );
    }

    /**
     * Find all tickets, which are found by a search string and visible for the current user. The current user must be set in the userManager!
     *
     * @param options a {@link TicketSearchFilterOptions} object with search filter options
     * @param params the text search parameters or null
     * @return a list of ticket ids
     */
    public List<Integer> searchTicketsForUser( TicketSearchFilterOptions options, @Nullable TextSearchParameters params ) {
        SearchCommand searchCommand = createSearchCommandFromOptions( options );

        if ( params != null ) {
            addTextSearchToCommand( searchCommand, params );
        }

        // limit result
        int limit = options.getNumOfTickets();
        // -1 means no limit. The limit is set on the command and applied again to the returned
        // set.
        if ( limit != -1 ) {
            searchCommand.setResultLimit( limit );
        }
        Set<Integer> searchResult = getSearchEngine().simpleSearch( searchCommand );
        if ( limit != -1 ) {
            return searchResult.stream().limit( limit ).collect( Collectors.toList() );
        } else {
            return new ArrayList<>( searchResult );
        }
    }

    private SearchCommand createSearchCommandFromOptions( TicketSearchFilterOptions options ) {
        if ( options == null ) {
            throw new IllegalArgumentException( "argument must not be null" );
        }
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if ( currentAccount == null ) {
            throw new IllegalArgumentException( "No user is logged in." );
        }
        // es muss erstellte OR bearbeitete Tickets suchen (DateFrom --> DateTo)
        AndSearchExpression searchExpression = new AndSearchExpression();

        // Passes true only when the request is not limited to the user's own resources.
        GUID[] requestedResources = ResourceManager.getInstance().getResourceUUIDs( currentAccount, !options.isOnlyOwnResources() );
        searchExpression.addAll( options.getTicketsToFind().getConditions( requestedResources ) );

        // add additional field filters
        for ( TicketSearchFilterOptions.FieldCondition cond : options.getFieldConditions() ) {
            SearchExpression firstCondition = cond.getCondition();
            if ( firstCondition != null ) {
                searchExpression.add( firstCondition );
            }
        }

        // hide slave tickets of bundles
        if ( options.isTicketsBundled() ) {
            searchExpression.add( new SearchCondition( "bundleslave", SearchCondition.SearchTermOperator.Equals, SearchTagBundleSlave.FALSE ) );
        }
        // exclude tickets from internal workflows
        if ( !options.isShowWorkflowSlaves() ) {
            searchExpression.add( new SearchCondition( "workflowslave", SearchCondition.SearchTermOperator.Equals, SearchTagWorkflowSlave.valueAsInt(false) ) );
        }

        // from till
        if ( options.getFrom() != null || options.getTo() != null ) {
            OrSearchExpression orExpression = new OrSearchExpression();
            AndSearchExpression andInquiryDateExpression = new AndSearchExpression();
            if ( options.getFrom() != null ) {
                andInquiryDateExpression.add( new SearchCondition( "inquirydate", SearchTermOperator.GE, options.getFrom() ) );
            }
            if ( options.getTo() != null ) {
                andInquiryDateExpression.add( new SearchCondition( "inquirydate", SearchTermOperator.LE, options.getTo() ) );
            }
            orExpression.add( andInquiryDateExpression );
            AndSearchExpression andEditedDateExpression = new AndSearchExpression();
            if ( options.getFrom() != null ) {
                andEditedDateExpression.add( new SearchCondition( "lastchanged", SearchTermOperator.GE, options.getFrom() ) );
            }
            if ( options.getTo() != null ) {
                andEditedDateExpression.add( new SearchCondition( "lastchanged", SearchTermOperator.LE, options.getTo() ) );
            }
            orExpression.add( andEditedDateExpression );
            searchExpression.add( orExpression );
        }

        int limit = options.getNumOfTickets();

        // check at least that at least on condition is set, otherwise by empty expressions the full index is found
        if ( searchExpression.isEmpty() ) {
            // add dummy entry to remove nothing from index
            searchExpression.add( new SearchCondition( "statusid", SearchTermOperator.StartsWith, "" ) );
        }
        // Excludes status 150 only when both the option and the server flag are set. This is added
        // after the empty check because a subtraction alone is not meant to count as a positive
        // condition.
        if ( options.isHideWiedervorlageTicketsAsConfigured() && ServerOptions.isOptionSet( 536870912 ) ) {
            searchExpression.add( new SubtractSearchExpression( new SearchCondition( "statusid", SearchTermOperator.Equals, 150 ) ) );
        }
        SearchCommand command = new SearchCommand( searchExpression );
        if ( limit != -1 ) {
            command.setResultLimit( limit );
        }
        return command;
    }

    private void addTextSearchToCommand( SearchCommand command, TextSearchParameters params ) {
        String searchText = params.getSearchText();
        AndSearchExpression searchExpression = command.getSearchExpression();
        // All the selected text fields are ORed together, and the whole group is ANDed with the
        // filters. If no field is selected, an empty OR group is still added.
        if ( searchText != null ) {
            searchText = removePlaceholders( searchText );
            OrSearchExpression orExpression = new OrSearchExpression();
            searchExpression.add( orExpression );
            if ( params.isSearchInTicketID() ) {
                try {
                    // The text is matched as a ticket ID only when the trimmed text parses as an
                    // int. Otherwise that alternative is left out.
                    int maybeTicketId = Integer.parseInt( searchText.trim() );
                    orExpression.add( new PrefilteredSearchExpression( Collections.singleton( maybeTicketId ) ) );
                } catch ( NumberFormatException numberFormatExc ) {
                    // search term is not an integer
                }
            }
            if ( params.isSearchInReaStepText() ) {
                orExpression.add( new SearchCondition( "reasteptext", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isSearchInEmailAddress() ) {
                SearchCommand emailSarchCmd = new SearchCommand( "email", SearchTermOperator.Contains, searchText );
                Set<GUID> idsOfUsersWithEmailAddress = UserManager.getInstance().getSearchEngine().simpleSearch( emailSarchCmd );
                orExpression.add( new SearchCondition( "ownerid", SearchTermOperator.IN, idsOfUsersWithEmailAddress ) );
            }
            if ( params.isSearchInNachname() ) {
                SearchCommand lastNameSarchCmd = new SearchCommand( "lastname", SearchTermOperator.Contains, searchText );
                Set<GUID> idsOfUsersWithLastName = UserManager.getInstance().getSearchEngine().simpleSearch( lastNameSarchCmd );
                orExpression.add( new SearchCondition( "ownerid", SearchTermOperator.IN, idsOfUsersWithLastName ) );

            }
            // ticket find methods
            if ( params.isSearchInRequest() ) {
                orExpression.add( new SearchCondition( "reasteptext", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isSearchInSubject() ) {
                orExpression.add( new SearchCondition( "subject", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isSpezFeld() ) {
                orExpression.add( new SearchCondition( "identifier", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld1() ) {
                orExpression.add( new SearchCondition( "custom1", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld2() ) {
                orExpression.add( new SearchCondition( "custom2", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld3() ) {
                orExpression.add( new SearchCondition( "custom3", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld4() ) {
                orExpression.add( new SearchCondition( "custom4", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld5() ) {
                orExpression.add( new SearchCondition( "custom5", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld6() ) {
                orExpression.add( new SearchCondition( "custom6", SearchTermOperator.Contains, searchText ) );
            }
            if ( params.isBunFeld7() ) {
                orExpression.add( new SearchCondition( "custom7", SearchTermOperator.Contains, searchText ) );
            }
        }
    }

    private String removePlaceholders( String searchText ) {
        // Asterisks are replaced with spaces, so a wildcard is treated as a plain separator in
        // Contains searches.
        return searchText.replace( '*', ' ' );
    }

    private void sortCachedTickets( List<TicketVO> tickets, @Nullable Sorting sorting ) {
        // A null sorting leaves the list in search-result order.
        if ( sorting != null ) {
            CachedTicketSorter sorter = new CachedTicketSorter( sorting );
            Collections.sort( tickets, sorter.getComparator() );
        }
    }

    /**
     * Gets the number of all indexed Tickets
     *
     * @return the number of all indexed Tickets
     */
    public int getIndexCount() {
        // Counts IDs indexed under the inquiry-date tag, which is used as the measure of all
        // tickets.
        return getSearchEngine().getIndexCountOfIDs( Tickets.ATTRIBUTE_INQUIRY_DATE.getSearchTag() );
    }



    /**
     * Gets the bundle ID for a given ticket id
     *
     * @param ticketId a ticket id
     * @return a bundle id
     */
    public int getBunIdForTicketId( int ticketId ) {
        // Assumes the ticket exists. No null check is made on the loaded ticket.
        return readDAO.getTicket( ticketId ).getBundleID();
    }

    public List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException {
        return readDAO.getSenderInformationForTicket( ticketID );
    }
}
