/*
 * Builds commands that serve a list query from a time-limited in-memory cache, and loads cache
 * entries from the database. Each factory owns one store map and a cache around an OrderLoader,
 * and every command it prepares shares that cache. The loader puts the WHERE text built from a
 * key's parameters into its SQL template and runs it on its own connection. It stores all rows as
 * a CachedResultSet whose metadata is built once per loader. wipeCacheFor drops entries whose
 * parameters match a changed record, so later requests reload them.
 */
package srv.orderlistcache;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.orderlistcache.cache.QueryCache;
import srv.orderlistcache.cache.QueryCacheKey;

public class OrderListCommandFactory extends JavaCommandFactory {

    private static String query;

    private String commandName;

    private QueryCache cache;

    private MemoryStoreMap<QueryCacheKey, CachedResultSet> storeMap;

    /**
     * @param name The command name
     * @param sql The sql
     */
    public OrderListCommandFactory(String name, String sql) {
        super();
        commandName = name;
        initCache(sql);
    }

    private void initCache(String query) {
        // A new map and cache replace the old ones entirely; commands prepared before this call
        // keep using the old cache.
        storeMap = new MemoryStoreMap<>();
        storeMap.setTimeout(30,false);
        cache = new QueryCache(storeMap, new OrderLoader(query));
    }

    public void resetQuery(String sql) {
        if (!sql.equals(query)) {
            initCache(sql);
        }
    }

    @Override
    public JavaCommand prepareCommand(Connection con) throws SQLException {
        // The given connection is not used; each load opens its own connection.
        return new OrderListCommand(cache, commandName);
    }

