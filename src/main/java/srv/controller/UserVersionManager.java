/*
 * Keeps, for each account GUID, a user version and an order version, each taken from one shared
 * counter that only rises, so callers can ask which users or groups changed since a version they
 * have already seen. Increments and removals take the write lock, and all reads of the map and
 * counters take the read lock. An account with no entry reads as the defaults, user version 1 and
 * order version 0. getChangedUsers compares stored user versions with a session's checked version,
 * and getUserGroupChangesVersion reports the highest order version among a group's members.
 */
package srv.controller;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class UserVersionManager {

  /**
   * Mutable pair stored per account in versionMap; its setters are package-private, and
   * getVersions hands out a fresh copy, so a caller cannot change a stored entry through a
   * returned object.
   */
  public static class Versions {
    private int userVersion;
    private int orderVersion;

    public Versions(int userVersion, int orderVersion) {
      this.userVersion = userVersion;
      this.orderVersion = orderVersion;
    }

    void setUserVersion(int userVersion) {
      this.userVersion = userVersion;
    }

    void setOrderVersion(int orderVersion) {
      this.orderVersion = orderVersion;
    }

    public int getUserVersion() {
      return userVersion;
    }

    public int getOrderVersion() {
      return orderVersion;
    }
  }

  private final static UserVersionManager INSTANCE = new UserVersionManager();

  /**
   * The user counter also starts at this default, so the first incUserVersion stamps 2, which is
   * above every account that was never changed.
   */
  private final static int DEFAULT_USER_VERSION = 1;
  private final static int DEFAULT_ORDER_VERSION = 0;

  /**
   * One lock guards versionMap and both counters together, so a stamp and its counter step are
   * never seen apart.
   */
  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final Map<GUID, Versions> versionMap = new HashMap<>();

  private int currentUserVersion = DEFAULT_USER_VERSION;
  private int currentOrderVersion = DEFAULT_ORDER_VERSION;

  UserVersionManager() {
  }

  public static UserVersionManager getInstance() {
    return INSTANCE;
  }


  public int getCurrentUserVersion() {
    try {
      readWriteLock.readLock().lock();
      return currentUserVersion;
    }
    finally {
      readWriteLock.readLock().unlock();
    }
  }


  /**
   * Returns a new object in both cases: defaults when the account is unknown, otherwise a copy of
   * the stored pair.
   */
  public Versions getVersions(GUID userId) {
    try {
      readWriteLock.readLock().lock();
      Versions ver = versionMap.get(userId);
      if (ver == null) {
        return new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
      }
      return new Versions(ver.getUserVersion(), ver.getOrderVersion());
    }
    finally {
      readWriteLock.readLock().unlock();
    }
  }


  /**
   * Creates the entry with defaults on first use, then stamps it with the next counter value; with
   * the counter at 5 the account gets user version 6, and its order version stays as it was.
   */
  public void incUserVersion(GUID accountID) {
    try {
      readWriteLock.writeLock().lock();
      Versions ver = versionMap.get(accountID);
      if (ver == null) {
        ver = new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
        versionMap.put(accountID, ver);
      }
      ver.setUserVersion(++currentUserVersion);
    }
    finally {
      readWriteLock.writeLock().unlock();
    }
  }


  public void incOrderVersion(GUID accountID) {
    try {
      readWriteLock.writeLock().lock();
      Versions ver = versionMap.get(accountID);
      if (ver == null) {
        ver = new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
        versionMap.put(accountID, ver);
      }
      // The order version comes from one shared order counter, so every increment gives a value
      // above all earlier ones and a group's maximum always moves.
      ver.setOrderVersion(++currentOrderVersion);
    }
    finally {
      readWriteLock.writeLock().unlock();
    }
  }


  /**
   * Afterwards the account reads as the defaults again and no longer appears in getChangedUsers.
   */
  public void removeVersions(GUID accountID) {
    try {
      readWriteLock.writeLock().lock();
      versionMap.remove(accountID);
    }
    finally {
      readWriteLock.writeLock().unlock();
    }
  }


  /**
   * Returns the numeric user IDs, comma-separated in map iteration order, of accounts whose user
   * version is above the session's checked version; checked version 5 with entries at 4, 6 and 7
   * lists the last two. A null session, a version below 1, a version equal to the current counter,
   * or no match gives an empty string.
   */
  public String getChangedUsers(UserSession session) {
    if (session == null) {
      return "";
    }
    try {
      readWriteLock.readLock().lock();

      int version = session.getCheckedVersion();
      if (version < 1 || version == currentUserVersion) {
        return "";
      }

      // Created on the first match only, so commas go between IDs and no match leaves it null.
      StringBuffer buf = null;
      for (Map.Entry<GUID, Versions> entry : versionMap.entrySet()) {
        if (entry.getValue().getUserVersion() > version) {
          int userID = HDUsersAndGroups.getUserID(entry.getKey());
          if (buf == null) {
            buf = new StringBuffer().append(userID);
          } else {
            buf.append(',').append(userID);
          }
        }
      }
      return buf == null ? "" : buf.toString();

    } finally {
      readWriteLock.readLock().unlock();
    }
  }


  /**
   * Searches the user manager for accounts whose groupid equals any given ID, outside the lock,
   * then takes the highest order version among them under the read lock; no members gives -1, and
   * members that were never incremented give 0.
   */
  public String getUserGroupChangesVersion(int[] groups) {
    final OrSearchExpression orExpression = new OrSearchExpression();
    Arrays.stream(groups).forEach(id -> orExpression.add(new SearchCondition("groupid", SearchCondition.SearchTermOperator.Equals, id)));
    SearchResult<GUID> result = UserManager.getInstance().search("", Arrays.asList(new SearchExpression[] { orExpression }), Collections.emptyList(), Integer.MAX_VALUE, null);
    List<GUID> accountIDs = result.getEntries().stream().map(SearchResultEntry::getId).collect(Collectors.toList());

    try {
      readWriteLock.readLock().lock();

      int maxVersion = -1;
      for (GUID accID : accountIDs) {

        if (maxVersion == -1) { // Only pick default order version if there's at least 1 user
          maxVersion = DEFAULT_ORDER_VERSION;
        }

        Versions ver = versionMap.get(accID);
        int orderVer = ver == null ? DEFAULT_ORDER_VERSION : ver.getOrderVersion();
        maxVersion = Math.max(maxVersion, orderVer);
      }

      return String.valueOf(maxVersion);
    }
    finally {
      readWriteLock.readLock().unlock();
    }
  }

}
