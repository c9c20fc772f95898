package com.inet.helpdesk.ticketmanager.dao;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.ticketmanager.internal.util.PerformanceCheck;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Cache layer for the TicketReadDAO.
 * <p>
 * The TicketVOs are lazily loaded. If you then also need the ReaStepVOs this
 * will result in n + 1 queries.
 */
public class TicketReadDAOWithCache implements TicketReadDAO, TicketReadDAOCacheCleaner {

  private final TicketReadDAO readDAO;

  private final MemoryStoreMap<Integer, TicketVOSingle> ticketCache;

  private final MemoryStoreMap<Integer, List<Integer>> reaStepIdCache;
  private final MemoryStoreMap<Integer, ReaStepVO> reaStepCache;
  private final MemoryStoreMap<Integer, ReaStepTextVO> reaStepTextCache;

  private final MemoryStoreMap<Integer, List<Integer>> ticketsInBundleCache;

  private static final String KEY_TICKET = "TM_ticket";
  private static final String KEY_REA_LIST = "TM_rea_list";
  private static final String KEY_REASTEP = "TM_reastep";
  private static final String KEY_REA_TEXT = "TM_rea_text";
  private static final String KEY_BUNDLE_LIST = "TM_bundle_list";

  /**
   * this is the only allowed way to construct a TicketReadDAOWithCache
   *
   * @param readDAO The {@link TicketReadDAO} object which should get cached.
   */
  public TicketReadDAOWithCache(TicketReadDAO readDAO) {
    if (readDAO == null) {
      throw new IllegalArgumentException("readDAO must not be null");
    }
    // Wrapping a cache in another cache is refused, so each cache layer exists only once.
    if (readDAO instanceof TicketReadDAOWithCache) {
      throw new IllegalArgumentException("duplicate readDAO cache");
    }

    this.readDAO = readDAO;

    // 15 * 60 = 900. Tickets use 4 * 900 = 3600, and all other caches use 900, in the unit
    // MemoryStoreMap.setTimeout expects.
    int timeout = 15 * 60;

    ticketCache = new MemoryStoreMap<>();
    ticketCache.setTimeout(4 * timeout, true);

    reaStepIdCache = new MemoryStoreMap<>();
    reaStepIdCache.setTimeout(timeout, true);

    reaStepCache = new MemoryStoreMap<>();
    reaStepCache.setTimeout(timeout, true);

    reaStepTextCache = new MemoryStoreMap<>();
    reaStepTextCache.setTimeout(timeout, true);

    ticketsInBundleCache = new MemoryStoreMap<>();
    ticketsInBundleCache.setTimeout(timeout, true);
  }

  /**
   * This method returns an instance of the {@link TicketReadDAO}
   * without any caching.
   *
   * @return The instance of the {@link TicketReadDAO}
   * without any caching.
   */
  public TicketReadDAO getInstanceWithoutCache() {
    return readDAO;
  }

  @Override
  public List<ReaStepEmailAddresses> getAllReaStepEmailAddresses(int ticketID) {
    return readDAO.getAllReaStepEmailAddresses(ticketID);
  }

  @Override
  public List<TicketEmailSenderInformation> getSenderInformationForTicket(int ticketID)
          throws ServerDataException {
    return readDAO.getSenderInformationForTicket(ticketID);
  }