    @Override
    public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        return new OrderListCommand(cache, commandName);
    }

    public static class OrderLoader {

        /**
         * Column count of the query, fixed by the first result; -1 means not yet known.
         */
        private AtomicInteger columnCount = new AtomicInteger(-1);

        private String sqlPreToken;

        private String sqlPostToken = "";

        private CachedResultSetMetaData meta;

        private OrderLoader(String sql) {
            // The SQL is split at the first and last '%' and the parameter text goes between; for
            // "SELECT a FROM t WHERE %P% ORDER BY a" the prefix is "SELECT a FROM t WHERE " and
            // the suffix " ORDER BY a". With fewer than two '%' signs, or a first '%' at position
            // 0, the whole SQL is the prefix and the parameter text is appended at its end.
            int tokenStart = sql.indexOf('%');
            int tokenEnd = sql.lastIndexOf('%');
            if (tokenStart > 0 && tokenStart != tokenEnd) {
                sqlPreToken = sql.substring(0, tokenStart);
                if (tokenEnd < sql.length() - 1) {
                    sqlPostToken = sql.substring(tokenEnd + 1);
                }
            } else {
                sqlPreToken = sql;
            }
        }

        @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal API, Query is fixed")
        public CachedResultSet createEntry(QueryCacheKey key) throws SQLException {
            if (key == null) {
                throw new IllegalArgumentException("OrderLoader cannot be used for a null key");
            }
            // The key's parameters are turned into SQL text that takes the place of the token
            // span.
            String paramString = QueryParameter.convertToWherePart(ServerUtilities.sqlUtilities, key.getParameters());
            String query = sqlPreToken + paramString + sqlPostToken;
            long start = System.currentTimeMillis();
            List<Object[]> result;
            try {
                result = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {

                        List<Object[]> data = null;
                        ResultSet rs = null;
                        Statement st = null;
                        Connection con = null;
                        try {
                            // Each attempt opens a fresh connection, and the finally block closes
                            // result set, statement and connection; a null left by an earlier
                            // failed step is swallowed by the catch there.
                            con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class)
                                    .getConnection();
                            st = con.createStatement();
                            st.setQueryTimeout(25); //max 25 sec
                            rs = st.executeQuery(query);
                            // Metadata and column count come from the first successful result and
                            // are reused for every later key, so all keys must yield the same
                            // columns.
                            if (meta == null) {
                                createMetaData(rs);
                            }
                            if (columnCount.get() < 0) {
                                columnCount.set(rs.getMetaData().getColumnCount());
                            }
                            int colCount = columnCount.get();
                            data = new ArrayList<>();
                            while (rs.next()) {
                                Object[] row = new Object[colCount];
                                for (int i = 1; i <= colCount; i++) {
                                    // Timestamp columns are read with getTimestamp so the cached
                                    // value is a Timestamp, which CachedResultSet.getTimestamp
                                    // casts to.
                                    row[i - 1] = (meta.getColumnType(i) == Types.TIMESTAMP) ? rs.getTimestamp(i)
                                            : rs.getObject(i);
                                }
                                data.add(row);
                            }
                        } catch (SQLException ex) {
                            LogManager.logDiagnostics(con);
                            throw ex;
                        } finally {
                            try { rs.close(); } catch (Throwable e) {}
                            try { st.close(); } catch (Throwable e) {}
                            try { con.close(); } catch (Throwable e) {}
                        }
                        return data;
                    }, 5, 50);
            } catch (SQLException sqex) {
                // On failure the SQL is logged at debug level, the error is logged, and the
                // exception is passed on to the caller.
                HDLogger.debug(query);
                HDLogger.error(new HelpDeskServerException("Ticket query failed", sqex,
                        HelpDeskErrorCodes.SQL_EXECUTION_ERROR));
                throw sqex;
            }

            // A load that takes over 1000 ms logs a warning with its duration and, if there is
            // any, the parameter text.
            if (System.currentTimeMillis() - start > 1000) {
                StringBuilder buf = new StringBuilder("Execution: ");
                buf.append("OrderLoader duration: ").append(System.currentTimeMillis() - start).append("ms");
                if (paramString.length() > 0) {
                    buf.append("\n   ").append(paramString);
                }
                HDLogger.warn(buf.toString());
            }
            return new CachedResultSet(meta, result);
        }

        /**
         * Synchronized, with a second null check, so concurrent first loads build the metadata
         * only once.
         */
        private synchronized void createMetaData(ResultSet rs) throws SQLException {
            if (meta != null) {
                return;
            }
            meta = new CachedResultSetMetaData(rs.getMetaData());
        }

    }

    /**
     * Removes the cached queries whose parameters match the given auftrag.
     * @param auftrag The auftrag to compare against
     */
    public void wipeCacheFor(Auftrag auftrag) {
        // Keys are walked through the key iterator so matching entries can be removed while
        // iterating.
        Iterator<QueryCacheKey> keys = storeMap.keySet().iterator();
        for (; keys.hasNext();) {
            QueryCacheKey key = keys.next();
            QueryCacheKey.Parameter[] params = key.getParameters();
            // Entries cached without parameters are always dropped.
            if (params == null || params.length == 0) {
                keys.remove();
                continue;
            }
            // An entry is dropped only if each parameter with values has one equal to the
            // record's; for a key with parameter A values {1, 2} and an empty parameter B, a
            // record whose A id is 2 wipes it, while id 3 keeps it. Parameters with no values
            // never block removal.
            boolean anyMatch = true;
            for (QueryCacheKey.Parameter p : params) {
                if (p.getValues() == null || p.getValues().length == 0) {
                    continue;
                }
                Auftrag.Field field = p.getKeyField();
                String column = field.getKeyColumn();
                // For these key columns the record's FREI field is looked up instead of the
                // parameter's own field.
                if (column != null && (column.startsWith("BunFeld") || column.equals("UsrID") || column.equals("Status"))) {
                    field = Auftrag.Field.FREI;
                }
                FieldVO attribute = auftrag.getAttribut(field);
                if (attribute == null) {
                    anyMatch = false;
                    break;
                } else {
                    // Numeric parameters compare against the attribute's id as an Integer, others
                    // against its display value.
                    Object value = p.isNumeric() ? Integer.valueOf(attribute.getId()) : attribute.getDisplayValue();
                    anyMatch = false;
                    for (Serializable pValue : p.getConvertedValues()) {
                        if (equalValues(value, pValue)) {
                            anyMatch = true;
                            break;
                        }
                    }
                    if (!anyMatch) {
                        break;
                    }
                }
            }
            if (anyMatch) {
                keys.remove(); // this query must be wiped
            }
        }
    }

    /**
     * Two strings compare ignoring case; any other pair uses the first value's equals.
     */
    private static boolean equalValues(Object valA, Object valB) {
        if (valA instanceof String && valB instanceof String) {
            return ((String) valA).equalsIgnoreCase(((String) valB));
        }
        return valA.equals(valB);
    }
}
