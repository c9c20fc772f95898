/*
 * Implements the remote Processing calls on the server. They write processing steps onto tickets,
 * create new tickets with their bundle row and initial step, reactivate tickets, and pass text
 * updates, triggers, automails and auto-text filling on to other services. Database work uses
 * connections named "HDS" from the JJServer. Most ticket changes run as callbacks passed to
 * getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent, keyed by the affected
 * ticket id. writeStep is the shared helper: it inserts the step row and stores the generated step
 * id back into the ReaStepData, where callers read it with getReaId. reactivateTicket runs two
 * such callbacks in order, and they share values through atomic holders and one result array.
 */
package com.inet.helpdesk.data;

import static com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor.getBackdoor;
import static java.lang.System.arraycopy;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ReactivationListener;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.OpenOrderController;
import srv.controller.TicketAccessController;
import srv.controller.UserSession;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragWithReferences;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.User;
import srv.mail.AutoMailSender;

public class ProcessingImp extends ProxyPacketHandler implements Processing {

    /**
     * Threshold in milliseconds for recomputing processing time: a step with von 0 and bis 60000
     * triggers it, and one with bis 59999 does not.
     */
    static final long ONE_MINUTE = 60_000;

    /**
     * Supplies the "HDS" connections and the named prepared commands used by the methods below.
     */
    private final JJServer hdServerConnector;

    /**
     * Queried for ReactivationListener implementations after a successful reactivation.
     */
    private final ServerPluginManager spm;

