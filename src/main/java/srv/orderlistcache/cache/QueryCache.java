/*
 * Maps query keys to cached result sets. An entry is built through the loader only when its key is
 * missing, and it stays until invalidate removes it. The caller supplies the map, so its thread
 * safety and eviction are up to whoever constructs the cache.
 */
package srv.orderlistcache.cache;

import com.inet.helpdesk.core.HDLogger;
import com.inet.thread.ThreadUtils;

import java.sql.SQLException;
import java.util.Map;

import srv.orderlistcache.CachedResultSet;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * A simple cache for the serverside query command.
 *
 */
public class QueryCache {

	private final Map<QueryCacheKey, CachedResultSet> cache;

	private final OrderListCommandFactory.OrderLoader factory;


	public QueryCache( Map<QueryCacheKey, CachedResultSet> cache, OrderListCommandFactory.OrderLoader factory ) {
		this.cache = cache;
		this.factory = factory;
	}

	/**
	 * Removing an absent key is harmless; remove simply returns null.
	 */
	public void invalidate( QueryCacheKey key ) {
		if( HDLogger.isDebug() ) {
			HDLogger.debug( "WHIPE " + key );
		}
		CachedResultSet old = cache.remove( key );
		if( old != null ) {
			if( HDLogger.isDebug() ) {
				HDLogger.debug( "WHIPE key not in cache anymore" );
			}
		}
	}

	/**
	 * Returns the cached entry for the key, creating and caching it on first access.
	 */
	public CachedResultSet get( QueryCacheKey key ) throws SQLException {
		// The lookup and insert run while holding the monitor of the semaphore for this key, so
		// callers that get the same object cannot both miss and both call createEntry.
		// Try-with-resources closes the semaphore after the return.
		try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( key ) ) {
			synchronized( semaphore ) {
				CachedResultSet rs = cache.get( key );
				if( rs != null ) {
					return rs;
				}
				rs = factory.createEntry( key );
				cache.put( key, rs );
				return rs;
			}
		}
	}

}
