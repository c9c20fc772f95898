/*
 * Builds and runs one of seven fixed SELECT statements over tblAuftraege joined with tblBuendel.
 * The query is picked by the parameter name given to setObject, and the parameter value is pasted
 * into its WHERE clause as an extra SQL fragment. setObject must be called before executeQuery,
 * because it sets both the query key and the fragment. The constructor's result-set type and
 * concurrency, plus any setMaxRows value, shape the Statement that executeQuery creates. The query
 * runs through the DatabaseTransactionUtils wrapper, and the Statement stays in a field until
 * close releases it; execute and executeUpdate always throw.
 */
package srv;

import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class UserSearchFetchCommand extends JavaCommand {

    /**
     * Callers must pass these string values, which setObject matches case-insensitively, not the
     * constant names: the status key is "FETCHABLE_STATUS", for example. Only the order-count key
     * yields a single count row; the others list distinct values.
     */
    public static final String FETCHABLE_ORDER_COUNT = "FETCHABLE_ORDER_COUNT";
    public static final String FETCHABLE_STATUS_VALUES = "FETCHABLE_STATUS";
    public static final String FETCHABLE_ITIL_VALUES = "FETCHABLE_ITIL";
    public static final String FETCHABLE_PRIO_VALUES = "FETCHABLE_PRIO";
    public static final String FETCHABLE_KLASSE_VALUES = "FETCHABLE_KLASSE";
    public static final String FETCHABLE_RESOURCE_VALUES = "FETCHABLE_RESOURCE";
    public static final String FETCHABLE_KATEGORIEN_VALUES = "FETCHABLE_KATEGORIEN";

    /**
     * Holds the Statement created by the latest executeQuery so that close can release it. Closing
     * a JDBC Statement also closes its ResultSet, so the returned rows stay readable only until
     * close.
     */
    private Statement st = null;

    private Connection con;

    /**
     * -1 makes executeQuery call the no-argument createStatement; any other value is passed along
     * with rsConc.
     */
    private int rsTyp;

    private int rsConc;

    /**
     * Zero or a negative value leaves the driver's row limit untouched.
     */
    private int maxRows = 0;

    private String command;

    /**
     * Inserted verbatim right after the BunID join condition and before the fixed filters, so it
     * must be empty or begin with a connective such as AND to give valid SQL.
     */
    private String keyValueSQL;

    /**
     * When true, every query adds tblUser to its FROM list and joins it on UsrID, so the fragment
     * can refer to tblUser columns.
     */
    private boolean userSearch;

    /**
     * rsType -1 selects the driver's default statement; any other value is used together with
     * rsConcur.
     */
    public UserSearchFetchCommand(Connection con, int rsType, int rsConcur) {
        this.con = con;
        this.rsTyp = rsType;
        this.rsConc = rsConcur;
    }

    public UserSearchFetchCommand(Connection con) {
        // The -1 type makes executeQuery ignore the concurrency value 0.
        this(con, -1, 0);
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        // Each call replaces both the key and the fragment, so only the last setObject before
        // executeQuery takes effect.
        this.command = paramName;
        // A null value throws NullPointerException here.
        keyValueSQL = value.toString();
        // Plain case-sensitive substring test: a fragment "AND tblUser.UsrID = 5" gives index 4,
        // so this is true, while "TBLUSER" would not match.
        userSearch = keyValueSQL.indexOf("tblUser") > -1;
    }

    @Override
    public void setMaxRows(int maxRs) {
        // Only stored here; executeQuery applies it to the Statement it creates next.
        this.maxRows = maxRs;
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
    @Override
    public ResultSet executeQuery() throws SQLException {
        // If command matches none of the seven keys, no branch runs and sql is still null when it
        // reaches executeQuery.
        String sql = null;
        // Every branch has two variants that differ only in joining tblUser. All keep just rows
        // with tblBuendel.Status above -200 and a WFID that is null or equal to AufID.
        if (FETCHABLE_ORDER_COUNT.equalsIgnoreCase(command)) {
            if (userSearch) {
                // count(*) with no GROUP BY returns exactly one row with one column.
                sql = "SELECT count(*) FROM tblAuftraege, tblBuendel, tblUser " + "WHERE tblAuftraege.BunID = tblBuendel.BunID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID)";
            } else {
                sql = "SELECT count(*) FROM tblAuftraege, tblBuendel " + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + keyValueSQL + " "
                        + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) " + "AND tblBuendel.Status > -200";

            }
        } else if (FETCHABLE_STATUS_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // Grouping on both status columns collapses the matches to one row per status
                // present, sorted by the numeric status.
                sql = "SELECT tblStatus.Status, tblStatus.StatusBezeichnung " + "FROM tblAuftraege, tblBuendel, tblUser, tblStatus "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblBuendel.Status = tblStatus.Status "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblStatus.Status, tblStatus.StatusBezeichnung " + "ORDER BY tblStatus.Status";
            } else {
                sql = "SELECT tblStatus.Status, tblStatus.StatusBezeichnung " + "FROM tblAuftraege, tblBuendel, tblStatus "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblBuendel.Status = tblStatus.Status " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblStatus.Status, tblStatus.StatusBezeichnung " + "ORDER BY tblStatus.Status";
            }
        } else if (FETCHABLE_ITIL_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // Rows are sorted by ItilBezeichnung rather than by ItiID.
                sql = "SELECT tblItil.ItiID, tblItil.ItilBezeichnung " + "FROM tblAuftraege, tblBuendel, tblUser, tblItil "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.ItiID = tblItil.ItiID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblItil.ItiID, tblItil.ItilBezeichnung " + "ORDER BY tblItil.ItilBezeichnung";
            } else {
                sql = "SELECT tblItil.ItiID, tblItil.ItilBezeichnung " + "FROM tblAuftraege, tblBuendel, tblItil "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.ItiID = tblItil.ItiID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblItil.ItiID, tblItil.ItilBezeichnung " + "ORDER BY tblItil.ItilBezeichnung";
            }
        } else if (FETCHABLE_PRIO_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // Unlike the ITIL, class and resource lists, this one is sorted by ID rather than
                // by name.
                sql = "SELECT tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung " + "FROM tblAuftraege, tblBuendel, tblUser, tblPrioritaeten "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.PriID = tblPrioritaeten.PriID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung " + "ORDER BY tblPrioritaeten.PriID";
            } else {
                sql = "SELECT tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung " + "FROM tblAuftraege, tblBuendel, tblPrioritaeten "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.PriID = tblPrioritaeten.PriID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblPrioritaeten.PriID, tblPrioritaeten.PriBezeichnung " + "ORDER BY tblPrioritaeten.PriID";
            }
        } else if (FETCHABLE_KLASSE_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // One row per KlaID present, sorted by KlassenName.
                sql = "SELECT tblKlasse.KlaID, tblKlasse.KlassenName " + "FROM tblAuftraege, tblBuendel, tblUser, tblKlasse "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.KlaID = tblKlasse.KlaID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblKlasse.KlaID, tblKlasse.KlassenName " + "ORDER BY tblKlasse.KlassenName";
            } else {
                sql = "SELECT tblKlasse.KlaID, tblKlasse.KlassenName " + "FROM tblAuftraege, tblBuendel, tblKlasse "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.KlaID = tblKlasse.KlaID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblKlasse.KlaID, tblKlasse.KlassenName " + "ORDER BY tblKlasse.KlassenName";
            }
        } else if (FETCHABLE_RESOURCE_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // One row per ResID present, sorted by ResBezeichnung.
                sql = "SELECT tblRessourcen.ResID, tblRessourcen.ResBezeichnung " + "FROM tblAuftraege, tblBuendel, tblUser, tblRessourcen "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.ResID = tblRessourcen.ResID "
                        + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblRessourcen.ResID, tblRessourcen.ResBezeichnung " + "ORDER BY tblRessourcen.ResBezeichnung";
            } else {
                sql = "SELECT tblRessourcen.ResID, tblRessourcen.ResBezeichnung " + "FROM tblAuftraege, tblBuendel, tblRessourcen "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.ResID = tblRessourcen.ResID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblRessourcen.ResID, tblRessourcen.ResBezeichnung " + "ORDER BY tblRessourcen.ResBezeichnung";
            }
        } else if (FETCHABLE_KATEGORIEN_VALUES.equalsIgnoreCase(command)) {
            if (userSearch) {
                // No lookup table is joined here; grouping on BetID alone returns each distinct
                // BetID once, in ascending order.
                sql = "SELECT tblAuftraege.BetID " + "FROM tblAuftraege, tblBuendel, tblUser "
                        + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + "AND tblAuftraege.UsrID = tblUser.UsrID " + keyValueSQL + " "
                        + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblAuftraege.BetID " + "ORDER BY tblAuftraege.BetID";
            } else {
                sql = "SELECT tblAuftraege.BetID " + "FROM tblAuftraege, tblBuendel " + "WHERE tblAuftraege.BunID = tblBuendel.BunID " + keyValueSQL
                        + " " + "AND tblBuendel.Status > -200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                        + "GROUP BY tblAuftraege.BetID " + "ORDER BY tblAuftraege.BetID";
            }
        }

        // The one-argument constructor sets -1, which leads to the plain createStatement call.
        if (rsTyp != -1) {
            st = con.createStatement(rsTyp, rsConc);
        } else {
            st = con.createStatement();
        }
        // With maxRows 0, the value the field starts with, no limit is set.
        if (maxRows > 0) {
            st.setMaxRows(maxRows);
        }
        // sql is assigned in several branches, so it is copied into an effectively final local
        // that the anonymous class can capture.
        String sql_final = sql;
        // The helper calls execute and returns its ResultSet. Which exceptions it tolerates is
        // decided inside DatabaseTransactionUtils.
        return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(new DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions<ResultSet>() {

            @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
            @Override
            public ResultSet execute() throws SQLException {
                // Uses the shared field st, so every call made by the helper runs on the same
                // Statement.
                return st.executeQuery(sql_final);
            }

        });
    }

    @Override
    public boolean execute() throws SQLException {
        // Only executeQuery is supported.
        throw new SQLException("not supported");
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public void close() throws SQLException {
        // st stays null until executeQuery runs, so close does nothing before a query. Any
        // Throwable from closing is swallowed.
        if (st != null) {
            try {
                st.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}