  @Override
  public List<TicketVOSingle> getTicketsInBundle(int bundleID, boolean includeMasterTicket) {

    // Calling getTicketsInBundle() is rather expensive. Therefore, we clip away
    // the master ticket afterwards if needed. This way we only run queries once
    // per bundle ID plus once per ticket ID in that bundle.

    // try the cache mechanism (both the bundle-list and its tickets)
    List<TicketVOSingle> tickets = getCachedTicketsInBundle(bundleID);
    if (tickets == null) {

      List<Integer> ticketIDs;
      // The lock shares its key with clearListOfTicketsInBundle(). A clear for this bundle cannot
      // run between the load and the put.
      try (ServerLock lock = ThreadUtils.getLock(KEY_BUNDLE_LIST + bundleID)) {
        // This always loads with the master ticket included, so that one cached ID list serves
        // both values of includeMasterTicket.
        tickets = readDAO.getTicketsInBundle(bundleID, true);

        ticketIDs = Collections.unmodifiableList(tickets.stream()
                .map(TicketVO::getID)
                .collect(Collectors.toList()));

        ticketsInBundleCache.put(bundleID, ticketIDs);
      }

      // Cache the tickets. The original function returns TicketVOSingles, so to
      // make use of other cache mechanisms of that data required below, we
      // should directly use the same type here.
      tickets.clear();
      // Tickets are re-read through getTicket() so that each one lands in ticketCache.
      // getCachedTicketsInBundle() needs every ticket there as well as the ID list, or it returns
      // null again.
      for (int ticketID : ticketIDs) {
        tickets.add(getTicket(ticketID));
      }
    }

    // we cache the master ticket, but may or may not need to return it
    if (!includeMasterTicket && !tickets.isEmpty()) {
      // This relies on the master ticket being first in the list loaded with includeMasterTicket =
      // true. An empty bundle is returned as is. The sublist is a view of the cached-or-built
      // list, not a copy.
      return tickets.subList(1, tickets.size());
    }
    return tickets;
  }

  @Override
  public List<Integer> getTicketIDsForBundleID(int bundleID) {
    return readDAO.getTicketIDsForBundleID(bundleID);
  }

  @Override
  public TicketVOSingle getTicket(int ticketID) {

    // measure and report slow ticket loading
    PerformanceCheck.GETTICKETS.set(new PerformanceCheck());
    try {
      // The lock key is KEY_TICKET plus the ID, the same key that clearTicket() uses.
      return getFromCacheOrLoad(ticketID, KEY_TICKET, ticketCache, (id) -> readDAO.getTicket(id));
    } finally {
      PerformanceCheck.GETTICKETS.get().printIfTookLongerThan(1000L,
              "GetTicket: #" + ticketID);
    }
  }

  @Override
  public List<ReaStepVO> getReaStepsForTicket(int ticketId) {

    // The cached list is only used when the step ID list and every single step are present. One
    // missing step means the whole list is rebuilt below.
    List<ReaStepVO> steps = getCachedReaStepsForTicket(ticketId);
    if (steps == null) {

      // if there ain't a list of IDs, there will be no list of steps -> throw
      // away whatever we have and find out both from the readDAO
      List<Integer> stepIDs = getReaStepIDsForTicket(ticketId);

      steps = new ArrayList<>(stepIDs.size());
      for (Integer stepID : stepIDs) {
        ReaStepVO reaStep = getReaStep(stepID);
        // If a listed ID has no step, it is logged and skipped, so the result can be shorter than
        // the ID list.
        if (reaStep == null) {
          HDLogger.error(new Exception("ReaStep " + stepID + " does not exist "
                  + "for ticket " + ticketId));
          continue; // better be safe than sorry
        }
        steps.add(reaStep);
      }
    }

    return steps;
  }

  @Override
  public List<Integer> getReaStepIDsForTicket(int ticketId) {
    // We do not really need a different but even more well ensured DCL here,
    // because the sub queries are validated through locks anyways.
    // However, we do need to prevent requests asking for the same list of
    // steps, as the duplicate queries take more and more time per step.
    // If having to wait happens to be a bottleneck, we should not use locks in
    // the above and the below method but improve this one solely instead.
    List<Integer> stepIDs = reaStepIdCache.get(ticketId);
    if (stepIDs == null) {
      try (ServerLock lock = ThreadUtils.getLock(KEY_REA_LIST + ticketId)) {
        // Second check under the lock. A thread that waited while another loaded the same ticket's
        // ID list reuses that result instead of querying again.
        stepIDs = reaStepIdCache.get(ticketId);
        if (stepIDs != null) {
          return stepIDs;
        }
        stepIDs = readDAO.getReaStepIDsForTicket(ticketId);
        reaStepIdCache.put(ticketId, stepIDs);
      }
      return stepIDs;
    }
    return stepIDs;
  }

  @Override
  public int getReaStepCountForTicket(int ticketId) {
    // The count comes from the cache only if all steps are cached. Otherwise one count query is
    // made rather than loading every step.
    List<ReaStepVO> steps = getCachedReaStepsForTicket(ticketId);
    if (steps == null) {
      return readDAO.getReaStepCountForTicket(ticketId);
    }

    return steps.size();
  }

