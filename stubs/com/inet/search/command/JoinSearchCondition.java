// Stand-in for the platform's com.inet.search.command.JoinSearchCondition, written from its callers in this tree.
package com.inet.search.command;

import java.util.Objects;

import com.inet.search.index.IndexSearchEngine;

/**
 * Matches the ids whose value in a column is one of the ids that a search in another engine finds (for example the
 * tickets whose owner is one of the users found in the user index).
 */
public class JoinSearchCondition extends SearchCondition {

    private final IndexSearchEngine<?> subEngine;

    private final SearchCommand subCommand;

    /**
     * @param column the key of the tag that holds ids of the other engine
     * @param subEngine the other engine
     * @param subCommand the search in the other engine
     */
    public JoinSearchCondition( String column, IndexSearchEngine<?> subEngine, SearchCommand subCommand ) {
        super( column, SearchTermOperator.IN, null );
        this.subEngine = subEngine;
        this.subCommand = subCommand;
    }

    /**
     * @return the other engine
     */
    public IndexSearchEngine<?> getSubEngine() {
        return subEngine;
    }

    /**
     * @return the search in the other engine
     */
    public SearchCommand getSubCommand() {
        return subCommand;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof JoinSearchCondition && super.equals( obj ) && subEngine == ((JoinSearchCondition)obj).subEngine
                        && subCommand.getSearchExpression().equals( ((JoinSearchCondition)obj).subCommand.getSearchExpression() );
    }

    @Override
    public int hashCode() {
        return Objects.hash( getLeftOperand(), subCommand.getSearchExpression() );
    }
}
