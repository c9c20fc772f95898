package com.inet.helpdesk.shared.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Internal action ids, flags, billing types and action groupings. Negative ids are system actions
 * and positive ids are standard actions; -4 has no constant.
 */
public interface Actions {

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_QUICK_TICKET_ANWENDEN = -33;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_AUTO_BEENDEN = -32;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_BETREFF_AENDERN = -31;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_SOLLZEIT_AENDERN = -30;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_TICKET_FELD_AENDERN = -29;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_KLASSIFIZIERUNG_AENDERN = -28;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_KENNUNG_AENDERN = -27;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_KATEGORIE_AENDERN = -26;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_TERMIN_ENTFERNEN = -25;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_VORLEGEN_TERMIN_ERREICHT = -24;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_EMAIL_INTERN = -23;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_EDIT_REASTEP_TEXT = -22;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ANLAGE_MANUELL_HINZUGEFUEGT = -21;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_WORKFLOW_START = -20;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_PROZESS_AENDERN = -19;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_PROZESS_AUFGABE_AENDERN = -18;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_DEADLINE_AENDERN = -17;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_STOPUHR = -16;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ITIL_AENDERN = -15;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_AUTO_EMAIL = -14;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ENTBUENDELN = -13;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_KOMMENTAR = -12;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_EMAIL_UNZUSTELLBAR = -11;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_BENUTZER_AENDERN = -10;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_EMAIL_EMPFANGEN = -9;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_WORKFLOW = -8;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_EMAIL_SENDEN = -7;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ANLAGE_LOESCHEN = -6;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_DEADLINE_MAHNEN = -5;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_WIEDERVORLEGEN = -3;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_REAKTIVIEREN = -2;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_BUENDELN = -1;

  /**
   * The normal edit internal action.<br>
   * A lookup for ActionDataSet. <br>
   * Parameter: @see Parameter#NAME <br>
   * Should an e-mail be send.<br>
   * Parameter: {@link Parameter#NAME}
   */
  public static final int AKTION_BEARBEITEN = 1;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_BEENDEN = 2;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_PRIORITAET_AENDERN = 3;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ANFRAGEN = 4;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_AUTORISIEREN = 5;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_ESKALIEREN = 6;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_LOESCHEN = 7;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_MANUELL_ESKALIEREN = 8;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_UEBERNEHMEN = 9;

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int AKTION_TERMIN_VEREINBAREN = 10;

  // Spezialflags
  // 0x01 : ticket darf nicht weiterbearbeitet werden
  // 0x02 : es muss ein Kommentar vor der Durchführung der Aktion eingegeben werden

  /** A lookup for ActionDataSet. @see InternalAction#getAction() */
  public static final int SPECIAL_FLAG_TEXTMANDATORY = 0x02;

  // Abrechnung

  /** type wherre only the hourly rate will be used as user rate */
  public static final int BILLING_TYP_HOURLY_RATE_ONLY = 0;

  /** type where only the lump sum will be used as user rate */
  public static final int BILLING_TYP_LUMP_SUM = 1;

  /** type where the hourly rate and the lump sum will be used (lump sum + rated by the effort) */
  public static final int BILLING_TYP_HOURLY_RATE_PLUS_LUMP_SUM = 3;

  /** the lump sum typ where the value will be taken from the action */
  public static final int LUMP_SUM_TYP_VALUE_FROM_ACTION = 0;

  /** the lump sum typ where the value will be taken from the first uservalue of an agent */
  public static final int LUMP_SUM_TYP_VALUE_FROM_USER_ONE = 1;

  /** the lump sum typ where the value will be taken from the second uservalue of an agent */
  public static final int LUMP_SUM_TYP_VALUE_FROM_USER_TWO = 2;

  /** the lump sum typ where the value will be taken from the third uservalue of an agent */
  public static final int LUMP_SUM_TYP_VALUE_FROM_USER_THREE = 3;

  /** index of the reastep parameter which contains the effort */
  public static final int PARAMETER_EFFORT = 1;

  /** index of the reastep parameter which contains the duedate */
  public static final int PARAMETER_DUEDATE = 2;

  /** The systemsteps the user is not allowed to delete on his own.<br>
   * The following steps are included in the array<br>
   * AKTION_PROZESS_AUFGABE_AENDERN<br>
   * AKTION_STOPUHR<br>
   * AKTION_ITIL_AENDERN<br>
   * AKTION_AUTO_EMAIL<br>
   * AKTION_ENTBUENDELN<br>
   * AKTION_BENUTZER_AENDERN<br>
   * AKTION_ANLAGE_LOESCHEN<br>
   * AKTION_DEADLINE_MAHNEN<br>
   * AKTION_BUENDELN<br>
   * AKTION_DEADLINE_AENDERN<br>
   * AKTION_PRIORITAET_AENDERN<br>
   * AKTION_AUTORISIEREN<br>
   * AKTION_ESKALIEREN<br>
   * AKTION_EDIT_REASTEP_TEXT<br>
   */
  public static final int[] SYSTEMSTEPS = new int[] {
      AKTION_PROZESS_AUFGABE_AENDERN,
      AKTION_STOPUHR,
      AKTION_ITIL_AENDERN,
      AKTION_AUTO_EMAIL,
      AKTION_ENTBUENDELN,
      AKTION_BENUTZER_AENDERN,
      AKTION_ANLAGE_LOESCHEN,
      AKTION_DEADLINE_MAHNEN,
      AKTION_BUENDELN,
      AKTION_DEADLINE_AENDERN,
      AKTION_PRIORITAET_AENDERN,
      AKTION_AUTORISIEREN,
      AKTION_ESKALIEREN,
      AKTION_EDIT_REASTEP_TEXT
  };

