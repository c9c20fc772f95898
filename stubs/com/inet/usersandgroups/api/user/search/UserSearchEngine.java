// Stand-in for the platform's com.inet.usersandgroups.api.user.search.UserSearchEngine, written from its callers in this tree.
package com.inet.usersandgroups.api.user.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * The search index of the user accounts. The index is built in the background from the user data cache (which
 * waits for the database) and then follows its changes.
 */
public abstract class UserSearchEngine {

    private final List<TokenMatcher>           tokenMatchers;

    private SearchIndexVeto                    searchIndexVeto;

    private volatile IndexSearchEngine<GUID>   searchEngine;

    private volatile boolean                   indexReady;

    /**
     * @param tokenMatchers the extra tags that users can type
     * @param useOriginalInRecoveryMode whether the original users are used while an index recovery runs
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode ) {
        this.tokenMatchers = new ArrayList<>( tokenMatchers );
    }

    /**
     * @return the key that changes whenever the index has to be rebuilt
     */
    protected abstract String createReindexKey();

    /**
     * @param searchIndexVeto the veto that tracks the building of search indexes, can be null
     */
    public void setSearchIndexVeto( SearchIndexVeto searchIndexVeto ) {
        this.searchIndexVeto = searchIndexVeto;
    }

    /**
     * Creates the index and starts building it.
     * @param cache the data of the index
     * @throws IOException if the index cannot be created
     */
    public void init( UserSearchDataCache cache ) throws IOException {
        if( searchEngine != null ) {
            throw new IllegalStateException( "user search engine is already initialized" );
        }
        IndexSearchEngine<GUID> engine = new IndexSearchEngine<>( "usersearch", createReindexKey(), false, GUID.class, false );
        for( SearchTag tag : cache.getSearchTags() ) {
            engine.addTag( tag );
        }
        for( TokenMatcher matcher : tokenMatchers ) {
            engine.addTokenMatcher( matcher );
        }
        if( searchIndexVeto != null ) {
            engine.setSearchIndexVeto( searchIndexVeto );
        }
        searchEngine = engine;
        Thread thread = new Thread( () -> {
            try {
                engine.setData( cache, 1 );
                indexReady = true;
            } catch( Throwable th ) {
                UsersAndGroups.LOGGER.error( th );
            }
        }, "User index" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * @return the index, null before {@link #init(UserSearchDataCache)}
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * @return true once the index has been built
     */
    public boolean isIndexReady() {
        return indexReady;
    }
}
