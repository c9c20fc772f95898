// Stand-in for the platform's com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine, written from its callers in this tree.
package com.inet.usersandgroups.api.groups.search;

import java.util.List;

import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;

/**
 * The search index of the user groups. Subclasses give the reindex key.
 */
public abstract class UserGroupSearchEngine {

    private final boolean useOriginalInRecoveryMode;

    private SearchIndexVeto searchIndexVeto;

    private volatile IndexSearchEngine<GUID> engine;

    /**
     * @param useOriginalInRecoveryMode true for the index of the original groups during a recovery
     */
    public UserGroupSearchEngine( boolean useOriginalInRecoveryMode ) {
        this.useOriginalInRecoveryMode = useOriginalInRecoveryMode;
    }

    /**
     * @return the key of the data layout of the index
     */
    protected abstract String createReindexKey();

    /**
     * @param searchIndexVeto the veto that holds the start-up while the index is built, may be null
     */
    public void setSearchIndexVeto( SearchIndexVeto searchIndexVeto ) {
        this.searchIndexVeto = searchIndexVeto;
        if( engine != null ) {
            engine.setSearchIndexVeto( searchIndexVeto );
        }
    }

    /**
     * Builds the index from the data cache; returns when it is built.
     * @param dataCache the groups
     */
    public void init( UserGroupSearchDataCache dataCache ) {
        if( engine != null ) {
            throw new IllegalStateException( "group search engine is already initialized" );
        }
        IndexSearchEngine<GUID> newEngine = new IndexSearchEngine<>( useOriginalInRecoveryMode ? "usergroups_original" : "usergroups", createReindexKey(), false, GUID.class, false );
        for( SearchTag tag : dataCache.getSearchTags() ) {
            newEngine.addTag( tag );
        }
        newEngine.setSearchIndexVeto( searchIndexVeto );
        newEngine.setData( dataCache, 1 );
        engine = newEngine;
    }

    /**
     * @return the index, null before {@link #init(UserGroupSearchDataCache)}
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        return engine;
    }

    /**
     * @param phrase the typed search phrase
     * @param additionalExpressions conditions every hit must meet too
     * @param boostingExpressions conditions that move hits up
     * @param maxResults the most hits to return
     * @param searchID identifies the search, may be null
     * @return the hits
     */
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID searchID ) {
        SearchCommand command = new TextSearchCommandBuilder( engine, phrase == null ? "" : phrase ).build();
        if( additionalExpressions != null ) {
            command.getSearchExpression().addAll( additionalExpressions );
        }
        if( boostingExpressions != null ) {
            boostingExpressions.forEach( command::addBoostingExpression );
        }
        command.setResultLimit( maxResults );
        command.setID( searchID );
        return engine.search( command );
    }
}
