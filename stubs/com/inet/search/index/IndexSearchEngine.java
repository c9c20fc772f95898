// Stand-in for the platform's com.inet.search.index.IndexSearchEngine, written from its callers in this tree.
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;

import com.inet.logging.LogManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.FilterTokenMatcher;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;

/**
 * An in-memory search index over the entries of a search data cache. Every {@link SearchTag} gets a {@link TagIndex}
 * of the tokens (or normalized values) of the entries' values under the tag's key. The index is built by
 * {@link #setData(AbstractSearchDataCache, int)} and kept current through the cache's change events.
 *
 * @param <ID> the type of the entry ids
 */
public class IndexSearchEngine<ID> {

    /** The result of {@link #simpleSearch(SearchCommand)} when the search was cancelled (compare by identity). */
    @SuppressWarnings( "rawtypes" )
    public static final Set CANCEL_RESULT = Collections.unmodifiableSet( new HashSet<>() );

    private final String name;

    private final String reindexKey;

    private final boolean persistent;

    private final Class<ID> idType;

    private final boolean parallel;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    private Map<String, TagIndex<ID>> indexes = new HashMap<>();

    private Set<ID> allIds = new HashSet<>();

    private final List<TokenMatcher> tokenMatchers = new CopyOnWriteArrayList<>();

    private final List<SearchResultListener<ID>> resultListeners = new CopyOnWriteArrayList<>();

    private final Map<SearchID, AtomicBoolean> runningSearches = new ConcurrentHashMap<>();

    private AbstractSearchDataCache<ID> data;

    private int threads = 1;

    private volatile boolean indexing;

    private volatile long indexedCount;

    private Set<ID> changedWhileIndexing;

    private SearchIndexVeto searchIndexVeto;

    /**
     * @param name the name of the index
     * @param reindexKey the key of the data layout; an index of an other key must be rebuilt (this index is built
     *            from its data at every start anyway)
     * @param persistent whether the index is meant to outlive the process (it is kept in memory here)
     * @param idType the class of the ids
     * @param parallel whether the index may be searched by several threads in parallel (it may: searches share a
     *            read lock)
     */
    public IndexSearchEngine( String name, String reindexKey, boolean persistent, Class<ID> idType, boolean parallel ) {
        this.name = name;
        this.reindexKey = reindexKey;
        this.persistent = persistent;
        this.idType = idType;
        this.parallel = parallel;
    }

    @Override
    public String toString() {
        return name + " (" + idType.getSimpleName() + ", " + reindexKey + (persistent ? ", persistent" : "") + (parallel ? ", parallel" : "") + ")";
    }

