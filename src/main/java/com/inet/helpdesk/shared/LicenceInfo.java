package com.inet.helpdesk.shared;

import com.inet.helpdesk.shared.communication.UpdateCommandConstants;

import java.util.Properties;

/**
 * Process-wide holder of the licence figures last received from the server; all counts stay 0
 * until the first update carries MaxUsers.
 */
public class LicenceInfo {

  public static final String MAX_USERS   = "MaxUsers";

  public static final String MAX_NAMED_USERS = "NamedUsersLicence";

  public static final String NAMED_USERS_COUNT = "NamedUsersCount";

  public static final String USERS_COUNT   = "CountOfUsers";

  private static LicenceInfo instance;

  private String version;

  private int usersLicence = 0;

  private int usersCount = 0;

  private int namedUsersLicence = 0;

  private int namedUsersCount = 0;

  private Properties currentSettings;

  private LicenceInfo() {
    super();
  }

  /**
   * Lazy creation without synchronization, so two threads calling this at the same time for the
   * first time can each build their own instance.
   */
  public static LicenceInfo getInstance() {
    if (instance == null) {
      instance = new LicenceInfo();
    }
    return instance;
  }

  public void requestLicenceInformations(Properties props) {
    // Sends the licence data version known so far, which is null before the first update;
    // Properties.put throws a NullPointerException for a null value.
    props.put(UpdateCommandConstants.LICENCE_DATA_VERSION, this.version);
  }

  public void updateLicenceInformations(Properties props) {
    // MaxUsers decides whether the whole set is taken over. When it is present, the other three
    // counts must also be present as integers, or parseInt throws and the fields assigned before
    // it stay changed.
    if (props.getProperty(MAX_USERS) != null) {
      this.usersLicence = Integer.parseInt(props.getProperty(MAX_USERS));
      this.namedUsersLicence = Integer.parseInt(props.getProperty(MAX_NAMED_USERS));
      this.namedUsersCount = Integer.parseInt(props.getProperty(NAMED_USERS_COUNT));
      this.usersCount = Integer.parseInt(props.getProperty(USERS_COUNT));
      this.version = props.getProperty(UpdateCommandConstants.LICENCE_DATA_VERSION);
      // The same Properties object is kept, not a copy, so later changes to it by the caller show
      // up here.
      this.currentSettings = props;
    }
  }

  public void setLicenceInformations(Properties props) {
    // Throws a NullPointerException if no update with MaxUsers has arrived yet, because
    // currentSettings is still null.
    props.putAll(this.currentSettings);
  }

  public String getVersion() {
    return this.version;
  }

  public String getI18nProblemKey() {
    return this.isNamedUserLicence() ? "msgLizenzNamed" : "msgLizenzUser";
  }

  public boolean gotLicenceProblem() {

    // A user licence of -1 means unlimited, so only a count above a real limit counts as a
    // problem. The named-user check applies only when the named limit is positive, for example 12
    // named users against a limit of 10.
    return (this.usersCount > this.usersLicence && this.usersLicence != -1)
        || (this.isNamedUserLicence() && namedUsersCount > namedUsersLicence);
  }

  public boolean isNamedUserLicence() {
    // A named-user limit of 0 or less means the licence counts concurrent users instead.
    return namedUsersLicence > 0;
  }

  public boolean isLicenceValid() {
    // Only 0 means invalid, so -1 (unlimited) counts as valid.
    return usersLicence != 0;
  }

  public boolean newUserPossible() {
    // For example, a limit of 5 with 5 users returns false, while -1 always returns true.
    return usersLicence > usersCount || usersLicence == -1;
  }

  /**
   * Returns the maximum number of named users for the licence if this is a named users licence.
   *
   * @return The maximum number of named users for the licence if this is a named users licence, otherwise 0
   */
  public int getNamedUserLicenceCount() {
    return this.namedUsersLicence;
  }

  /**
   * Returns the number of actual named users.
   *
   * @return The number of actual named users
   */
  public int getNamedUserCount() {
    return this.namedUsersCount;
  }

  /**
   * Returns the maximum number of users allowed by the licence.
   *
   * @return The maximum number of users allowed
   */
  public int getLicenceCount() {
    if (isNamedUserLicence()) {
      return getNamedUserLicenceCount();
    } else {
      return this.usersLicence;
    }
  }

  /**
   * Returns the number of used licences.
   *
   * @return used licences
   */
  public int getUsedLicences() {
    if (isNamedUserLicence()) {
      return getNamedUserCount();
    } else {
      return this.usersCount;
    }
  }
}
