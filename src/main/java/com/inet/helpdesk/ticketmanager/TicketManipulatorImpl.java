/*
 * Implements the public ticket-changing operations on top of an internal manipulator, DAOs, an ID
 * generator and an index/event dispatcher. Most operations take the ticket's server lock, build an
 * operation model, and let the internal manipulator fill it. They then persist it in one DB
 * transaction and clear caches before updating the search index and sending events from a change
 * collector. A separate "backdoor" path runs arbitrary caller code against the DB and tracks the
 * tickets per thread to detect re-entry and possible deadlocks. Two thread-local values keep
 * ticket operations from nesting. Permanent deletion and bulk jobs, such as auto-closing, resource
 * moves and ITIL slave closing, reuse these paths.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.SQLExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.extension.ExtensionUtils;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.logging.TicketEventLog;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOCacheCleaner;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.model.OperationChangedReaStepImpl;
import com.inet.helpdesk.ticketmanager.model.OperationModelImpl;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketManipulatorImpl implements TicketManipulator, TicketManipulatorBackdoor {

  /**
   * Number of idle days before a ticket is closed automatically, at least 1 is used. See {@link #closeAutoFinishableTickets(long)}.
   */
  private static final ConfigValue<Integer> DEFAULT_EMAIL_SEND_CLOSE_TIME =
      new ConfigValue<>(HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME);

  /**
   * see {@link TicketReadDAO#getReaStepIDsForTicket(int)} and {@link #deleteMonsterTicketForever(TicketVO)}.
   */
  private static final int MAX_REA_STEP_COUNT_BEFORE_DOING_SPECIAL_HANDLING_OF_TICKET_DELETION = 1000;

  /**
   * Performs the business logic of each operation by writing into the operation model it is given;
   * this class handles the locking, transactions, caching, indexing and events around it.
   */
  private final TicketManipulatorInternal manipulator;
  /**
   * Supplies per-ticket permission contexts and the dispatcher flag; the access checks in this
   * class are built on it.
   */
  private TicketPermissionChecker permissionChecker;
  /**
   * Validates whether an action, ticket creation or bundling may run; a non-null ActionCheckError
   * is turned into an exception before anything is written.
   */
  private TicketActionCheckerImpl actionChecker;
  private final TicketReadDAO readDAO;
  private final TicketWriteDAO writeDAO;
  /**
   * Receives the collected before/after data of every persisted change to update the search index
   * and dispatch events; the constructor also registers a listener on it.
   */
  private final IndexUpdateAndEvents indexUpdateAndEvents;
  /**
   * Hands out IDs for new tickets and steps to each OperationModelImpl, and gets unused ticket IDs
   * back when a transaction fails before commit.
   */
  private final IDGenerator idGenerator;

  /**
   * See {@link #swingClientHackCheckWeAreNotInBackdoorBlock(int)} and {@link #swingClientHackGetMonitorAllowMoreIfNoOtherIsBlocked(int)}.
   * IDs of the tickets the current thread is modifying inside an update-backdoor block.
   */
  private final ThreadLocal<Set<Integer>> ticketsBeingManipulatedByCurrentThread = new ThreadLocal<Set<Integer>>() {
    // Each thread lazily gets its own empty set, so tickets in a backdoor block on one thread
    // never affect checks on another.
    @Override
    protected Set<Integer> initialValue() {
      return new HashSet<Integer>();
    }
  };

  /**
   * See {@link #checkNestingTicketOperation()}.
   */
  private final ThreadLocal<Boolean> ticketOperationNesting = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      // Starts as false on every thread, meaning no ticket operation is running yet.
      return false;
    }
  };

  /**
   * Constructor.
   *
   * @param manipulator the internal manipulator performing the business operations
   * @param permissionChecker get permission information for different tasks
   * @param actionChecker check additional conditions for actions
   * @param readDao a DAO to read the DB.
   * @param writeDAO the DAO to write the DB.
   * @param indexUpdateAndEvent updates the search index and dispatches the events
   * @param idGenerator used to generate IDs for certain DB IDs 
   */
  public TicketManipulatorImpl(@Nonnull TicketManipulatorInternal manipulator,
                               TicketPermissionChecker permissionChecker,
                               TicketActionCheckerImpl actionChecker,
                               TicketReadDAO readDao,
                               TicketWriteDAO writeDAO,
                               IndexUpdateAndEvents indexUpdateAndEvent,
                               IDGenerator idGenerator) {
    this.manipulator = manipulator;
    this.permissionChecker = permissionChecker;
    this.actionChecker = actionChecker;
    this.readDAO = readDao;
    this.writeDAO = writeDAO;
    this.indexUpdateAndEvents = indexUpdateAndEvent;
    this.idGenerator = idGenerator;

    // The listener runs for every index/event dispatch, including the ones this class sends itself
    // after persisting an operation.
    indexUpdateAndEvent.registerListener(event -> {
      for (ChangedTicketVO changedTicket : event.getChangedTickets()) {
        TicketVO oldData = changedTicket.getOldTicket();
        TicketVO newData = changedTicket.getNewTicket();

        // Creations (old ticket null) and deletions (new ticket null) are skipped; only real
        // transitions are examined.
        if (oldData != null && newData != null) {
          int oldStatusID = oldData.getStatusID();
          int newStatusID = newData.getStatusID();
          // Triggers only on a change into a closed status, e.g. status moving from an open ID to
          // a closed one. A ticket already closed and edited again keeps the same status ID and is
          // ignored.
          if (oldStatusID != newStatusID && Status.isClosedStatus(newStatusID)) {
            int itilID = newData.getItilID();
            ItilVO itil = ItilManager.getInstance().get(itilID);
            if (itil == null) {
              HDLogger.error("ITIL does not exists: " + itilID + " No ITIL slaves will be closed.");
              // A missing ITIL only skips this ticket; the other changed tickets of the same event
              // are still examined.
              continue;
            }

            if (itil.isCloseSubOrders()) {
              // the ITIL of the closed ticket requires its sub tickets to be closed too
              try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                // Runs with privileged account scope so that closing the slaves does not depend on
                // the permissions of the user who closed the master.
                closeItilSlaves(changedTicket.getTicketID());
              }
            }
          }
        }
      }
    });
  }

  @Override
  public void updateAttachmentFlag(int ticketID) {
    // The ticket is read before locking because the lock is derived from the ticket object; the
    // attachment update itself re-reads it under the lock.
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      swingClientHackUpdateAttachmentFlag(ticketID);
    }
  }

  @Override
  public boolean updateReaStepTextWithoutCheckingServerOptions(int stepID, ReaStepTextVO text) {
    // Checked before any DB access, so a null text fails fast without reading the step.
    if (text == null) {
      throw new IllegalArgumentException("ReaStep's text must not be null.");
    }
    ReaStepVO reaStep = readDAO.getReaStep(stepID);
    TicketPreconditionChecks.throwIfReaStepDoesNotExists(reaStep, stepID);
    // The lock uses the step's BunID, while the ticket used for the update comes from the step's
    // OrgBunID via getOrgTicketForReaStepOrThrow; the two may differ for a step that was moved
    // into a bundle.
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(reaStep.getBunID())) {
      TicketVO ticket = getOrgTicketForReaStepOrThrow(stepID);
      // Whether the step is the ticket's initial step is passed on to the write DAO, which stores
      // that step's text differently.
      boolean initialStep = stepID == ticket.getInitialReaStepID();
      return updateReaStepTextWithoutCheckingServerOptions(ticket.getID(), stepID, text, initialStep);
    }
  }

  /**
   * Unchecked call to {@link TicketWriteDAO#updateReaStepText(int, ReaStepTextVO, boolean, int)} while handling events, index update and other tasks.
   */
  private boolean updateReaStepTextWithoutCheckingServerOptions(int ticketID, int stepID, ReaStepTextVO text, boolean initialStep) {
    // The ticket snapshot is taken before writing so the collector can compare before and after
    // states for the index and the events.
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketChangeCollector changeCollector = TicketChangeCollector.start(readDAO, ticket, false);
    boolean updated = writeDAO.updateReaStepText(stepID, text, initialStep, ticketID);
    // When the DAO reports no update, no caches are cleared and no index update or event is sent.
    if (updated) {
      changeCollector.markUpdatedReaStep(ticketID, stepID);
      // Both the step and its text are dropped from the cache before the changes are collected, so
      // the collector reads the new text.
      writeDAO.getCacheCleaner().clearReaStep(stepID);
      writeDAO.getCacheCleaner().clearReaStepText(stepID);

      indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
    }
    return updated;
  }

  /**
   * Retrieves the VO of the ticket the given {@link ReaStepVO} with ID {@code stepID} belongs to.
   *
   * @param stepID ID of the {@link ReaStepVO} to get the ticket for.
   * @return The ticket the ReaStep belongs to, never {@code null}.
   * @throws IllegalArgumentException In case a ReaStep with the given ID does not exist or the VO of the ticket
   *                                  the ReaStep belongs to could not be found.
   */
  private TicketVO getOrgTicketForReaStepOrThrow(int stepID) {
    ReaStepVO reaStep = readDAO.getReaStep(stepID);
    TicketPreconditionChecks.throwIfReaStepDoesNotExists(reaStep, stepID);
    // OrgBunID is the ticket the step was originally created for, which stays valid even if the
    // step now lives in a bundle.
    int ticketID = reaStep.getOrgBunID();
    TicketVO ticket = readDAO.getTicket(ticketID);
    if (ticket == null) {
      throw new IllegalArgumentException(String.format(
          "ReaStep with ID \"%d\" belongs to ticket with ID \"%d\", which does not exist.",
          stepID, ticketID
      ));
    }
    return ticket;
  }

  @Override
  public TicketVO createTicket(ReaStepTextVO ticketText, MutableTicketData ticketData, @Nullable String emailEingang, @Nullable ExtensionArguments extensionArgs) {
    // Ticket creation uses one global creation lock instead of a per-ticket lock, because the
    // ticket has no ID yet.
    try (ServerLock lock = TicketManipulatorSync.getTicketCreationLock()) {
      ActionCheckError err = actionChecker.checkCreateNewTicket(extensionArgs);
      if (err != null) {
        throw HDErrors.createExceptionForCode(err);
      }
      boolean isDispatcher = permissionChecker.isDispatcher();
      // Uses the model variant without a pre-registered ticket, so the backdoor check is skipped
      // and the manipulator itself adds the new ticket to the model.
      TicketOperationModel operationModel =
          doTicketOperation(model -> manipulator.createTicket(isDispatcher, emailEingang, ticketData, ticketText, extensionArgs, model));
      // The first changed ticket of the model is taken as the created one; its ID was reserved by
      // the model and is then written by persistChangesFromModel.
      OperationChangedTicket changedTicket = operationModel.getChangedTickets().get(0);
      return readDAO.getTicket(changedTicket.getTicketId());
    }
  }

  @Override
  public int applyAction(int ticketID, MutableReaStepData reaStepData, ReaStepTextVO text, ActionVO action, ExtensionArguments extensionArgs) {
    if (action == null) {
      throw new NullPointerException("Action cannot be null!");
    }

    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);

    // -2: reactivate
    if (ticket.isSlaveInBundle() && action.getId() == -2) {
      HDLogger.warn("Reactivating a slave " + ticketID + " means we instead reactivate the master " + ticket.getBundleID());
      return applyAction(ticket.getBundleID(), reaStepData, text, action, extensionArgs);
    }

    // The lock is chosen from the ticket read before locking, so a change to its bundle between
    // the read and the lock is checked for right after.
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      int bundleID = ticket.getBundleID();
      // Re-read under the lock; this fresh snapshot is the one passed to the operation, not the
      // one used to pick the lock.
      ticket = readDAO.getTicket(ticketID);
      if (bundleID != ticket.getBundleID()) {
        /*
         * The ticket was moved into another bundle in the meantime, so the lock may be the wrong one.
         * Make sure we obtain a fresh lock now.
         */
        lock.close();
        HDLogger.warn("Ticket was changed in the meantime: " + ticketID);
        // The retry reads the ticket again and picks the lock for its current bundle; it repeats
        // until the bundle ID stays stable across the locking.
        return applyAction(ticketID, reaStepData, text, action, extensionArgs);
      }

      // Unlike some bulk paths below, this goes through applyAction_withChecks, so the internal
      // manipulator validates permissions and action rules.
      TicketOperationModel operationModel = doTicketOperation((model, operationTicket) -> manipulator
          .applyAction_withChecks(operationTicket, action, reaStepData, text, extensionArgs), ticket);
      // Returns the ID of the new step created by the action, or 0 when none was added.
      return firstStepFirstAddedReaId(operationModel);
    }
  }

  /**
   * Walks the changed tickets in model order and returns the ID of the first added step of the
   * first ticket that has any. Example: tickets [A with no steps, B with steps 55 and 56] gives
   * 55; an empty model or no added steps gives 0.
   */
  private int firstStepFirstAddedReaId(TicketOperationModel operationModel) {
    if (operationModel.getChangedTickets().isEmpty()) {
      return 0;
    } else {
      for (OperationChangedTicket operationChangedTicket : operationModel.getChangedTickets()) {
        if (!operationChangedTicket.getAddedReaSteps().isEmpty()) {
          return operationChangedTicket.getAddedReaSteps().get(0).getReaStepId();
        }
      }
      return 0;
    }
  }

  @Override
  public void updateTicketData(int ticketID, MutableTicketData ticketData) {
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      // The internal call with checks validates the field changes; the result model is not needed
      // here.
      doTicketOperation((model, operationTicket) -> manipulator.updateTicketData_withChecks(operationTicket, ticketData), ticket);
    }
  }

  @Override
  public int escalateTicket(int ticketID, GUID targetResourceID, ReaStepTextVO text, boolean changeTicketStatus) {
    // The escalation target and whether to change the status travel to the action as extension
    // data, not as parameters.
    ExtensionArguments extensionArgs = ExtensionArguments.create();
    extensionArgs.put(
        ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
        ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(targetResourceID, changeTicketStatus)
    );
    // Action 8 is the same action moveAllTicketsFromDeletedResources uses for escalation, here
    // applied with full checks via applyAction.
    ActionVO action = getAction(8);
    return applyAction(ticketID, new MutableReaStepData(), text, action, extensionArgs);
  }

  /**
   * Passes with READWRITE supporter permission or dispatcher access to the ticket; READ or NONE
   * without dispatcher access throws an access-denied error. A null permission context means the
   * ticket was not found.
   */
  private TicketPermissionContext checkDispatcherORSupporterWriteAccess(int ticketID) {
    TicketPermissionContext ticketPermissionInfo = permissionChecker.getTicketPermissionInfo(ticketID);
    if (ticketPermissionInfo != null) {
      if (ticketPermissionInfo.getSupporterPermissions() != TicketPermissionContext.SupporterPermission.READWRITE
          && !ticketPermissionInfo.hasDispatcherAccessToTicket()) {
        throw HDErrors.createExceptionForCode(ActionCheckError.createForAccessDenied("You do not have the permission to edit the ticket."));
      }
    } else {
      throw new IllegalArgumentException("Ticket does not exists: " + ticketID);
    }
    return ticketPermissionInfo;
  }

  @Override
  public int updateReaStepText(int stepID, ReaStepTextVO text, ExtensionArguments extensionArgs) {
    ReaStepVO reaStep = readDAO.getReaStep(stepID);
    TicketPreconditionChecks.throwIfReaStepDoesNotExists(reaStep, stepID);
    // A null argument container is replaced so the edited step can always be attached for action
    // -22.
    if (extensionArgs == null) {
      extensionArgs = ExtensionArguments.create();
    }
    extensionArgs.put(
        ExtensionArguments.EXTARG_CHANGED_REA_STEP,
        ExtensionArguments.EditReastepTextActionExtensionData.create(stepID, text)
    );
    // The edit is applied to the step's original ticket (OrgBunID) as an action, so it produces
    // its own new step and goes through the action checks.
    return applyAction(reaStep.getOrgBunID(), new MutableReaStepData(), text, getAction(-22), extensionArgs);
  }

  @Override
  public boolean changeTicketStatusToRead(int ticketID) {
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      // The access check runs under the lock so that a permission context and status change refer
      // to the same ticket state.
      checkDispatcherORSupporterWriteAccess(ticketID);
      // Sets status 103 only when the current status is 100 or 101; any other status leaves the
      // ticket as it is.
      TicketOperationModel operationModel = doTicketOperation(
          (model, operationTicket) -> changeTicketStatusIfCurrentMatches(
              operationTicket,
              103,
              Arrays.asList(100, 101)
          ), ticket
      );
      OperationChangedTicket changedTicket = operationModel.getChangedTickets().get(0);
      // Compares the status before the operation with the freshly persisted one, so the result is
      // true only if the status actually changed. Example: old 100 becomes 103 and yields true;
      // old 103 stays 103 and yields false.
      return changedTicket.getOldTicket().get().getStatusID() != readDAO.getTicket(changedTicket.getTicketId()).getStatusID();
    }
  }

  @Override
  public boolean changeTicketStatusToUnread(int ticketID) {
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      checkDispatcherORSupporterWriteAccess(ticketID);
      // Mirror of the read case: sets status 100 only when the current status is 103 or 101.
      TicketOperationModel operationModel = doTicketOperation(
          (model, operationTicket) -> changeTicketStatusIfCurrentMatches(
              operationTicket,
              100,
              Arrays.asList(103, 101)
          ), ticket
      );
      OperationChangedTicket changedTicket = operationModel.getChangedTickets().get(0);
      return changedTicket.getOldTicket().get().getStatusID() != readDAO.getTicket(changedTicket.getTicketId()).getStatusID();
    }
  }

  @Override
  public int bundleTickets(int masterTicketID, List<Integer> slaveTicketIDs) {
    // Nulls are rejected before locking, because the list is also used to build the set of tickets
    // to lock.
    if (slaveTicketIDs == null || slaveTicketIDs.contains(null)) {
      throw new IllegalArgumentException("slaves cannot be or contain null!");
    }
    List<Integer> ticketsToLock = new ArrayList<>(slaveTicketIDs);
    // The master joins the lock set so that every ticket involved is held for the whole check and
    // operation.
    ticketsToLock.add(masterTicketID);
    // The permission context, check and operation all run while owning the locks of all listed
    // tickets, so none of them can change between check and write.
    return TicketManipulatorSync.doOperationOwningAllMontors(ticketsToLock, () -> {
      TicketPermissionContext ticketPermissionInfo = permissionChecker.getTicketPermissionInfo(masterTicketID);
      ActionCheckError errormsg = actionChecker.checkAktionBuendeln(masterTicketID, slaveTicketIDs, ticketPermissionInfo);
      if (errormsg != null) {
        throw HDErrors.createExceptionForCode(errormsg);
      }
      TicketOperationModel operationModel =
          doTicketOperation((model, operationTicket) -> manipulator.bundleTickets(operationTicket, slaveTicketIDs, ticketPermissionInfo, model), 
              readDAO.getTicket(masterTicketID));
      return firstStepFirstAddedReaId(operationModel);
    });
  }

  @Override
  public int unbundleTickets(int bundleID, List<Integer> idsOfTicketsToUnbundle) {
    // Locks by the bundle ID directly; the ticket is read only after the lock is held.
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(bundleID)) {
      TicketPermissionContext ticketPermissionInfo = permissionChecker.getTicketPermissionInfo(bundleID);
      // Action -13 is checked here, while the unbundling itself is done by the dedicated internal
      // method.
      ActionCheckError errormsg = actionChecker.checkAction(getAction(-13), bundleID, ticketPermissionInfo);
      if (errormsg != null) {
        throw HDErrors.createExceptionForCode(errormsg);
      }
      TicketOperationModel operationModel =
          doTicketOperation((model, operationTicket) -> manipulator.unbundleTickets(operationTicket, idsOfTicketsToUnbundle, ticketPermissionInfo, model),
              readDAO.getTicket(bundleID));
      return firstStepFirstAddedReaId(operationModel);
    }
  }

  @Override
  public int closeTicket(int ticketID, ReaStepTextVO text, ExtensionArguments extensionArgs) {
    // Action 2 is also the action the ITIL slave closing applies to each slave.
    return applyAction(ticketID, new MutableReaStepData(), text, getAction(2), extensionArgs);
  }

  /**
   * Closes all ITIL slave tickets of the given closed master ticket.
   *
   * @param ticketID the closed master ticket
   */
  private void closeItilSlaves(int ticketID) {
    // Each slave is closed by a separate applyAction, so each gets its own lock, transaction and
    // events; a failure on one slave stops the remaining loop.
    List<Integer> itilSlaveIDs = readDAO.getITILSlaves(ticketID);
    for (int slaveID : itilSlaveIDs) {
      MutableReaStepData reaStepData = new MutableReaStepData();
      ProcessingTime processingTime = ProcessingTime.of(System.currentTimeMillis());
      // The processing time is set to the current moment for every slave step.
      reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
      // Example: closing master 42 gives each slave step the description "ITIL Slave #42".
      reaStepData.put(ReaStepVO.FIELD_DESC, "ITIL Slave #" + ticketID);
      applyAction(slaveID, reaStepData, ReaStepTextVO.empty(), getAction(2), ExtensionArguments.create());
    }

  }

  @Override
  public int deleteTicket(int ticketID, ReaStepTextVO text, ExtensionArguments extensionArgs) {
    // Action 7 marks the ticket as deleted through the normal action path; permanent removal is
    // done by deleteTicketForever.
    return applyAction(ticketID, new MutableReaStepData(), text, getAction(7), extensionArgs);
  }

  @Override
  public int reactivateTicket(int ticketID) {
    // Runs with an empty text and new arguments; slave tickets are redirected to their master
    // inside applyAction.
    return applyAction(ticketID, new MutableReaStepData(), ReaStepTextVO.empty(), getAction(-2), ExtensionArguments.create());
  }

  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID, Callable<V> operation) throws SQLException {
    // No field-change steps and no step-text comparison; the last-changed date is updated.
    return swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(ticketID, false, operation, false);
  }

  @Override
  public <V> V updateTicketWithFieldChangeReaStepsAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID, Callable<V> operation) throws SQLException {
    // Both field-change steps and step-text comparison are enabled.
    return swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(ticketID, true, operation, true);
  }

  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID,
                                                                      boolean updateTicketText,
                                                                      Callable<V> operation) throws SQLException {
    // Field-change steps are off; only the text comparison follows the caller.
    return swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(ticketID, false, operation, updateTicketText);
  }

  /**
   * Calls
   * {@link #swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int, boolean, Callable, boolean, boolean)} with field change
   * reaSteps and the given onlyReadUnreadChange.
   */
  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID,
                                                                      Callable<V> operation,
                                                                      boolean onlyReadUnreadChange) throws SQLException {
    return swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(ticketID, true, operation, false, onlyReadUnreadChange);
  }

  @Override
  public void notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent(int newTicketId) {
    // Used when a ticket was inserted into the DB outside this class; it makes sure the details
    // row exists and then indexes the ticket and announces it.
    HDLogger.debug("[SwingAdapt] Create Ticket in TicketManager:" + newTicketId);
    // Any cached state for this ID is cleared here, so the read below sees the inserted ticket.
    writeDAO.insertEmptyTicketDetailsIfMissingAndClearInCache(newTicketId);
    TicketVOSingle ticket = readDAO.getTicket(newTicketId);
    Collection<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket(newTicketId).values();
    indexUpdateAndEvents.ticketCreated(new TicketDataForIndexingVO(ticket, reaStepTexts));

    // A null old ticket marks the event as a creation; the ITIL listener in the constructor skips
    // such entries.
    ChangedTicketVO changedTicket = new ChangedTicketVO(null, ticket, null);
    indexUpdateAndEvents.dispatchEvent(Collections.singletonList(changedTicket));
  }

  @Override
  public int addComment(int ticketID, ReaStepTextVO text, ExtensionArguments extensionArgs) {
    // Action -12 with the caller's text; the returned value is the ID of the added step, or 0.
    return applyAction(ticketID, new MutableReaStepData(), text, getAction(-12), extensionArgs);
  }

  private static ActionVO getAction(int aktID) {
    // Looks the action up on every call; a null result makes applyAction throw its
    // NullPointerException.
    return ActionManager.getInstance().get(aktID);
  }

  /**
   * Does a ticket operation.
   */
  private TicketOperationModel doTicketOperation(BiConsumer<TicketOperationModel, OperationChangedTicket> operations, TicketVO ticketToUpdate) {
    // Prevents mixing both APIs: a ticket already changed in a backdoor block of this thread
    // cannot also get a model-based operation.
    swingClientHackCheckWeAreNotInBackdoorBlock(ticketToUpdate.getID());
    OperationModelImpl model = new OperationModelImpl(idGenerator);
    // The existing ticket is registered in the model first, so it is the first changed ticket
    // callers later read with get(0).
    OperationChangedTicket ticket = model.changeExistingTicket(ticketToUpdate.getID());
    _doTicketOperation(() -> operations.accept(model, ticket), model);
    return model;
  }

  private TicketOperationModel doTicketOperation(Consumer<TicketOperationModel> operations) {
    // Starts with an empty model; used when the operation creates the ticket itself.
    OperationModelImpl model = new OperationModelImpl(idGenerator);
    _doTicketOperation(() -> operations.accept(model), model);
    return model;
  }

  private TicketOperationModel _doTicketOperation(Runnable businessOperation, OperationModelImpl model) {
    TicketChangeCollector changeCollector = null;
    // Guards against the same thread starting another ticket operation while this one is running;
    // the flag is reset when the block ends, also on failure.
    try (Closeable nestingProtection = checkNestingTicketOperation()) {
      // The business logic and the persisting run inside one DB transaction, so a failure in
      // either rolls back both. A non-null result therefore also means the transaction has
      // committed.
      changeCollector = writeDAO.inTransaction(() -> {
        businessOperation.run();
        return persistChangesFromModel(model);
      });
      // Runs only after the commit, so after-write actions, cache clears, index updates and events
      // never see uncommitted data.
      return afterTicketChangesWerePersisted(model, changeCollector);
    } catch (IOException e) {
      // cannot happen
      return null;
    } catch (Throwable th) {
      // On a failure before the commit, the IDs reserved for new tickets in this model go back to
      // the ID generator. They are returned in reverse creation order, and the original error is
      // rethrown. After the commit the tickets exist, so their IDs are kept.
      if (changeCollector == null) {
        restorePossibleNewUsedTicketID(model);
      }
      throw th;
    }
  }

  /**
   * Returns the IDs of the tickets which should have been created by the failed operation to the ID generator.
   */
  private void restorePossibleNewUsedTicketID(OperationModelImpl model) {
    List<OperationChangedTicket> changedTickets = model.getChangedTickets();
    // Example: new tickets reserved as 501 then 502 are returned as 502 first, then 501.
    for (int i = changedTickets.size() - 1; i >= 0; i--) {
      OperationChangedTicket ticket = changedTickets.get(i);
      if (ticket.isNew()) {
        idGenerator.transactionFailed(ticket.getTicketId());
      }
    }
  }

  private TicketOperationModel afterTicketChangesWerePersisted(OperationModelImpl model, TicketChangeCollector changeCollector) {
    for (OperationChangedTicket changedTicket : model.getChangedTickets()) {
      // After-write actions run after the commit; an error in one is logged and the rest still
      // run, since the data is already stored.
      changedTicket.getAfterWriteOperations().forEach(action -> {
        try {
          action.run();
        } catch (Throwable error) {
          HDLogger.error("Error while performing operation on:" + model.toString());
          HDLogger.error(error);
        }
      });
    }
    // Caches are cleared before the collector reads the after-state, so the index and the events
    // see the persisted values and not stale cached ones.
    for (OperationChangedTicket changedTicket : model.getChangedTickets()) {
      clearCacheFor(changedTicket);
    }

    indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);

    return model;
  }

  private TicketChangeCollector persistChangesFromModel(OperationModelImpl model) {
    // The collector is started without a ticket; the before-state of each existing ticket is
    // recorded below before any write.
    TicketChangeCollector changeCollector = TicketChangeCollector.start(readDAO, false);
    try {
      // The whole collect-and-write block is passed as one unit to the transient-exception helper,
      // so it is run again as a whole if that helper repeats it.
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
        // Existing tickets are registered before any write, so their old state is captured; new
        // tickets have no old state and are registered after they are created.
        model.getChangedTickets().stream()
            .filter(oct -> !oct.isNew())
            .forEach(oct -> changeCollector.collectChangedTicket(oct.getTicketId()));
        for (OperationChangedTicket changedTicket : model.getChangedTickets()) {
          // Per ticket, fields come first because they create a new ticket and add field-change
          // steps. The added steps are then written, including those field-change steps, and
          // changed steps last.
          processNewOrChangedTicketFieldsAndAttributes(changeCollector, changedTicket);
          processAddedReaSteps(changeCollector, changedTicket);
          processUpdatedReaSteps(changeCollector, changedTicket);
        }
        return null;
      });
      return changeCollector;
    } catch (SQLException e) {
      // Checked SQL failures become unchecked, so the transaction wrapper sees a failure and rolls
      // back.
      throw new IllegalStateException(e);
    }
  }

  private void clearCacheFor(OperationChangedTicket changedTicket) {
    // New tickets are skipped; only existing tickets, their step lists and changed steps are
    // cleared.
    if (changedTicket.isNew()) {
      return;
    }
    writeDAO.getCacheCleaner().clearTicket(changedTicket.getTicketId());
    // The ticket's step list is dropped only when steps were added, because only then does it
    // change.
    if (!changedTicket.getAddedReaSteps().isEmpty()) {
      writeDAO.getCacheCleaner().clearListOfReaSteps(changedTicket.getTicketId());
    }
    for (OperationChangedReaStep changedStep : changedTicket.getChangedReaSteps()) {
      writeDAO.getCacheCleaner().clearReaStep(changedStep.getReaStepId());
      if (changedStep.getText() != null) {
        writeDAO.getCacheCleaner().clearReaStepText(changedStep.getReaStepId());
      }

      // The cast assumes every changed step comes from OperationModelImpl, the only model used in
      // this class.
      OperationChangedReaStepImpl impl = (OperationChangedReaStepImpl) changedStep;
      // A step moved to another ticket also changes that ticket's step list, so the target list is
      // cleared as well.
      if (impl.getBunId() != null) {
        writeDAO.getCacheCleaner().clearListOfReaSteps(impl.getBunId());
      }
    }

  }

  private void processUpdatedReaSteps(TicketChangeCollector changeCollector, OperationChangedTicket changedTicket) {
    for (OperationChangedReaStep updatedStep : changedTicket.getChangedReaSteps()) {
      changeCollector.markUpdatedReaStep(changedTicket.getTicketId(), updatedStep.getReaStepId());
      boolean initialStep = isInitialReaStep(updatedStep.getReaStepId(), changedTicket);
      // A null text means only other step data changed, so the stored text is left alone.
      if (updatedStep.getText() != null) {
        writeDAO.updateReaStepText(updatedStep.getReaStepId(), updatedStep.getText().toVO(), initialStep, changedTicket.getTicketId());
      }

      OperationChangedReaStepImpl impl = (OperationChangedReaStepImpl) updatedStep;
      if (impl.getBunId() != null) {
        // A non-null BunId moves the step into the given ticket.
        writeDAO.updateReaStepBunId(updatedStep.getReaStepId(), impl.getBunId(), changedTicket.getTicketId());
      }
    }
  }

  private void processAddedReaSteps(TicketChangeCollector changeCollector, OperationChangedTicket changedTicket) {
    for (OperationNewReaStep addedStep : changedTicket.getAddedReaSteps()) {
      // The step ID was already reserved by the model, so the write uses it as it is.
      int reaId = addedStep.getReaStepId();
      boolean initialStep = isInitialReaStep(reaId, changedTicket);
      // The initial-step flag follows the ticket's initial step attribute, so the text of the
      // first step of a new ticket is stored as its initial text.
      writeDAO.addReaStep(reaId, addedStep.getAttributes(), addedStep.getFields(),
          addedStep.getText() == null ? null : addedStep.getText().toVO(), initialStep);
      changeCollector.markAddedReaStep(changedTicket.getTicketId(), reaId);
    }
  }

  private int processNewOrChangedTicketFieldsAndAttributes(TicketChangeCollector changeCollector,
      OperationChangedTicket changedTicket) {
    int ticketID = changedTicket.getTicketId();
    if (changedTicket.isNew()) {
      // The first added step of a new ticket is its opening step, and its text goes into the
      // ticket creation.
      OperationNewReaStep anfrageReaStep = changedTicket.getAddedReaSteps().get(0);
      if (anfrageReaStep == null) {
        throw new IllegalArgumentException("There must be a reaStep when creating a ticket");
      }
      MutableReaStepText text = anfrageReaStep.getText();

      // The ID reserved in the model is passed in, and the returned ID is what the collector
      // registers as created.
      ticketID = writeDAO.createTicket(ticketID, changedTicket.getNewTicketAttributes(), changedTicket.getNewTicketData(), text);
      changeCollector.collectNewCreatedTicket(ticketID);
    } else {
      ticketID = changedTicket.getOldTicket().get().getID();
      // Field-change steps are added to the model before the fields are written;
      // processAddedReaSteps, which runs next, persists them.
      changedTicket.createFieldChangeReaStepsIfNeeded();
      writeDAO.updateTicketData(ticketID, changedTicket.getNewTicketAttributes(), changedTicket.getNewTicketData());
    }
    return ticketID;
  }

  private boolean isInitialReaStep(int stepID, OperationChangedTicket ticket) {
    // The step is initial only when its ID equals the ticket's initial step attribute in the
    // operation model.
    return stepID == ticket.getAttributeValue(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID);
  }

  /**
   * Gets all tickets in the resources referred to by the {@code deletedResourceIDs} and moves them to {@code targetResID}.
   * <ul>
   * <li>Inquiries are moved to the target resource.</li>
   * <li>Other tickets are escalated together with their slave tickets, without changing the status.</li>
   * <li>Slave tickets with masters in other resources are escalated silently.</li>
   * </ul>
   *
   * @param deletedResourceIDs the IDs of the resources to be deleted, must not be {@code null}, empty or contain null
   *                           elements, must not contain {@code targetResID}.
   * @param targetResID        the ID of the resource to transfer the tickets and inquiries to, must not be contained
   *                           in {@code deletedResourceIDs}.
   * @throws IllegalArgumentException If {@code deletedResourceIDs} is {@code null}, empty or
   *                                  contains {@code null} elements or {@code deletedResourceIDs} contains
   *                                  {@code targetResID} or a resource with the {@code targetResID} is not found.
   */
  public void moveAllTicketsFromDeletedResources(List<Integer> deletedResourceIDs, int targetResID) {
    // All argument checks run before any ticket is touched, so invalid input changes nothing.
    if (deletedResourceIDs == null) {
      throw new IllegalArgumentException("list with IDs of deleted resources must not be null");
    } else if (deletedResourceIDs.isEmpty()) {
      throw new IllegalArgumentException("list with IDs of deleted resources must not be empty");
    } else if (deletedResourceIDs.contains(null)) {
      throw new IllegalArgumentException("list with IDs of deleted resources must not contain null elements");
    } else if (deletedResourceIDs.contains(targetResID)) {
      throw new IllegalArgumentException("list with IDs of deleted resources must not contain ID of specified target "
          + "resource");
    }
    // The target must exist before the first move; a missing target stops the method with nothing
    // moved.
    final UserGroupInfo targetResource = HDUsersAndGroups.getResource(targetResID);
    if (targetResource == null) {
      throw new IllegalArgumentException(String.format("Resource with ID \"%d\" does not exist.", targetResID));
    }

    for (int resID : deletedResourceIDs) {
      // Per deleted resource, the DAO returns the ticket IDs found there with their slave IDs,
      // plus separately the slaves whose masters are elsewhere.
      TicketReadDAOImpl.TicketsInResource ticketsInResource = readDAO.listTicketsInResource(resID);
      final Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs = ticketsInResource.getTicketIdToSlaveTicketIDs();
      for (int ticketID : ticketIdToSlaveTicketIDs.keySet()) {
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        // Each ticket is locked and persisted on its own, so tickets moved before a failure stay
        // moved.
        try (ServerLock lock = TicketManipulatorSync.getTicketLock((ticket))) {
          doTicketOperation((model, operationTicket) -> {
            if (ticket.isInquiry()) {
              // Inquiries only get the new resource GUID and a new last-changed time; no action
              // and no new step is created.
              operationTicket.getNewTicketData().put(Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID(targetResID));
              operationTicket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis());
            } else {
              List<Integer> slaveTicketIDs = ticketIdToSlaveTicketIDs.get(ticketID);
              ExtensionArguments extensionArgs = ExtensionArguments.create();
              extensionArgs.put(
                  ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                  ExtensionArguments.ResourceActionExtensionData.forEscalationOfActivAndInactivTicketsWithoutChangingStatus(
                      targetResource.getID(),
                      slaveTicketIDs
                  )
              );
              ActionVO action = ActionManager.getInstance().get(8);
              // The unchecked applyAction is used with a context that has no dispatcher and no
              // supporter rights. The move runs as a system task and does not depend on the
              // current user's rights.
              manipulator.applyAction(new TicketPermissionContext(false, TicketPermissionContext.SupporterPermission.NONE), operationTicket,
                  new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs);
            }
          }, ticket);
        }
      }
      // Handled after the masters of this resource. A slave whose master sits in another resource
      // is not reached by the master's escalation above, so it is moved on its own.
      for (int ticketID : ticketsInResource.getIDsOfSlaveTicketsWithMastersInOtherResources()) {
        // the status must not be changed. So, we use a normal operation, not applying an action
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        try (ServerLock lock = TicketManipulatorSync.getTicketLock((ticket))) {
          doTicketOperation((model, ct) -> ExtensionUtils.escalateTicketSilently(ct, targetResource, System.currentTimeMillis()), ticket);
        }
      }
    }
  }

  /**
   * Applies the action -6 to the ticket.
   *
   * @param ticketID        ID of the ticket to apply to action to.
   * @param stepText        ReaStepTextVO to be stored
   * @param stepDescription The description to store
   */
  public void applyActionAnlageLoeschen(int ticketID, ReaStepTextVO stepText, String stepDescription) {
    TicketVO ticket = readDAO.getTicket(ticketID);
    TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      doTicketOperation((model, operationTicket) -> {
        MutableReaStepData stepData = new MutableReaStepData();
        stepData.put(ReaStepVO.FIELD_DESC, stepDescription);
        // Action -6 is applied without permission checks, the same way as in the resource move,
        // with the caller's description stored on the new step.
        ActionVO action = ActionManager.getInstance().get(-6);
        manipulator.applyAction(new TicketPermissionContext(false, TicketPermissionContext.SupporterPermission.NONE), operationTicket, stepData, stepText, action,
            ExtensionArguments.create());
      }, ticket);
    }
  }

  /**
   * Closes all tickets found by {@link TicketReadDAO#listAutoFinishableTickets(long, int)}.
   *
   * @param currentTimeMillis current time in milliseconds.
   */
  public void closeAutoFinishableTickets(long currentTimeMillis) {
    // The configured day count is raised to at least 1. Example: 0 becomes 1, 5 stays 5.
    int requiredIdleDays = Math.max(1, DEFAULT_EMAIL_SEND_CLOSE_TIME.get());
    List<Integer> autoFinishableTicketIDs = readDAO.listAutoFinishableTickets(currentTimeMillis, requiredIdleDays);
    // A READWRITE context without dispatcher rights lets the internal close proceed regardless of
    // the current user.
    TicketPermissionContext permissionContext = new TicketPermissionContext(false, TicketPermissionContext.SupporterPermission.READWRITE);
    // One localized text in the server locale is built once and shared by all closed tickets.
    ReaStepTextVO text = ReaStepTextVO.of(Tickets.MSG.getMsg(Tickets.serverLocale(), "text.autoTicketClose"), false);
    // All found tickets are locked together. Each ticket is then closed in its own transaction, so
    // an error stops the loop with the earlier tickets already closed.
    TicketManipulatorSync.doOperationOwningAllMontors(autoFinishableTicketIDs, () -> {
      for (int ticketID : autoFinishableTicketIDs) {
        TicketManipulatorImpl.this.doTicketOperation(
            (model, ticket) -> manipulator.closeTicket(permissionContext, ticket, text, ExtensionArguments.create(), model),
            TicketManipulatorImpl.this.readDAO.getTicket(ticketID)
        );
      }
      return null;
    });

  }

  private Closeable checkNestingTicketOperation() {
    // A second operation on the same thread while one is running is rejected. Changes to other
    // tickets must go through the model of the running operation.
    if (ticketOperationNesting.get()) {
      throw new IllegalStateException("No nested calls of TicketOperations are allowed. "
          + "Change the ChangedTicket of the already started operation by usinf methode "
          + "from TicketSubOperations.");
    }
    ticketOperationNesting.set(true);
    // The returned Closeable is the only thing that resets the flag, so callers must close it, as
    // the try-with-resources in _doTicketOperation does.
    return () -> ticketOperationNesting.set(false);
  }

  /*
   * =============================================================
   * BEGIN HACK code for SwingClient
   * =============================================================
   */

  /**
   * Throws if the current thread is modifying the given ticket inside an update-backdoor block.
   */
  private void swingClientHackCheckWeAreNotInBackdoorBlock(int ticketID) {
    // Uses the same thread-local set the backdoor block fills before taking the lock.
    if (ticketsBeingManipulatedByCurrentThread.get().contains(ticketID)) {
      throw new IllegalStateException("Critical: cannot use normal methods of TicketManipulator inside " + "an update-backdoor block. You must use the normal API"
          + " outside such a block and only external changes of the database must be inside.");
    }
  }

  private <V> V swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID,
                                                                                      boolean addFieldChangeReaSteps,
                                                                                      Callable<V> operation,
                                                                                      boolean updateReaStepTexts) throws SQLException {
    return swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(ticketID, addFieldChangeReaSteps, operation, updateReaStepTexts, false);
  }

  /**
   * @param addFieldChangeReaSteps if field changed (e.g. an agent changed, a name) reaSteps should be added that visualize this change on the client
   * @param updateReaStepTexts     passed on to {@link TicketChangeCollector} when starting the collection of changes.
   * @param onlyReadUnreadChange   if {@code true}, the last changed date of the ticket is not updated
   */
  private <V> V swingClientHackUpdateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int ticketID,
                                                                                      boolean addFieldChangeReaSteps,
                                                                                      Callable<V> operation,
                                                                                      boolean updateReaStepTexts,
                                                                                      boolean onlyReadUnreadChange) throws SQLException {
    // The ID selects the lock and the change tracking, so a zero or negative ID is rejected before
    // anything runs.
    if (ticketID <= 0) {
      throw new IllegalArgumentException("Must specify the ticketID being modified. For DatabaseCommands, use "
          + "UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID to set the ticketID as parameter for "
          + "the statement on client side.");
    }

    // A nested backdoor call on the same ticket runs the callable directly. The outer call already
    // holds the lock and will clear caches and report all changes once.
    if (ticketsBeingManipulatedByCurrentThread.get().contains(ticketID)) {
      // reentrant call, just execute
      try {
        return operation.call();
      } catch (Exception e) {
        // Inside the nested path every exception, unchecked ones included, is wrapped as an SQL
        // error.
        throw new SQLExceptionWithErrorCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    } else {
      // The ticket is marked before the lock is requested, so the lock helper sees it. The check
      // there only looks at IDs other than this one.
      ticketsBeingManipulatedByCurrentThread.get().add(ticketID);
      HDLogger.debug("[SwingAdapt] Update Ticket in TicketManager:" + ticketID);
      try (ServerLock lock = swingClientHackGetMonitorAllowMoreIfNoOtherIsBlocked(ticketID)) {
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        // The snapshot taken before running the callable is the before-state for the index, the
        // events and the close-date check.
        TicketChangeCollector changeCollector = TicketChangeCollector.start(readDAO, ticket, updateReaStepTexts);
        V operationResult = operation.call();
        // The callable is opaque and may have touched any step, so all steps of the ticket are
        // treated as possibly changed.
        changeCollector.markThatAllReaStepsMayBeAffected(ticketID);

        /*
         * the operation may also have changed the ReaSteps, so the list of ReaSteps is cleared together with the ticket.
         */
        ((TicketReadDAOCacheCleaner) readDAO).clearTicket(ticketID);
        ((TicketReadDAOCacheCleaner) readDAO).clearListOfReaSteps(ticketID);

        if (!onlyReadUnreadChange) {
          writeDAO.updateLastChanged(ticketID, System.currentTimeMillis());
        }

        // Example: a ticket that was open and is closed after the callable gets the current time
        // as close date. A ticket that was closed and is open again gets a null close date. No
        // change in either direction leaves the date as it is.
        if (Status.isClosedOrDeletedStatus(ticket.getStatusID()) != Status.isClosedOrDeletedStatus(readDAO.getTicket(ticketID).getStatusID())) {
          // the ticket was closed or reopened: set or reset the close date
          writeDAO.updateCloseDate(ticketID,
              Status.isClosedOrDeletedStatus(ticket.getStatusID()) ? null : System.currentTimeMillis());
        }

        // The close-date and last-changed writes changed the row again, so the cache is cleared
        // once more.
        writeDAO.getCacheCleaner().clearTicket(ticketID);

        if (addFieldChangeReaSteps) {
          // just use this model to collect all fieldchange reasteps:
          OperationModelImpl modelJustForFieldChangeReaSteps = new OperationModelImpl(idGenerator);
          // The model is seeded with the snapshot taken before the callable. The field-change
          // steps then describe the differences between that snapshot and the stored state.
          OperationChangedTicket opTicket_not_fully_usable =
              modelJustForFieldChangeReaSteps.changeExistingTicket(ticket);
          //This creates reaSteps for all field changes:
          opTicket_not_fully_usable.createFieldChangeReaStepsIfNeeded();

          for (OperationNewReaStep addedStep : opTicket_not_fully_usable.getAddedReaSteps()) {
            // These steps are written directly and never as initial steps, outside any transaction
            // of this class.
            writeDAO.addReaStep(addedStep.getReaStepId(), addedStep.getAttributes(), addedStep.getFields(),
                addedStep.getText() == null ? null : addedStep.getText().toVO(), false);

            writeDAO.getCacheCleaner().clearListOfReaSteps(ticketID);
            writeDAO.getCacheCleaner().clearTicket(ticketID);
          }
        }

        TicketChangeCollector.TicketChangeCollectorResult changeCollectorResult = changeCollector.collectChanges();
        indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollectorResult, true);
        return operationResult;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new SQLExceptionWithErrorCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      } finally {
        // Runs on success and failure alike, so a failed block does not leave the ticket marked as
        // inside a backdoor block.
        ticketsBeingManipulatedByCurrentThread.get().remove(ticketID);
      }
    }
  }

  private void swingClientHackUpdateAttachmentFlag(int ticketID) {
    TicketVOSingle ticket = readDAO.getTicket(ticketID);
    if (ticket == null) {
      // the ticket may no longer exist
      return;
    }

    TicketChangeCollector changeCollector = null;

    // Inside a backdoor block the outer call collects and reports the changes. Starting a second
    // collector here would report them twice.
    if (!ticketsBeingManipulatedByCurrentThread.get().contains(ticketID)) {
      changeCollector = TicketChangeCollector.start(readDAO, ticket, false);
    }
    // The flag is recomputed for every ticket of the bundle, since the bundle shares its
    // attachments.
    updateAttachmentFlagForBundle(ticket.getBundleID());
    // One timestamp is used for both the ticket and, for a slave, its master, so both show the
    // same change time.
    long lastModified = System.currentTimeMillis();
    writeDAO.updateLastChanged(ticketID, lastModified);
    writeDAO.getCacheCleaner().clearTicket(ticketID);
    if (ticket.isSlaveInBundle()) {
      int masterTicketID = ticket.getBundleID();
      TicketVOSingle masterTicket = readDAO.getTicket(masterTicketID);
      if (masterTicket != null) {
        writeDAO.updateLastChanged(masterTicketID, lastModified);
        writeDAO.getCacheCleaner().clearTicket(masterTicketID);
      }
    }
    if (changeCollector != null) {
      indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
    }
  }

  private ServerLock swingClientHackGetMonitorAllowMoreIfNoOtherIsBlocked(int ticketID) {
    // If the thread already holds another ticket in a backdoor block, waiting without limit for
    // this lock could deadlock against a thread that holds them the other way round.
    if (ticketsBeingManipulatedByCurrentThread.get().stream().anyMatch(id -> id != ticketID)) {
      /*
       * The current thread already holds the lock of another ticket. To avoid a deadlock, only try to get the lock
       * for a limited time and give up afterwards.
       */
      long timeout = System.currentTimeMillis() + 5 * 1000;
      while (System.currentTimeMillis() < timeout) {
        ServerLock serverLock = TicketManipulatorSync.tryTicketLock(ticketID);
        if (serverLock != null) {
          return serverLock;
        }

        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
      throw new IllegalStateException(
          "Possible deadlock detected. The current opertion is terminated, because some other user or task is "
              + "currently operating on the ticket. Please run the operation again. The current ticket is #" + ticketID + " Already edited tickets are: "
              + ticketsBeingManipulatedByCurrentThread.get().toString()
      );
    } else {
      // With no other ticket held, waiting for the lock cannot form a cycle, so the normal lock
      // call is used.
      return TicketManipulatorSync.getTicketLock(ticketID);
    }
  }

  private void updateAttachmentFlagForBundle(int bundleID) {
    // Each ticket of the bundle gets its flag updated and its cache cleared by the DAO call.
    for (int ticketID : readDAO.getTicketIDsForBundleID(bundleID)) {
      writeDAO.updateAttachmentFlagForTicketAndClearCache(ticketID);
    }

  }

  /*
   * =============================================================
   * END HACK code for SwingClient
   * =============================================================
   */

  public void deleteForeverAllTicketsMarkedAsDeleted() {
    // Each found bundle is deleted by deleteTicketForever under its own lock; an exception stops
    // the remaining loop.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesMarkedAsDeleted();
    for (int bunID : bunleTicketIDs) {
      deleteTicketForever(bunID);
    }

  }

  public void deleteTicketsForeverByDate(long lastModified) {
    // Finds bundles by the given last-modified time and deletes each one permanently, one after
    // another.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesByDate(lastModified);
    for (int bunID : bunleTicketIDs) {
      deleteTicketForever(bunID);
    }
  }

  /**
   * Deletes all ticket bundles found in the given range of ticket IDs.
   * 
   * @param fromID first ticket id of the range
   * @param toID last ticket id of the range
   */
  public void deleteTicketsForeverByID(int fromID, int toID) {
    // Only bundles found in the ID range are passed on, since slaves cannot be deleted on their
    // own.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesInRangeOfTicketIDs(fromID, toID);
    for (int bunID : bunleTicketIDs) {
      deleteTicketForever(bunID);
    }
  }

  public void deleteTicketForever(int ticketID) {
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticketID)) {
      TicketVO ticket = readDAO.getTicket(ticketID);
      // An unreadable ticket may still have rows left over, so deletion is attempted anyway and
      // the outcome is only logged.
      if (ticket == null) {
        boolean hasDeletedTicketData = writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache(ticketID);
        if (hasDeletedTicketData) {
          // data of the ticket was left, although the ticket itself could not be read
          HDLogger.debug("Ticket with probably corrupted data has been deleted: " + ticketID);
          TicketEventLog.FullyDeleted.log(UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(),
              ticketID);
        } else {
          HDLogger.warn("Ticket to be deleted could not be found, probably is already deleted: " + ticketID);
        }
        return;
      }

      // Slaves are rejected because deletion removes the whole bundle of the given ID.
      if (ticket.isSlaveInBundle()) {
        throw new IllegalArgumentException("Slave tickets of bundles cannot be deleted separately, you must "
            + "delete the whole bundle. Given ID=" + ticketID);
      }
      int reaStepCount = readDAO.getReaStepCountForTicket(ticketID);
      // Strictly more than 1000 steps uses the special path; exactly 1000 is still deleted here.
      if (reaStepCount > MAX_REA_STEP_COUNT_BEFORE_DOING_SPECIAL_HANDLING_OF_TICKET_DELETION) {
        deleteMonsterTicketForever(ticket);
        return;
      }

      // Started with text comparison enabled before deleting, so the index entries of the step
      // texts are removed too.
      TicketChangeCollector changeCollector = TicketChangeCollector.start(readDAO, ticket, true);

      writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache(ticketID);

      indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
      TicketEventLog.FullyDeleted.log(UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(), ticketID);
    }
  }

  /**
   * Deletes a ticket with very many ReaSteps. First the texts of the ReaSteps are removed from the search index in
   * sublists, without sending events. Then the ticket is deleted and the remaining changes are handled as usual.
   * Errors are only logged.
   * 
   * @param ticket the ticket to delete
   */
  private void deleteMonsterTicketForever(TicketVO ticket) {
    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket)) {
      try {

        int ticketID = ticket.getID();
        List<Integer> reaStepIDsForTicket = readDAO.getReaStepIDsForTicket(ticketID);

        // The step IDs are processed in sublists, with the constant as the second argument; for
        // each sublist, the texts of those steps are removed from the index.
        new SubListTaskExecutor().executeForEachSubList(reaStepIDsForTicket, MAX_REA_STEP_COUNT_BEFORE_DOING_SPECIAL_HANDLING_OF_TICKET_DELETION,
            new SubListTaskExecutor.SubListExecutionTask<Integer>() {
          @Override
          public void execute(List<Integer> sublist) {
            List<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTexts(sublist);
            List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing = new ArrayList<>();
            // The same ticket appears as old data with the sublist's texts and as new data with no
            // texts, so the indexer drops just those texts.
            TicketDataForIndexingVO oldData = new TicketDataForIndexingVO(ticket, reaStepTexts);
            TicketDataForIndexingVO newData = new TicketDataForIndexingVO(ticket, new ArrayList<>());
            dataForIndexing.add(new TicketDataForIndexingVO.TicketDataForIndexingVOPair(oldData, newData));
            List<ChangedTicketVO> dataForEvent = new ArrayList<>();
            TicketChangeCollector.TicketChangeCollectorResult change = new TicketChangeCollector.TicketChangeCollectorResult(dataForIndexing, dataForEvent);
            // Events are off for these partial updates; the single event for the deletion is sent
            // after the ticket is deleted.
            indexUpdateAndEvents.handleTicketChangeCollectorResult(change, false);
          }
        });

        // Started without text comparison, since the texts were already removed from the index
        // above.
        TicketChangeCollector changeCollector = TicketChangeCollector.start(readDAO, ticket, false);
        writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache(ticketID);
        indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
        TicketEventLog.FullyDeleted.log(UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(), ticketID);
      } catch (Exception e) {
        // Any failure on this path is logged and not rethrown, so the caller returns normally even
        // if deletion stopped part way.
        HDLogger.error(e);
      }
    }
  }

  /**
   * Compares the current status to a allowed list and changes it to the new status if the current matches.
   *
   * @param ticket                                the changed ticket
   * @param targetStatus                          the new status
   * @param requiredStatusesToMatchBeforeChange   allowed old states before the change
   * @return {@code true} if the state is changed; otherwise {@code false}
   */
  private boolean changeTicketStatusIfCurrentMatches(@Nonnull OperationChangedTicket ticket, int targetStatus,
      List<Integer> requiredStatusesToMatchBeforeChange) {
    // Example: old status 101 with allowed [100, 101] and target 103 sets 103 and returns true.
    // Old status 103 with the same list changes nothing and returns false.
    if (requiredStatusesToMatchBeforeChange.contains(ticket.getOldTicket().get().getStatusID())) {
      ticket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_STATUS_ID, targetStatus);
      return true;
    }
    return false;
  }

  /**
   * Returns the ID generator.
   *
   * @return The id generator
   */
  @Override
  public IDGeneratorBackdoor getIDGenerator() {
    // Returns the same generator instance the operation models use, typed as its backdoor
    // interface.
    return idGenerator;
  }

}