    /**
     * Adds a tag; its values are indexed from now on (call before setData, or re-index).
     * @param tag the tag
     */
    public void addTag( SearchTag tag ) {
        lock.writeLock().lock();
        try {
            tags.put( tag.getTag(), tag );
            indexes.put( tag.getTag(), new TagIndex<>( tag ) );
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @param key the key of a tag
     * @return the tag, or null if there is none
     */
    public SearchTag getTag( String key ) {
        lock.readLock().lock();
        try {
            return key == null ? null : tags.get( key );
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Adds a tag that users can type (tag:value) which is not a column of this index.
     * @param matcher the matcher
     */
    public void addTokenMatcher( TokenMatcher matcher ) {
        tokenMatchers.add( matcher );
    }

    /**
     * @return the registered token matchers
     */
    public List<TokenMatcher> getTokenMatchers() {
        return Collections.unmodifiableList( tokenMatchers );
    }

    /**
     * Registers the veto that holds the start-up while this index is built.
     * @param veto the veto
     */
    public void setSearchIndexVeto( SearchIndexVeto veto ) {
        this.searchIndexVeto = veto;
        if( veto != null && (data == null || indexing) ) {
            veto.indexStarted( this );
        }
    }

    /**
     * Sets the data of the index, builds the index from it (returns when it is built) and follows its changes.
     * @param data the cache
     * @param threads the number of threads that read the entries
     */
    public void setData( AbstractSearchDataCache<ID> data, int threads ) {
        this.data = data;
        this.threads = Math.max( 1, threads );
        data.addListener( new ChangeListener() );
        reIndex();
    }

    /**
     * Rebuilds the index from its data in a background thread. Searches see the old index until the new one is
     * built.
     */
    public void reIndexAsync() {
        Thread thread = new Thread( this::reIndex, "Reindex " + name );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Rebuilds the index from its data.
     */
    private void reIndex() {
        AbstractSearchDataCache<ID> cache = data;
        if( cache == null ) {
            return;
        }
        synchronized( this ) {
            indexing = true;
            indexedCount = 0;
            lock.writeLock().lock();
            try {
                changedWhileIndexing = new HashSet<>();
            } finally {
                lock.writeLock().unlock();
            }
            if( searchIndexVeto != null ) {
                searchIndexVeto.indexStarted( this );
            }
            try {
                List<ID> ids = new ArrayList<>();
                for( ID id : cache ) {
                    ids.add( id );
                }
                Map<String, TagIndex<ID>> newIndexes = new HashMap<>();
                lock.readLock().lock();
                try {
                    for( SearchTag tag : tags.values() ) {
                        newIndexes.put( tag.getTag(), new TagIndex<>( tag ) );
                    }
                } finally {
                    lock.readLock().unlock();
                }
                Set<ID> newIds = new HashSet<>();
                if( threads > 1 && ids.size() > 1 ) {
                    ExecutorService pool = Executors.newFixedThreadPool( threads );
                    try {
                        List<Future<Map<String, Object>>> entries = new ArrayList<>();
                        for( ID id : ids ) {
                            entries.add( pool.submit( () -> readEntry( cache, id ) ) );
                        }
                        for( int i = 0; i < ids.size(); i++ ) {
                            addEntry( newIndexes, newIds, ids.get( i ), entries.get( i ).get() );
                            indexedCount++;
                        }
                    } finally {
                        pool.shutdown();
                        pool.awaitTermination( 1, TimeUnit.MINUTES );
                    }
                } else {
                    for( ID id : ids ) {
                        addEntry( newIndexes, newIds, id, readEntry( cache, id ) );
                        indexedCount++;
                    }
                }
                Set<ID> changed;
                lock.writeLock().lock();
                try {
                    indexes = newIndexes;
                    allIds = newIds;
                    changed = changedWhileIndexing;
                    changedWhileIndexing = null;
                } finally {
                    lock.writeLock().unlock();
                }
                // entries changed while the new index was read are read again
                for( ID id : changed ) {
                    Map<String, Object> entry = readEntry( cache, id );
                    lock.writeLock().lock();
                    try {
                        removeEntry( id, null );
                        addEntry( indexes, allIds, id, entry );
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            } catch( Exception e ) {
                LogManager.getApplicationLogger().error( e );
            } finally {
                lock.writeLock().lock();
                try {
                    changedWhileIndexing = null;
                } finally {
                    lock.writeLock().unlock();
                }
                indexing = false;
                if( searchIndexVeto != null ) {
                    searchIndexVeto.indexFinished( this );
                }
            }
        }
        notifyResultListeners();
    }

    /**
     * The values of one entry; an entry that can not be read is logged and left out of the index.
     */
    private Map<String, Object> readEntry( AbstractSearchDataCache<ID> cache, ID id ) {
        try {
            return cache.getCacheEntry( id );
        } catch( RuntimeException e ) {
            LogManager.getApplicationLogger().error( "Entry " + id + " of the search index " + name + " could not be read." );
            LogManager.getApplicationLogger().error( e );
            return null;
        }
    }

    private void addEntry( Map<String, TagIndex<ID>> target, Set<ID> ids, ID id, Map<String, Object> entry ) {
        if( entry == null ) {
            return;
        }
        ids.add( id );
        for( TagIndex<ID> index : target.values() ) {
            SearchTag tag = index.getSearchTag();
            if( tag instanceof ApiSearchTag ) {
                continue;
            }
            Object value = entry.get( tag.getTag() );
            if( value != null ) {
                index.add( id, value );
            }
        }
    }

    /**
     * Removes values of an entry; with null data all of its values and the entry itself.
     */
    private void removeEntry( ID id, Map<String, Object> data ) {
        if( data == null ) {
            for( TagIndex<ID> index : indexes.values() ) {
                index.remove( id, null );
            }
            allIds.remove( id );
            return;
        }
        for( Map.Entry<String, Object> e : data.entrySet() ) {
            TagIndex<ID> index = indexes.get( e.getKey() );
            if( index != null && e.getValue() != null ) {
                index.remove( id, e.getValue() );
            }
        }
    }

    /**
     * Keeps the index current with the changes of the data cache.
     */
    private class ChangeListener implements SearchDataCacheChangeListener<ID> {

        @Override
        public void entryAdded( ID id, Map<String, Object> entry ) {
            lock.writeLock().lock();
            try {
                markChanged( id );
                removeEntry( id, null );
                addEntry( indexes, allIds, id, entry );
            } finally {
                lock.writeLock().unlock();
            }
            notifyResultListeners();
        }

        @Override
        public void entryChanged( ID id, Map<String, Object> oldData, Map<String, Object> newData ) {
            lock.writeLock().lock();
            try {
                markChanged( id );
                if( oldData != null ) {
                    removeEntry( id, oldData );
                }
                if( newData != null ) {
                    addEntry( indexes, allIds, id, newData );
                }
            } finally {
                lock.writeLock().unlock();
            }
            notifyResultListeners();
        }

        @Override
        public void entryRemoved( ID id, Map<String, Object> entry ) {
            lock.writeLock().lock();
            try {
                markChanged( id );
                removeEntry( id, null );
            } finally {
                lock.writeLock().unlock();
            }
            notifyResultListeners();
        }

        private void markChanged( ID id ) {
            if( changedWhileIndexing != null ) {
                changedWhileIndexing.add( id );
            }
        }
    }

    /**
     * Registers a listener that is told when a change may change the result of its search.
     * @param listener the listener
     */
    public void addSearchResultListener( SearchResultListener<ID> listener ) {
        lock.readLock().lock();
        try {
            lastResults.put( listener, evaluateQuietly( listener.getCommand() ) );
        } finally {
            lock.readLock().unlock();
        }
        resultListeners.add( listener );
    }

    private final Map<SearchResultListener<ID>, Set<ID>> lastResults = new ConcurrentHashMap<>();

    private Set<ID> evaluateQuietly( SearchCommand command ) {
        try {
            return new HashSet<>( evaluate( command, new Context( command, null, null ) ) );
        } catch( RuntimeException e ) {
            return Collections.emptySet();
        }
    }

    private void notifyResultListeners() {
        for( SearchResultListener<ID> listener : resultListeners ) {
            Set<ID> result;
            lock.readLock().lock();
            try {
                result = evaluateQuietly( listener.getCommand() );
            } finally {
                lock.readLock().unlock();
            }
            Set<ID> last = lastResults.put( listener, result );
            if( !result.equals( last ) ) {
                try {
                    listener.onPossibleChange();
                } catch( RuntimeException e ) {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        }
    }

    /**
     * Cancels the running search with this id; it returns {@link #CANCEL_RESULT}.
     * @param id the id of the search
     */
    public void cancel( SearchID id ) {
        if( id == null ) {
            return;
        }
        AtomicBoolean flag = runningSearches.remove( id );
        if( flag != null ) {
            flag.set( true );
        }
    }

    /**
     * Searches the ids that match the command, at most its result limit.
     * @param command the search
     * @return the ids, or {@link #CANCEL_RESULT} if the search was cancelled
     */
    @SuppressWarnings( "unchecked" )
    public Set<ID> simpleSearch( SearchCommand command ) {
        AtomicBoolean cancelled = start( command );
        lock.readLock().lock();
        try {
            Context ctx = new Context( command, cancelled, null );
            List<ID> ordered = order( evaluate( command, ctx ), command, ctx, null );
            int limit = command.getResultLimit();
            Set<ID> result = new LinkedHashSet<>();
            for( ID id : ordered ) {
                if( result.size() >= limit ) {
                    break;
                }
                result.add( id );
            }
            return result;
        } catch( CancelledException e ) {
            return CANCEL_RESULT;
        } finally {
            lock.readLock().unlock();
            end( command, cancelled );
        }
    }

    /**
     * Searches the ids that match the command with the lines that tell what matched, best hits first.
     * @param command the search
     * @return the hits, at most the result limit; partial if there are more or if it was cancelled
     */
    public SearchResult<ID> search( SearchCommand command ) {
        AtomicBoolean cancelled = start( command );
        lock.readLock().lock();
        try {
            Hits hits = new Hits();
            Context ctx = new Context( command, cancelled, hits );
            List<ID> ordered = order( evaluate( command, ctx ), command, ctx, hits );
            int limit = command.getResultLimit();
            List<SearchResultEntry<ID>> entries = new ArrayList<>();
            for( ID id : ordered ) {
                if( entries.size() >= limit ) {
                    break;
                }
                entries.add( createEntry( id, hits ) );
            }
            return new SearchResult<>( entries, ordered.size() > entries.size() );
        } catch( CancelledException e ) {
            return new SearchResult<>( new ArrayList<>(), true );
        } finally {
            lock.readLock().unlock();
            end( command, cancelled );
        }
    }

    private AtomicBoolean start( SearchCommand command ) {
        AtomicBoolean flag = new AtomicBoolean();
        SearchID id = command.getID();
        if( id != null ) {
            AtomicBoolean old = runningSearches.put( id, flag );
            if( old != null ) {
                old.set( true );
            }
        }
        return flag;
    }

    private void end( SearchCommand command, AtomicBoolean flag ) {
        SearchID id = command.getID();
        if( id != null ) {
            runningSearches.remove( id, flag );
        }
    }

    /**
     * The ids of a command's expressions that pass its filters.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private Set<ID> evaluate( SearchCommand command, Context ctx ) {
        Set<ID> result = eval( command.getSearchExpression(), ctx );
        for( Predicate filter : command.getFilters().values() ) {
            Set<ID> filtered = new HashSet<>();
            for( ID id : result ) {
                if( filter != null && filter.test( id ) ) {
                    filtered.add( id );
                }
            }
            result = filtered;
        }
        return result;
    }

    /**
     * Sorts the hits: those matching more boosting expressions first, then more matched tags, then by id.
     */
    private List<ID> order( Set<ID> ids, SearchCommand command, Context ctx, Hits hits ) {
        Map<ID, Integer> boost = new HashMap<>();
        for( SearchExpression expr : command.getBoostingExpressions() ) {
            for( ID id : eval( expr, new Context( command, ctx.cancelled, null ) ) ) {
                if( ids.contains( id ) ) {
                    boost.merge( id, 1, Integer::sum );
                }
            }
        }
        List<ID> list = new ArrayList<>( ids );
        Comparator<ID> comp = Comparator.comparing( ( ID id ) -> -boost.getOrDefault( id, 0 ) );
        if( hits != null ) {
            comp = comp.thenComparing( id -> -hits.score( id ) );
        }
        comp = comp.thenComparing( IndexSearchEngine::compareIds );
        list.sort( comp );
        return list;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int compareIds( Object a, Object b ) {
        if( a instanceof Comparable && b != null && a.getClass() == b.getClass() ) {
            return ((Comparable)a).compareTo( b );
        }
        return String.valueOf( a ).compareTo( String.valueOf( b ) );
    }

    private SearchResultEntry<ID> createEntry( ID id, Hits hits ) {
        SearchTag tag = hits.bestTag.get( id );
        if( tag == null || !tag.isTextSearch() ) {
            // nothing matched by a text value (only prefiltered ids, empty conditions or conditions on tags such as
            // "active" that are not shown): show the text value of the highest priority, the entry's display name
            for( SearchTag t : tagsByPriority() ) {
                TagIndex<ID> index = indexes.get( t.getTag() );
                if( index != null && t.isTextSearch() && index.valueOf( id ) != null ) {
                    tag = t;
                    break;
                }
            }
        }
        if( tag == null ) {
            return new SearchResultEntry<>( id, String.valueOf( id ), "" );
        }
        return new SearchResultEntry<>( id, displayValue( tag, id ), tag.getDisplayName() );
    }

    private String displayValue( SearchTag tag, ID id ) {
        TagIndex<ID> index = indexes.get( tag.getTag() );
        Object value = index == null ? null : index.valueOf( id );
        if( value == null ) {
            return tag instanceof ApiSearchTag ? String.valueOf( id ) : "";
        }
        if( tag.getDataType() == SearchDataType.IntegerMap || tag.getDataType() == SearchDataType.StringMap ) {
            List<String> names = new ArrayList<>();
            for( Comparable<Object> key : index.keysOfId( id ) ) {
                names.add( displayNameOfKey( tag, index, key ) );
            }
            return String.join( ", ", names );
        }
        if( value instanceof Collection ) {
            List<String> names = new ArrayList<>();
            for( Object o : (Collection<?>)value ) {
                names.add( String.valueOf( o ) );
            }
            return String.join( ", ", names );
        }
        return String.valueOf( value );
    }

    private String displayNameOfKey( SearchTag tag, TagIndex<ID> index, Comparable<Object> key ) {
        for( Map.Entry<?, String> e : tag.getMapData().entrySet() ) {
            if( key.equals( index.normalize( e.getKey() ) ) ) {
                return e.getValue();
            }
        }
        return String.valueOf( key );
    }

    private List<SearchTag> tagsByPriority() {
        List<SearchTag> list = new ArrayList<>( tags.values() );
        list.sort( Comparator.comparingInt( SearchTag::getPriority ).reversed() );
        return list;
    }

    // ---------------------------------------------------------------- evaluation

    /** Thrown inside the evaluation when the search was cancelled. */
    private static class CancelledException extends RuntimeException {
        CancelledException() {
            super( null, null, false, false );
        }
    }

    /** What a search carries through the evaluation. */
    private class Context {
        final SearchCommand command;

        final AtomicBoolean cancelled;

        final Hits hits;

        Context( SearchCommand command, AtomicBoolean cancelled, Hits hits ) {
            this.command = command;
            this.cancelled = cancelled;
            this.hits = hits;
        }

        void check() {
            if( cancelled != null && cancelled.get() ) {
                throw new CancelledException();
            }
        }
    }

    /** Which tags matched each hit, for the score and the result lines. */
    private class Hits implements SearchResultHolder<ID, SearchTag> {
        final Map<ID, SearchTag> bestTag = new HashMap<>();

        final Map<ID, Integer> count = new HashMap<>();

        @Override
        public void add( ID id, boolean exact, String tag, String token, SearchCondition condition ) {
            SearchTag searchTag = tags.get( tag );
            if( searchTag == null ) {
                return;
            }
            SearchTag best = bestTag.get( id );
            if( best == null || best.getPriority() < searchTag.getPriority() ) {
                bestTag.put( id, searchTag );
            }
            count.merge( id, exact ? 2 : 1, Integer::sum );
        }

        int score( ID id ) {
            return count.getOrDefault( id, 0 );
        }
    }

    /** Collects the hits of an {@link ApiSearchTag} into a set (and the search's hits). */
    private class SetHolder implements SearchResultHolder<ID, ID> {
        final Set<ID> ids = new HashSet<>();

        final Hits hits;

        SetHolder( Hits hits ) {
            this.hits = hits;
        }

        @Override
        public void add( ID id, boolean exact, String tag, String token, SearchCondition condition ) {
            if( allIds.contains( id ) ) {
                ids.add( id );
                if( hits != null ) {
                    hits.add( id, exact, tag, token, condition );
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    private Set<ID> eval( SearchExpression expr, Context ctx ) {
        ctx.check();
        if( expr == null ) {
            return new HashSet<>();
        }
        if( expr instanceof AndSearchExpression ) {
            Set<ID> result = null;
            List<SubtractSearchExpression> subtracts = new ArrayList<>();
            for( SearchExpression child : (AndSearchExpression)expr ) {
                if( child instanceof SubtractSearchExpression ) {
                    subtracts.add( (SubtractSearchExpression)child );
                    continue;
                }
                Set<ID> ids = eval( child, ctx );
                if( result == null ) {
                    result = new HashSet<>( ids );
                } else {
                    result.retainAll( ids );
                }
            }
            if( result == null ) {
                // no condition: no restriction
                result = new HashSet<>( allIds );
            }
            for( SubtractSearchExpression subtract : subtracts ) {
                if( result.isEmpty() ) {
                    break;
                }
                result.removeAll( eval( subtract.getExpression(), new Context( ctx.command, ctx.cancelled, null ) ) );
            }
            return result;
        }
        if( expr instanceof OrSearchExpression ) {
            Set<ID> result = new HashSet<>();
            for( SearchExpression child : (OrSearchExpression)expr ) {
                result.addAll( eval( child, ctx ) );
            }
            return result;
        }
        if( expr instanceof SubtractSearchExpression ) {
            Set<ID> result = new HashSet<>( allIds );
            result.removeAll( eval( ((SubtractSearchExpression)expr).getExpression(), new Context( ctx.command, ctx.cancelled, null ) ) );
            return result;
        }
        if( expr instanceof PrefilteredSearchExpression ) {
            Set<ID> result = new HashSet<>();
            PrefilteredSearchExpression pre = (PrefilteredSearchExpression)expr;
            if( !pre.isEmpty() ) {
                for( Object id : pre.getIDs() ) {
                    if( allIds.contains( id ) ) {
                        result.add( (ID)id );
                    }
                }
            }
            return result;
        }
        if( expr instanceof PhraseSearchExpression ) {
            return evalPhrase( (PhraseSearchExpression)expr, ctx );
        }
        if( expr instanceof JoinSearchCondition ) {
            JoinSearchCondition join = (JoinSearchCondition)expr;
            Set<?> subIds = join.getSubEngine().simpleSearch( join.getSubCommand() );
            if( subIds == CANCEL_RESULT ) {
                throw new CancelledException();
            }
            SearchTag tag = tags.get( join.getLeftOperand() );
            if( tag == null || subIds.isEmpty() ) {
                return new HashSet<>();
            }
            List<String> texts = new ArrayList<>();
            for( Object id : subIds ) {
                texts.add( id.toString() );
            }
            return evalTag( tag, new SearchCondition( join.getLeftOperand(), SearchTermOperator.IN, texts ), ctx );
        }
        if( expr instanceof SearchCondition ) {
            SearchCondition condition = (SearchCondition)expr;
            String left = condition.getLeftOperand();
            if( left == null ) {
                return evalFreeText( condition, ctx );
            }
            SearchTag tag = tags.get( left );
            if( tag != null ) {
                return evalTag( tag, condition, ctx );
            }
            for( TokenMatcher matcher : tokenMatchers ) {
                if( left.equals( matcher.getTag() ) ) {
                    return evalTokenMatcher( matcher, condition, ctx );
                }
            }
            return new HashSet<>();
        }
        throw new IllegalArgumentException( "Unknown search expression: " + expr.getClass().getName() );
    }

    @SuppressWarnings( "unchecked" )
    private Set<ID> evalTokenMatcher( TokenMatcher matcher, SearchCondition condition, Context ctx ) {
        String value = condition.getRightOperand() == null ? "" : condition.getRightOperand().toString();
        if( matcher instanceof ConditionTokenMatcher ) {
            return eval( ((ConditionTokenMatcher)matcher).createSearchExpression( value ), ctx );
        }
        if( matcher instanceof FilterTokenMatcher ) {
            Predicate<ID> filter = ((FilterTokenMatcher<ID>)matcher).createSearchFilter( value );
            Set<ID> result = new HashSet<>();
            if( filter != null ) {
                for( ID id : allIds ) {
                    if( filter.test( id ) ) {
                        result.add( id );
                    }
                }
            }
            return result;
        }
        return new HashSet<>();
    }

    /**
     * A word without tag: looked up in all text search tags, and through the joins.
     */
    private Set<ID> evalFreeText( SearchCondition condition, Context ctx ) {
        Set<ID> result = new HashSet<>();
        for( SearchTag tag : tags.values() ) {
            if( tag.isTextSearch() ) {
                result.addAll( evalTag( tag, new SearchCondition( tag.getTag(), condition.getOperator(), condition.getRightOperand() ), ctx ) );
            }
        }
        Object value = condition.getRightOperand();
        if( value != null && !value.toString().isEmpty() ) {
            for( TokenMatcher matcher : tokenMatchers ) {
                if( matcher instanceof JoinTokenMatcher ) {
                    result.addAll( eval( ((JoinTokenMatcher)matcher).createSearchExpression( condition.getOperator(), value ), new Context( ctx.command, ctx.cancelled, null ) ) );
                }
            }
        }
        return result;
    }

    private Set<ID> evalPhrase( PhraseSearchExpression phrase, Context ctx ) {
        List<SearchTag> searched = new ArrayList<>();
        if( phrase.getLeftOperand() != null ) {
            SearchTag tag = tags.get( phrase.getLeftOperand() );
            if( tag != null ) {
                searched.add( tag );
            }
        } else {
            for( SearchTag tag : tags.values() ) {
                if( tag.isTextSearch() && !(tag instanceof ApiSearchTag) ) {
                    searched.add( tag );
                }
            }
        }
        Set<ID> result = new HashSet<>();
        for( SearchTag tag : searched ) {
            TagIndex<ID> index = indexes.get( tag.getTag() );
            if( index == null ) {
                continue;
            }
            Set<ID> candidates = null;
            for( String token : phrase.getTokens() ) {
                Comparable<Object> key = index.normalize( token );
                Set<ID> ids = key == null ? new HashSet<>() : matchToken( index, key, SearchTermOperator.StartsWith, null, null );
                if( candidates == null ) {
                    candidates = ids;
                } else {
                    candidates.retainAll( ids );
                }
                ctx.check();
            }
            if( candidates == null ) {
                candidates = new HashSet<>( index.ids() );
            }
            for( ID id : candidates ) {
                boolean contained;
                try {
                    contained = tag.isPhraseContainsIn( phrase.getPhrase(), index.valueOf( id ) );
                } catch( RuntimeException e ) {
                    contained = false;
                }
                if( contained ) {
                    result.add( id );
                    if( ctx.hits != null ) {
                        ctx.hits.add( id, true, tag.getTag(), phrase.getPhrase(), null );
                    }
                }
            }
        }
        return result;
    }

    /**
     * A condition on one tag.
     */
    @SuppressWarnings( "unchecked" )
    private Set<ID> evalTag( SearchTag tag, SearchCondition condition, Context ctx ) {
        TagIndex<ID> index = indexes.get( tag.getTag() );
        SearchTermOperator op = condition.getOperator() == null ? SearchTermOperator.Equals : condition.getOperator();
        Object value = condition.getRightOperand();
        boolean empty = value == null || (value instanceof CharSequence && ((CharSequence)value).length() == 0);
        if( tag instanceof ApiSearchTag ) {
            Set<ID> result = null;
            if( !empty ) {
                ApiSearchTag<ID> api = (ApiSearchTag<ID>)tag;
                Set<String> tokens = tag.getTokenizer() == null ? Collections.singleton( value.toString() ) : tag.getTokenizer().tokens( value, TagIndex.TERM_TYPE );
                for( String token : tokens ) {
                    SetHolder one = new SetHolder( ctx.hits );
                    try {
                        api.search( condition, one, token );
                    } catch( RuntimeException e ) {
                        // a token the tag can not read matches nothing
                        one.ids.clear();
                    }
                    if( result == null ) {
                        result = one.ids;
                    } else {
                        result.retainAll( one.ids );
                    }
                }
            }
            return result == null ? new HashSet<>() : result;
        }
        if( index == null ) {
            return new HashSet<>();
        }
        switch( op ) {
            case Equals:
                if( empty ) {
                    Set<ID> result = new HashSet<>( allIds );
                    result.removeAll( index.ids() );
                    return result;
                }
                return matchValue( index, value, op, ctx );
            case Unequals: {
                Set<ID> result = new HashSet<>( allIds );
                if( empty ) {
                    result.retainAll( index.ids() );
                } else {
                    result.removeAll( matchValue( index, value, SearchTermOperator.Equals, null ) );
                }
                return result;
            }
            case StartsWith:
            case Contains:
                if( empty ) {
                    return new HashSet<>( index.ids() );
                }
                return matchValue( index, value, op, ctx );
            case GT:
            case GE:
            case LT:
            case LE:
                return range( index, op == SearchTermOperator.GT || op == SearchTermOperator.GE ? value : null, op == SearchTermOperator.GE,
                              op == SearchTermOperator.LT || op == SearchTermOperator.LE ? value : null, op == SearchTermOperator.LE, ctx );
            case BETWEEN:
            case NOT_BETWEEN: {
                List<Object> bounds = TagIndex.elements( value );
                Set<ID> between = bounds.size() < 2 ? new HashSet<>() : range( index, bounds.get( 0 ), true, bounds.get( 1 ), true, op == SearchTermOperator.BETWEEN ? ctx : null );
                if( op == SearchTermOperator.BETWEEN ) {
                    return between;
                }
                Set<ID> result = new HashSet<>( allIds );
                result.removeAll( between );
                return result;
            }
            case IN: {
                Set<ID> result = new HashSet<>();
                for( Object element : TagIndex.elements( value ) ) {
                    if( element != null ) {
                        result.addAll( matchValue( index, element, SearchTermOperator.Equals, ctx ) );
                    }
                    ctx.check();
                }
                return result;
            }
            default:
                throw new IllegalArgumentException( "Unknown operator: " + op );
        }
    }

    /**
     * The ids whose keys match every token of the value (Equals: whole keys, StartsWith: prefixes, Contains: parts).
     * Keys of map tags also match by their display names.
     */
    private Set<ID> matchValue( TagIndex<ID> index, Object value, SearchTermOperator op, Context ctx ) {
        Set<Comparable<Object>> tokens = index.keysOf( value, TagIndex.TERM_TYPE );
        SearchTag tag = index.getSearchTag();
        boolean mapTag = tag.getDataType() == SearchDataType.IntegerMap || tag.getDataType() == SearchDataType.StringMap;
        Set<ID> result = null;
        if( !tokens.isEmpty() ) {
            for( Comparable<Object> token : tokens ) {
                Set<ID> ids = matchToken( index, token, op, ctx, value );
                if( result == null ) {
                    result = ids;
                } else {
                    result.retainAll( ids );
                }
            }
        }
        if( result == null ) {
            result = new HashSet<>();
        }
        if( mapTag ) {
            result.addAll( matchDisplayNames( index, value.toString(), op, ctx ) );
        }
        return result;
    }

    /**
     * The ids with a key that matches one token.
     */
    private Set<ID> matchToken( TagIndex<ID> index, Comparable<Object> token, SearchTermOperator op, Context ctx, Object value ) {
        Set<ID> result = new HashSet<>();
        String tag = index.getSearchTag().getTag();
        if( op == SearchTermOperator.Equals || op == SearchTermOperator.IN ) {
            for( ID id : index.idsOf( token ) ) {
                result.add( id );
                if( ctx != null && ctx.hits != null ) {
                    ctx.hits.add( id, true, tag, token.toString(), null );
                }
            }
            return result;
        }
        String text = token.toString();
        Iterable<Map.Entry<Comparable<Object>, Set<ID>>> candidates;
        if( op == SearchTermOperator.StartsWith && ((Object)token) instanceof String ) {
            candidates = index.keys().subMap( token, true, (Comparable)(text + Character.MAX_VALUE), true ).entrySet();
        } else {
            candidates = index.keys().entrySet();
        }
        for( Map.Entry<Comparable<Object>, Set<ID>> e : candidates ) {
            String key = e.getKey().toString();
            boolean match = op == SearchTermOperator.Contains ? key.contains( text ) : key.startsWith( text );
            if( match ) {
                result.addAll( e.getValue() );
                if( ctx != null && ctx.hits != null ) {
                    for( ID id : e.getValue() ) {
                        ctx.hits.add( id, key.equals( text ), tag, key, null );
                    }
                }
            }
        }
        return result;
    }

    private Set<ID> matchDisplayNames( TagIndex<ID> index, String value, SearchTermOperator op, Context ctx ) {
        Set<ID> result = new HashSet<>();
        String text = value.toLowerCase( Locale.ROOT );
        for( Map.Entry<?, String> e : index.getSearchTag().getMapData().entrySet() ) {
            if( e.getValue() == null ) {
                continue;
            }
            String name = e.getValue().toLowerCase( Locale.ROOT );
            boolean match;
            switch( op ) {
                case Contains:
                    match = name.contains( text );
                    break;
                case StartsWith:
                    match = name.startsWith( text );
                    if( !match ) {
                        for( String word : TextSearchTokenizer.split( name ) ) {
                            match |= word.startsWith( text );
                        }
                    }
                    break;
                default:
                    match = name.equals( text );
            }
            if( match ) {
                Comparable<Object> key = index.normalize( e.getKey() );
                for( ID id : index.idsOf( key ) ) {
                    result.add( id );
                    if( ctx != null && ctx.hits != null ) {
                        ctx.hits.add( id, name.equals( text ), index.getSearchTag().getTag(), e.getValue(), null );
                    }
                }
            }
        }
        return result;
    }

    /**
     * The ids with a key between the bounds (a null bound is open).
     */
    private Set<ID> range( TagIndex<ID> index, Object from, boolean fromInclusive, Object to, boolean toInclusive, Context ctx ) {
        Set<ID> result = new HashSet<>();
        NavigableMap<Comparable<Object>, Set<ID>> map = index.keys();
        Comparable<Object> low = from == null ? null : rangeKey( index, from );
        Comparable<Object> high = to == null ? null : rangeKey( index, to );
        if( (from != null && low == null) || (to != null && high == null) ) {
            return result;
        }
        try {
            if( low != null ) {
                map = map.tailMap( low, fromInclusive );
            }
            if( high != null ) {
                map = map.headMap( high, toInclusive );
            }
        } catch( IllegalArgumentException e ) {
            return result;
        }
        for( Map.Entry<Comparable<Object>, Set<ID>> e : map.entrySet() ) {
            result.addAll( e.getValue() );
            if( ctx != null && ctx.hits != null ) {
                for( ID id : e.getValue() ) {
                    ctx.hits.add( id, false, index.getSearchTag().getTag(), e.getKey().toString(), null );
                }
            }
        }
        return result;
    }

    private static <ID> Comparable<Object> rangeKey( TagIndex<ID> index, Object bound ) {
        Set<Comparable<Object>> keys = index.keysOf( bound, TagIndex.TERM_TYPE );
        return keys.isEmpty() ? null : keys.iterator().next();
    }

    // ---------------------------------------------------------------- iteration and counts

    /**
     * The ids that have a value in a tag, sorted by id.
     */
    List<ID> getSortedIds( SearchTag tag, boolean forward ) {
        return readIndex( tag, index -> {
            List<ID> ids = new ArrayList<>( index == null ? allIds : index.ids() );
            Comparator<Object> comp = IndexSearchEngine::compareIds;
            ids.sort( forward ? comp : comp.reversed() );
            return ids;
        } );
    }

    /**
     * Reads the index of a tag under the read lock.
     * @param tag the tag, may be null
     * @param reader what to read from the index, which is null for a null tag or a tag without index
     * @return what the reader gives
     */
    private <T> T readIndex( SearchTag tag, Function<TagIndex<ID>, T> reader ) {
        lock.readLock().lock();
        try {
            return reader.apply( tag == null ? null : indexes.get( tag.getTag() ) );
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The number of ids that have a value in the tag.
     * @param tag the tag
     * @return the count
     */
    public int getIndexCountOfIDs( SearchTag tag ) {
        return readIndex( tag, index -> index == null ? 0 : index.size() );
    }

    /**
     * @param toBeIndexed the number of entries the data holds
     * @return the state of the indexing
     */
    public IndexerStatus getIndexerStatus( long toBeIndexed ) {
        return new IndexerStatus( name, indexing, indexing ? indexedCount : allIds.size(), toBeIndexed );
    }

    /**
     * The distinct values of a tag in their order, as text.
     * @param tag the tag
     * @param forward ascending if true
     * @return the values
     */
    @SuppressWarnings( "unchecked" )
    public Iterator<String> createValuesIterator( SearchTag tag, boolean forward ) {
        if( tag instanceof ApiSearchTag ) {
            Iterator<Object> it = ((ApiSearchTag<ID>)tag).createIterator( forward, TagIndex.IteratorType.VALUES, null, null );
            List<String> list = new ArrayList<>();
            it.forEachRemaining( o -> list.add( String.valueOf( o ) ) );
            return list.iterator();
        }
        return readIndex( tag, index -> {
            if( index == null ) {
                return Collections.emptyIterator();
            }
            List<String> list = new ArrayList<>();
            Iterator<Object> it = index.snapshot( forward, TagIndex.IteratorType.VALUES );
            it.forEachRemaining( o -> list.add( String.valueOf( o ) ) );
            return list.iterator();
        } );
    }

    /**
     * The distinct display values of a tag (display names for map tags) that start with the given text, sorted.
     * @param tag the tag
     * @param startsWith the start, "" for all
     * @return the display values
     */
    public Iterator<String> createDisplayValuesIterator( SearchTag tag, String startsWith ) {
        String prefix = startsWith == null ? "" : startsWith.toLowerCase( Locale.ROOT );
        return readIndex( tag, index -> {
            if( index == null ) {
                return Collections.emptyIterator();
            }
            Set<String> values = new LinkedHashSet<>();
            boolean mapTag = tag.getDataType() == SearchDataType.IntegerMap || tag.getDataType() == SearchDataType.StringMap;
            for( Comparable<Object> key : index.keys().keySet() ) {
                String display = mapTag ? displayNameOfKey( tag, index, key ) : String.valueOf( key );
                if( display.toLowerCase( Locale.ROOT ).startsWith( prefix ) ) {
                    values.add( display );
                }
            }
            List<String> list = new ArrayList<>( values );
            if( mapTag ) {
                list.sort( String.CASE_INSENSITIVE_ORDER );
            }
            return list.iterator();
        } );
    }

    /**
     * The ids that have a value in the tag, in the order of their values.
     * @param tag the tag
     * @param forward ascending if true
     * @return the ids, each once
     */
    public Iterator<ID> createIdsIterator( SearchTag tag, boolean forward ) {
        return readIndex( tag, index -> index == null ? Collections.emptyIterator() : index.snapshot( forward, TagIndex.IteratorType.ID ) );
    }

    /**
     * The values of a tag in their order, each with the ids that have it.
     * @param tag the tag
     * @param forward ascending if true
     * @return value to ids
     */
    public Iterator<Map.Entry<Object, Set<ID>>> createEntryIterator( SearchTag tag, boolean forward ) {
        return readIndex( tag, index -> {
            if( index == null ) {
                return Collections.emptyIterator();
            }
            NavigableMap<Comparable<Object>, Set<ID>> map = forward ? index.keys() : index.keys().descendingMap();
            List<Map.Entry<Object, Set<ID>>> list = new ArrayList<>();
            for( Map.Entry<Comparable<Object>, Set<ID>> e : map.entrySet() ) {
                list.add( new java.util.AbstractMap.SimpleImmutableEntry<>( e.getKey(), new HashSet<>( e.getValue() ) ) );
            }
            return list.iterator();
        } );
    }

    // ---------------------------------------------------------------- suggestions

    /**
     * Completions for the text a user types, without a limit.
     * @param phrase the typed text
     * @param searchID the id of the search, may be null
     * @return the suggestions
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, SearchID searchID ) {
        return getSuggestedValues( phrase, 0, searchID );
    }

    /**
     * Completions for the last word of the text a user types: for "tag:start" the values of the tag, else the tags
     * whose name starts with the word and the values of the text tags that start with it.
     * @param phrase the typed text
     * @param maxValues the highest number of value suggestions, 0 or less for all
     * @param searchID the id of the search, may be null
     * @return the suggestions
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, int maxValues, SearchID searchID ) {
        String text = phrase == null ? "" : phrase;
        int blank = Math.max( text.lastIndexOf( ' ' ), text.lastIndexOf( '"' ) );
        String word = text.substring( blank + 1 ).toLowerCase( Locale.ROOT );
        int limit = maxValues <= 0 ? Integer.MAX_VALUE : maxValues;
        List<SuggestedValue> result = new ArrayList<>();
        int colon = word.indexOf( ':' );
        if( colon > 0 ) {
            SearchTag tag = findTagByName( word.substring( 0, colon ) );
            if( tag != null ) {
                Iterator<String> it = createDisplayValuesIterator( tag, word.substring( colon + 1 ) );
                while( it.hasNext() && result.size() < limit ) {
                    String value = it.next();
                    result.add( new SuggestedValue( SuggestedValueType.VALUE, "value:" + tag.getTag() + ":" + value, value, tag.getPriority() ) );
                }
            }
            return result;
        }
        Set<String> names = new HashSet<>();
        for( SearchTag tag : tagsByPriority() ) {
            String display = tag.getDisplayName();
            if( display != null && display.toLowerCase( Locale.ROOT ).startsWith( word ) && names.add( display ) ) {
                result.add( new SuggestedValue( SuggestedValueType.FIELD, "field:" + display, display, tag.getPriority() ) );
            }
        }
        for( TokenMatcher matcher : tokenMatchers ) {
            String display = matcher.getDisplayName();
            if( display != null && display.toLowerCase( Locale.ROOT ).startsWith( word ) && names.add( display ) ) {
                result.add( new SuggestedValue( SuggestedValueType.FIELD, "field:" + display, display, 0 ) );
            }
        }
        if( word.isEmpty() ) {
            return result;
        }
        int values = 0;
        Set<String> seen = new HashSet<>();
        for( SearchTag tag : tagsByPriority() ) {
            if( !tag.isTextSearch() || tag instanceof ApiSearchTag ) {
                continue;
            }
            Iterator<String> it = createDisplayValuesIterator( tag, word );
            while( it.hasNext() && values < limit ) {
                String value = it.next();
                if( seen.add( value ) ) {
                    result.add( new SuggestedValue( SuggestedValueType.VALUE, "value:" + tag.getTag() + ":" + value, value, tag.getPriority() ) );
                    values++;
                }
            }
        }
        return result;
    }

    /**
     * The tag whose key or display name is the given name (ignoring case).
     * @param name the name
     * @return the tag or null
     */
    public SearchTag findTagByName( String name ) {
        lock.readLock().lock();
        try {
            SearchTag byKey = null;
            for( SearchTag tag : tags.values() ) {
                if( tag.getDisplayName() != null && tag.getDisplayName().equalsIgnoreCase( name ) ) {
                    return tag;
                }
                if( tag.getTag().equalsIgnoreCase( name ) ) {
                    byKey = tag;
                }
            }
            return byKey;
        } finally {
            lock.readLock().unlock();
        }
    }
}