    /**
     * Client start option bit mask; reactivateTicket checks its 0x80 bit to decide whether to
     * reset the deadline.
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<>(HDConfigKeys.CLIENT_START_OPTION);

    public ProcessingImp(JJServer hdServerConnector, ServerPluginManager spm) {
        this.hdServerConnector = hdServerConnector;
        this.spm = spm;
    }

    @Override
    public Integer insertProcessingStep(final String commandName, final ReaStepData step ) throws IOException {
        try {
            // The wrapper is told the ticket text changes only when the step carries a non-empty
            // getWas() text.
            final boolean updateTicketText = !StringFunctions.isEmpty( step.getWas() );
            return getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(step.getSlaveId(), updateTicketText, () -> {
                PreparedStatement stm = null;
                // The connection closes through try-with-resources, but the statement is only
                // created in one branch, so the finally block closes it when it is set.
                try (final Connection con = hdServerConnector.getConnection("HDS")) {
                    writeStep(con, step);
                    // Steps whose display name is exactly "HelpDesk" skip both the named command
                    // and the processing-time recomputation.
                    if (!"HelpDesk".equals(step.getDisplayName())) {
                        JavaCommandFactory command = (JavaCommandFactory)hdServerConnector.getCommand(commandName);
                        stm = command.prepareCommand( con );
                        stm.setString( 1, step.getDisplayName() );
                        stm.setInt( 2, step.getSlaveId());
                        // Parameter 3 is the numeric id of the account currently logged in, not
                        // the step's own user.
                        stm.setInt( 3, HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccountID()));
                        if( step.getUserID() != null ) {
                            // The step's user is optional; a null user is bound as SQL NULL.
                            stm.setInt( 4, step.getUserID().intValue() );
                        } else {
                            stm.setNull( 4, Types.INTEGER );
                        }
                        stm.setInt( 5, step.getBunId());
                        stm.execute();
                        // Uses the step duration in milliseconds; see ONE_MINUTE.
                        if (step.getBis() - step.getVon() >= ONE_MINUTE)
                            ServerUtilities.calculateProcessingTime(con, step.getBunId());
                    }
                    return new Integer( step.getReaId() );
                } catch (Exception e) {
                    HDLogger.error( e );
                    throw new IOException( e );
                } finally {
                    if (stm != null) {
                        try {
                            // Close errors are ignored so they cannot replace the returned value
                            // or the exception already thrown.
                            stm.close();
                        } catch (Throwable e) {
                            //nop
                        }
                    }
                }
            } );
        } catch (SQLException e) {
            throw new IOException( e );
        }
    }

    @Override
    public ReaStepData createTicket(NewTicketData ticketData,ReaStepData initialStep) throws IOException {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            // One generated number serves as BunID, as the step's bundle and slave id, and as the
            // ticket's AufID.
            int bunId = getBackdoor().getIDGenerator().generateNewTicketID();
            con = hdServerConnector.getConnection( "HDS" );
            // With auto-commit off, the bundle row, the step and the ticket row are committed
            // together at the commit below or rolled back together.
            con.setAutoCommit( false );

            //first we have to create a buendel entry
            st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
            // The condition matches no rows, so the result set only supplies the table's columns
            // for moveToInsertRow; the scroll-sensitive, updatable statement is what allows
            // inserting through it.
            rs = st.executeQuery( "Select * From tblBuendel Where 1 = 0");
            rs.moveToInsertRow();
            rs.updateInt( "BunID", bunId );
            rs.updateInt("Status", ticketData.getStatus());
            // The processor is optional; when it is given, both its id and its display name are
            // stored.
            if( ticketData.getProcessor() != null ) {
                rs.updateInt( "LastEditorID", ticketData.getProcessor() );
                rs.updateString( "Bearbeiter", HDUsersAndGroups.getUserAccount(ticketData.getProcessor()).getDisplayName() );
            }
            // A null customization field leaves that column unset in the inserted row.
            updateIfNotNull( rs, "BunFeld1", ticketData.getCustomizationField1() );
            updateIfNotNull( rs, "BunFeld2", ticketData.getCustomizationField2() );
            updateIfNotNull( rs, "BunFeld3", ticketData.getCustomizationField3() );
            updateIfNotNull( rs, "BunFeld4", ticketData.getCustomizationField4() );
            updateIfNotNull( rs, "BunFeld5", ticketData.getCustomizationField5() );
            rs.updateInt("SollZeit", ticketData.getTargetTime());
            rs.insertRow();
            rs.last();
            // Both ids are set before writeStep, which uses them for the step row.
            initialStep.setBunId( bunId );
            initialStep.setSlaveId( bunId );
            try {
                rs.close();
            } catch (Throwable e) {
                //nop
            }
            // Runs on the same connection inside the transaction and sets the reaId that is stored
            // as AnfReaID below.
            writeStep( con, initialStep );
            //then we will try to create the appropriate ticket
            rs = st.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
            rs.moveToInsertRow();
            rs.updateInt("UsrID", ticketData.getUserId());
            rs.updateInt("ResID", ticketData.getResourceId() );
            rs.updateInt( "PriID", ticketData.getPriorityId() );
            rs.updateInt("ItiID", ticketData.getItilId() );
            rs.updateInt("BunID", initialStep.getBunId());
            // The ticket row reuses the bundle id as its own id and is marked Master = 1.
            rs.updateInt("AufID", initialStep.getBunId());
            rs.updateInt("ishtml", ticketData.isHtml() ? 1 : 0);
            rs.updateInt("KlaID", ticketData.getClassificationId());
            rs.updateInt("Master", 1);
            rs.updateInt("AnfReaID", initialStep.getReaId());
            rs.updateString("Auftrag", ticketData.getTicketText());
            if( ticketData.getCategoryId() != null ) {
                rs.updateInt("BetID", ticketData.getCategoryId().intValue()); //can be INT NULL!
            } else {
                rs.updateNull( "BetID" );
            }
            rs.updateString("DerBetreff", ticketData.getSubject());
            rs.updateString( "spezFeld", ticketData.getIdentifier() );
            // Workflow id and deadline are written only when positive; zero leaves the column
            // unset. The deadline is epoch milliseconds.
            if (ticketData.getWorkflowId() > 0 ) {
                rs.updateInt("WFID", ticketData.getWorkflowId());
            }
            if ( ticketData.getDeadline() > 0 ) {
                rs.updateTimestamp( "DeadlineZeit", new Timestamp( ticketData.getDeadline() ) );
            }
            rs.updateString( "EmailEingang", ticketData.getTicketType());
            rs.insertRow();
            // The commit comes before the notification, so the notification follows committed
            // rows.
            con.commit();

            getBackdoor().notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( initialStep.getBunId() );

            // For workflow tickets the bundle status is set again after the commit, using the
            // initial step's user as the responsible user and as the email source, or none (-1) if
            // the step has no user.
            if( ticketData.getWorkflowId() > 0 ) {
                SpecialSqlCommand command = new SpecialSqlCommand(con, "SetBuendelStatus", null, -1, 0, false, 6, false);
                command.setInt(1, -2);
                command.setInt(2, ticketData.getStatus());
                command.setInt(3, initialStep.getBunId());
                command.setInt(4, 9);
                Integer userID = initialStep.getUserID();
                // For example, a step user 42 gives 42 for parameters 5 and 6 and that user's
                // email for 7; no user gives -1, -1 and null.
                int responsible = userID != null ? userID : -1;
                User user = userID != null ? new User(responsible) : null;
                command.setInt(5, responsible);
                command.setInt(6, responsible);
                command.setString(7, user != null ? user.getEmail() : null);
                command.executeUpdate();
                command.close();
            }
        } catch ( Exception e) {
            try {
                // Undoes the bundle row, the step and the ticket row together.
                con.rollback();
            } catch(SQLException e1) {
                HDLogger.error( e1 );
            }
            HDLogger.error(e);
            throw new IOException( e );
        } finally {
            try {
                // Under JDBC rules, switching auto-commit back on during an open transaction
                // commits it; this includes the workflow status update run after the explicit
                // commit.
                con.setAutoCommit( true );
            } catch (Throwable e) {
                //nop
            }
            try {
                st.close();
            } catch (Throwable e) {
                //nop
            }
            try {
                st.close();
            } catch (Throwable e) {
                //nop
            }
            try {
                con.close();
            } catch (Throwable e) {
                //nop
            }
        }
        // Same object that was passed in, now carrying the generated ids.
        return initialStep;
    }

    @Override
    public Class<?> getRemoteInterface() {
        // Declares Processing as the remote interface this handler implements.
        return Processing.class;
    }

    /**
     * A null value leaves the column untouched in the insert row.
     */
    private void updateIfNotNull( final ResultSet rs, final String column, final String value ) throws SQLException {
        if( value != null ) {
            rs.updateString( column, value );
        }
    }