  @Override
  public Map<Integer, ReaStepTextVO> getReaStepTextsForTicket(int ticketId) {
    // The first part of this is basically a cached getReaStepsForTicket().
    // That however would call getReaStep(), at which point we would have to
    // get the corresponding text nonetheless. Thus we generally have to query
    // every text individually.
    Map<Integer, ReaStepTextVO> texts = getCachedReaStepTextsForTicket(ticketId);
    if (texts == null) {
      // Only one thread at a time may collect the set of per-step locks below. Two threads taking
      // overlapping sets of locks one by one, in different orders, could each hold a lock the
      // other waits for. The string literal is a compile-time constant, so every caller
      // synchronizes on the same monitor.
      synchronized ("AuchHierdarfNurEinThreadReinSonstDeadLockM\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6glich") {
        // This takes one lock per step ID of the ticket, with the same keys as clearReaStepText().
        // Texts cannot be cleared while the bulk result is being put into the cache.
        List<ServerLock> allServerLocks = getAllServerLocks(KEY_REA_TEXT, getReaStepIDsForTicket(ticketId));
        try {
          texts = readDAO.getReaStepTextsForTicket(ticketId);
          // Every returned text is cached under its step ID, so later getReaStepText() calls hit
          // the cache.
          texts.entrySet().forEach(e -> reaStepTextCache.put(e.getKey(), e.getValue()));
        } finally {
          allServerLocks.forEach(ServerLock::close);
        }
      }
    }
    return texts;
  }

  @Override
  public List<ReaStepTextVO> getReaStepTexts(List<Integer> reaStepIDs) {
    List<ReaStepTextVO> result = new ArrayList<>();

    for (Integer i : reaStepIDs) {
      ReaStepTextVO reaStepTextVO = reaStepTextCache.get(i);

      // A single cache miss drops the partial result, and the whole ID list is fetched from
      // readDAO instead.
      if (reaStepTextVO == null) {
        return readDAO.getReaStepTexts(reaStepIDs);
      }

      result.add(reaStepTextVO);
    }

    return result;
  }

  @Override
  public ReaStepTextVO getReaStepText(int reaStepId) {
    return getFromCacheOrLoad(reaStepId, KEY_REA_TEXT, reaStepTextCache, (id) -> readDAO.getReaStepText(id));
  }

  @Override
  public List<TicketVOSingle> getTickets(Collection<Integer> ticketIds) {
    if (ticketIds == null) {
      throw new IllegalArgumentException("list of ticket IDs must not be null");
    }
    // This is checked up front because cache lookups and the result map are keyed by these
    // Integers.
    if (ticketIds.contains(null)) {
      throw new IllegalArgumentException("list of ticket IDs must not contain null");
    }

    PerformanceCheck.GETTICKETS.set(new PerformanceCheck());
    Map<Integer, TicketVOSingle> map = new HashMap<>();
    List<Integer> toLoad = new ArrayList<>();

    for (Integer id : ticketIds) {
      // The first pass splits the IDs into cache hits and IDs that still need loading. Only the
      // misses go to readDAO in one bulk call.
      TicketVOSingle ticket = ticketCache.get(id);

      if (ticket != null) {
        map.put(id, ticket);
      } else {
        toLoad.add(id);
      }
    }

    PerformanceCheck.GETTICKETS.get().finishPhase("TicketCacheCheck");

    if (!toLoad.isEmpty()) {
      // one lock per ticket, so that cleaning single items stays safe
      // Safer but slower
      synchronized ("nurEinerDarfHierReinSonstDeadLockMöglich") {
        List<ServerLock> allLocks = getAllServerLocks(KEY_TICKET, toLoad);
        try {
          List<TicketVOSingle> loadedTickets = readDAO.getTickets(toLoad);
          for (TicketVOSingle ticket : loadedTickets) {
            map.put(ticket.getID(), ticket);
            ticketCache.put(ticket.getID(), ticket);
          }
        } finally {
          allLocks.forEach(ServerLock::close);
        }
      }
    }

    PerformanceCheck.GETTICKETS.get().finishPhase("LoadAndPut");
    // read out ticket list in the order of the given ID ordering.
    // this is done by using the Map, from which the loaded and cached tickets are added below
    List<TicketVOSingle> result = new ArrayList<>();
    // The result follows the order of ticketIds. IDs that readDAO did not return are left out. A
    // duplicate ID yields the same ticket twice.
    for (Integer id : ticketIds) {
      TicketVOSingle ticket = map.get(id);
      if (ticket != null) {
        result.add(ticket);
      }
    }

    // The allowed time grows with the request size. For example, 5 IDs allow 5000 ms before the
    // timing is printed.
    PerformanceCheck.GETTICKETS.get().printIfTookLongerThan(1000 * ticketIds.size(), "GetTickets:" + ticketIds.size());

    return result;
  }