  /** An list of all ReaStepAction which cannot be moved from a slave to the master.<br>
   * This actions will not be moved at all.
   */
  public static final int[] SLAVE_NOT_MOVED_ACTIONS = { AKTION_DEADLINE_AENDERN, AKTION_KATEGORIE_AENDERN,
                                                        AKTION_KENNUNG_AENDERN, AKTION_KLASSIFIZIERUNG_AENDERN,
                                                        AKTION_TICKET_FELD_AENDERN,
                                                        AKTION_SOLLZEIT_AENDERN, AKTION_BETREFF_AENDERN,
                                                        AKTION_STOPUHR,
                                                        AKTION_ITIL_AENDERN, AKTION_AUTO_EMAIL,
                                                        AKTION_ENTBUENDELN, AKTION_EMAIL_UNZUSTELLBAR,
                                                        AKTION_BENUTZER_AENDERN,
                                                        AKTION_WORKFLOW,
                                                        AKTION_REAKTIVIEREN, AKTION_BUENDELN, AKTION_PRIORITAET_AENDERN,
                                                        AKTION_AUTORISIEREN, AKTION_ESKALIEREN, AKTION_LOESCHEN,
                                                        AKTION_MANUELL_ESKALIEREN };

  /** An list of all ReaStepAction which can only be displayed by the master ticket for the bundled ticket.<br>
   * So if the step would be visible for a bundle master the step needs to come from the master itself and
   * not the slaves. */
  public static final int[] NOT_VISIBLE_FOR_BUNDLE_ENDUSER = { AKTION_EDIT_REASTEP_TEXT,
                                                               AKTION_ANLAGE_MANUELL_HINZUGEFUEGT, AKTION_STOPUHR,
                                                               AKTION_AUTO_EMAIL, AKTION_KOMMENTAR,
                                                               AKTION_DEADLINE_MAHNEN,
                                                               AKTION_EMAIL_EMPFANGEN,
                                                               AKTION_ANLAGE_LOESCHEN };

  /**
   * Check if a action with the given id will be visible to a bundle enduser or not.
   *
   * @param actionID the id of the action.
   * @return true, if the action is not listed in {@link Actions#NOT_VISIBLE_FOR_BUNDLE_ENDUSER}
   * @see {@link AddOn#isVisibleForBundleEnduser(String)}
   */
  static boolean isVisibleForBundleEnduser( int actionID ) {
    // Membership is a linear scan of the array, which is fine for this small fixed list. An action
    // is visible whenever it is not listed.
    return Arrays.stream( NOT_VISIBLE_FOR_BUNDLE_ENDUSER ).anyMatch( id -> id == actionID ) == false;
  }

  /**
   * Check if some action id might be moved (added) to a master from a slave.
   *
   * @param actionID the id of the action which might be moved.
   * @return true, if the action is not listed in {@link Actions#SLAVE_NOT_MOVED_ACTIONS}
   * @see {@link AddOn#areMoveReaStepWithActionFromBundleSlaveToMaster(String)}
   */
  static boolean isMoveReaStepWithActionFromBundleSlaveToMaster( int actionID ) {
    // An action is moved from slave to master whenever it is not in SLAVE_NOT_MOVED_ACTIONS.
    // Adding a new system action there is needed to keep it on the slave.
    return Arrays.stream( SLAVE_NOT_MOVED_ACTIONS ).anyMatch( id -> id == actionID ) == false;
  }

  /**
   * Some ActionIDs, that actions cannot be restricted yet.
   */
  public static final List<Integer> ACTIONS_WHICH_CANNOT_BE_RESTRICTED_YET = Collections.unmodifiableList( Arrays.asList(
                                                                                                                          AKTION_BETREFF_AENDERN,
                                                                                                                          AKTION_SOLLZEIT_AENDERN,
                                                                                                                          AKTION_TICKET_FELD_AENDERN,
                                                                                                                          AKTION_KATEGORIE_AENDERN,
                                                                                                                          AKTION_KLASSIFIZIERUNG_AENDERN,
                                                                                                                          AKTION_KENNUNG_AENDERN,
                                                                                                                          AKTION_ITIL_AENDERN,
                                                                                                                          AKTION_BEARBEITEN,
                                                                                                                          AKTION_TERMIN_ENTFERNEN,
                                                                                                                          AKTION_BUENDELN,
                                                                                                                          AKTION_ENTBUENDELN ) );
}