    /**
     * Inserts the step through ServerUtilities.addRealisierung and stores the returned id in the
     * step. It neither commits nor closes the connection, so the caller's transaction covers it.
     */
    private void writeStep(final Connection con, final ReaStepData step) throws SQLException {
        // Non-positive amounts are passed as null: a lumpSum of 0.0 becomes null, and 12.5 stays
        // 12.5.
        Double lumpSum = step.getLumpSum() > 0.0 ? new Double(step.getLumpSum()) : null;
        Double hourlyRate = step.getHourlyRate() > 0.0 ? new Double(step.getHourlyRate()) : null;
        int html = step.isHtml() ? 1 : 0;
        // von and bis are epoch milliseconds.
        java.sql.Timestamp von = new java.sql.Timestamp( step.getVon() );
        java.sql.Timestamp bis =  new java.sql.Timestamp( step.getBis() );
        int reaid = ServerUtilities.addRealisierung( con, null, step.getBunId(), step.getSlaveId(),
            step.getActionId(), step.getBillingResource(), von, bis, hourlyRate, step.getUserID(), step.getDisplayName(),
                step.getSender(), step.getEmailTo(), step.getEmailCC(), step.getEmailBCC(), step.getAttachmentsId(), step.getWas(),
                html, step.getDescription(), lumpSum);
        // Callers read this id afterwards, for example as AnfReaID or as the returned step id.
        step.setReaId( reaid );

        //We have to update the authorize-Id if we write an authorize step (5=authorize)
        if (step.getActionId() == 5) {
            String sql = "UPDATE tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ?";
            PreparedStatement pstm = con.prepareStatement(sql);
            pstm.setInt(1, reaid);
            pstm.setInt(2, step.getSlaveId());
            pstm.executeUpdate();
            // Runs after the ticket is linked to the new authorize step.
            new ProcessStartDateUpdater().updateProcessStartDateIfRequired(con, step.getSlaveId());
        }
    }


