package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class is used as intermediate for the tblOptionen table, in which
 * some configuration options are stored.<br>
 * Configuration fields are added as internal enum {@link Option}:<br>
 * &nbsp;&nbsp;&#8226; alter the enum and add the tblStatementString<br>
 * &nbsp;&nbsp;&#8226; use {@link #of(Option)} and call {@link #updateField(Integer)} or {@link #updateField(String)}
 * <p>
 * The operation is only executed while the plugin manager is in the INIT state; otherwise it is ignored.
 */
@Deprecated
public class TableOptionsIntermediateWriter {

    /**
     * The option whose single UPDATE statement this writer runs.
     */
    private Option field;

    public enum Option {
        /**
         * Each statement has exactly one parameter and no WHERE, so it updates every row of
         * tblOptionen.
         */
        USER_LOCATION("UPDATE tblOptionen set GebID = ?"),
        TICKET_ITIL("UPDATE tblOptionen set ItiID = ?"),
        REACTIVATION_DAYS("UPDATE tblOptionen set reaktZeit = ?"),
        FONT_NAME("UPDATE tblOptionen set FontName = ?"),
        FONT_SIZE("UPDATE tblOptionen set FontSize = ?"),
        USE_PLAINTEXT("UPDATE tblOptionen set UsePlaintext = ?"),
        COMPANY_ADDRESS("UPDATE tblOptionen set Firma = ?"),
        ;

        private String tblStatementString = null;

        Option(String tblStatementString) {
            this.tblStatementString = tblStatementString;
        }

        protected String getTblStatement() {
            return tblStatementString;
        }
    }

    private TableOptionsIntermediateWriter(Option field) {
        this.field = field;
    }

    public static TableOptionsIntermediateWriter of(Option field) {
        return new TableOptionsIntermediateWriter(field);
    }

    public void updateField(Integer value) {
        updateField(value, null);
    }

    public void updateField(String value) {
        updateField(null, value);
    }

    /**
     * Only one of the two values is non-null; it is bound to the single statement parameter.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    private void updateField(Integer intValue, String stringValue) {
        // Writes happen only during plugin manager INIT; in any other state the call does nothing.
        if (ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            return;
        }
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        // Without a factory or a valid help desk connection the update is skipped with no error.
        if (connectionFactory != null && connectionFactory.isHelpDeskDatabaseConnectionValid()) {
            try (Connection con = connectionFactory.getConnection()) {
                PreparedStatement statement = con.prepareStatement(field.getTblStatement());
                if (intValue != null) {
                    statement.setInt(1, intValue);
                }
                if (stringValue != null) {
                    statement.setString(1, stringValue);
                }
                statement.execute();
                statement.close();
            } catch (SQLException e) {
                // SQL errors are only logged; callers get no signal that the update failed.
                LogManager.getApplicationLogger().error(e.getMessage());
            }
        }
    }

}
