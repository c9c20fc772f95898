/*
 * Tracks two timelines per ticket, one for deadlines and one for escalations, each holding a
 * reference time, a target time and two earlier warning thresholds, and turns times that fall due
 * into jobs for TimelineJobExecuter. Ticket events, resource group updates and priority data
 * changes feed single tickets, or all tickets of a changed resource or priority, into the
 * threshold calculations. The two periodic scan methods rebuild the maps from database queries
 * over a supplied connection and drop entries the queries no longer return. The maps
 * deadlineTickets and escalationsData, the cached priority timeouts, resource escalation ids and
 * attendance times, and a change counter are shared by all these paths. init must run first
 * because it creates the maps and registers the listeners, and every put or remove on the
 * escalation map also sends a generated-attribute change event.
 */
package srv.controller.ticket.timeline;

import static srv.controller.ticket.timeline.TimelineUtilities.ESCALATION_WARNING_ACTION;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.timeline.TimelineUtilities.ExecutionType;
import srv.mail.AutoMailSender;

/**
 * One instance serves as ticket event listener, priority data change listener, user group listener
 * and the TimelineDataHandler queried for timing data, so all these callbacks act on the same maps
 * and caches.
 */
public class TimelineDataHandlerImpl implements TicketEventListener, GenericFieldsManager.DataChangeListener,
                                    TimelineDataHandler, UserGroupEventListener {

  /**
   * One minute in milliseconds; Job.stillValid also uses it as the grace period after a deadline
   * job's execution time.
   */
  private static final long MILLIS_PER_MINUTE = 60000l;

  /**
   * Length of one check cycle, ten minutes or 600000 ms; isCritical treats a time as due when it
   * lies within the next cycle, and the escalation scan queues jobs for targets before its start
   * plus one cycle.
   */
  protected static final long MILLIS_PER_CYCLE = MILLIS_PER_MINUTE * 10;

  /**
   * Index of the final action in the ExecutionType arrays given to checkForExecuteableJob;
   * DEADLINE_TYPES and ESCALATION_TYPES are read at this index and at RED and YELLOW, so their
   * element order must match these three constants.
   */
  private final static int EXECUTION = 0;

  /**
   * Index of the red warning type, tied to the second threshold, in those arrays.
   */
  private final static int RED = 1;

  /**
   * Index of the yellow warning type, tied to the first threshold, in those arrays.
   */
  private final static int YELLOW = 2;

  /**
   * Static, so shared by all instances; holds the warning action id found by the last escalation
   * scan, or -1, and a change of this value makes the next scan recalculate every row.
   */
  private static int escalationWarningActionId = -1;

  /**
   * Deadline timelines keyed by ticket id; handleEvent only adds tickets that pass isOfInterest.
   */
  private Map<Integer, TicketTimelineInformations> deadlineTickets;

  /**
   * Escalation timelines keyed by ticket id; an EscalationMap, so each put and remove also sends
   * an event for the escalation light and time attributes.
   */
  private Map<Integer, TicketTimelineInformations> escalationsData;
  /**
   * Raised whenever a recalculation changed stored times or the set of escalatable tickets;
   * callers compare getMetaDataChangeCount results to notice this.
   */
  private int metaDataChangeCounter = 0;
  /**
   * Set to scan start plus one cycle by checkEscalationDataForExecutions; a target time before it
   * gets an ESCALATION job in that scan.
   */
  private long nextEscalationCheck;

  /**
   * Priority id to escalation timeout as last read by cacheUpdated; deleted priorities are stored
   * as 0.0.
   */
  private HashMap<Integer, Double> priorityEskalationSettings;

  /**
   * Resource id to the escalation id of that resource as last read by cacheUpdated;
   * groupDataUpdated reads the old value here before refreshing the cache.
   */
  private HashMap<Integer, Integer> resourceEskalationSettings;

  /**
   * Resource id to its working periods as last read by cacheUpdated; a difference from the fresh
   * periods marks the resource as changed.
   */
  private HashMap<Integer, ArrayList<PeriodOfTime>> resourceAttendanceTimes;

  public static final Logger LOGGER = LogManager.getLogger("HelpDesk Timing");

  /**
   * The maps must exist before cacheUpdated runs, since it walks both timeline maps; with both
   * still empty that first call only fills the caches. The listeners are registered last, so no
   * callback arrives before the maps exist.
   */
  public void init() {
    deadlineTickets = new ConcurrentHashMap<>();
    escalationsData = new EscalationMap();
    priorityEskalationSettings = new HashMap<>();
    resourceEskalationSettings = new HashMap<>();
    resourceAttendanceTimes = new HashMap<>();
    cacheUpdated();
    UserGroupManager.getInstance().registerListener(this);
    PriorityManager.getInstance().addDataChangeListener(this);
  }

  /**
   * Returns false only when both versions exist and status, resource, priority, dispatched flag
   * and deadline are all equal; a missing old or new version always counts as relevant, for
   * example an event that carries no old ticket.
   */
  private boolean relevantChange(TicketVO newTicket, TicketVO oldTicket) {
    if (newTicket != null && oldTicket != null) {
      boolean sameStatus = oldTicket.getStatusID() == newTicket.getStatusID();
      boolean sameRessource = Objects.equals(getResourceIdFromTicket(oldTicket), getResourceIdFromTicket(newTicket));
      boolean samePriority = oldTicket.getPriorityID() == newTicket.getPriorityID();
      boolean sameDispatched = oldTicket.isDispatched() == newTicket.isDispatched();
      // Equal when both deadlines are null or both hold the same value; one null and one set
      // counts as a change.
      boolean sameDeadline = (oldTicket.getDeadline() == null && newTicket.getDeadline() == null)
              || (oldTicket.getDeadline() != null && oldTicket.getDeadline()
      .equals(newTicket.getDeadline()));
      if (sameStatus && sameRessource && samePriority && sameDispatched && sameDeadline) {
        LOGGER.debug("NO CHANCHES " + newTicket.getID() + " " + oldTicket.getDeadline() + " "
                + newTicket.getDeadline());
        return false;
      } else {
        LOGGER.debug("CHANGES " + newTicket.getID() + " - " + sameStatus + " - " + sameRessource + " - " + samePriority
                + " - " + sameDispatched + " - " + sameDeadline);
      }
    }
    return true;
  }

  /**
   * Observed tickets are non-null, dispatched, have a status of at least 100 and below 300, and
   * have an id equal to their bundle id, so tickets inside another bundle are never tracked.
   */
  private boolean isOfInterest(TicketVO ticket) {
    if (ticket != null && ticket.isDispatched() && ticket.getStatusID() < 300 && ticket.getStatusID() >= 100
            && ticket.getID() == ticket.getBundleID()) {
      return true;
    }
    return false;
  }

  /**
   * For each changed ticket, tickets no longer observed lose both timelines; observed tickets are
   * recalculated only when relevantChange reports a difference, first the deadline and then the
   * escalation.
   */
  @Override
  public void handleEvent(TicketEvent event) {
    for (ChangedTicketVO changed : event.getChangedTickets()) {
      TicketVO newTicket = changed.getNewTicket();
      TicketVO oldTicket = changed.getOldTicket();
      // A deleted ticket has a null new version, which isOfInterest rejects, so it is removed from
      // both maps here.
      if (!isOfInterest(newTicket)) {
        if (escalationsData.get(changed.getTicketID()) != null) {
          escalationsData.remove(changed.getTicketID());
          LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM ESCALATION OBSERVATION");
        }
        if (deadlineTickets.get(changed.getTicketID()) != null) {
          deadlineTickets.remove(changed.getTicketID());
          LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM DEADLINE OBSERVATION");
        }
        continue;
      }
      if (relevantChange(newTicket, oldTicket)) {
        int status = newTicket.getStatusID();
        LOGGER.debug("EVENT " + newTicket.getID() + " Status " + status);
        // A change into status 102 from another status ends deadline tracking, while the
        // escalation check below still runs.
        if (oldTicket != null && oldTicket.getStatusID() != status && status == 102) {
          deadlineTickets.remove(newTicket.getID());
        } else {
          // Datum wurde geloescht oder nach vorne verlegt
          if (newTicket.getDeadline() == null && deadlineTickets.get(newTicket.getID()) != null) {
            deadlineTickets.remove(newTicket.getID());
            LOGGER.debug("REMOVE " + newTicket.getID() + " FROM DEADLINE OBSERVATION(Date removed)");
          } else if (newTicket.getDeadline() != null && newTicket.getDeadline() > System.currentTimeMillis()) {
            // Only a deadline in the future is recalculated here; a deadline already in the past
            // matches neither branch and leaves any stored entry as it is.
            LOGGER.debug("EVENT DEADLINE " + newTicket.getID() + " CHECK");
            Timestamp dl = new Timestamp(newTicket.getDeadline());
            // The expired flag of the stored entry is carried over, or false for a ticket not yet
            // tracked.
            TicketTimelineInformations data = deadlineTickets.get(newTicket.getID());
            checkDeadlineData(newTicket.getID(),
                              getResourceIdFromTicket(newTicket),
                              dl,
                              data == null ? false : data.isExpired());
          }
        }
        // A status marked as checked that is not escalatable cannot escalate, so its timeline is
        // dropped without a database query; every other status goes through checkForEscalation.
        if (MetaController.isEscalationCheckedState(status) && !MetaController.isEscalatableStatus(status)) {
          if (escalationsData.get(newTicket.getID()) != null) {
            escalationsData.remove(newTicket.getID());
            LOGGER.debug("REMOVE " + changed.getTicketID() + " FROM ESCALATION OBSERVATION " + newTicket.getStatusID());
          }
        } else {
          checkForEscalation(newTicket);
        }
      }
    }
  }

  /**
   * Reuses the stored entry when deadline and calculation resource are unchanged, so only a job
   * check is needed; otherwise a new timeline with the given expired flag is built, and
   * calculateDeadlineThresholdsForTicket computes and stores it.
   */
  private void checkDeadlineData(int ticketID, int resID, Timestamp deadline, boolean expired) {
    TicketTimelineInformations deadlineData = deadlineTickets.get(ticketID);
    if (deadlineData != null) {
      if (deadline.equals(deadlineData.getReferenceTime()) && resID == deadlineData.getCalculationResource()) {
        if (isCritical(deadlineData.getTargetTime(), System.currentTimeMillis())
                || isCritical(deadlineData.getSecondThreshold(), System.currentTimeMillis())
                || isCritical(
                deadlineData.getFirstThreshold(),
                System.currentTimeMillis())) {
          // only in case of critical times we need to check for executeables Jobs.
          TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
          // The clone passed as previous data equals the current data, so the crossing test in
          // checkForExecuteableJob cannot fire and only times within the next cycle produce a job.
          TimelineDataHandlerImpl.Job job = checkForExecuteableJob(
                  ticket,
                  deadlineData,
                  deadlineData.clone(),
                  System.currentTimeMillis(),
                  TimelineUtilities.DEADLINE_TYPES);
          if (job != null) {
            LOGGER.info("NEW DEADLINE JOB: " + job);
            TimelineJobExecuter.getInstance().addJob(job);
          }
        }
        return;
      } else {
        // The old entry is replaced once calculateDeadlineThresholdsForTicket puts this new object
        // into the map.
        deadlineData =
                new TicketTimelineInformations(ticketID, deadline, TicketTimelineInformations.TimelineType.DEADLINE);
      }
    } else {
      deadlineData =
              new TicketTimelineInformations(ticketID, deadline, TicketTimelineInformations.TimelineType.DEADLINE);
    }
    deadlineData.setExpired(expired);
    calculateDeadlineThresholdsForTicket(ticketID, resID, deadlineData);
  }

  /**
   * Creation, renaming, moving, membership changes, deletion and deactivation of groups need no
   * reaction; only groupDataUpdated acts.
   */
  @Override
  public void groupCreated(UserGroupInfo groupInfo) {

  }

  @Override
  public void groupRenamed(String previousGroupName, UserGroupInfo groupInfo) {

  }

  @Override
  public void groupParentChanged(UserGroupInfo groupInfo) {

  }

  /**
   * Reacts only to resource groups, comparing the new escalation resource with the value cached
   * before this update, then refreshing the caches.
   */
  @Override
  public void groupDataUpdated(UserGroupInfo groupInfo) {
    if (groupInfo.getType() == HDUsersAndGroups.RESOURCE) {
      Integer escaResourceId = groupInfo.getValue(HDUsersAndGroups.RES_FIELD_ESC_RES_ID);
      Integer resourceId = groupInfo.getValue(HDUsersAndGroups.RES_FIELD_ID);
      Integer previous = resourceEskalationSettings.get(resourceId);
      // The resource had a non-zero escalation id, now has no escalation resource, and no warning
      // action is known, so its tickets can no longer escalate and their timelines are dropped.
      // Removing inside this loop is allowed because ConcurrentHashMap key set iterators are
      // weakly consistent and do not throw ConcurrentModificationException.
      if (escaResourceId == null && previous != null && previous != 0 && escalationWarningActionId < 0) {
        boolean dataRemoved = false;
        for (int ticketId : escalationsData.keySet()) {
          TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
          if (ticket != null && Objects.equals(resourceId, getResourceIdFromTicket(ticket))) {
            escalationsData.remove(ticketId);
            dataRemoved = true;
          }
        }
        if (dataRemoved) {
          LOGGER.info("Tickets of ressource " + resourceId + " are no longer escalatable!");
          metaDataChangeCounter++;
        }
      } else if (escaResourceId != null && previous != null && previous == 0) {
        // A resource whose cached escalation id was 0 now has a target, so a full escalation scan
        // on a new connection picks up its tickets; only growth of the map counts as a change.
        int countBefore = escalationsData.size();
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        try (Connection con = factory.getConnection()) {
          checkEscalationDataForExecutions(con);
        } catch (Exception ex) {
          // A failure of the connection or scan is only logged, and the caches are still refreshed
          // below.
          LOGGER.error(ex);
        }
        if (escalationsData.size() > countBefore) {
          LOGGER.info("New escalatable tickets for ressource " + resourceId);
          metaDataChangeCounter++;
        }
      }
      // Must come after the comparisons above, because it overwrites resourceEskalationSettings
      // with the value the next update will compare against.
      cacheUpdated();
    }
  }

  @Override
  public void groupMembersUpdated(UserGroupInfo groupInfo) {

  }

  @Override
  public void groupDeleted(UserGroupInfo groupInfo) {

  }

  @Override
  public void groupDeactivated(UserGroupInfo groupInfo) {

  }

  /**
   * Rereads all resources and priorities, remembers which working periods and which priority
   * timeouts differ from the cache, and then recalculates only the timelines that use them.
   */
  @Override
  public void cacheUpdated() {
    Set<Integer> changedResources = new HashSet<>();
    List<ResourceVO> resources = ResourceManager.getInstance().getAll(false);
    for (ResourceVO resource : resources) {
      // Escalation ids are overwritten on every call; only a change of working periods marks a
      // resource as changed.
      resourceEskalationSettings.put(resource.getId(), resource.getEscalationID());
      ArrayList<PeriodOfTime> currentAttendanceTimes = TimelineUtilities.getResourceAttendanceTimes(resource.getId());
      ArrayList<PeriodOfTime> previousAttendanceTimes = resourceAttendanceTimes.get(resource.getId());
      if (!TimelineUtilities.compareWorkingHours(currentAttendanceTimes, previousAttendanceTimes)) {
        resourceAttendanceTimes.put(resource.getId(), currentAttendanceTimes);
        changedResources.add(resource.getId());
        if (LOGGER.isDebug()) {
          LOGGER.debug("Time line cache changed resource " + resource.getDisplayValue()
                  + " working periods " + currentAttendanceTimes.size());
        }
      }
    }
    Set<Integer> changedPriorities = new HashSet<Integer>();
    List<PriorityVO> priorities = PriorityManager.getInstance().getAll(false);
    for (PriorityVO priority : priorities) {
      // Double.equals compares values, so a timeout that is still 4.0 is not counted, while the
      // first call after init finds no previous value and marks every priority as changed.
      Double currentEscalationPeriod = priority.isDeleted() ? 0.0 : priority.getEscalationTimeout();
      Integer id = priority.getId();
      Double previousEscalationPeriod = priorityEskalationSettings.get(id);
      if (!currentEscalationPeriod.equals(previousEscalationPeriod)) {
        priorityEskalationSettings.put(id, currentEscalationPeriod);
        changedPriorities.add(id);
        if (LOGGER.isDebug()) {
          LOGGER.debug("Time line cache changed priority " + priority.getDisplayValue()
                  + " escalation time " + currentEscalationPeriod);
        }
      }
    }
    if (changedPriorities.size() > 0) {
      int affectedTickets = 0;
      // Tickets that can no longer be loaded are removed; those with a changed priority are
      // recalculated with their stored timeline, which keeps its reference time.
      for (int ticketId : escalationsData.keySet()) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
        if (ticket == null) {
          escalationsData.remove(ticketId);
          continue;
        }
        if (changedPriorities.contains(ticket.getPriorityID())) {
          checkEscalationForTicket(ticket, escalationsData.get(ticketId));
          affectedTickets++;
        }
      }
      if (affectedTickets > 0) {
        LOGGER.info("New escalation times for " + changedPriorities.size() + " priorities. Affected tickets: "
                + affectedTickets);
        metaDataChangeCounter++;
      }
    }
    if (changedResources.size() > 0) {
      int affectedCalculations = 0;
      // Deadline thresholds depend on the working periods of the ticket's resource, so each ticket
      // on a changed resource is recalculated and stored again.
      for (int ticketId : deadlineTickets.keySet()) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
        if (ticket != null) {
          int resID = getResourceIdFromTicket(ticket);
          if (changedResources.contains(resID)) {
            calculateDeadlineThresholdsForTicket(ticketId, resID, deadlineTickets.get(ticketId));
            affectedCalculations++;
          }
        } else {
          // VO Objekt kann null sein, wenn es geloescht wurde.
          LOGGER.debug("REMOVE(TicketVO null) " + ticketId);
          deadlineTickets.remove(ticketId);
        }
      }
      // The escalation times are also computed per resource, so the same resource test applies to
      // this map.
      for (int ticketId : escalationsData.keySet()) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
        if (ticket != null) {
          int resID = getResourceIdFromTicket(ticket);
          if (changedResources.contains(resID)) {
            checkEscalationForTicket(ticket, escalationsData.get(ticketId));
            affectedCalculations++;
          }
        } else {
          // VO Objekt kann null sein, wenn es geloescht wurde.
          LOGGER.debug("REMOVE(TicketVO null) " + ticketId);
          escalationsData.remove(ticketId);
        }
      }
      // A single increment covers all affected timelines of this call.
      if (affectedCalculations > 0) {
        LOGGER.info("New attendance times for " + changedResources.size() + " resources. Affected time lines: "
                + affectedCalculations);
        metaDataChangeCounter++;
      }
    }
  }

  /**
   * Reads the cache filled by cacheUpdated; the priority id must be present there.
   */
  @Override
  public double getPriorityEscalationTime(Integer priorityId) {
    return priorityEskalationSettings.get(priorityId).doubleValue();
  }

  /**
   * A resource not in the cache, for example one created since the last cacheUpdated, gets the
   * default working periods.
   */
  @Override
  public ArrayList<PeriodOfTime> getResourceAttendanceTimes(Integer resourceId) {
    ArrayList<PeriodOfTime> times = resourceAttendanceTimes.get(resourceId);
    if (times == null) {
      return TimelineUtilities.createDefaultWorkingPeriods();
    }
    return times;
  }

  /**
   * Recalculates every tracked escalation from its stored reference time while holding the
   * escalationsData lock, the same lock checkEscalationForTicket takes; an exception for one
   * ticket is logged and the loop goes on. The counter rises once per call even if nothing
   * changed.
   */
  @Override
  public void resetEscalationData() {
    synchronized (escalationsData) {
      for (int id : escalationsData.keySet()) {
        try {
          TicketVO ticket = TicketManager.getReaderForSystem().getTicket(id);
          checkEscalationForTicket(ticket, escalationsData.get(id));
        } catch (Exception ex) {
          LOGGER.error(ex);
        }
      }
    }
    metaDataChangeCounter++;
    LOGGER.info("Recalculation of all escalations");
  }

  @Override
  public int getMetaDataChangeCount() {
    return metaDataChangeCounter;
  }

  /**
   * Recalculates every tracked deadline with the resource the ticket has now, under the
   * deadlineTickets lock; per-ticket failures are logged and skipped, and the counter rises once
   * per call.
   */
  @Override
  public void resetDeadlineData() {
    synchronized (deadlineTickets) {
      for (int id : deadlineTickets.keySet()) {
        try {
          TicketTimelineInformations tl = deadlineTickets.get(id);
          calculateDeadlineThresholdsForTicket(id, getResourceIdFromTicket(id), tl);
        } catch (Exception ex) {
          LOGGER.error(ex);
        }
      }
    }
    metaDataChangeCounter++;
    LOGGER.info("Recalculation of all deadline warnings");
  }

  /**
   * Returns null for a ticket without a tracked deadline.
   */
  @Override
  public TicketTimelineInformations getDeadlineData(int ticketId) {
    TicketTimelineInformations tl = deadlineTickets.get(ticketId);
    if (tl == null) {
      return null;
    }
    return tl;
  }

  /**
   * Returns null for a ticket without a tracked escalation.
   */
  @Override
  public TicketTimelineInformations getEscalationData(int ticketId) {
    return escalationsData.get(ticketId);
  }

  /**
   * Each id adds up to two entries, its deadline first and then its escalation, and untracked ids
   * add none, so the list length need not match the number of ids.
   */
  @Override
  public ArrayList<TicketTimelineInformations> getTimelinesFor(int[] ticketIds) {
    ArrayList<TicketTimelineInformations> list = new ArrayList<>();
    for (int ticketId : ticketIds) {
      TicketTimelineInformations dead = getDeadlineData(ticketId);
      if (dead != null) {
        list.add(dead);
      }
      TicketTimelineInformations esca = getEscalationData(ticketId);
      if (esca != null) {
        list.add(esca);
      }
    }
    return list;
  }

  /**
   * Picks the job, if any, that the timeline calls for at compareTime, using prevData, the values
   * before recalculation, to catch thresholds moved from the future into the past. Nothing is
   * created when the target time is not positive.
   */
  protected Job checkForExecuteableJob(TicketVO ticket,
                                       TicketTimelineInformations currentData,
                                       TicketTimelineInformations prevData,
                                       long compareTime,
                                       ExecutionType[] execTypes) {
    Job job = null;
    if (currentData.getTargetTime() > 0) {
      // With compareTime T, a target at T plus two hours enters this branch, and a second
      // threshold at T plus five minutes then yields the red job; a target at T plus three
      // minutes, or one already before T, skips it and yields the final job.
      if (currentData.getTargetTime() >= compareTime && !isCritical(currentData.getTargetTime(), compareTime)) {
        // The red test also fires when the second threshold was after compareTime before
        // recalculation and is before it now, for example moved from T plus 30 minutes to T minus
        // 5 minutes.
        if (currentData.getSecondThreshold() > 0 && (isCritical(currentData.getSecondThreshold(),
                                                                compareTime) || (prevData.getSecondThreshold() > 0 && prevData
                .getSecondThreshold() > compareTime && currentData.getSecondThreshold() < compareTime))) {
          job = new Job(ticket, execTypes[RED]);
        } else if (currentData.getFirstThreshold() > 0 && (isCritical(currentData.getFirstThreshold(),
                                                                      compareTime) || (prevData.getFirstThreshold() > 0
                && prevData.getFirstThreshold() > compareTime
                && currentData.getFirstThreshold() < compareTime))) {
          // Yellow is only reached when no red job applies, so one check creates at most one job.
          job = new Job(ticket, execTypes[YELLOW]);
        }
      } else {
        job = new Job(ticket, execTypes[EXECUTION]);
      }
      // Validation uses the ticket version given here without reloading; a job that fails it is
      // discarded.
      if (job != null && !job.stillValid(false)) {
        LOGGER.debug("NO JOB CREATION " + job);
        job = null;
      }
    }
    return job;
  }

  /**
   * Recomputes target and thresholds from the stored reference time, stores the timeline and
   * queues any job that is due, all under the escalationsData lock.
   */
  private void checkEscalationForTicket(TicketVO ticket, TicketTimelineInformations ticketEscalationData) {
    synchronized (escalationsData) {
      LOGGER.info("ESCALATION CALCULATION FOR TICKET: " + ticket.getID());
      double redThreshold = TimelineUtilities.getThresholdPeriodFor(TimelineUtilities.ExecutionType.ESCALATION_WARNING_RED);
      Integer resourceId = getResourceIdFromTicket(ticket);
      // A missing timeline, or a ticket with neither a red warning period nor a resource, is not
      // tracked.
      if (ticketEscalationData == null || (redThreshold <= 0 && (resourceId == null || resourceId == 0))) {
        LOGGER.debug("ESCALATION REMOVE TICKET: " + ticket.getID());
        escalationsData.remove(ticket.getID());
      } else {
        ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
        long currentTime = System.currentTimeMillis();
        // The copy keeps the old times so checkForExecuteableJob can detect thresholds that moved
        // into the past.
        final TicketTimelineInformations copy = ticketEscalationData.clone();
        Timestamp startOfEscalation = ticketEscalationData.getReferenceTime();
        // Target and both thresholds come from ResourceTimelineManager for this resource, priority
        // and start time.
        SpecificThresholdValues stv = rtm.calculateEscalation(resourceId, ticket.getPriorityID(), startOfEscalation);
        ticketEscalationData.setTargetTime(stv.getTarget().getTime());
        ticketEscalationData.setSecondThreshold(stv.getCriticalThreshold().getTime());
        ticketEscalationData.setFirstThreshold(stv.getRelevantThreshold().getTime());
        ticketEscalationData.setCalculationResource(resourceId);
        LOGGER.debug("ESCALATION ADD TICKET: " + ticket.getID());
        LOGGER.debug("ESCALATION Data: " + ticketEscalationData);
        // The put goes through EscalationMap and sends the attribute change event.
        escalationsData.put(ticket.getID(), ticketEscalationData);
        final TimelineDataHandlerImpl.Job job =
                checkForExecuteableJob(ticket, ticketEscalationData, copy, currentTime, TimelineUtilities.ESCALATION_TYPES);
        if (job != null) {
          // addJob runs on a new thread, outside the escalationsData lock held here.
          new Thread(() -> {
            LOGGER.info("NEW ESCALATION JOB: " + job);
            TimelineJobExecuter.getInstance().addJob(job);
          }).start();
        }
      }
    }
  }

  /**
   * Only when a red deadline warning period is configured, recalculates deadlines whose second
   * threshold lies after their target, using each ticket's current resource.
   */
  private void oncePerDayDeadlineCheck() {
    double redThreshold = TimelineUtilities.getThresholdPeriodFor(TimelineUtilities.ExecutionType.DEADLINE_WARNING_RED);
    if (redThreshold > 0) {
      for (int id : deadlineTickets.keySet()) {
        TicketTimelineInformations deadl = deadlineTickets.get(id);
        if (deadl.getSecondThreshold() > deadl.getTargetTime()) {
          calculateDeadlineThresholdsForTicket(id, getResourceIdFromTicket(id), deadl);
        }
      }
    }
  }

  /**
   * Sets the target time to the deadline, derives both thresholds, checks the new values against
   * the old ones for a due job, then stores the timeline with the resource used; a null timeline
   * removes the ticket instead.
   */
  private void calculateDeadlineThresholdsForTicket(int ticket, int resID,
                                                    TicketTimelineInformations ticketDeadlineData) {
    try {
      LOGGER.debug("Deadline CHECK FOR TICKET: " + ticket);
      if (ticketDeadlineData == null) {
        LOGGER.debug("REMOVE(TimeLine null) " + ticket);
        deadlineTickets.remove(ticket);
      } else {
        final TicketTimelineInformations copy = ticketDeadlineData.clone();
        // The reference time holds the deadline itself.
        long deadlineValue = ticketDeadlineData.getReferenceTime().getTime();
        double redThreshold = TimelineUtilities.getThresholdPeriodFor(TimelineUtilities.ExecutionType.DEADLINE_WARNING_RED);
        // Without a red warning period all three times equal the deadline, so no threshold can be
        // inside the window while the target is outside it, and checkForExecuteableJob can only
        // yield the final deadline job.
        if (redThreshold <= 0) {
          ticketDeadlineData.setTargetTime(deadlineValue);
          ticketDeadlineData.setFirstThreshold(deadlineValue);
          ticketDeadlineData.setSecondThreshold(deadlineValue);
        } else {
          ticketDeadlineData.setTargetTime(deadlineValue);
          LOGGER.debug("DEADLINE " + new Date(deadlineValue));
          // For a deadline already passed, both thresholds collapse onto it.
          if (deadlineValue < System.currentTimeMillis()) {
            ticketDeadlineData.setFirstThreshold(deadlineValue);
            ticketDeadlineData.setSecondThreshold(deadlineValue);
            LOGGER.debug("water under the bridge");
          } else {
            // Thresholds are computed by ResourceTimelineManager from the resource and the
            // deadline.
            SpecificThresholdValues stv = ResourceTimelineManager.getInstance().calculateDeadlineThresholdValues(resID,
                    ticketDeadlineData.getReferenceTime());
            ticketDeadlineData.setFirstThreshold(stv.getRelevantThreshold().getTime());
            ticketDeadlineData.setSecondThreshold(stv.getCriticalThreshold().getTime());
          }
          if (LOGGER.isDebug()) {
            LOGGER.debug("DEADLINE Values: " + new Date(ticketDeadlineData.getTargetTime()) + " "
                    + new Date(ticketDeadlineData.getSecondThreshold()) + new Date(ticketDeadlineData.getFirstThreshold()));
          }
        }
        // The job check sees the new values and the copy taken before they were set.
        TimelineDataHandlerImpl.Job job =
                checkForExecuteableJob(TicketManager.getReaderForSystem().getTicket(ticket),
                                       ticketDeadlineData,
                                       copy,
                                       System.currentTimeMillis(),
                                       TimelineUtilities.DEADLINE_TYPES);
        if (job != null) {
          LOGGER.info("NEW DEADLINE JOB: " + job);
          TimelineJobExecuter.getInstance().addJob(job);
        }
        ticketDeadlineData.setCalculationResource(resID);
        // Stored only after the job check; an exception anywhere above is logged and leaves any
        // previous entry unchanged.
        deadlineTickets.put(ticket, ticketDeadlineData);
        LOGGER.info("PUT TO DEADLINE TICKET: " + ticket);
      }
    } catch (Exception ex) {
      LOGGER.error(ex);
    }
  }

  /**
   * Rebuilds deadline tracking from the database: each row refreshes its ticket through
   * checkDeadlineData, rows whose ticket is its own bundle are struck from the snapshot of tracked
   * ids, and every id left in the snapshot is removed at the end.
   */
  @Override
  public void checkDeadlineDataForExecutions(Connection con) {
    Set<Integer> currentDeadLines = new HashSet<Integer>();
    // all tickets not yet handled in this check will be removed
    // as they are either done(status) or the deadline was removed
    for (int currentDeadTicket : deadlineTickets.keySet()) {
      currentDeadLines.add(currentDeadTicket);
    }
    PreparedStatement writeStatus = null;
    // Returns tickets with a DeadlineZeit and a non-null AutorisierenReaID whose bundle status is
    // at least 100 and below 300.
    try (Statement st = con.createStatement();
         ResultSet rs = st.executeQuery(
                 "SELECT tblBuendel_1.DeadLine, tblAuftraege.AufID, tblAuftraege.BunID, tblAuftraege.ResID, tblAuftraege.DeadlineZeit "
                         + "FROM tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID "
                         + "INNER JOIN tblBuendel tblBuendel_1 ON tblAuftraege.AufID = tblBuendel_1.BunID "
                         + "WHERE tblAuftraege.DeadlineZeit IS NOT NULL "
                         + "AND tblAuftraege.AutorisierenReaID IS NOT NULL "
                         + "AND tblBuendel.Status >= 100 AND tblBuendel.Status < 300");) {
      while (rs.next()) {
        int bunId = rs.getInt("BunID");
        int aufId = rs.getInt("AufID");
        int resId = rs.getInt("ResID");
        Timestamp dl = rs.getTimestamp("DeadlineZeit");
        // Compared with the current time row by row.
        boolean expired = dl.getTime() < System.currentTimeMillis();
        boolean active = rs.getInt("DeadLine") == 0;
        // A row whose DeadLine column is 0 and whose deadline has passed gets the failed-deadline
        // action at once, also for tickets inside another bundle.
        if (active && expired) {
          LOGGER.info("DEADLINE ALREADY EXPIRED FOR TICKET bundle " + bunId + " ticket-id " + aufId);
          executeDeadlineFailed(aufId);
        }
        // Only tickets that are their own bundle get a timeline, matching isOfInterest.
        if (aufId == bunId) {
          checkDeadlineData(aufId, resId, dl, expired);
          currentDeadLines.remove(aufId);
        }
      }
    } catch (SQLException er) {
      LOGGER.error(er);
    } finally {
      if (writeStatus != null) {
        try {
          writeStatus.close();
        } catch (Throwable ex) {
        }
      }
    }
    // If the query fails, nothing was struck from the snapshot, so every tracked deadline is
    // removed here.
    for (Integer id : currentDeadLines) {
      LOGGER.info("REMOVE LEFTOVER " + id);
      deadlineTickets.remove(id);
    }
  }

  private void executeDeadlineFailed(int aufId) {
    // Applies the action with id -5 to the ticket inside a privileged scope, with the description
    // "Deadline!!" and empty step text.
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      ActionVO action = ActionManager.getInstance().get(-5);
      MutableReaStepData reaStepData = new MutableReaStepData();
      reaStepData.put(ReaStepVO.FIELD_DESC, "Deadline!!");
      TicketManager.getManipulator()
              .applyAction(aufId, reaStepData, ReaStepTextVO.empty(), action, ExtensionArguments.create());
    }
  }

  /**
   * Decides through a database lookup whether the ticket can escalate and, if so, refreshes its
   * escalation timeline; a ticket without a resource is left alone.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values")
  private void checkForEscalation(TicketVO ticket) {
    GUID resID = ticket.getResourceID();
    if (resID == null) {
      return;
    }
    UserGroupInfo resource = UserGroupManager.getInstance().getGroup(resID);
    Integer resourceId = resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
    Integer escaResourceId = resource.getValue(HDUsersAndGroups.RES_FIELD_ESC_RES_ID);
    // Skips the query and drops the timeline when the resource has no id or id 0, or when it has
    // no escalation target and no warning action is configured.
    if (resourceId == null || (resourceId.intValue() == 0
            || (escaResourceId == null || escaResourceId.intValue() == 0)
            && ((Integer)ESCALATION_WARNING_ACTION.get()).intValue() <= 0)) {
      LOGGER.debug("NO ESCALATION CHECK NEEDED FOR TICKET " + ticket.getID());
      escalationsData.remove(ticket.getID());
      return;
    }
    synchronized (escalationsData) {
      try (Connection con = ServerUtilities.getJJServer().getConnection("HDS");
           Statement st = con.createStatement();) {
        try (ResultSet rs = st.executeQuery("SELECT * FROM qryEscalation WHERE BunID = " + ticket.getID());) {
          // No row for the ticket means it cannot escalate now; its status is noted as checked,
          // which lets handleEvent skip this query for that status later.
          if (!rs.next()) {
            MetaController.setEscalationCheckedState(ticket.getStatusID());
            escalationsData.remove(ticket.getID());
          } else {
            MetaController.checkEscalationStates(rs.getInt("Status"));
            TicketTimelineInformations escaTl = getEscalationData(ticket.getID());
            // The start of escalation is the end time found by findLastAccess; without one the
            // ticket is left unchanged.
            Timestamp baseTime = findLastAccess(con, ticket.getID());
            if (baseTime == null) {
              LOGGER.error("In inconsistent data " + ticket.getID());
              return;
            }
            // A changed start time needs a fresh timeline, otherwise the stored one is
            // recalculated in place; both go through checkEscalationForTicket.
            if (escaTl == null || !escaTl.getReferenceTime().equals(baseTime)) {
              escaTl =
                      new TicketTimelineInformations(ticket.getID(), baseTime, TicketTimelineInformations.TimelineType.ESCALATION);
              checkEscalationForTicket(ticket, escaTl);
            } else {
              checkEscalationForTicket(ticket, escaTl);
            }
          }
          LOGGER.debug("ESCALATION DATA CHECKED " + ticket.getID());
        }
      } catch (SQLException er) {
        LOGGER.error(er);
      }
    }
  }

  /**
   * Returns the configured warning action id only when that action exists with a status above 100,
   * below 300 and intern equal to 0; otherwise, or when the configured value is not positive,
   * returns -1.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values")
  private int getEscalationWarningActionID(Connection con) {
    ResultSet rs = null;
    int resultId = -1;
    if (((Integer)ESCALATION_WARNING_ACTION.get()).intValue() > 0) {
      try (Statement st = con.createStatement()) {
        rs = st.executeQuery(
                "SELECT AktID FROM tblAktionen INNER JOIN tblStatus ON tblAktionen.Status = tblStatus.Status WHERE tblStatus.Status > 100 AND tblStatus.Status < 300 AND tblStatus.intern = 0 AND AktID = "
                        + ESCALATION_WARNING_ACTION.get());
        if (rs.next()) {
          resultId = ((Integer)ESCALATION_WARNING_ACTION.get()).intValue();
        }
      } catch (SQLException er) {
        LOGGER.error(er);
      } finally {
        try {
          rs.close();
        } catch (Throwable ex) {
        }
      }
    }
    return resultId;
  }

  /**
   * Full escalation scan over qryEscalation, synchronized on this handler: it creates timelines
   * for new tickets, escalates overdue ones at once, queues jobs due within the next cycle and
   * removes tracked tickets that were not matched.
   */
  @Override
  public synchronized void checkEscalationDataForExecutions(Connection con) {
    long time = System.currentTimeMillis();
    nextEscalationCheck = time + MILLIS_PER_CYCLE;
    ResultSet rs = null;
    int[] currentEscaTickets = null;
    int newEscalationWarningActionId = getEscalationWarningActionID(con);
    // When the warning action id differs from the previous scan, for example from -1 to a valid
    // id, every row is handled as new and recalculated.
    final boolean evalAll = escalationWarningActionId != newEscalationWarningActionId;
    escalationWarningActionId = newEscalationWarningActionId;
    // Snapshot of tracked ids taken before the rows are read; slots are set to -1 as tickets are
    // matched.
    currentEscaTickets = escalationsData.keySet().stream().mapToInt(i -> i).toArray();
    try (Statement st = con.createStatement()) {
      rs = st.executeQuery("SELECT * FROM qryEscalation");
      while (rs.next()) {
        int ticketID = rs.getInt("BunID");
        MetaController.checkEscalationStates(rs.getInt("Status"));
        // getInt returns 0 for SQL NULL, so a ticket without an escalation resource has escaResID
        // 0.
        int escaResID = rs.getInt("Eskalation");
        TicketTimelineInformations escalationData = getEscalationData(ticketID);
        if (evalAll || escalationData == null) {
          // Without an escalation resource and without a warning action there is no start time, so
          // the ticket is not tracked.
          Timestamp baseTime = escaResID > 0 || escalationWarningActionId > 0 ? findLastAccess(con, ticketID) : null;
          if (baseTime != null) {
            // A start time later than scan start is rejected and the ticket skipped.
            if (baseTime.after(new Timestamp(time))) {
              LOGGER.warn("Invalid escalation start time " + baseTime);
              continue;
            }
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
            LOGGER.debug("Escalation " + ticketID + " start of calculation " + baseTime);
            escalationData =
                    new TicketTimelineInformations(ticket.getID(), baseTime, TicketTimelineInformations.TimelineType.ESCALATION);
            checkEscalationForTicket(ticket, escalationData);
          }
        } else if (escalationData.getTargetTime() < time) {
          // A stored target already before scan start escalates at once over this scan's
          // connection.
          LOGGER.info("Escalation for ticket is overdue " + ticketID);
          executeTicketEscalation(con, TicketManager.getReaderForSystem().getTicket(ticketID), escaResID);
        } else {
          // A job is queued when the target falls before the next scan or a threshold lies within
          // the next cycle; the target wins over red and red over yellow, so a target at scan
          // start plus eight minutes gives ESCALATION even if a threshold is also in the window.
          if (escalationData.getTargetTime() < nextEscalationCheck
                  || isCritical(escalationData.getFirstThreshold(), time)
                  || isCritical(escalationData.getSecondThreshold(), time)) {
            ExecutionType type;
            if (escalationData.getTargetTime() < nextEscalationCheck) {
              type = ExecutionType.ESCALATION;
            } else if (isCritical(escalationData.getSecondThreshold(), time)) {
              type = ExecutionType.ESCALATION_WARNING_RED;
            } else {
              type = ExecutionType.ESCALATION_WARNING_YELLOW;
            }
            TimelineDataHandlerImpl.Job toExceute = new TimelineDataHandlerImpl.Job(TicketManager.getReaderForSystem().getTicket(ticketID), type);
            if (toExceute.stillValid(false)) {
              TimelineJobExecuter.getInstance().addJob(toExceute);
            }
          }
          // -1 means the ticket was not in the snapshot, so it is added; otherwise its slot is
          // cleared so the removal loop below keeps it.
          int currentTicketPos = OpenOrderController.isOnPosition(ticketID, currentEscaTickets);
          if (currentTicketPos == -1) {
            LOGGER.debug("ESCALATION ADD NEW TICKET: " + ticketID);
            escalationsData.put(ticketID, escalationData);
          } else {
            currentEscaTickets[currentTicketPos] = -1;
          }
        }
      }
      // all tickets not yet handled in this check will be removed
      // as they have either reached their targetTime based on their full timeline,
      // already been escalated (-> status) or the escalation was removed
      for (int key : currentEscaTickets) {
        if (key != -1) {
          LOGGER.info("ESCALATION REMOVE TICKET (NOT IN VIEW): " + key);
          escalationsData.remove(key);
        }
      }
    } catch (SQLException er) {
      LOGGER.error(er);
    } finally {
      try {
        rs.close();
      } catch (Throwable ex) {
      }
    }
    LOGGER
            .info("Escalations checked for " + escalationsData.size() + " tickets in " + (System.currentTimeMillis()
                    - time) + "ms");
  }

  /**
   * Escalates one ticket, either to the given target resource or, for -1, to the one read again
   * from qryEscalation; nothing happens while a supporter holds a write session on the ticket.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values")
  private void executeTicketEscalation(Connection connection, TicketVO ticket, int targetResource) throws SQLException {
    if (ticketIsBeingEditedBySupporter(ticket.getID())) {
      LOGGER.warn("No escalation of ticket " + ticket.getID() + " because ticket is being modified.");
      return;
    }
    // With -1 the target is looked up again, and the escalation is abandoned when the view no
    // longer lists the ticket, which also drops its timeline, or when the last access time no
    // longer matches the timeline's reference time.
    if (targetResource == -1) {
      ResultSet rs = null;
      try (Statement st = connection.createStatement();){
        rs = st.executeQuery("SELECT * FROM qryEscalation WHERE BunID = " + ticket.getID());
        if (rs.next()) {
          targetResource = rs.getInt("Eskalation");
          Timestamp letzterZugriff = findLastAccess(connection, ticket.getID());
          TicketTimelineInformations escaData = getEscalationData(ticket.getID());
          if (escaData == null || !escaData.getReferenceTime().equals(letzterZugriff)) {
            LOGGER.error("Timeline data changed for ticket " + ticket.getID());
            return;
          }
        } else {
          escalationsData.remove(ticket.getID());
          return;
        }
      } catch (Exception er) {
        // A lookup that throws before a row is read leaves targetResource at -1, so the check
        // below returns without acting.
        LOGGER.error(er);
      } finally {
        try {
          rs.close();
        } catch (Throwable ex) {
        }
      }
    }
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // A target of 0 or less takes the warning path, which needs a known warning action whose state
    // lies above 103 and below 300.
    if (targetResource <= 0) {
      if (targetResource == -1 || escalationWarningActionId == -1) {
        return;
      }
      int resettingStatus;
      try {
        Action escalationAction = ServerPluginManager.getInstance().getSingleInstance(ServerDataConnector.class)
                .getAction(escalationWarningActionId);
        resettingStatus = escalationAction.getStateId();
        if (resettingStatus <= 103 || resettingStatus >= 300) {
          return;
        }
      } catch (ServerDataException e) {
        LOGGER.error(e);
        return;
      }
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        // Records a step with the warning action on the ticket in a privileged scope; the timeline
        // is dropped afterwards.
        ServerUtilities.addRealisierungAndUpdateTicketManagerCache(connection,
                                                                   null,
                                                                   ticket.getID(),
                                                                   ticket.getID(),
                                                                   escalationWarningActionId,
                                                                   now,
                                                                   ServerUtilities.NULL_AS_USER_ID,
                                                                   "HelpDesk",
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   0,
                                                                   null,
                                                                   0,
                                                                   "Escalation Warning");
      }
      LOGGER.debug("ESCALATION REMOVE TICKET (warning status): " + ticket.getID());
      escalationsData.remove(ticket.getID());
      // The SetStatusAndTime command sets the bundle status to the warning action's state;
      // parameters are bound in the order its text expects.
      String cmd = (String) ServerUtilities.getJJServer().getCommand("SetStatusAndTime");
      SpecialSqlCommand command =
              new SpecialSqlCommand(connection, "SetBuendelStatus", cmd, -1, 0, false, 6, false);
      command.setInt(1, 2);
      command.setInt(2, resettingStatus);
      command.setInt(3, ticket.getID());
      command.setInt(4, 0);
      command.setInt(5, -1);
      command.setInt(6, -1);
      command.setString(7, null);
      command.executeUpdate();
      command.close();
    } else {
      // A positive target moves the ticket: action 6 is applied with extension data naming the new
      // resource's group id, then the timeline is dropped.
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        UserGroupInfo newResource = HDUsersAndGroups.getResource(targetResource);
        ExtensionArguments extensionArgs = ExtensionArguments.create();
        ExtensionArguments.ResourceActionExtensionData resActionExtData =
                ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(newResource.getID(), true);
        extensionArgs.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, resActionExtData);
        TicketManager.getManipulator()
                    .applyAction(ticket.getID(), new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get(6), extensionArgs);
      }
      LOGGER.debug("ESCALATION REMOVE TICKET (escalation): " + ticket.getID());
      escalationsData.remove(ticket.getID());
    }
  }

  /**
   * Walks the ticket's steps from newest to oldest and returns the end time of the oldest step in
   * the unbroken run of escalatable statuses, or null when there are no steps or the first
   * relevant step already stops the walk.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal statement with no user values")
  private Timestamp findLastAccess(Connection con, int bunid) {
    Timestamp result = null;
    String sql = "SELECT tblAktionen.AktID, tblAktionen.Status, tblRealisierung.EndZeit, tblRealisierung.OrgBunID "
            + "FROM tblAktionen INNER JOIN tblRealisierung ON tblAktionen.AktID = tblRealisierung.AktID "
            + "WHERE BunID = " + bunid + " ORDER BY ReaID DESC";
    try (Statement st = con.createStatement();
         ResultSet rs = st.executeQuery(sql)) {
      boolean beforeBundleTicket = false;
      while (rs.next()) {
        int status = rs.getInt("Status");
        int aktID = rs.getInt("AktID");
        int realBunID = rs.getInt("OrgBunID");
        // Once a step with action -1 has been passed, only steps whose OrgBunID equals this
        // ticket's id still count.
        if (!beforeBundleTicket || bunid == realBunID) {
          // Newest first: escalatable at 10:00, escalatable at 9:00, then a status above 100 that
          // is not escalatable; the walk stops at the third row and returns 9:00. Statuses 100 and
          // -100 never stop the walk and set the result only if MetaController reports them
          // escalatable.
          if ((status < 100 && status != -100)
                  || (status > 100 && !MetaController.isEscalatableStatus(status))) {
            if (LOGGER.isDebug()) {
              LOGGER.debug("findLastAccess break " + status + " " + MetaController.isEscalatableStatus(status)
                      + " " + result);
            }
            break;
          }
          // Overwritten on each escalatable step as the walk goes back, so the earliest step of
          // the run wins.
          if (MetaController.isEscalatableStatus(status)) {
            result = rs.getTimestamp("EndZeit");
          }
        }
        if (LOGGER.isDebug()) {
          LOGGER.debug(
                  "findLastAccess " + status + " " + MetaController.isEscalatableStatus(status) + " " + result);
        }
        // The stop on the listed actions is checked after the result is set, so the end time of
        // such a step can still be the result.
        if (aktID == -1) {
          beforeBundleTicket = true;
        } else if ((!beforeBundleTicket || bunid == realBunID)
                // earlier steps are irrelevant once one of these actions is reached
                && (aktID == 5
                || aktID == -24
                || aktID == 6
                || aktID == 8
                || aktID == -11)) {
          break;
        }
      }
    } catch (SQLException er) {
      LOGGER.error(er);
    }
    return result;
  }

  /**
   * True only when the threshold lies strictly after compareTime and strictly before one cycle
   * later; with compareTime at 12:00, 12:05 is critical while 12:00 and 12:10 are not, and 0 never
   * is for a positive compareTime.
   */
  private boolean isCritical(long threshold, long compareTime) {
    return threshold > compareTime && threshold < compareTime + MILLIS_PER_CYCLE;
  }

  /**
   * Loads the ticket first; an unknown id gives null.
   */
  private static Integer getResourceIdFromTicket(int ticketID) {
    return getResourceIdFromTicket(TicketManager.getReaderForSystem().getTicket(ticketID));
  }

  /**
   * Maps the ticket's resource group GUID to the numeric resource id stored in the group; null
   * when the ticket or its resource is null.
   */
  private static Integer getResourceIdFromTicket(TicketVO ticket) {
    if (ticket != null) {
      GUID resID = ticket.getResourceID();
      if (resID == null) {
        return null;
      }
      UserGroupInfo resource = UserGroupManager.getInstance().getGroup(resID);
      return resource.getValue(HDUsersAndGroups.RES_FIELD_ID);
    }
    return null;
  }

  /**
   * Picks one tracked ticket, from the deadline map if it has any and otherwise from the
   * escalation map, and asks ResourceTimelineManager whether its resource is accessible now; the
   * answer is not used, and nothing happens when both maps are empty.
   */
  @Override
  public void validateNonWorkingPeriods() {
    int testTicketID = -1;
    if (deadlineTickets.size() > 0) {
      testTicketID =
              deadlineTickets.keySet().iterator().next();
    } else if (escalationsData.size() > 0) {
      testTicketID =
              escalationsData.keySet().iterator().next();
    }
    if (testTicketID > -1) {
      Integer resID =
              getResourceIdFromTicket(testTicketID);
      ResourceTimelineManager.getInstance().isResourceAccessibleNow(resID);
    }
  }

  /**
   * A pending timeline action for one ticket and one ExecutionType, carrying the ticket's last
   * change time and escalation light as they were at creation.
   */
  public class Job implements TimelineJob {

    private TicketVO ticket;

    /**
     * Passed as the old light value when a warning job sends the attribute event.
     */
    private final TicketAttributeEscalationLight.Value escalationLight;

    private final ExecutionType type;

    /**
     * Compared in stillValid; any ticket change after creation invalidates an escalation job.
     */
    private long lastChanged;

    /**
     * Private, so only this handler creates jobs.
     */
    private Job(TicketVO ticket, ExecutionType type) {
      LOGGER.debug("New timeline job for ticket " + ticket.getID() + " Type: " + type);
      this.ticket = ticket;
      this.type = type;
      this.lastChanged = ticket.getLastChanged();
      this.escalationLight = ticket.getAttribute(Tickets.ATTRIBUTE_ESCALATION_LIGHT);
    }

    /**
     * With reload the ticket is read again first, and a ticket that no longer exists makes the job
     * invalid.
     */
    @Override
    public boolean stillValid(boolean reload) {
      if (reload) {
        int id = ticket.getID();
        TicketVO newTicket = TicketManager.getReaderForSystem().getTicket(id);
        if (newTicket == null) {
          LOGGER.error("INVALID JOB ticket not available " + id);
          return false;
        } else {
          this.ticket = newTicket;
        }
      }
      boolean valid = false;
      // Escalation jobs need an escalatable status, a tracked escalation and an unchanged last
      // change time.
      if (MetaController.isEscalatableStatus(ticket.getStatusID())
              && (type == ExecutionType.ESCALATION
              || type == ExecutionType.ESCALATION_WARNING_RED
              || type == ExecutionType.ESCALATION_WARNING_YELLOW)) {
        TicketTimelineInformations timeline = getEscalationData(ticket.getID());
        if (timeline == null || lastChanged != ticket.getLastChanged()) {
          LOGGER.debug("INVALID JOB status " + timeline + " " + type + " " + (lastChanged == ticket
                  .getLastChanged()));
        } else {
          valid = true;
        }
      } else if (ticket.getStatusID() < 300
              && (type == ExecutionType.DEADLINE
              || type == ExecutionType.DEADLINE_WARNING_RED
              || type == ExecutionType.DEADLINE_WARNING_YELLOW)) {
        // Deadline jobs need a status below 300, a deadline and an execution time later than one
        // minute ago; checked at 12:00, times of 12:30 and 11:59:30 pass while 11:58 fails.
        valid = ticket.getDeadline() != null
                && getExecutionTime() + MILLIS_PER_MINUTE > System.currentTimeMillis()
                && getExecutionTime() > System.currentTimeMillis() - MILLIS_PER_CYCLE;
        if (!valid) {
          LOGGER.debug("INVALID JOB deadline " + ticket.getDeadline() + " "
                  + (getExecutionTime() + MILLIS_PER_MINUTE > System.currentTimeMillis()) + " "
                  + (getExecutionTime() > System.currentTimeMillis() - MILLIS_PER_CYCLE) + " "
                  + new Date(getExecutionTime()));
        }
      } else {
        LOGGER.debug("INVALID JOB status " + ticket.getStatusID() + " " + type);
      }
      return valid;
    }

    protected ExecutionType getExecutionType() {
      return type;
    }

    /**
     * Reads the timeline currently in the map, so a recalculation after creation moves the
     * execution time; the type picks target, second or first threshold, and -1 means no timeline.
     */
    @Override
    public long getExecutionTime() {
      TicketTimelineInformations tl = getTimeline();
      if (tl != null) {
        if (type == ExecutionType.ESCALATION || type == ExecutionType.DEADLINE) {
          return tl.getTargetTime();
        } else if (type == ExecutionType.ESCALATION_WARNING_RED || type == ExecutionType.DEADLINE_WARNING_RED) {
          return tl.getSecondThreshold();
        } else if (type == ExecutionType.ESCALATION_WARNING_YELLOW || type == ExecutionType.DEADLINE_WARNING_YELLOW) {
          return tl.getFirstThreshold();
        }
      }
      return -1;
    }

    /**
     * Escalation types read the escalation map, deadline types the deadline map.
     */
    private TicketTimelineInformations getTimeline() {
      switch (type) {
        case ESCALATION:
        case ESCALATION_WARNING_RED:
        case ESCALATION_WARNING_YELLOW:
          return getEscalationData(ticket.getID());
        case DEADLINE:
        case DEADLINE_WARNING_RED:
        case DEADLINE_WARNING_YELLOW:
          return getDeadlineData(ticket.getID());
        default:
          return null;
      }
    }

    /**
     * Two jobs are equal when ticket id and type match, whatever their creation time or captured
     * values.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Job) {
        TimelineDataHandlerImpl.Job compare = (TimelineDataHandlerImpl.Job) obj;
        return ticket.getID() == compare.ticket.getID() && type == compare.type;
      }
      return false;
    }

    /**
     * Escalation opens its own connection and lets executeTicketEscalation look up the target;
     * escalation warnings send the attribute event and an automatic mail with the id for that
     * warning; the final deadline applies the failed-deadline action, and deadline warnings only
     * send mail.
     */
    @Override
    public void execute() {
      String producerEmail = null;
      if (type == ExecutionType.ESCALATION) {
        try (Connection con = ServerUtilities.getJJServer().getConnection("HDS")) {
          executeTicketEscalation(con, ticket, -1);
        } catch (SQLException er) {
          LOGGER.error(er);
        }
      } else if (type == ExecutionType.ESCALATION_WARNING_RED) {
        // The supplier does nothing, so the call only sends the attribute event, with the light
        // captured at job creation as the old value.
        performActionAndSendEventForEscalation(ticket.getID(), escalationLight, () -> null);
        AutoMailSender.sendIfNeeded(ticket.getID(), 22, producerEmail);
      } else if (type == ExecutionType.ESCALATION_WARNING_YELLOW) {
        performActionAndSendEventForEscalation(ticket.getID(), escalationLight, () -> null);
        AutoMailSender.sendIfNeeded(ticket.getID(), 21, producerEmail);
      } else if (type == ExecutionType.DEADLINE) {
        executeDeadlineFailed(ticket.getID());
      } else if (type == ExecutionType.DEADLINE_WARNING_RED) {
        AutoMailSender.sendIfNeeded(ticket.getID(), 24, producerEmail);
      } else if (type == ExecutionType.DEADLINE_WARNING_YELLOW) {
        AutoMailSender.sendIfNeeded(ticket.getID(), 23, producerEmail);
      }
    }

    @Override
    public String toString() {
      // Shows "no time available" when the job has no timeline.
      long time = getExecutionTime();
      return ticket.getID() + " " + type + " " + (time > 0 ? new Date(time).toString() : "no time available");
    }
  }

  /**
   * True only when someone holds a write session on the ticket and that user account is a
   * supporter.
   */
  private boolean ticketIsBeingEditedBySupporter(int ticketId) {
    TicketAccessInfo info = ServerPluginManager.getInstance()
            .getSingleInstance(TicketAccessInformationsProvider.class)
            .getTicketAccessInfo(ticketId);
    if (info != null && info.getWriteSession() != null
            && HDUsersAndGroups.isSupporter(UserManager.getInstance().getUserAccount(info.getWriteSession().getUser()))) {
      return true;
    }
    return false;
  }

  /**
   * Without an old light, the current one is read before the task runs.
   */
  private <T> T performActionAndSendEventForEscalation(int ticketId, Supplier<T> task) {
    return performActionAndSendEventForEscalation(ticketId, null, task);
  }

  /**
   * Captures the escalation light and time before running the task, runs it, then sends a
   * generated-attribute event carrying those old values; for a ticket that cannot be loaded the
   * task runs without an event.
   */
  private <T> T performActionAndSendEventForEscalation(int ticketId,
                                                       TicketAttributeEscalationLight.Value oldLight,
                                                       Supplier<T> task) {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket == null) {
      return task.get();
    }
    if (oldLight == null) {
      oldLight = ticket.getAttribute(Tickets.ATTRIBUTE_ESCALATION_LIGHT);
    }
    Long oldTime = ticket.getAttribute(Tickets.ATTRIBUTE_ESCALATION_TIME);
    T result = task.get();
    Map<GeneratedTicketAttribute, Object> oldValues = new HashMap<>();
    oldValues.put(Tickets.ATTRIBUTE_ESCALATION_LIGHT, oldLight);
    oldValues.put(Tickets.ATTRIBUTE_ESCALATION_TIME, oldTime);
    TicketManager.extending().getGeneratedAttributeEventSender()
            .sendEventForGeneratedAttributeChanged(ticketId, oldValues);
    return result;
  }

  /**
   * Wraps put and single-key remove so each change to a ticket's escalation timeline sends the
   * attribute event; the two-argument remove throws UnsupportedOperationException.
   */
  private class EscalationMap extends ConcurrentHashMap<Integer, TicketTimelineInformations> {

    @Override
    public TicketTimelineInformations put(Integer key, TicketTimelineInformations value) {
      return performActionAndSendEventForEscalation(key,
                                                    () -> super.put(key,
                                                                    value));
    }

    @Override
    public TicketTimelineInformations remove(Object key) {
      // Keys must be Integer; any other type fails this cast.
      int ticketId = (Integer) key;
      return performActionAndSendEventForEscalation(ticketId, () -> super.remove(key));
    }

    @Override
    public boolean remove(Object key, Object value) {
      throw new UnsupportedOperationException();
    }
  }

}
