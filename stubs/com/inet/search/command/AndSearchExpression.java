// Stand-in for the platform's com.inet.search.command.AndSearchExpression, written from its callers in this tree.
package com.inet.search.command;

import java.util.ArrayList;

import com.inet.search.index.IndexSearchEngine;

/**
 * Matches the ids that all of its expressions match.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    @Override
    public Type getType() {
        return Type.And;
    }

    /**
     * Writes the text a user would type for these expressions, which {@link TextSearchCommandBuilder} parses back.
     * @param builder receives the text
     * @param engine the engine whose tags are named
     * @param generic true: tag keys and ISO dates, readable in every locale; false: display names and dates of the
     *            current locale
     */
    public void toPhrase( StringBuilder builder, IndexSearchEngine<?> engine, boolean generic ) {
        TextSearchCommandBuilder.appendPhrase( builder, this, engine, generic );
    }
}
