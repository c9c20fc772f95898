/*
 * Appends a row to tblWFaktiv for an existing workflow, identified by the HauptAuftrag parameter,
 * copying WFName from a row already stored for it. setObject collects the values by
 * case-insensitive name. execute then opens an updatable, scrollable result set over that
 * workflow's rows, reads the name and inserts the new row through the insert row. Finally it asks
 * the open-order controller to reload the workflow, whether or not the insert succeeded.
 * executeQuery and executeUpdate throw; setInt and close do nothing.
 */
package srv;

import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link JavaCommand} implementation which adds an order to an existing workflow.
 */
public class WorkflowAddOrderCommand extends JavaCommand {

    /**
     * Must be set before execute: its toString goes into the SELECT and intValue drives the
     * reload, so null throws NullPointerException.
     */
    private Number hauptAuftrag;

    /**
     * These Object fields are passed to updateObject unchanged; the three optional ones stay null
     * unless set.
     */
    private Object teilAuftrag;

    private Object spaetestens;

    private Object endAuftragA;

    private Object endAuftragB;

    private Connection con;

    /**
     * Construct a JavaCommand for a given Connection.
     * 
     * @param con Connection for the command to be prepared on
     */
    public WorkflowAddOrderCommand(Connection con) {
        this.con = con;
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommand#setInt(int, int)
     */
    @Override
    public void setInt(int intIndex, int x) throws SQLException {
        // ignore
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommand#executeQuery()
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new SQLException("not supported");
    }

    @Override
    public void setObject(String paramName, Object value) throws SQLException {
        // Names are compared case-insensitively and unknown names are ignored. A HauptAuftrag
        // value that is not a Number throws ClassCastException.
        if ("HauptAuftrag".equalsIgnoreCase(paramName)) {
            hauptAuftrag = (Number)value;
        } else if ("TeilAuftrag".equalsIgnoreCase(paramName)) {
            teilAuftrag = value;
        } else if ("Ende1".equalsIgnoreCase(paramName)) {
            endAuftragA = value;
        } else if ("Ende2".equalsIgnoreCase(paramName)) {
            endAuftragB = value;
        } else if ("Spaetestens".equalsIgnoreCase(paramName)) {
            spaetestens = value;
        }
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(new DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions<Object>() {

                @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is build with hard coded values and a number. No SQL injection is possible.")
                @Override
                public Object execute() throws SQLException {
                    // The scroll-sensitive, updatable mode is what moveToInsertRow and insertRow
                    // need. try-with-resources closes both the statement and the result set even
                    // when the insert throws.
                    try (Statement stWf = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            ResultSet rsWf = stWf.executeQuery("SELECT * FROM tblWFaktiv WHERE HauptAuftrag = " + hauptAuftrag.toString() + "")) {

                        // Moves to the first row for this HauptAuftrag so its WFName can be copied
                        // onto the new row.
                        rsWf.next();
                        String name = rsWf.getString("WFName");

                        rsWf.moveToInsertRow();
                        rsWf.updateObject("HauptAuftrag", hauptAuftrag);
                        rsWf.updateObject("TeilAuftrag", teilAuftrag);
                        // Ende1, Ende2 and Spaetestens are written only when set; otherwise those
                        // columns are left out of the inserted row.
                        if (endAuftragA != null) {
                            rsWf.updateObject("Ende1", endAuftragA);
                        }
                        if (endAuftragB != null) {
                            rsWf.updateObject("Ende2", endAuftragB);
                        }
                        if (spaetestens != null) {
                            rsWf.updateObject("Spaetestens", spaetestens);
                        }
                        // The new row takes the WFName of the existing row, so all rows of one
                        // workflow share a name.
                        rsWf.updateString("WFName", name);
                        rsWf.insertRow();
                    }
                    return null;
                }
            });
        } finally {
            // Runs in finally, so the workflow is reloaded even when the insert throws. An
            // exception from the reload itself replaces any earlier one.
            ServerUtilities.getOpenOrderController().reloadWorkFlow(con, hauptAuftrag.intValue());
        }
        // Reached only when both the insert and the reload finish without an exception.
        return true;
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new SQLException("not supported");
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommand#close()
     */
    @Override
    public void close() throws SQLException {
        // ignore
    }

}