  /**
   * The locks are acquired in list order, and the caller must close all of them. Both callers do
   * this inside a global synchronized block.
   */
  private List<ServerLock> getAllServerLocks(String key, List<Integer> toLoad) {
    return toLoad.stream()
            .map(id -> ThreadUtils.getLock(key + id))
            .collect(Collectors.toList());
  }

  @Override
  public Iterator<Integer> getTicketIdIterator() {
    return readDAO.getTicketIdIterator();
  }

  @Override
  public Iterator<SlaveInfo> getSlaveInfoIterator() {
    return readDAO.getSlaveInfoIterator();
  }

  @Override
  public ReaStepVO getReaStep(int reaId) {
    return getFromCacheOrLoad(reaId, KEY_REASTEP, reaStepCache, id -> readDAO.getReaStep(id));
  }

  @Override
  public List<Integer> findTicketBundlesInRangeOfTicketIDs(int fromID, int toID) {
    return readDAO.findTicketBundlesInRangeOfTicketIDs(fromID, toID);
  }

  @Override
  public List<Integer> findTicketBundlesByDate(long lastModified) {
    return readDAO.findTicketBundlesByDate(lastModified);
  }

  @Override
  public List<Integer> findTicketBundlesMarkedAsDeleted() {
    return readDAO.findTicketBundlesMarkedAsDeleted();
  }

  @Override
  public List<Integer> getITILSlaves(int masterTicketID) {
    return readDAO.getITILSlaves(masterTicketID);
  }

  @Override
  public TicketReadDAOImpl.TicketsInResource listTicketsInResource(int resourceID) {
    return readDAO.listTicketsInResource(resourceID);
  }

  @Override
  public List<Integer> listTicketsWithReferencesToUser(int userID) {
    return readDAO.listTicketsWithReferencesToUser(userID);
  }

  @Override
  public List<Integer> listAutoFinishableTickets(long currentTimeMillis, int requiredIdleDays) {
    return readDAO.listAutoFinishableTickets(currentTimeMillis, requiredIdleDays);
  }

  /**
   * Returns a list of tickets in the specified bundle, but only if all of the
   * tickets are currently available in the cache. To generate this list, the
   * cache is used to determine which ticket IDs are associated with this
   * bundle. Different tickets from the same bundle can be read from the cache.
   *
   * @param bundleID The bundle ID.
   * @return A list of all tickets in the bundle, or {@code null} if any of the
   * bundle or ticket info does not yet exist in the cache.
   */
  private List<TicketVOSingle> getCachedTicketsInBundle(int bundleID) {
    List<Integer> ticketIDs = ticketsInBundleCache.get(bundleID);
    if (ticketIDs == null) {
      return null;
    }

    List<TicketVOSingle> cachedTickets = new ArrayList<>();
    for (Integer id : ticketIDs) {
      TicketVOSingle ticket = ticketCache.get(id);
      if (ticket == null) {
        return null;
      }
      cachedTickets.add(ticket);
    }
    return cachedTickets;
  }

  /**
   * Returns a list of ReaSteps for the specified ticket, but only if all of the
   * steps are available in the cache. To generate this list, the cache is used
   * to determine which step IDs are associated with this ticket. The step
   * details are stored one by one for each step ID within the cache.
   *
   * @param ticketID The ticket ID.
   * @return A list of all reaSteps for the ticket, or {@code null} if any of
   * the step info does not yet exist in the cache.
   */
  private List<ReaStepVO> getCachedReaStepsForTicket(int ticketID) {
    List<Integer> stepIDs = reaStepIdCache.get(ticketID);
    if (stepIDs == null) {
      return null;
    }

    List<ReaStepVO> cachedSteps = new ArrayList<>();
    for (Integer id : stepIDs) {
      ReaStepVO step = reaStepCache.get(id);
      if (step == null) {
        return null;
      }
      cachedSteps.add(step);
    }
    return cachedSteps;
  }

