package com.inet.helpdesk.shared.communication;

/**
 * Keys and indexes shared by client and server for update polling through checkUpdateState.
 * Several keys require KEY_HD_SESSION to be set to a ClientSession in the same command set.
 */
public interface UpdateCommandConstants {

  /** The userid (Integer) */
  public static final String KEY_USER_ID = "UsrID";

  /** A Object with the Clientsession as WeakReference */
  public static final String KEY_HD_SESSION = "hdsession";

  /** A ArrayList<TicketDataSet>. The value of KEY_HD_SESSION must be a ClientSession */
  public static final String KEY_ANFRAGEN_LISTE = "DIALOG2";

  /** A ArrayList<NewUserGroupTicketsData>. The value of KEY_HD_SESSION must be a ClientSession */
  public static final String KEY_BENUTZERGR_ANFRAGEN_LISTE = "DIALOG10";

  /** An ArrayList<TicketDataSet>. The value of KEY_HD_SESSION must be a ClientSession */
  public static final String KEY_EINGABE_AUTORISIERUNG = "DIALOG100";

  /** A ArrayList<OpenTicketData>. The value of KEY_HD_SESSION must be a ClientSession */
  public static final String KEY_AUFTRAGSBEARBEITUNG = "DIALOG101";

  /** A ArrayList<TicketDataSet>. The value of KEY_HD_SESSION must be a ClientSession */
  public static final String KEY_AUFTRAGS_LISTE = "DIALOG103";

  /**
   * Parameter for a ALG_EINSTELLUNGEN value change.
   * The TP_GLOBAL_EINSTELLUNG parameter: <br>
   * - ArrayList, the first object is the ServerSettingsDataSet, the second the ClientSettingsDataSet <br>
   * - ServerSettingsDataSet, a new server setting <br>
   * - Integer, to delete the row <br>
   */
  public static final String KEY_ALG_EINSTELLUNGEN = "ALG_EINSTELLUNGEN";

  /** Parameter for a systray msg dialog. ArrayList<SharedSystrayMsgDataSet> */
  public static final String KEY_SYSTRAY = "systrayMsgs";

  /** Parameter for a modified user data set. AllUsersCacheDataSet */
  public static final String KEY_MODIFIED_USERS = "MODIFIED_USERS";

  /** Parameter not used by the inetsupport server code. */
  public static final String KEY_LOST_CONNECTION = "LostConnection";

  /**
   * Parameter for the priority of the ticket.
   * The command value must be a DevicePriorityDataSet.
   */
  public static final String KEY_PRIO_OPTIONAL = "opt_PriID";

  /**
   * Parameter for the new priority dialog.
   * The command value must be a DevicePriorityDataSet.
   */
  public static final String KEY_PRIO_SELECTION = "opt_PrioSelection";

  /** If set (Integer), the location of the ticket will switch to the value
   * of this parameter (Integer). */
  public static final String KEY_LOCATION_STANDARD = "opt_GebID";

  /** Thread pool parameter, which will update all AssettDataSet in the client cache. The value must be null! */
  public static final String TP_DEVICESCHANGED = "deviceschanged";

  /** The licence data version of the helpdesk, the servers version must be higher than the value of this parameter.
   * The value of this parameter must be set to the servers version if the parameter is null. The servers value will
   * be returned as parameter. The same client version mechanism than the TIMELINE_META_DATA_VERSION is used.
   * Normally only the KEY_HD_SESSION needs to be set as a sub parameter. The KEY_HD_SESSION must return the value of
   * this parameter to the client.
   */
  public static final String LICENCE_DATA_VERSION = "licencedata";

  /** Meta data version
   * Normally only the KEY_HD_SESSION needs to be set as a sub parameter. The KEY_HD_SESSION must return the value of
   * this parameter to the client.
   */
  public static final String TIMELINE_META_DATA_VERSION = "timeline";

  /**
   * The widgetconfiguration of the helpdesk.<br>
   * The Value of this parameter must be set to the servers version if the parameter is null. The servers value will
   * be returned as parameter. So the user will admit this version.
   */
  public static final String TREE_CONFIGURATION = "clienttreeconfig";

  /**
   * Command key for timeline escalation values; its payload format is not described here.
   */
  public static final String TIMELINE_ESCALATION_STATES = "EskalationWerte";

  /** Index of the ticket ID parameter for the update plugin callbacks of the helpdesk.
   * {@link UpdateMetaDataPlugin#getUpdateTexts(Properties)}
   * {@link UpdateMetaDataPlugin#getUsers(Properties, java.util.HashSet)}
   */
  public static final int META_UPDATE_PARAMETER_TICKETID = 2;

  /** Index of the user ID parameter for the update plugin callbacks of the helpdesk.
   * {@link UpdateMetaDataPlugin#getUpdateTexts(Properties)}
   * {@link UpdateMetaDataPlugin#getUsers(Properties, java.util.HashSet)}
   */
  public static final int META_UPDATE_PARAMETER_USERID = 3;

  /** Index of the boolean, whether texts should be send.
   * Whether the texts (20480) should be send or not is indicated by this parameter.
   * If the helpdesk callbacks should get texts with {@link UpdateMetaDataPlugin#getUpdateTexts(Properties)}, set this parameter to true.
   * {@link UpdateMetaDataPlugin#getUpdateTexts(Properties)}
   */
  public static final int META_UPDATE_PARAMETER_UPDATETEXTS = 4;
}
