package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *
 * Container to find tickets. To use it, call {@link #of(TicketSearchFilterOptions.TicketsToFind)} or
 * {@link #findTickets(TicketSearchFilterOptions.TicketsToFind)} and use one of the constants, e.g. {@link #ONLY_TICKETS}
 * or implement your own {@link TicketsToFind}. <br />
 * <br />
 * Then you can refine your search parameters, e.g. {@link #addFieldCondition(FieldCondition)},
 * {@link #withOnlyOwnResources(boolean)}, the number of results, etc.<br />
 * <br />
 * If you want to use your own conditions in the search, use {@link #addFieldCondition(SearchExpression)}.
 *
 */
public class TicketSearchFilterOptions
{
    /**
     * To use your own search expression, implement this method. Return the {@link SearchExpression} you want to search for. <br />
     */
    public interface FieldCondition
    {
        /**
         * Get the search expression for a field condition filter.
         *
         * @return the SearchExpression to search for
         */
        public SearchExpression getCondition();
    }

    /**
     * Conditions are kept in insertion order and the same list is handed out by
     * getFieldConditions, so callers of that getter can change it.
     */
    private List<FieldCondition> fieldConditions = new ArrayList<>();

    private boolean onlyOwnResources = false;

    private boolean ticketsBundled = false;

    private boolean showWorkflowSlaves = true;

    private boolean hideWiedervorlageTicketsAsConfigured = true;

    private TicketsToFind ticketsToFind;

    /**
     * Defaults to 100 results; withNumOfTickets stores any int unchecked, including zero or
     * negative values.
     */
    private int numOfTickets = 100;

    /**
     * Both bounds are nullable; null means that side of the date range is open.
     */
    private Long from;

    private Long to;

    /**
     * Only open inquiries
     */
    private static final AndSearchExpression CONDITION_TO_MATCH_OPEN_INQUIRIES = new AndSearchExpression()
    {
        {
            // Inquiries are recognised by an empty dispatching step together with a status from 0
            // to 299.
            add(new SearchCondition("dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null));
            add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.BETWEEN, new Integer[]{ 0, 299 }));
        }
    };

    /**
     * Only open tickets
     */
    public static final AndSearchExpression CONDITIONS_TO_MATCH_OPEN_TICKETS = new AndSearchExpression()
    {
        {
            // Open tickets use the status range 100 to 299, which lies inside the inquiry range of
            // 0 to 299; the dispatching step test is what tells the two apart.
            add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.BETWEEN, new Integer[]{ 100, 299 }));
            add(new SearchCondition("dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, ""));
        }
    };

    /**
     * Get all open inquiries.<br />
     * It will return the conditions: {@code dispatchingreastepid = null AND (statusid BETWEEN 0 AND 299)}.
     */
    public static final TicketsToFind ONLY_OPEN_INQUIRIES = (requestedResources) -> {
        // The same shared instance is returned for every call and the requested resources are
        // ignored, so callers must not add to it.
        return CONDITION_TO_MATCH_OPEN_INQUIRIES;
    };

    /**
     * Get all open tickets, optionally restricted to the requested resources.<br />
     * It will add the conditions: {@code (statusid BETWEEN 100 AND 299) AND (dispatchingreastepid = '')}.
     */
    public static final TicketsToFind ONLY_OPEN_TICKETS = (requestedResources) -> {
        List<SearchExpression> searchExpression = new ArrayList<>();

        // A null array means no resource restriction, so only the open ticket conditions are
        // returned.
        if (requestedResources == null)
        {
            // nothing to do here
        }
        else if (requestedResources.length == 0)
        {
            // add some condition that can't be met when no requestedResources are given...
            searchExpression.add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.Equals, Integer.MIN_VALUE));
            // Returning early keeps the open ticket conditions out, since the impossible condition
            // already excludes everything.
            return searchExpression;
        }
        else
        {
            OrSearchExpression orExpression = new OrSearchExpression();
            // The resource IDs are combined with OR, so a ticket matches if it belongs to any one
            // of them, e.g. [a, b] gives resourceid = a OR resourceid = b.
            Arrays.stream(requestedResources).forEach(resID -> orExpression.add(new SearchCondition("resourceid", SearchCondition.SearchTermOperator.Equals, resID)));
            searchExpression.add(orExpression);
        }

        // The entries of the shared AND expression are copied into the returned list rather than
        // the shared expression being added as an element.
        searchExpression.addAll(CONDITIONS_TO_MATCH_OPEN_TICKETS);
        return searchExpression;
    };

    /**
     * Get all open tickets and inquiries.<br />
     * Without requested resources it will add a {@link SearchExpression} containing:
     * {@code (dispatchingreastepid = null AND (statusid BETWEEN 0 AND 299)) OR ((statusid BETWEEN 100 AND 299) AND (dispatchingreastepid = ''))}.
     */
    public static final TicketsToFind ONLY_OPEN_TICKETS_AND_INQUIRIES = (requestedResources) -> {
        List<SearchExpression> searchExpression = new ArrayList<>();

        OrSearchExpression topOrExpression = new OrSearchExpression();
        // Open inquiries are matched whether or not resources are given; only the ticket branch
        // depends on requestedResources.
        topOrExpression.add(CONDITION_TO_MATCH_OPEN_INQUIRIES);
        searchExpression.add(topOrExpression);

        if (requestedResources == null)
        {
            // we have all rights to get all open tickets and inquiries
            topOrExpression.add(CONDITIONS_TO_MATCH_OPEN_TICKETS);
        }
        else if (requestedResources.length > 0)
        {
            AndSearchExpression ticketExpression = new AndSearchExpression();
            OrSearchExpression orExpression = new OrSearchExpression();
            Arrays.stream(requestedResources).forEach(resID -> orExpression.add(new SearchCondition("resourceid", SearchCondition.SearchTermOperator.Equals, resID)));

            ticketExpression.add(orExpression);
            ticketExpression.add(CONDITIONS_TO_MATCH_OPEN_TICKETS);
            topOrExpression.add(ticketExpression);
        }

        return searchExpression;
    };

    /**
     * Get all tickets. Without requested resources no conditions are added; otherwise open inquiries and the tickets of
     * the requested resources with a status outside 0 to 99 are matched.
     */
    public static final TicketsToFind ANY = (requestedResources) -> {
        List<SearchExpression> searchExpression = new ArrayList<>();

        // A null array means no restriction, so an empty list is returned and every ticket
        // matches.
        if (requestedResources == null)
        {
            return searchExpression;
        }

        // Status NOT BETWEEN 0 and 99 covers every status outside that range, e.g. 100 and above.
        SearchCondition conditionForAllOther = new SearchCondition("statusid", SearchCondition.SearchTermOperator.NOT_BETWEEN, new Integer[]{ 0, 99 });
        OrSearchExpression topOrExpression = new OrSearchExpression();
        searchExpression.add(topOrExpression);
        // Inquiries stay visible even with a resource restriction; for an empty array they are the
        // only alternative in the OR.
        topOrExpression.add(CONDITION_TO_MATCH_OPEN_INQUIRIES);

        if (requestedResources.length > 0)
        {
            AndSearchExpression ticketExpression = new AndSearchExpression();
            OrSearchExpression orExpression = new OrSearchExpression();
            Arrays.stream(requestedResources).forEach(resID -> orExpression.add(new SearchCondition("resourceid", SearchCondition.SearchTermOperator.Equals, resID)));

            ticketExpression.add(orExpression);
            ticketExpression.add(conditionForAllOther);
            topOrExpression.add(ticketExpression);
        }

        return searchExpression;
    };

    /**
     * Only tickets and not inquiries
     */
    public static final TicketsToFind ONLY_TICKETS = (requestedResources) -> {
        // Relies on ANY returning a new mutable list on each call; the added condition excludes
        // statuses below 100.
        List<SearchExpression> searchExpression = ANY.getConditions(requestedResources);

        searchExpression.add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.GE, 100));
        return searchExpression;
    };

    /**
     * Only tickets with the specified status
     */
    public static final TicketsToFind ONLY_TICKETS_WITH_STATUS(int statusId)
    {
        return requestedResources -> {
            // The resource restriction is ignored here, and the list cannot be modified.
            return Collections.unmodifiableList(Arrays.asList(new SearchCondition("statusid", SearchCondition.SearchTermOperator.Equals, statusId)));
        };
    }

    /**
     * To use your own search expression, implement this method. Return a list of {@link SearchExpression}s, e.g.
     * {@link com.inet.search.command.SearchCondition}. <br />
     * <br />
     *
     */
    public interface TicketsToFind
    {
        /**
         * Returns the search expressions to find the tickets for the given requested resources.
         *
         * @param requestedResources requested resource IDs
         * @return the SearchExpressions to find the tickets
         */
        public List<SearchExpression> getConditions(GUID[] requestedResources);
    }

    /**
     * Use {@link #of(TicketsToFind)} to create an instance.
     */
    private TicketSearchFilterOptions()
    {
    }

    /**
     * Create a new TicketSearchFilterOptions with given {@link TicketsToFind}.
     *
     * @param ticketsToFind a {@link TicketsToFind} like {@link #ONLY_TICKETS}, must not be {@code null}
     * @return the {@link TicketSearchFilterOptions}
     */
    public static TicketSearchFilterOptions of(TicketsToFind ticketsToFind)
    {
        TicketSearchFilterOptions options = new TicketSearchFilterOptions();
        // Goes through findTickets so that the null check applies and the instance never holds a
        // null TicketsToFind.
        return options.findTickets(ticketsToFind);
    }

    /**
     * Set the {@link TicketsToFind}, e.g. {@link TicketSearchFilterOptions#ONLY_TICKETS}.
     *
     * @param ticketsToFind a {@link TicketsToFind} like {@link #ONLY_TICKETS}, must not be {@code null}
     * @return this
     */
    public TicketSearchFilterOptions findTickets(TicketsToFind ticketsToFind)
    {
        if (ticketsToFind == null)
        {
            throw new IllegalArgumentException("TicketsToFind cannot be null!");
        }
        this.ticketsToFind = ticketsToFind;
        return this;
    }

    public TicketSearchFilterOptions addFieldCondition(FieldCondition condition)
    {
        if (condition == null)
        {
            throw new IllegalArgumentException("Condition is null!");
        }
        fieldConditions.add(condition);
        return this;
    }

    /**
     * Add a {@link SearchExpression} to this search
     *
     * @param expression SearchExpression
     * @return this
     * @see FieldCondition
     */
    public TicketSearchFilterOptions addFieldCondition(SearchExpression expression)
    {
        if (expression == null)
        {
            throw new IllegalArgumentException("Expression is null!");
        }
        // The expression is wrapped in a lambda that returns the same instance each time it is
        // called.
        fieldConditions.add(() -> expression);
        return this;
    }

    public TicketSearchFilterOptions withOnlyOwnResources(boolean onlyOwnResources)
    {
        this.onlyOwnResources = onlyOwnResources;
        return this;
    }

    public TicketSearchFilterOptions withTicketsBundled(boolean ticketsBundled)
    {
        this.ticketsBundled = ticketsBundled;
        return this;
    }

    public TicketSearchFilterOptions withNumOfTickets(int numOfTickets)
    {
        this.numOfTickets = numOfTickets;
        return this;
    }

    public TicketSearchFilterOptions withShowWorkflowSlaves(boolean showWorkflowslaves)
    {
        this.showWorkflowSlaves = showWorkflowslaves;
        return this;
    }

    /**
     * Set the lower date bound. The upper bound is removed.<br />
     * <br />
     * Use 'null' to remove the bound.
     *
     * @param from new lower bound
     * @return this
     */
    public TicketSearchFilterOptions withDateFrom(Long from)
    {
        // Setting only the lower bound also clears any earlier upper bound, so calls do not
        // combine; use withDateBetween for both.
        this.from = from;
        this.to = null;
        return this;
    }

    /**
     * Set the upper date bound. The lower bound is removed.<br />
     * <br />
     * Use 'null' to remove the bound.
     *
     * @param to new upper bound
     * @return this
     */
    public TicketSearchFilterOptions withDateTo(Long to)
    {
        // Clears the lower bound in the same way that withDateFrom clears the upper one.
        this.from = null;
        this.to = to;
        return this;
    }

    /**
     * Set the lower and upper date bound.<br />
     * <br />
     * Use 'null' for both bounds to return all tickets.
     *
     * @param from lower bound
     * @param to upper bound
     * @return this
     */
    public TicketSearchFilterOptions withDateBetween(Long from, Long to)
    {
        this.from = from;
        this.to = to;
        return this;
    }

    /**
     * Switch whether the current search hides resubmission (Wiedervorlage) tickets as configured. Default is TRUE.
     *
     * @param hideWiedervorlageTicketsAsConfigured boolean to switch this property
     * @return Reference to this
     */
    public TicketSearchFilterOptions withHideWiedervorlageTicketsAsConfigured(boolean hideWiedervorlageTicketsAsConfigured)
    {
        this.hideWiedervorlageTicketsAsConfigured = hideWiedervorlageTicketsAsConfigured;
        return this;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("fieldConditions: " + fieldConditions).append("\n");
        sb.append("onlyOwnResources=").append(onlyOwnResources).append("\n");
        sb.append("ticketsBundled=").append(ticketsBundled).append("\n");
        sb.append("showWorkflowSlaves=").append(showWorkflowSlaves).append("\n");
        sb.append("hideWiedervorlageTicketsAsConfigured=").append(hideWiedervorlageTicketsAsConfigured).append("\n");
        sb.append("NumOfTickets=").append(numOfTickets).append("\n");
        sb.append("from=").append(from).append(", to=").append(to).append("\n");

        return sb.toString();
    }

    /**
     * Get the {@link TicketsToFind}. Never {@code null} for instances created with {@link #of(TicketsToFind)}.
     *
     * @return the {@link TicketsToFind}
     */
    public TicketsToFind getTicketsToFind()
    {
        return ticketsToFind;
    }

    /**
     * Get all {@link FieldCondition}s.
     *
     * @return the list with all field conditions
     */
    public List<FieldCondition> getFieldConditions()
    {
        return fieldConditions;
    }

    /**
     * @return {@code true} if search only for own resources
     */
    public boolean isOnlyOwnResources()
    {
        return onlyOwnResources;
    }

    public boolean isTicketsBundled()
    {
        return ticketsBundled;
    }

    public boolean isShowWorkflowSlaves()
    {
        return showWorkflowSlaves;
    }

    public int getNumOfTickets()
    {
        return numOfTickets;
    }

    public Long getFrom()
    {
        return from;
    }

    public Long getTo()
    {
        return to;
    }

    public boolean isHideWiedervorlageTicketsAsConfigured()
    {
        return hideWiedervorlageTicketsAsConfigured;
    }

}
