/*
 * Answers a named query from a shared cache instead of running SQL. Parameters arrive as JSON
 * through setObject and accumulate. executeQuery turns the command name and those parameters into
 * a cache key and returns a private copy of the cached rows. Updates and plain execute calls are
 * refused.
 */
package srv.orderlistcache;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.jj.srv.JavaCommand;
import com.inet.lib.json.Json;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.UserNameMappingResultSet;
import srv.orderlistcache.cache.QueryCache;
import srv.orderlistcache.cache.QueryCacheKey;

public class OrderListCommand extends JavaCommand {

    private String command;

    private List<QueryCacheKey.Parameter> parameters = new ArrayList<>();

    private final QueryCache cache;

    public OrderListCommand(QueryCache cache, String commandName) {
        this.cache = cache;
        this.command = commandName;
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        if (value == null) {
            return;
        }
        // The parameter name is ignored; the value's string form is read as a JSON array of query
        // parameters, and each call appends, so two calls yield one key with both sets.
        QueryParameter[] jsonParameters = new Json().fromJson(value.toString(), QueryParameter[].class);
        if (jsonParameters != null) {
            for (QueryParameter param : jsonParameters) {
                parameters.add(new QueryCacheKey.Parameter(param));
            }
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        QueryCacheKey key;
        // Without parameters the key is built from the command name alone.
        if (parameters.size() > 0) {
            key = new QueryCacheKey(command, parameters.toArray(new QueryCacheKey.Parameter[parameters.size()]));
        } else {
            key = new QueryCacheKey(command);
        }
        CachedResultSet cachedResultSet = cache.get(key);
        if (HDLogger.isDebug()) {
            HDLogger.error("REQUEST: " + key + " ==>" + (cachedResultSet != null ? Integer.toString(cachedResultSet.getRowCount()) : "ERROR" ));
        }
        if (cachedResultSet != null) {
            // The copy gives each caller its own cursor and row limit without changing the cached
            // entry; a max rows of 0 keeps the copy's default limit.
            CachedResultSet copy = cachedResultSet.createCopy();
            if (getMaxRows() > 0) {
                copy.setMaxRows(getMaxRows());
            }
            return new UserNameMappingResultSet(copy, "UserID");
        }
        // A missing entry is dropped from the cache so the next request for the same key loads
        // again, and the caller receives null.
        cache.invalidate(key);
        return null;
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new IllegalStateException(getClass().getSimpleName() + " cannot perform executeUpdate() calls");
    }

    @Override
    public boolean execute() throws SQLException {
        throw new IllegalStateException(getClass().getSimpleName() + " cannot perform execute() calls");
    }

}