    @Override
    public int[] reactivateTicket( final ReaStepData step, final int resource, final int status,
                                   final boolean hasDeadline, final Integer sessionOfOwnerId ) throws IOException {
        try {
            // Atomic holders let the lambdas, which can only capture effectively final variables,
            // pass values from the first callback to the second and to the sub-order loop.
            AtomicInteger count = new AtomicInteger( 0 );
            // Stays -1 when no owner session is given; it is written as LastEditorID.
            AtomicInteger processorId = new AtomicInteger( -1 );
            AtomicReference<String> processorEmail = new AtomicReference<String>( null );
            // Looked up before the callbacks so that both callbacks and the sub-order loop see the
            // same session.
            UserSession session = sessionOfOwnerId != null ? ServerUtilities.conti.getUserSession(sessionOfOwnerId.intValue()) : null;
            int[] result =
                getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( step.getSlaveId(), ()-> {
                    if( session != null ) {
                        UserAccount usr = session.getOwner();
                        processorEmail.set( (String)usr.getValue( UsersAndGroups.FIELD_EMAIL ) );
                        processorId.set( HDUsersAndGroups.getUserID( usr ) );
                    }
                    Connection con = null;
                    PreparedStatement pst = null;
                    try {
                        int[] _result = new int[] {0,0};
                        con = hdServerConnector.getConnection( "HDS" );
                        // A resource of -1 or less leaves ResID unchanged.
                        if( resource > -1 ) {
                            //update the referenced resource in the tblAuftraege table
                            pst = con.prepareStatement( "UPDATE tblAuftraege SET ResID = ? WHERE AufID = ?" );
                            pst.setInt( 1, resource );
                            pst.setInt( 2, step.getBunId() );
                            pst.execute();
                            try {
                                pst.close();
                            } catch (Throwable e) {
                                //nop
                            }
                        }
                        //update the reference in tblBuendel
                        pst = con.prepareStatement( "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = ?, Status = ?, LastEditorID = ? WHERE BunID = ? AND Status > 299" );
                        pst.setString( 1, step.getDisplayName() );
                        pst.setTimestamp( 2, new Timestamp( step.getVon() ) );
                        pst.setInt( 3, status );
                        pst.setInt(4, processorId.get());
                        pst.setInt(5, step.getBunId());
                        count.set(pst.executeUpdate());
                        try {
                            pst.close();
                        } catch (Throwable e) {
                            //nop
                        }
                        // Marks an unset authorize reference with -1 so the second callback can
                        // replace exactly that marker with the new step id; an existing id is left
                        // alone.
                        pst = con.prepareStatement( "UPDATE tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ? AND AutorisierenReaID is null" );
                        pst.setInt( 1, -1 );
                        pst.setInt( 2, step.getBunId() );
                        pst.execute();

                        return _result;
                    } finally {
                        try {
                            pst.close();
                        } catch (Throwable t) {
                            //nop
                        }
                        try {
                            con.close();
                        } catch( Throwable t ) {
                            //nop
                        }
                    }
                });

            int[] reszultarray = getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( step.getSlaveId(), ()-> {
                Connection con = null;
                PreparedStatement pst = null;
                try {
                    // Without an updated bundle, no step is written and index 0 stays 0.
                    if( count.get() > 0 ) {
                        con = hdServerConnector.getConnection( "HDS" );
                        //before writing the step reset the deadline if this is enabled in the client start options
                        if (hasDeadline && (CLIENT_START_OPTION.get() & 0x80) != 0)
                            ServerUtilities.resetDeadline(step.getBunId());

                        writeStep( con, step );
                        // Writes into the array produced by the first callback, which this
                        // callback also returns.
                        result[0] = step.getReaId();
                        //update the authorize referenced reaId
                        pst = con.prepareStatement( "UPDATE tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ? AND AutorisierenReaID = -1" );
                        pst.setInt( 1, step.getReaId() );
                        pst.setInt(  2, step.getBunId() );
                        pst.execute();

                        try {
                            pst.close();
                        } catch (Throwable e) {
                            //nop
                        }
                        // Uses the owner session's email and id, or null and -1 when there is no
                        // session.
                        AutoMailSender.sendIfNeeded(step.getBunId(), 10, processorEmail.get() );
                        ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(step.getBunId(), 10, processorId.get() );
                        List<ReactivationListener> listeners = spm.get(ReactivationListener.class);
                        for (ReactivationListener listener : listeners) {
                            // Listeners get the still-open connection; it is closed in the finally
                            // block after they return.
                            listener.ticketReactivated(con, step.getBunId(), null);
                        }
                        // Adds the ticket to the owner's opened tickets: with opened {7, 9} and
                        // ticket 12 the list becomes {7, 9, 12}; ticket 9 leaves it unchanged;
                        // with no open orders it becomes {12}.
                        if( session != null && status == 103 ) {
                            //register the ticket as opened in the session of the owner
                            final TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
                            int[] openedOrders = null;
                            if( session.getCountOfOpenOrders() > 0 ) {
                                int[] opened = accessController.getOpenedTicketsOfSession(session);
                                if (UtilityFunctions.contains(step.getBunId(), opened)) {
                                    openedOrders = opened;
                                } else {
                                    openedOrders = new int[opened.length + 1];
                                    arraycopy(opened, 0, openedOrders, 0, opened.length );
                                    openedOrders[opened.length] = step.getBunId();
                                }
                            } else {
                                openedOrders = new int[] {step.getBunId()};
                            }
                            accessController.handleOpenedOrders( session, openedOrders, null );
                        }
                    }
                } finally {
                    try {
                        pst.close();
                    } catch (Throwable t) {
                        //nop
                    }
                    try {
                        con.close();
                    } catch( Throwable t ) {
                        //nop
                    }
                }
                return result;
            });


            ServerUtilities.getOpenOrderController();
            // Index 1 of the returned array carries the open-order controller's current version.
            reszultarray[1] = OpenOrderController.getCurrentVersion();
            Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag( step.getBunId() );
            if( ticket instanceof AuftragWithReferences ) {
                ArrayList<AuftragsReferenz> subOrderRefs = ((AuftragWithReferences)ticket).getSubOrderReferences();
                if( subOrderRefs != null ) {
                    try (Connection con = hdServerConnector.getConnection("HDS")) {
                        // One statement is reused for every sub-order, with the same status
                        // condition as the main bundle. Each execution runs in its own callback
                        // keyed by the sub-order's ticket id.
                        try (PreparedStatement pstFinal = con.prepareStatement( "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = ?, Status = ?, LastEditorID = ? WHERE BunID = ? AND Status > 299" )) {
                            int processorIdFinal = processorId.get();
                            for (AuftragsReferenz subOrderRef : subOrderRefs) {
                                getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(subOrderRef.getReferencedTicketId(), () -> {
                                    pstFinal.setString( 1, step.getDisplayName() );
                                    pstFinal.setTimestamp( 2, new Timestamp( step.getVon() ) );
                                    pstFinal.setInt( 3, status );
                                    pstFinal.setInt( 4, processorIdFinal );
                                    pstFinal.setInt( 5, subOrderRef.getReferencedTicketId() );
                                    pstFinal.execute();
                                    return null;
                                });
                            }
                        }
                    }
                }
            }
            return reszultarray;
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    @Override
    public boolean updateReastepText( final int reaStepID, final String text, boolean ishtml ) throws IOException {
        // Returns true when the manipulator reports a nonzero result.
        return TicketManager.getManipulator().updateReaStepText( reaStepID, ReaStepTextVO.of( text, ishtml ), ExtensionArguments.create() ) != 0;
    }

    @Override
    public void executeStatusTriggerIfActionDidNotChangeStatus(int ticketID, int ticketStatusBeforeChange) throws IOException {
        StatusAndItilChangeTrigger.executeStatusTriggerIfActionDidNotChangeStatus(ticketID, ticketStatusBeforeChange);
    }

    @Override
    public void executeSendAutomail(int ticketID, String producerAddress, int mailType) throws IOException {
        // mailType selects which automail is considered.
        AutoMailSender.sendIfNeeded(ticketID, mailType, producerAddress);
    }

    @Override
    public void executeSendAutomailAndNotifyResource(int ticketID, int mailType, String producerAddress, int producerID) throws IOException {
        AutoMailSender.sendIfNeeded(ticketID, mailType, producerAddress);
        // The resource notification uses the same mail type and the given producer id.
        ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(ticketID, mailType, producerID);
    }

    @Override
    public String fillAutoTextPlaceholders(String content, @Nullable Integer ticketId, @Nullable Integer stepId) {
        // Uses the global plugin manager instance rather than the spm field; ticketId and stepId
        // may be null.
        return ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class).fillPlaceholders(content, ticketId, stepId);
    }
}
