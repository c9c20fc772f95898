package com.inet.helpdesk.core.model;

/**
 * List of all commands to talk to database
 */
public interface DbCommands {

    /**
     * Name of the helpdesk database.
     */
    String HELPDESK_DB = "HDS";

    /**
     * Command to run on the database to get amount of users.
     */
    String GET_USER_COUNT = "UsersCount";
    /**
     * Command to run on the database to get user by his id.
     */
    String GET_USER_BY_ID = "User_ID";
    /**
     * Command to run on the database to get all inquiries by userid with various detailed informations.
     */
    String GET_INQUIRIES_BY_USERID = "UserBuendel";
    /**
     * Command to run on the database to get a user by his login name.
     */
    String GET_USER_BY_LOGINNAME = "User";
    /**
     * Command to run on the database to get the auto-text definitions by a user id
     */
    String GET_AUTOTEXT_FOR_USER = "Textbaustein";
    /**
     * Command to run to get all states of inquiries.
     */
    String GET_STATI = "StatusAll";
    /**
     * Command to run to get available languages.
     */
    String GET_LANGUAGES = "Sprachen";
    /**
     * Command to run to get a collection of all labels for a language.
     */
    String GET_LABELS_FOR_LANGUAGE = "SprachLabels";
    /**
     * Command to run to get priority definition based on location id.
     */
    String GET_PRIO_FROM_LOCATION = "SlaGebPrio";
    /**
     * Command to run to get priority definition based on user-group id.
     */
    String GET_PRIO_FROM_GROUP = "SlaBgrPrio";
    /**
     * Command to run to set a new status id
     */
    String UPDATE_BUNDLE_STATUS = "SetBuendelStatus";
    /**
     * Command to run to get all available resources.
     */
    String GET_ACTIVE_RESCOURCES = "Ressourcen";
    /**
     * Command to run to get support units for a user by user id.
     */
    String GET_SU_RESOURCES_BY_USERID = "ResID";
    /**
     * Command to run to get all realization steps.
     */
    String GET_REASTEPS_FOR_BUNID = "ReaTextPrev";
    /**
     * Command to run to get all priorities.
     */
    String GET_ACTIVE_PRIORITIES = "Prior";
    /**
     * Command to run to get all options set for helpdesk.
     */
    String GET_ALL_OPTIONS = "Optionen";
    /**
     * Command to run to add a new inquiry bundle.
     */
    String NEW_BUNDLE = "NeuesBuendel";
    /**
     * Command to run to add a new inquiry.
     */
    String NEW_INQUIRY = "NeuerAuftrag";
    /**
     * Command to run to add a new realization step.
     */
    String NEW_REASTEP = "NeueRealisierung";
    /**
     * Command to get all classes.
     */
    String GET_ALL_KLASSEN = "KlassenAll";
    /**
     * Command to get all ITIL classes.
     */
    String GET_ALL_ITIL = "ItilAll";
    /**
     * Command to get locations based on location id.
     */
    String GET_LOCATION_BY_ID = "GebaeudeEins";
    /**
     * Command to get all active locations.
     */
    String GET_ALL_ACTIVE_LOCATIONS = "Gebaeude";
    /**
     * Command to get all settings.
     */
    String GET_SETTINGS = "DialogSettings";
    /**
     * Command to get all labels for a specific language.
     */
    String GET_DLGLABELS_FOR_LANGUAGE = "DialogLabels";
    /**
     * Command to get all user-groups based on a user id.
     */
    String GET_SU_GROUPS_BY_USERID = "BgrID";
    /**
     * Command to get all inquiry categories
     */
    String GET_ALL_CATEGORIES = "Betreff";
    /**
     * Command to get all user-groups by their corresponding number stored in the group.
     */
    String GET_ALL_USER_GROUPS_NR = "BenutzerGr";
    /**
     * Command to get all inquiry inquiry text definitions.
     */
    String GET_INQUIRY_CONTENT = "AuftragsText";
    /**
     * Command to get all locations, included key and name.
     */
    String GET_ALL_LOCATIONS_KEY_NAME = "AlleOrte";
    /**
     * Command to get all user-groups
     */
    String GET_ALL_USER_GROUPS = "AlleBenutzerGruppen";
    /**
     * Command to get all actions
     */
    String GET_ALL_ACTIONS = "AktionenAll";
    /**
     * Command to get all setting for E-Mail notifications
     */
    String NOTIFY_NEW_INQUIRY = "setOffene";
    /**
     * Command to search for inquiries for end users
     */
    String SEARCH_INQUIRIES_ENDUSER = "searchInquiriesEndUser";
    /**
     * Command to fetch user specific lists like search preset or print layouts
     */
    String GET_USER_SPECIFIC_LISTS = "UserSearchData";
    /**
     * Command to fetch the deadline for a priority
     */
    String GET_DEADLINE = "getDeadLine";

}
