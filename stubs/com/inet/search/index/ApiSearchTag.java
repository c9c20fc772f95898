// Stand-in for the platform's com.inet.search.index.ApiSearchTag, written from its callers in this tree.
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * A tag that holds no values of its own: it searches the ids of its engine (those that have a value in a base tag)
 * through code, in {@link #search(SearchCondition, SearchResultHolder, String)}.
 *
 * @param <ID> the type of the ids
 */
public abstract class ApiSearchTag<ID> extends SearchTag {

    private final IndexSearchEngine<ID> index;

    private final SearchTag baseTag;

    /**
     * @param tag the key of the tag
     * @param tokenizer cuts typed values into the tokens handed to search
     * @param priority higher priorities come first
     * @param displayName the name shown when getDisplayName is not overridden
     * @param index the engine whose ids are searched
     * @param baseTag the tag whose ids are the ids to search
     */
    public ApiSearchTag( String tag, SearchTokenizer tokenizer, int priority, String displayName, IndexSearchEngine<ID> index, SearchTag baseTag ) {
        super( tag, tokenizer, priority, displayName, true );
        this.index = index;
        this.baseTag = baseTag;
    }

    /**
     * Adds the ids that match one token of a condition. This default compares the text form of every id with the
     * token by the operator of the condition.
     * @param condition the condition
     * @param map collects the hits
     * @param token the token
     */
    protected void search( SearchCondition condition, SearchResultHolder<ID, ?> map, String token ) {
        Iterator<?> it = createIterator( true, TagIndex.IteratorType.ID, null, null );
        while( it.hasNext() ) {
            @SuppressWarnings( "unchecked" )
            ID id = (ID)it.next();
            String text = String.valueOf( id );
            boolean match;
            switch( condition.getOperator() ) {
                case Contains:
                    match = text.contains( token );
                    break;
                case StartsWith:
                    match = text.startsWith( token );
                    break;
                case Unequals:
                    match = !text.equals( token );
                    break;
                default:
                    match = text.equals( token );
            }
            if( match ) {
                map.add( id, text.equals( token ), getTag(), token, condition );
            }
        }
    }

    /**
     * Iterates the ids of the base tag in their order (IteratorType.ID and VALUES alike: the ids are the values of
     * this tag).
     * @param forward ascending if true
     * @param itType what to iterate
     * @param startsWith the smallest (forward) or largest id to begin with, null for all
     * @param filter only ids that pass, null for all
     * @return the ids
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    protected Iterator createIterator( boolean forward, TagIndex.IteratorType itType, Comparable startsWith, Predicate filter ) {
        List<ID> ids = index.getSortedIds( baseTag, forward );
        List<Object> result = new ArrayList<>();
        for( ID id : ids ) {
            if( startsWith != null && id instanceof Comparable ) {
                int c;
                try {
                    c = ((Comparable)id).compareTo( startsWith );
                } catch( ClassCastException e ) {
                    c = String.valueOf( id ).compareTo( startsWith.toString() );
                }
                if( forward ? c < 0 : c > 0 ) {
                    continue;
                }
            }
            if( filter == null || filter.test( id ) ) {
                result.add( id );
            }
        }
        return result.iterator();
    }
}
