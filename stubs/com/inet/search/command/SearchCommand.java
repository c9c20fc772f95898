// Stand-in for the platform's com.inet.search.command.SearchCommand, written from its callers in this tree.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A search: the expressions that all must match (an {@link AndSearchExpression}), filters from typed filter tags,
 * expressions that rank hits higher, a result limit and an id by which a running search can be cancelled.
 */
public class SearchCommand implements Cloneable {

    private AndSearchExpression searchExpression = new AndSearchExpression();

    private Map<String, Predicate<?>> filters;

    private List<SearchExpression> boostingExpressions = new ArrayList<>();

    private int resultLimit = Integer.MAX_VALUE;

    private SearchID id;

    /**
     * @param locale the locale of the typed values (the builder has parsed them already, so it is not kept)
     * @param expressions the expressions that all must match
     */
    public SearchCommand( Locale locale, SearchExpression... expressions ) {
        this.filters = new HashMap<>();
        searchExpression.addAll( Arrays.asList( expressions ) );
    }

    /**
     * @param expressions the expressions that all must match
     */
    public SearchCommand( SearchExpression... expressions ) {
        this( null, expressions );
    }

    /**
     * @param expression the expression that must match
     * @param filters filters by tag key that every hit must pass
     */
    public SearchCommand( SearchExpression expression, Map<String, ? extends Predicate<?>> filters ) {
        this( null, new SearchExpression[] { expression } );
        this.filters.putAll( filters );
    }

    /**
     * A search with one condition.
     * @param locale the locale of the typed values
     * @param tag the key of the tag
     * @param operator the comparison
     * @param value the value to compare with
     */
    public SearchCommand( Locale locale, String tag, SearchCondition.SearchTermOperator operator, Object value ) {
        this( locale, new SearchExpression[] { new SearchCondition( tag, operator, value ) } );
    }

    /**
     * A search with one condition.
     * @param tag the key of the tag
     * @param operator the comparison
     * @param value the value to compare with
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator operator, Object value ) {
        this( null, tag, operator, value );
    }

    /**
     * @return the expressions that all must match; changes go into this command
     */
    public AndSearchExpression getSearchExpression() {
        return searchExpression;
    }

    /**
     * @return the filters by tag key
     */
    public Map<String, Predicate<?>> getFilters() {
        return filters;
    }

    /**
     * Adds an expression whose hits come first in the result; it does not narrow the result.
     * @param expression the expression
     */
    public void addBoostingExpression( SearchExpression expression ) {
        boostingExpressions.add( expression );
    }

    /**
     * @return the expressions whose hits come first
     */
    public List<SearchExpression> getBoostingExpressions() {
        return Collections.unmodifiableList( boostingExpressions );
    }

    /**
     * @return the highest number of hits to return
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * @param resultLimit the highest number of hits to return
     */
    public void setResultLimit( int resultLimit ) {
        this.resultLimit = resultLimit;
    }

    /**
     * @return the id of this search, null if it cannot be cancelled
     */
    public SearchID getID() {
        return id;
    }

    /**
     * @param id the id of this search; a running search with the same id is cancelled when this one starts
     */
    public void setID( SearchID id ) {
        this.id = id;
    }

    /**
     * A copy whose expression list, filters and boosting list can be changed without touching this command.
     */
    @Override
    public SearchCommand clone() {
        try {
            SearchCommand copy = (SearchCommand)super.clone();
            copy.searchExpression = new AndSearchExpression();
            copy.searchExpression.addAll( searchExpression );
            copy.filters = new HashMap<>( filters );
            copy.boostingExpressions = new ArrayList<>( boostingExpressions );
            return copy;
        } catch( CloneNotSupportedException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public String toString() {
        return searchExpression.toString();
    }
}
