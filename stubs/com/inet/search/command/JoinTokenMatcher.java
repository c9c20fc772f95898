// Stand-in for the platform's com.inet.search.command.JoinTokenMatcher, written from its callers in this tree.
package com.inet.search.command;

import java.util.List;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Lets a search find entries through the entries of another engine that a column refers to: a word typed for the
 * column (or a free word) is looked up in some fields of the other engine, and the entries whose column holds one of
 * the found ids match.
 */
public class JoinTokenMatcher implements ConditionTokenMatcher {

    private final IndexSearchEngine<?> mainEngine;

    private final String column;

    private final IndexSearchEngine<GUID> subEngine;

    private final List<String> subFields;

    private JoinTokenMatcher( IndexSearchEngine<?> mainEngine, String column, IndexSearchEngine<GUID> subEngine, List<String> subFields ) {
        this.mainEngine = mainEngine;
        this.column = column;
        this.subEngine = subEngine;
        this.subFields = subFields;
    }

    /**
     * Registers a join at the main engine.
     * @param mainEngine the engine that is searched
     * @param column the key of its tag that holds ids of the other engine
     * @param subEngine the other engine
     * @param subFields the keys of the tags of the other engine in which typed words are looked up
     */
    public static void addToIndex( IndexSearchEngine<?> mainEngine, String column, IndexSearchEngine<GUID> subEngine, List<String> subFields ) {
        mainEngine.addTokenMatcher( new JoinTokenMatcher( mainEngine, column, subEngine, subFields ) );
    }

    @Override
    public String getTag() {
        return column;
    }

    @Override
    public String getDisplayName() {
        SearchTag tag = mainEngine.getTag( column );
        return tag != null ? tag.getDisplayName() : column;
    }

    /**
     * The entries whose column refers to an entry of the other engine that has a word of its fields starting with the
     * value.
     */
    @Override
    public SearchExpression createSearchExpression( String value ) {
        return createSearchExpression( SearchCondition.SearchTermOperator.StartsWith, value );
    }

    /**
     * @param operator the comparison for the fields of the other engine
     * @param value the value
     * @return the join condition
     */
    public SearchExpression createSearchExpression( SearchCondition.SearchTermOperator operator, Object value ) {
        OrSearchExpression or = new OrSearchExpression();
        for( String field : subFields ) {
            or.add( new SearchCondition( field, operator, value ) );
        }
        return new JoinSearchCondition( column, subEngine, new SearchCommand( or ) );
    }
}