  /**
   * Returns a Map of ReaStepTexts for the specified ticket, but only if all of
   * the steps are available in the cache. To generate this map, the cache is
   * used to determine which step IDs are associated with this ticket. The step
   * details are stored one by one for each step ID within the cache.
   *
   * @param ticketID The ticket ID.
   * @return A map of all reaSteps integer-wise for the ticket, or {@code null}
   * if any of the step info does not yet exist in the cache.
   */
  private Map<Integer, ReaStepTextVO> getCachedReaStepTextsForTicket(int ticketID) {
    List<Integer> stepIDs = reaStepIdCache.get(ticketID);

    if (stepIDs == null) {
      return null;
    }

    Map<Integer, ReaStepTextVO> cachedTexts = new HashMap<>();
    for (Integer id : stepIDs) {
      ReaStepTextVO text = reaStepTextCache.get(id);
      if (text == null) {
        return null;
      }
      cachedTexts.put(id, text);
    }
    return cachedTexts;
  }

  /**
   * This convenience method perform the double checked locking on the cache. It
   * is widely used to lazily load elements.
   *
   * @param <T> The type of the cached element.
   * @param entryID The id of the cached element.
   * @param cacheMonitorKey A string starting with TM_ and informs the server
   * lock
   * @param cache The cache to put new alements into
   * @param loader The loading code. This method is called when the element is
   * not yet in the cache. If the returned object is not {@code null}, it is
   * automatically inserted into the cache.
   * @return The (found or freshly loaded) cache element.
   */
  private <T> T getFromCacheOrLoad(int entryID, String cacheMonitorKey, MemoryStoreMap<Integer, T> cache,
          Function<Integer, T> loader) {
    T entry = cache.get(entryID);
    if (entry != null) {
      return entry;
    }

    // Double-checked locking. The first read at the top needs no lock. After taking the per-entry
    // lock the cache is read again, because another thread may have loaded the entry while this
    // one waited. Only one loader call per key runs at a time.
    try (ServerLock lock = ThreadUtils.getLock(cacheMonitorKey + entryID)) {
      entry = cache.get(entryID);
      if (entry != null) {
        return entry;
      }

      entry = loader.apply(entryID);
      // A null result is returned but never cached, so a missing entry is queried again on every
      // call.
      if (entry != null) {
        cache.put(entryID, entry);
      }
    }
    return entry;
  }

  @Override
  public void clearTicket(int ticketID) {
    // Removal happens under the same key used for loading. A removal cannot land between another
    // thread's second cache check and its put.
    try (ServerLock lock = ThreadUtils.getLock(KEY_TICKET + ticketID)) {
      ticketCache.remove(ticketID);
    }
  }

  @Override
  public void clearListOfReaSteps(int ticketID) {
    try (ServerLock lock = ThreadUtils.getLock(KEY_REA_LIST + ticketID)) {
      reaStepIdCache.remove(ticketID);
    }
  }

  @Override
  public void clearReaStep(int reaStepID) {
    try (ServerLock lock = ThreadUtils.getLock(KEY_REASTEP + reaStepID)) {
      reaStepCache.remove(reaStepID);
    }
  }

  @Override
  public void clearReaStepText(int reaStepID) {
    try (ServerLock lock = ThreadUtils.getLock(KEY_REA_TEXT + reaStepID)) {
      reaStepTextCache.remove(reaStepID);
    }
  }

  @Override
  public void clearListOfTicketsInBundle(int bundleID) {
    // This removes only the ID list. The tickets stay cached under their own IDs until
    // clearTicket() or the timeout.
    try (ServerLock lock = ThreadUtils.getLock(KEY_BUNDLE_LIST + bundleID)) {
      ticketsInBundleCache.remove(bundleID);
    }
  }
}
