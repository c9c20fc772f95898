package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Provides the default values for new tickets.
 */
public interface DefaultValuesManager
{

  /**
   * Base priority for the default priority value retrieved by {@link #getPriorityDefault()}
   */
  public final static int STANDARD_PRIORITY = 0;

  /**
   * Medium priority for the default priority value retrieved by {@link #getPriorityDefault()}
   */
  public final static int LOCATION_PRIORITY = 1;

  /**
   * High priority for the default priority value retrieved by {@link #getPriorityDefault()}
   */
  public final static int USERGROUP_PRIORITY = 2;

  /**
   * Identifier field in the {@link UserField} class
   */
  public final static int IDENTIFIER_SETTINGS = 13;

  /**
   * @return the default priority ID depending on the settings in GUI
   */
  Integer getPriorityDefault();

  /**
   * @return true if there is any SLA setting and false otherwise
   */
  boolean hasSlaSettings();

  /**
   * @return sla setting id
   */
  Integer getSlaSettings();

  /**
   * @return identifier ({@link UserField} ) or null if it is not configured
   */
  public UserField<String> getFieldForIdentifierValue();

  /**
   * Returns the desired priorityID depending on user locations, user groups or fallback default value
   * Algorithm: 
   * 1. Check if the PRIORITY_LOCATIONS or PRIORITY_USERGROUPS setting has a priorityID for the given user 
   * 2. Return the first ID that was found in PRIORITY_LOCATIONS, if PRIORITY_LOCATIONS is active (in case of multiple 
   *    location, the first founded is returned)
   * 3. Return the first ID that was found in PRIORITY_USERGROUPS, if PRIORITY_USERGROUPS is active (in case of multiple 
   *    location, the first founded is returned)
   * 4. If PRIORITY_LOCATIONS and PRIORITY_USERGROUPS are both not active or neither an entry above the user's locations 
   *    nor an entry above the users group's could be found return the default priority ID
   * 5. Return the first not-deleted priority ID
   * 
   * @param userAccount to get user locations and groups from
   * @return priorityID
   */
  Integer getDefaultPriorityID( UserAccount userAccount );

}
