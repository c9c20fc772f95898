/*
 * Sets up the HelpDesk server as a plugin in three stages that the plugin manager drives through
 * the ServerPlugin callbacks. preInit prepares the process: it adds a configuration migrator,
 * makes sure the temp directory exists, sets default properties and installs a handler that logs
 * crashes. registerExtension builds the connection factory, the data connectors, packet handlers,
 * servlets, user and group fields, ticket fields, views and listeners, and registers them with the
 * plugin manager or the DynamicExtensionManager. init then checks the registered extension
 * arguments, swaps the logins field definition and starts the server initializer and connectors
 * held in fields by registerExtension. In help center mode both registerExtension and init return
 * early, so the instance fields stay null and reset checks for that.
 */
package com.inet.helpdesk.plugin;

import com.inet.authentication.LoginListener;
import com.inet.classloader.I18nMessages;
import com.inet.collaboration.bot.BotCommand;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.bot.TicketInfoBotCommand;
import com.inet.helpdesk.bot.TicketSearchBotCommand;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HDConfigStructureProvider;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketSettings;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketValues;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.config.ScaledTicketValueIcon;
import com.inet.helpdesk.config.ServerPropertiesConverter;
import com.inet.helpdesk.config.autotext.AutoTextConfigPage;
import com.inet.helpdesk.config.autotext.handler.AutoTextIcon;
import com.inet.helpdesk.config.autotext.handler.CreateOrEditAutoText;
import com.inet.helpdesk.config.autotext.handler.DeleteAutoText;
import com.inet.helpdesk.config.autotext.handler.LoadAvailableAutoTexts;
import com.inet.helpdesk.config.autotext.handler.SaveAutoText;
import com.inet.helpdesk.config.pages.ServerConfigPage;
import com.inet.helpdesk.config.pages.TemplatesConfigPage;
import com.inet.helpdesk.config.pages.TicketConfigPage;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.SessionServerDataProvider;
import com.inet.helpdesk.core.data.StatisticsConnector;
import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.data.valueprovider.CategoryByIDValueProvider;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;
import com.inet.helpdesk.data.ActionCreationNotificatorImpl;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DBUpdateComponent;
import com.inet.helpdesk.data.DataImportConnectorImpl;
import com.inet.helpdesk.data.DbWriterImpl;
import com.inet.helpdesk.data.DeleteTicketsImpl;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.data.LocalizationBundleImpl;
import com.inet.helpdesk.data.LocationDataAccessImpl;
import com.inet.helpdesk.data.MaintenanceConnectorImpl;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.helpdesk.data.SessionServerDataProviderImpl;
import com.inet.helpdesk.data.StatisticsConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.data.UserGroupDataAccessImpl;
import com.inet.helpdesk.data.itil.GeneratedAttributeItilCountEventListener;
import com.inet.helpdesk.data.itil.ItilChangedTicketEventListener;
import com.inet.helpdesk.data.itil.ItilLinkManagerImpl;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.logging.EventLogTicketEventListener;
import com.inet.helpdesk.logging.TicketEventLogDescription;
import com.inet.helpdesk.login.ComputerNameSetter;
import com.inet.helpdesk.mail.AutoMailerFactoryImpl;
import com.inet.helpdesk.notification.ResourceNotificationGroup;
import com.inet.helpdesk.plugins.reporting.server.ReportingServerPluginRegistration;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.server.ServerPacketHandler;
import com.inet.helpdesk.servlets.ContentServlet;
import com.inet.helpdesk.servlets.DictionariesServlet;
import com.inet.helpdesk.servlets.ImagesServlet;
import com.inet.helpdesk.servlets.MulticastServlet;
import com.inet.helpdesk.servlets.konnekterproxy.KonnekterProxy;
import com.inet.helpdesk.servlets.rpc.JsonRpcServlet;
import com.inet.helpdesk.servlets.rpc.RpcImagesServlet;
import com.inet.helpdesk.servlets.rpc.handler.BundleTicketsHandler;
import com.inet.helpdesk.servlets.rpc.handler.CopyDeleteDeviceHandler;
import com.inet.helpdesk.servlets.rpc.handler.CurrentUserHandler;
import com.inet.helpdesk.servlets.rpc.handler.PluginsPacketHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserDetailHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserResponseCreator;
import com.inet.helpdesk.servlets.rpc.handler.UserSearchHandler;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.theme.HelpDeskThemeService;
import com.inet.helpdesk.ticketmanager.NewTicketDataConnectorImpl;
import com.inet.helpdesk.ticketmanager.TicketManagerFactoryImpl;
import com.inet.helpdesk.ticketmanager.adapt.TicketEventToTicketChangeListener;
import com.inet.helpdesk.ticketmanager.extensions.BundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CloseTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineMahnenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineUpdateExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.EscalateOrAuthorizeTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ProcessingTimeActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReopenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.ticketview.ItilMasterSubViewGroupingEventListener;
import com.inet.helpdesk.ticketview.TicketViewGroupEventListener;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.TicketViewTicketEventListener;
import com.inet.helpdesk.ticketview.TicketViewUserEventListener;
import com.inet.helpdesk.ticketview.UserFieldsWithClientSettingsForTicketList;
import com.inet.helpdesk.ticketview.standardviews.InquiryTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.LastEditorTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OpenTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ItilSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.PrioritySubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.UserFieldSubViewGrouping;
import com.inet.helpdesk.usersandgroups.DisableMyUserFieldsModifier;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUserImportFieldValueModifier;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.LocaleFilter;
import com.inet.helpdesk.usersandgroups.UnchangeableParentFieldValueModifier;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.ui.HDUserOrGroupAdditionalDetailProvider;
import com.inet.helpdesk.usersandgroups.ui.MaxUserDetails;
import com.inet.helpdesk.usersandgroups.ui.NamedUserDetails;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeletionHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourcesPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.SetAsDefaultGUIPreferencesCustomUserAction;
import com.inet.helpdesk.usersandgroups.ui.SupportersPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.helpdesk.usersandgroups.ui.effectiveactions.EffectiveActionsHandler;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.GeneralResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.LumpSumUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.MembersResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.NotificationSettingsResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesGuestFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesMasterFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesStandardUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.WorkingHoursResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.EscalationGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResHourRangeGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResNotificationSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.TimerFromResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.AllowedActionsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDLoginsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDOptionStringUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ImportedHintUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LanguageUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.SupervisableGroupUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ValueProviderUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.filter.DispatcherUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.EndUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.NamedUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.ResourceGroupsFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.SupporterUserFilter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketSearchHandler;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.EmailGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;

import javax.servlet.Filter;

import srv.ConfigurationInitializer;
import srv.HdConnectorStatisticsProvider;
import srv.ServerInitializer;
import srv.ServerInterface;
import srv.ServerUtilities;
import srv.controller.ResourceDataReloaderForOOC;
import srv.controller.ticket.timeline.TimelineDataHandlerImpl;

/**
 * Plugin definition of the HelpDesk server plugin.
 */
@PluginInfo( id = HelpdeskServerPlugin.PLUGIN_ID,
             dependencies = "reporting;mail",
             optionalDependencies = "remotegui;theme;statistics;webapi.core;attachments;configuration;ticketlist;collaboration",
             packages = "com.inet.helpdesk.plugin;"
                         + "com.inet.helpdesk.core;"
                         + "com.inet.helpdesk.shared;"
                         + "com.inet.helpdesk.theme;"
                         + "com.inet.helpdesk.config;"
                         + "com.inet.jj.srv;"
                         + "com.inet.dbupdater;"
                         + "com.inet.helpdesk.usersandgroups;"
                         + "com.inet.helpdesk.webapi;"
                         + "com.inet.plugin.client;"
                         + "com.inet.plugin.extensionpoint.abstracts;"
                         + "com.inet.helpdesk.bot",
             group = "system;tickets;webapi",
             flags = "core",
             internal = "Konnekter-Server.jar;rhino.jar",
             icon = "com/inet/helpdesk/images/user/helpdesk_64.png",
             version = "21.10.280")
public class HelpdeskServerPlugin implements ServerPlugin, CoreServerPlugin
{

    /**
     * The ID of this plugin
     */
    public final static String                  PLUGIN_ID         = "helpdesk";

    /**
     * The {@link VetoType} to prevent HD-server start
     */
    public static final VetoType                HD_SERVER_START   = new VetoType( "HD Server Start", 200 );

    /**
     * The i18n messages of the client side
     */
    public final static I18nMessages            MSG_CLIENT        = new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources",
                                                                                      HelpdeskServerPlugin.class );

    /**
     * The i18n messages of the config
     */
    public final static I18nMessages            MSG_CONFIG        = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure",
                                                                                      HelpdeskServerPlugin.class );

    /**
     * The i18n messages of the server side
     */
    public final static I18nMessages            MSG_SERVER        = new I18nMessages( "com.inet.helpdesk.i18n.LanguageResources",
                                                                                      HelpdeskServerPlugin.class );

    /**
     * Runs once when the class is initialized, so the default configuration name is set before the
     * plugin manager can call any of this class's methods and before any configuration is read
     * through them.
     */
    static
    {
        // set the default configuration name
        ConfigurationManager.NAME_DEFAULT = HelpDeskInstanceName.get();
    }
    /**
     * Created in registerExtension and registered as ServerValuesConnector; init() later calls its
     * own init. It stays null in help center mode because registerExtension returns before
     * assigning it.
     */
    private ServerValuesConnectorImpl           serverValuesConnector;

    /**
     * Built once from ServerUtilities.getJJServer() and shared by the three config structure
     * providers, the user, translation and maintenance connectors, several packet handlers, and
     * ticketDataConnector.setupOnRegister. Connection listeners look the factory up through the
     * plugin manager and do not read this field.
     */
    private ConnectionFactory                   connectionFactory;

    /**
     * Cached from ServerInitializer.getInstance() and registered as a VetoPower. init calls
     * start() on it and reset calls interruptExecution(), so registerExtension must have run
     * before either of those, otherwise the field is still null.
     */
    private ServerInitializer                   serverInitializer;

    /**
     * Passed to ServerPacketHandler and to ticketDataConnector.setupOnRegister during
     * registration, then set up by its own init() inside init(), after the server initializer has
     * been started.
     */
    private ServerDataConnectorImpl             serverDataConnector;

    /**
     * Its ticket event listener is registered at creation. At the end of registerExtension it is
     * wired to the other connectors, and in init it gets the user manager, the ticket access
     * controller and the plugin manager. These steps must stay in that order.
     */
    private NewTicketDataConnectorImpl          ticketDataConnector;
    /**
     * Registered as a PacketHandler in registerExtension. The field keeps the same instance that
     * was registered.
     */
    private BundleTicketsHandler                bundleTicketsHandler;
    /**
     * One instance plays two roles: it is registered as TimelineDataHandler and later as a
     * TicketEventListener. Its init() is deferred to a ConnectionCreationListener, so it runs only
     * once a database connection exists.
     */
    private TimelineDataHandlerImpl             timelineDataHandler;
    /**
     * Held in a field because the tblOptionen connection listener calls init(con) on the same
     * instance that was registered as DefaultValuesManager. Until that listener has run, the
     * manager has not been loaded from the database.
     */
    private DefaultValueManagerImpl             defaultValueManagerImpl;

    /**
     * Shared static listener. Before a user account is deleted, it asks the ticket maintenance to
     * remove every reference to that account's ID from all tickets and rea steps.
     * registerExtension registers a separate adapter that only delegates to this one.
     */
    private static UserEventAdapter REMOVE_USERREFERENCES_ON_DELETE = new UserEventAdapter() {
        @Override
        public void userAccountBeforeDeleted(UserAccount userAccount) {
            TicketManager.getMaintenance().removeReferencesToUserAccountFromAllTicketsAndReaSteps(userAccount.getID());
        }
    };
    /**
     * {@inheritDoc}
     */
    @Override
    public void preInit(ServerPluginDescription spd)
    {
        // The PluginsIdMigrator is added in preInit, before any registration takes place. The
        // TicketIdUidConfigMigrator added in registerExtension therefore comes after it.
        ConfigurationManager.getInstance().addConfigurationMigrator(new PluginsIdMigrator());

        try
        {
            // The directory named by java.io.tmpdir is created if missing; mkdirs simply returns
            // false when it already exists. If the property were unset, new File(null) would throw
            // a NullPointerException, which the Throwable catch below logs, and preInit continues.
            new File( (System.getProperty("java.io.tmpdir")) ).mkdirs();
        }
        catch (Throwable e)
        {
            HDLogger.error( e );
        }
        // Default properties are set only after the temp directory step. The crash handler is
        // installed after both, so a failure in either of them is not written to fatalError.txt by
        // this handler.
        ConfigurationInitializer.setDefaultProperties();

        //register handler of uncaughtExceptions
        Thread.UncaughtExceptionHandler handler = (t, e) -> {
            // The handler receives the thread and the uncaught throwable. It writes the stack
            // trace to the file and to System.err, so a crash stays visible even when nobody
            // watches the console.
            try
            {
                // The relative name fatalError.txt resolves against the process working directory.
                // The true flag opens the file in append mode, so traces from earlier crashes are
                // kept and each new one is added at the end.
                FileOutputStream out = new FileOutputStream( "fatalError.txt", true );
                PrintStream p = new PrintStream( out );
                e.printStackTrace( p );
                // An empty line after each trace separates one crash from the next in the appended
                // file.
                p.println();
                e.printStackTrace( System.err );
            }
            catch (FileNotFoundException e1)
            {
                // This branch runs only when the file cannot be opened, for example because the
                // working directory is not writable. The failure to open it is logged and printed
                // to System.err.
                HDLogger.error( e1 );
                e1.printStackTrace( System.err );
            }
        };
        // The thread running preInit gets its own handler, which takes precedence over its thread
        // group. The default handler covers every other thread that has no handler of its own.
        Thread.currentThread().setUncaughtExceptionHandler( handler );
        Thread.setDefaultUncaughtExceptionHandler( handler );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Each provider here is an anonymous subclass with no overrides, given a one-element
        // Permission array that holds null and an empty String array. Only the configuration
        // provider below changes any behaviour.
        container.add( new HelpProviderImpl( "manuals", 1000, new Permission[]{ null } )
        {
        },
                       new String[0]
        );
        container.add( new HelpProviderImpl( "release-notes", 1010, new Permission[]{ null } )
        {
        },
                       new String[0]
        );
        // This provider overrides isVisible so that the two configuration pages follow the
        // HelpDesk roles instead of only the permission array passed here. All other pages are
        // left to the superclass check.
        container.add( new ConfigHelpProvider( "configuration", 9100, new Permission[]{ Permission.CONFIGURATION }
        )
        {
            @Override
            public boolean isVisible( HelpPage helpPage )
            {
                // The keys are compared ignoring case. Example: a non-supporter whose only
                // permission is TEMPLATE_DEFINITION sees "configuration.autotext", while a request
                // with no logged-in user gets false for both keys. Any other key, such as a
                // sub-page, goes to super.isVisible.
                if( "configuration".equalsIgnoreCase( helpPage.getKey() ) ||
                    "configuration.autotext".equalsIgnoreCase( helpPage.getKey() ) )
                {
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    if( currentUserAccount == null )
                        return false;
                    // Supporters see these two pages whatever permissions they hold, so the
                    // permission check below is reached only for users who are not supporters.
                    if( HDUsersAndGroups.isSupporter( currentUserAccount ) )
                    {
                        return true;
                    }
                    if( SystemPermissionChecker.hasAnyPermission( currentUserAccount,
                                                                  Permission.CONFIGURATION,
                                                                  HdPermissions.TEMPLATE_DEFINITION ) )
                    {
                        return true;
                    }

                    return false;
                }
                return super.isVisible( helpPage );
            }
        },
                       new String[]{ "configuration" }
        );
        // The templates help lists both CONFIGURATION and TEMPLATE_DEFINITION, the same two
        // permissions that make the configuration page visible to non-supporters above.
        container.add( new ConfigHelpProvider( "templates", 9111, new Permission[]{ Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION }
        )
        {
        },
                       new String[]{ "configuration" }
        );
        container.add( new HelpProviderImpl( "usersandgroupsmanager", 9211, new Permission[]{ UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER }
        )
        {
        },
                       new String[0]
        );
        // The web API help permission is looked up by the key "webapi.core", or created if
        // missing. This key matches the optional dependency of the same name in the plugin
        // annotation.
        container.add( new HelpProviderImpl( "webapi", 9212, new Permission[]{ Permission.valueOfExistingOrCreate( "webapi.core" ) }
        )
        {
        },
                       new String[0]
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // ApplicationDescription is registered only when the plugin manager reports this plugin as
        // the core plugin. If another plugin is core, its description is used instead.
        if( PLUGIN_ID.equals( spm.getCorePluginId() ) )
        {
            spm.register( ApplicationDescription.class, getApplicationDescription() );
        }

        // ImagesConnector is registered before the help center check, so image access is available
        // in both modes. Nothing else below this point is registered in help center mode.
        spm.register( ImagesConnector.class, new ImagesConnectorImpl() );
        // In help center mode the method stops here, so none of the fields are assigned. init and
        // reset handle that by returning early and by checking for null.
        if( ConfigurationManager.isHelpCenterMode() )
        {
            return;
        }

        new ServerInterface(); // created for its side effects only

        // Kept in the field for init and reset. The registrations below call
        // ServerInitializer.getInstance() directly rather than reading this field.
        serverInitializer = ServerInitializer.getInstance();

        // Adds the named logger categories to the core loggers before the connectors and handlers
        // that log through them are built.
        CoreLoggers.addLoggers( "HelpDesk", "Reporting", "Mail",
                                "Config", "Attachments",
                                "helpdeskserverstart" );

        // The connection factory must exist before the config structure providers and connectors
        // below, since they all take it in their constructors.
        connectionFactory = new ConnectionFactoryImpl( ServerUtilities.getJJServer() );

        // Three config structure providers are registered under the same extension type and share
        // the one connection factory.
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProvider( connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketValues( connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketSettings( connectionFactory ) );

        // Four configuration pages are registered: server, ticket, templates and autotext.
        spm.register( ConfigPage.class, new ServerConfigPage() );
        spm.register( ConfigPage.class, new TicketConfigPage() );
        spm.register( ConfigPage.class, new TemplatesConfigPage() );
        spm.register( ConfigPage.class, new AutoTextConfigPage() );
        // The server initializer is registered under three roles: initializer status, plugin
        // manager listener, and (through the field) veto power. It can therefore report status,
        // react to plugin manager events and take part in veto checks.
        spm.register( ServerInitializerStatus.class, ServerInitializer.getInstance() );
        spm.register( ServerPluginManagerListener.class, ServerInitializer.getInstance() );
        spm.register( VetoPower.class, serverInitializer );

        // The connectors are built before they are registered. ticketDataConnector receives its
        // links to the others only later, in setupOnRegister, after everything else exists.
        serverDataConnector = new ServerDataConnectorImpl( ServerUtilities.getJJServer() );
        UserDataConnectorImpl userDataConnector = new UserDataConnectorImpl( connectionFactory );
        serverValuesConnector = new ServerValuesConnectorImpl();
        ticketDataConnector = new NewTicketDataConnectorImpl();

        spm.register( ServerValuesConnector.class, serverValuesConnector );
        spm.register( ServerDataConnector.class, serverDataConnector );
        spm.register( ConnectionFactory.class, connectionFactory );
        spm.register( UserDataConnector.class, userDataConnector );
        spm.register( TicketDataConnector.class, ticketDataConnector );
        // The ticket data connector contributes its own TicketEventListener. ServerUtilities.conti
        // is registered both as a TicketEventListener and as SwingClientActiveUsersInfo, and its
        // ticket access controller is registered further down as TicketAccessInformationsProvider.
        spm.register( TicketEventListener.class, ticketDataConnector.getTicketEventListener() );
        spm.register( TicketEventListener.class, ServerUtilities.conti );
        spm.register( SwingClientActiveUsersInfo.class, ServerUtilities.conti);
        // Created here so that the same instance can be registered as TimelineDataHandler now, as
        // a TicketEventListener later, and initialized by a connection listener.
        timelineDataHandler = new TimelineDataHandlerImpl();
        spm.register( TimelineDataHandler.class, timelineDataHandler );
        TranslationTextConnector translationTextConnector = new TranslationTextConnectorImpl( connectionFactory );
        spm.register( TranslationTextConnector.class, translationTextConnector );
        spm.register( StatisticsConnector.class, new StatisticsConnectorImpl() );
        spm.register( DataImportConnector.class, new DataImportConnectorImpl() );
        // Kept in a local variable only for registration. User-deletion cleanup goes through
        // TicketManager.getMaintenance() and not through this instance.
        MaintenanceConnectorImpl maintenanceConnector = new MaintenanceConnectorImpl( connectionFactory );
        spm.register( MaintenanceConnector.class, maintenanceConnector );
        spm.register( LocalizationBundle.class, new LocalizationBundleImpl() );
        spm.register( SqlUtilities.class, ServerUtilities.sqlUtilities );
        spm.register( Searcher.class, new SearcherImpl() );
        spm.register( TicketAccessInformationsProvider.class, ServerUtilities.conti.getTicketAccessController() );
        spm.register( SessionServerDataProvider.class, new SessionServerDataProviderImpl() );
        spm.register( AutoMailerFactory.class, new AutoMailerFactoryImpl() );
        spm.register( DBUpdateBackdoor.class, new DBUpdateComponent() );
        spm.register( ConnectorStatisticsProvider.class, new HdConnectorStatisticsProvider() );

        // One ServerPacketHandler instance answers two roles, as a generic PacketHandler and as
        // ServerDataAccess, so both paths see the same state.
        ServerPacketHandler serverPacketHandler = new ServerPacketHandler( connectionFactory, serverDataConnector );
        spm.register( PacketHandler.class, serverPacketHandler );
        spm.register( ServerDataAccess.class, serverPacketHandler );

        // A single UserResponseCreator is shared by the plugins, user search and user detail
        // handlers, so all three build user responses the same way.
        UserResponseCreator builder = new UserResponseCreator();
        spm.register( PacketHandler.class, new PluginsPacketHandler( ServerInitializer.getInstance(), spm, builder ) );
        spm.register( PacketHandler.class, new UserSearchHandler( spm, builder ) );
        spm.register( PacketHandler.class, new UserDetailHandler( builder ) );

        bundleTicketsHandler = new BundleTicketsHandler();
        spm.register( PacketHandler.class, bundleTicketsHandler );
        spm.register( PacketHandler.class, new CopyDeleteDeviceHandler() );
        spm.register( PacketHandler.class, new CurrentUserHandler( connectionFactory ) );

        // The same pattern repeats for the writer, processing, location, user group and delete
        // handlers: each instance is registered once as a PacketHandler and once under its own
        // interface.
        DbWriterImpl writer = new DbWriterImpl();
        spm.register( PacketHandler.class, writer );
        spm.register( DbWriter.class, writer );

        ProcessingImp stepWriter = new ProcessingImp( ServerUtilities.getJJServer(), spm );
        spm.register( PacketHandler.class, stepWriter );
        spm.register( Processing.class, stepWriter );

        LocationDataAccessImpl customer = new LocationDataAccessImpl();
        spm.register( PacketHandler.class, customer );
        spm.register( LocationDataAccess.class, customer );

        UserGroupDataAccessImpl usergroup = new UserGroupDataAccessImpl();
        spm.register( PacketHandler.class, usergroup );
        spm.register( UserGroupDataAccess.class, usergroup );

        // The ticket deleter gets ServerUtilities.conti and the connection factory directly in its
        // constructor instead of looking them up.
        DeleteTicketsImpl deleter = new DeleteTicketsImpl( ServerUtilities.conti, connectionFactory );
        spm.register( PacketHandler.class, deleter );
        spm.register( DeleteTickets.class, deleter );
        // The servlets are registered under PluginServlet. KonnekterProxy and JsonRpcServlet are
        // the ones that receive the server initializer.
        spm.register( PluginServlet.class, new ContentServlet() );
        spm.register( PluginServlet.class, new DictionariesServlet() );
        spm.register( PluginServlet.class, new KonnekterProxy( ServerInitializer.getInstance() ) );
        spm.register( PluginServlet.class, new JsonRpcServlet( ServerInitializer.getInstance() ) );
        spm.register( PluginServlet.class, new ImagesServlet() );
        // The multicast servlet is registered as an MDNSServletService and not as a PluginServlet.
        spm.register( MDNSServletService.class, new MulticastServlet() );

        spm.register( PluginServlet.class, new RpcImagesServlet() );

        spm.register( PluginServlet.class, new ClientPluginsServlet() );

        //ConnectionCreationListener:
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            // Runs on each connection creation. It calls the escalation warning status conversion,
            // which is named to run only when needed.
            ServerPropertiesConverter.convertEscalationWarningStatusIfNeeded();
        });

        // HelpDesk user and group fields
        spm.register( FieldValueModifier.class, new HDUserImportFieldValueModifier() );
        // Modifiers for user import, personal user fields and unchangeable parent fields are
        // registered alongside the resource group deletion handler.
        spm.register( FieldValueModifier.class, new DisableMyUserFieldsModifier() );
        spm.register( FieldValueModifier.class, new UnchangeableParentFieldValueModifier() );
        spm.register( GroupDeletionHandler.class, new ResourceGroupDeletionHandler() );

        // remote GUI resources
        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {
            // Runs only when the remotegui plugin is loaded. The two nested checks below add
            // resources that need both remotegui and a second plugin.
            @Override
            public void execute() {

                // Bundles helpdeskconfig.js with the client i18n messages into one JavaScript
                // file, registered for remotegui under the name configAppExtras.js.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.add(this.getClass(), "/com/inet/helpdesk/plugin/helpdeskconfig/helpdeskconfig.js");
                combinedFile.addMessages(MSG_CLIENT);
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", combinedFile));

                // The variable is reused for a second bundle that holds only the Application
                // messages, registered under remotegui.lib.js with the value 200. The users and
                // groups block below registers another bundle under the same name.
                combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFile.addMessages(new I18nMessages("com.inet.helpdesk.plugin.i18n.Application", this));
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", combinedFile));

                // html
                combinedFile = new FileCombiner.CombinedFile("text/html");
                // The templates configuration page markup is served as its own HTML resource named
                // configuration.templates.html.
                combinedFile.add(this.getClass(), "/com/inet/helpdesk/config/pages/configuration.templates.html");
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configuration.templates.html", combinedFile));

                // Nested inside the remotegui block, so this runs only when both remotegui and
                // usersandgroupsmanager are loaded. Its local combinedFile hides the outer
                // variable.
                spm.runIfPluginLoaded("usersandgroupsmanager", () -> new Executable() {
                    @Override
                    public void execute() {
                        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile(
                                "application/x-javascript; charset=utf-8");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/renderer.js");
                        combinedFile.addMessages(new I18nMessages("com.inet.helpdesk.usersandgroups.ui.i18n.ClientResources", this));
                        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", combinedFile));

                        // Four user manager scripts and the field display name messages go into
                        // one usersandgroupsmanager.js bundle.
                        combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/predeletionhandler.js");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/setdefaultguipreferencesaction.js");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/usersandgroupsreports.js");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/effectiveactionscontroller.js");
                        combinedFile.addMessages(HDFieldDisplayNameProvider.MSG);
                        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 200, "usersandgroupsmanager.js", combinedFile));

                        // The effective actions dialog markup is registered together with
                        // EffectiveActionsHandler, which is the ServiceMethod the dialog's
                        // controller script calls.
                        FileCombiner.CombinedFile effectionActionsDialoghtml = new FileCombiner.CombinedFile("text/html; charset=utf-8");
                        effectionActionsDialoghtml.add(this.getClass(), "/com/inet/helpdesk/usersandgroups/ui/client/effectiveactionsdialog.html");
                        spm.register(CombinedFileDescription.class,
                                     new CombinedFileDescription("remotegui", 100, "effectiveactionsdialog.html", effectionActionsDialoghtml));
                        spm.register(ServiceMethod.class, new EffectiveActionsHandler());
                    }
                });

                // Runs only with both remotegui and configuration loaded. The autotext overview
                // and edit pages are added as HTML, and their scripts are appended under the same
                // configAppExtras.js name used above.
                spm.runIfPluginLoaded( "configuration", () -> new Executable() {
                    @Override
                    public void execute() {
                        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "text/html");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.html");
                        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configuration.autotext.html", combinedFile));

                        combinedFile = new FileCombiner.CombinedFile( "text/html");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.html");
                        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configuration.autotext.edit.html", combinedFile));

                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.js");
                        combinedFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.js");
                        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", combinedFile));
                    }
                });

                // With the theme plugin loaded, the autotext LESS sources are registered as theme
                // resources. getClass().getResource resolves the absolute path through the
                // anonymous class's loader and returns null if the resource is absent.
                spm.runIfPluginLoaded( "theme", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register(ThemeResource.class,  new ThemeResource("remotegui", getClass().getResource("/com/inet/helpdesk/config/autotext/css/autotext.less")));
                        spm.register(ThemeResource.class,  new ThemeResource("remotegui", getClass().getResource("/com/inet/helpdesk/config/autotext/css/autotext-sprites.less")));
                    }
                });
            }
        } );
        // make sure HdPermissions is initialized
        HdPermissions.OPTIONS.getKey();

        //register Filter
        spm.register(Filter.class, new HelpDeskRequestFilter());

        // Theme resource registration is wrapped so that any Throwable is only logged and does not
        // abort the rest of registerExtension.
        spm.runIfPluginLoaded("theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                try
                {
                    HelpDeskThemeService.registerResources(spm);
                }
                catch (Throwable e)
                {
                    HDLogger.error(e);
                }
            }
        });

        //register default theme
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        // The default theme description is registered before its four stylesheets are added to the
        // same CombinedFile object: the HelpDesk remote styles and sprites, then the autotext
        // styles and sprites.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", cssFile));
        cssFile.add(this.getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote.css");
        cssFile.add(this.getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote_sprites.css");
        cssFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/css/autotext.css");
        cssFile.add(this.getClass(), "/com/inet/helpdesk/config/autotext/css/autotext-sprites.css");


        // This migrator is added during registration, after the PluginsIdMigrator from preInit.
        ConfigurationManager.getInstance().addConfigurationMigrator(new TicketIdUidConfigMigrator());

        // The status and ITIL change trigger registers itself through the plugin manager instead
        // of being registered here directly.
        StatusAndItilChangeTrigger.registerTriggerAsListener(spm);

        // ConnectionCreationListeners
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            // initialize the user search controller
            userDataConnector.initUserSearchController();
        });
        // The returned reader is discarded. The call is made only so that the reader is created
        // once a connection exists.
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            // initialize the ticket reader
            TicketManager.getReader();
        });
        // The same instance is registered and also captured by the tblOptionen listener below,
        // which loads its values from the database.
        defaultValueManagerImpl = new DefaultValueManagerImpl();
        spm.register( DefaultValuesManager.class, defaultValueManagerImpl);
        spm.register( MandatoryFieldsManager.class, new MandatoryFieldsManagerImpl());

        // On connection creation, copies values from the first row of tblOptionen into the current
        // configuration, then loads the default values manager. If the table has no row, it logs a
        // warning and returns, leaving both the configuration and the manager untouched.
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            // The factory is fetched from the plugin manager at call time. try-with-resources
            // closes the result set, statement and connection in reverse order, even when the
            // early return is taken.
            ConnectionFactory conFactory = spm.getSingleInstance(ConnectionFactory.class);
            try (Connection con = conFactory.getConnection();
                 Statement stm = con.createStatement();
                 ResultSet rs = stm.executeQuery("SELECT * FROM tblOptionen"))
            {
                if( !rs.next() )
                {
                    HDLogger.warn( "[OptionsFromTblOptionenToConfig] No column in TblOptionen - skipped synchronizing defaut values!" );
                    return;
                }

                Configuration configuration = ConfigurationManager.getInstance().getCurrent();
                // getInt returns 0 for SQL NULL, so a NULL in GebID, ItiID or reaktZeit is stored
                // as the string "0".
                configuration.put(HDConfigKeys.DEFAULT_USER_LOCATION_ID, String.valueOf(rs.getInt("GebID")));
                configuration.put(HDConfigKeys.DEFAULT_TICKET_ITIL_ID, String.valueOf(rs.getInt("ItiID")));
                configuration.put(HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, String.valueOf(rs.getInt("reaktZeit")));

                String fontname = rs.getString("FontName");
                int fontsize = rs.getInt("FontSize");
                // Font name and size are written only together. Example: "Arial" with size 0, or
                // an empty name with size 10, writes neither and keeps the previously configured
                // font.
                if( !StringFunctions.isEmpty( fontname ) && fontsize > 0 )
                {
                    configuration.put(HDConfigKeys.DEFAULT_TICKET_FONT_NAME, fontname);
                    configuration.put(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, String.valueOf(fontsize));
                }
                int usePlaintext = rs.getInt("UsePlaintext");
                // Only bit 0 of UsePlaintext is tested. Example: 3 gives "true" and 2 gives
                // "false", whatever the higher bits hold.
                configuration.put(HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP, (usePlaintext & 1) == 1 ? "true": "false");
                // The Firma column is copied as read, without any empty check.
                configuration.put(HDConfigKeys.DEFAULT_COMPANY_ADDRESS,  rs.getString("Firma"));

                // load the default values from the db
                defaultValueManagerImpl.init(con);
            }
            catch (SQLException ex)
            {
                // A SQLException is rethrown as an unchecked IllegalStateException, since the
                // listener cannot throw checked exceptions, so the failure propagates out of the
                // listener.
                throw new IllegalStateException( "Could not read ID of default values", ex );
            }
        } );

        // register and associate fields for user- and group types
        HDUsersAndGroups.getUserFieldsForRegistration().forEach(field -> spm.register(UserField.class, field));
        // The user fields registered just above, the group fields, the field-to-group-type
        // associations, the group type definitions and the predefined groups come from
        // HDUsersAndGroups and are registered one by one.
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach(field -> spm.register(UserGroupField.class, field));
        HDUsersAndGroups.getFieldAndGroupTypeAssociationsForRegistration()
                        .forEach(entry -> spm.register(FieldAndGroupTypeAssociation.class, entry));
        HDUsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach(def -> spm.register(GroupTypeDef.class, def));
        HDUsersAndGroups.getPredefinedUserGroupsForRegistration().forEach(group -> spm.register(PredefinedUserGroup.class, group));

        // notify the user and group managers about a created connection
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            // Calls connectionCreated on a manager and on its recovery-enabled counterpart when
            // either implements ConnectionCreationListener. When both are the same object, the
            // second call is skipped, so that object is notified only once.
            BiConsumer<Object, Object> notifyManagers = (manager, recEnabledManager) -> {
                if (manager instanceof ConnectionCreationListener) {
                    ((ConnectionCreationListener) manager).connectionCreated();
                }
                if (recEnabledManager != manager && recEnabledManager instanceof ConnectionCreationListener) {
                    ((ConnectionCreationListener) recEnabledManager).connectionCreated();
                }
            };
            // Applied first to the user managers, then to the user group managers.
            notifyManagers.accept(UserManager.getInstance(), UserManager.getRecoveryEnabledInstance());
            notifyManagers.accept(UserGroupManager.getInstance(), UserGroupManager.getRecoveryEnabledInstance());
        });

        spm.register( Filter.class, new LocaleFilter() );

        // UserManagerFactory and UserGroupManagerFactory implementations
        spm.register(UserManagerFactory.class, new HelpDeskUserManagerFactory());
        // HelpDesk factories are registered for both user managers and user group managers.
        spm.register(UserGroupManagerFactory.class, new HelpDeskUserGroupManagerFactory());

        // register the default UserOrGroupFilter implementations
        spm.register(UserOrGroupFilter.class, new DispatcherUserFilter());
        // Five default user or group filters are registered: dispatcher, end user, named user,
        // resource groups and supporter.
        spm.register(UserOrGroupFilter.class, new EndUserFilter());
        spm.register(UserOrGroupFilter.class, new NamedUserFilter());
        spm.register(UserOrGroupFilter.class, new ResourceGroupsFilter());
        spm.register(UserOrGroupFilter.class, new SupporterUserFilter());

        // The ticket info and ticket search bot commands exist only when the collaboration plugin
        // is loaded.
        spm.runIfPluginLoaded( "collaboration", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( BotCommand.class, new TicketInfoBotCommand() );
                spm.register( BotCommand.class, new TicketSearchBotCommand() );
            }
        } );
        // Field definitions are registered with the DynamicExtensionManager, which init later
        // queries to replace the logins definition. Panels and most other extensions go to the
        // plugin manager.
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

        // register FieldDefinitions
        dem.register(FieldDefinition.class, new ImportedHintUserFieldDefinition(
                                                                                "user.masterdata",
                                                                                0));
        // Location and supervisable group definitions are empty anonymous subclasses of their base
        // definitions.
        dem.register(FieldDefinition.class,
                     new LocationUserFieldDefinition(120,
                                                     1)
                     {
                     });
        dem.register(FieldDefinition.class,
                     new SupervisableGroupUserFieldDefinition(125,
                                                              16)
                     {
                     });
        // The telephone label comes from getDisplayNameForField with the field key. Room,
        // department, computer name and cost centre use getDisplayNameForCustomField with the
        // field object instead.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_TELEPHONE.getKey(), 130)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForField(
                                                                                      HDUsersAndGroups.FIELD_TELEPHONE.getKey());
                         }
                     });
        dem.register(FieldDefinition.class, new StringUserFieldDefinition("user.masterdata",
                                                                          HDUsersAndGroups.FIELD_ROOM.getKey(), 140)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_ROOM);
            }
        });
        dem.register(FieldDefinition.class, new StringUserFieldDefinition("user.masterdata",
                                                                          HDUsersAndGroups.FIELD_DEPARTMENT.getKey(),
                                                                          150)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_DEPARTMENT);
            }
        });
        dem.register(FieldDefinition.class, new LanguageUserFieldDefinition(170));
        // The computer name is shown in the master data but cannot be edited: the value from the
        // superclass is returned with enabled set to false.
        dem.register(FieldDefinition.class, new StringUserFieldDefinition("user.masterdata",
                                                                          HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(),
                                                                          180)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_COMPUTER_NAME);
            }

            @Override
            public FieldValue getFieldValue(UserAccount userAccount)
            {
                FieldValue fieldValue = super.getFieldValue(userAccount);
                fieldValue.setEnabled(false);
                return fieldValue;
            }
        });
        dem.register(FieldDefinition.class, new StringUserFieldDefinition("user.masterdata",
                                                                          HDUsersAndGroups.FIELD_COST_CENTRE.getKey(),
                                                                          190)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField(HDUsersAndGroups.FIELD_COST_CENTRE);
            }
        });
        // Adds a hint entry at the top of the lump sum panel, with its text taken from
        // field.lumpsum.hint.
        dem.register(FieldDefinition.class, new HintUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                                        1)
        {
            @Override
            public String getHint()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("field.lumpsum.hint");
            }
        });
        // The three lump sum fields are currency definitions in the lump sum panel, given 10, 20
        // and 30 and labelled by their custom field display names.
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_1.getKey(), 10)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                            HDUsersAndGroups.FIELD_LUMP_SUM_1);
                         }
                     });
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_2.getKey(), 20)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                            HDUsersAndGroups.FIELD_LUMP_SUM_2);
                         }
                     });
        dem.register(FieldDefinition.class,
                     new CurrencyUserFieldDefinition(LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                     HDUsersAndGroups.FIELD_LUMP_SUM_3.getKey(), 30)
                     {
                         @Override
                         public String getLabel()
                         {
                             return HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                            HDUsersAndGroups.FIELD_LUMP_SUM_3);
                         }
                     });

        // Client details are read-only like the computer name and use getDisplayNameForField with
        // the key.
        dem.register(FieldDefinition.class,
                     new StringUserFieldDefinition("user.masterdata",
                                                   HDUsersAndGroups.FIELD_CLIENT_DETAILS.getKey(), 181)
        {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForField(
                                                                         HDUsersAndGroups.FIELD_CLIENT_DETAILS.getKey());
            }

            @Override
            public FieldValue getFieldValue(UserAccount userAccount)
            {
                FieldValue fieldValue = super.getFieldValue(userAccount);
                fieldValue.setEnabled(false);
                return fieldValue;
            }
        });

        // Adds the definitions for the custom user fields 1 to 6, each backed by either a query
        // value provider or a plain option string.
        registerCustomFieldDefinition(dem);

        // Named and maximum user details are registered for the statistics view.
        spm.register(StatisticalUserDetails.class, new NamedUserDetails());
        spm.register(StatisticalUserDetails.class, new MaxUserDetails());

        // The lump sum panel exists twice, once for Standard and once for Guest accounts, and the
        // field definitions above attach to its shared panel key.
        spm.register(FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition(UserAccountType.Standard));
        spm.register(FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition(UserAccountType.Guest));
        spm.register(FieldPanelDefinition.class, new ResourcesStandardUserFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new ResourcesGuestFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new ResourcesMasterFieldPanelDefinition());
        // Three membership definitions list resource groups only, one for each of the standard,
        // guest and master resource panels. Their type key is "fieldtype_members" followed by the
        // resource group type name.
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesStandardUserFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members"
                                                                + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE, "resourcesonly", 100));
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesGuestFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members"
                                                                + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE, "resourcesonly", 100));
        dem.register(FieldDefinition.class,
                     new MembershipsUserFieldDefinition(ResourcesMasterFieldPanelDefinition.FIELD_GROUP_KEY,
                                                        "fieldtype_members"
                                                                + HDUsersAndGroups.RESOURCE.getName(),
                                                        HDUsersAndGroups.RESOURCE, "resourcesonly", 100));
        // The user-level allowed actions definition is paired with panels for Standard and Guest
        // accounts.
        dem.register(FieldDefinition.class, new AllowedActionsUserFieldDefinition());
        spm.register(FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition(UserAccountType.Standard));
        spm.register(FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition(UserAccountType.Guest));
        dem.register(FieldDefinition.class, new AllowedActionsGroupFieldDefinition());
        // The group-level allowed actions panel is registered for each group type. The all-users,
        // standard and auth types get 505, the supporter, end user and resource types get 205.
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(UsersAndGroups.GROUPTYPE_ALLUSERS, 505));
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(UsersAndGroups.GROUPTYPE_STANDARD, 505));
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(UsersAndGroups.GROUPTYPE_AUTH, 505));
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(HDUsersAndGroups.GROUPTYPE_SUPPORTERS, 205));
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(HDUsersAndGroups.GROUPTYPE_ENDUSER, 205));
        spm.register(FieldPanelDefinition.class,
                     new AllowedActionsFieldPanelDefinition(HDUsersAndGroups.RESOURCE, 205));
        // The supporters permission panel and its PermissionGroupFieldDefinition share
        // FIELD_PANEL_KEY_SUPPORTERS, so the definition is shown inside that panel. End users and
        // resources follow the same pairing.
        spm.register(FieldPanelDefinition.class,
                     new PermissionsGroupFieldPanelDefinition(HDUsersAndGroups.GROUPTYPE_SUPPORTERS,
                                                              PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS));
        dem.register(FieldDefinition.class,
                     new PermissionGroupFieldDefinition(PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS,
                                                        "fieldtype_permission", 100));
        // The supporters permission patcher is registered next to the supporters panel.
        spm.register(PermissionPatcher.class, new SupportersPermissionPatcher());
        spm.register(FieldPanelDefinition.class,
                     new PermissionsGroupFieldPanelDefinition(HDUsersAndGroups.GROUPTYPE_ENDUSER,
                                                              PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS));

        dem.register(FieldDefinition.class,
                     new PermissionGroupFieldDefinition(PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS,
                                                        "fieldtype_permission", 100));
        spm.register(FieldPanelDefinition.class,
                     new PermissionsGroupFieldPanelDefinition(HDUsersAndGroups.RESOURCE,
                                                              PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES));
        // Four resource group panels are registered: members, general, notification settings and
        // working hours.
        spm.register(FieldPanelDefinition.class, new MembersResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new GeneralResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new NotificationSettingsResourcesGroupFieldPanelDefinition());
        spm.register(FieldPanelDefinition.class, new WorkingHoursResourcesGroupFieldPanelDefinition());

        // The resources permission patcher is registered next to the resources permission panel.
        spm.register(PermissionPatcher.class, new ResourcesPermissionPatcher());
        dem.register(FieldDefinition.class,
                     new PermissionGroupFieldDefinition(PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES,
                                                        "fieldtype_permission", 100));
        // Resource group members are edited in the resource.members panel with the type key
        // "fieldtype_members".
        dem.register(FieldDefinition.class,
                      new MembersGroupFieldDefinition("resource.members",
                                                       HDUsersAndGroups.RESOURCE,
                                                       "fieldtype_members",
                                                       100));
        // The group name appears in the resource.general panel with 10; parent, settings, rate,
        // escalation and email follow there with 20 to 80.
        dem.register(FieldDefinition.class,  new GroupNameFieldDefinition("resource.general", 10));
        // One working hours definition is registered for each DayOfWeek constant, seven in all,
        // from MONDAY to SUNDAY.
        Arrays.stream(DayOfWeek.values()).forEach(dayOfWeek -> {
            dem.register(FieldDefinition.class,
                         new ResHourRangeGroupFieldDefinition(WorkingHoursResourcesGroupFieldPanelDefinition.FIELD_GROUP_KEY,
                                                              dayOfWeek));
        });


        // The parent selector limits nesting to the maximum tree level declared by the resource
        // group type definition.
        dem.register(FieldDefinition.class, new ParentIdGroupFieldDefinition("resource.general",
                                                                             "resource.parent", 20,
                                                                             HDUsersAndGroups.RESOURCE,
                                                                             HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getMaxTreeLevel()) {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("field.resourceparent");
            }
        });

        dem.register(FieldDefinition.class, new OtherResourcesGroupFieldDefinition() );

        // Two settings definitions in resource.general differ only in their second and third
        // arguments, 30 with 1 and 40 with 2.
        dem.register(FieldDefinition.class, new ResSettingsGroupFieldDefinition("resource.general", 30, 1) );
        dem.register(FieldDefinition.class, new ResSettingsGroupFieldDefinition("resource.general", 40, 2) );
        dem.register(FieldDefinition.class, new TimerFromResSettingsGroupFieldDefinition("resource.general", 50) );
        dem.register(FieldDefinition.class, new CurrencyGroupFieldDefinition("resource.general", HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey(), 60) {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("field.resourcehourlyrate");
            }
        });

        // The escalation definition receives RES_FIELD_ESC_RES_ID itself, while the email and
        // hourly rate definitions receive only the key of their field.
        dem.register(FieldDefinition.class, new EscalationGroupFieldDefinition("resource.general", HDUsersAndGroups.RES_FIELD_ESC_RES_ID, 70 ) );
        dem.register(FieldDefinition.class, new EmailGroupFieldDefinition("resource.general", HDUsersAndGroups.RES_FIELD_EMAIL.getKey(), 80 ) {
            @Override
            public String getLabel()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("field.resourceemail");
            }
        });

        // The notification settings panel holds one settings definition and two notification
        // definitions; the latter two differ by 30 with 4 and 40 with 8.
        dem.register(FieldDefinition.class, new ResSettingsGroupFieldDefinition("resource.notificationsettings", 20, 4) );
        dem.register(FieldDefinition.class, new ResNotificationSettingsGroupFieldDefinition("resource.notificationsettings", 30, 4) );
        dem.register(FieldDefinition.class, new ResNotificationSettingsGroupFieldDefinition("resource.notificationsettings", 40, 8) );

        // The resource notification group is registered with the notification framework.
        spm.register( NotificationGroup.class, new ResourceNotificationGroup() );

        // Additional details, the custom action to set default GUI preferences and the
        // ComputerNameSetter login listener are registered here.
        spm.register(UserOrGroupAdditionalDetailProvider.class, new HDUserOrGroupAdditionalDetailProvider());
        spm.register(CustomUserAction.class, new SetAsDefaultGUIPreferencesCustomUserAction());
        spm.register(LoginListener.class, new ComputerNameSetter());

        // register ValueProviders
        spm.register(ServerValuesConnector.ValueProvider.class, new CategoryByIDValueProvider( Field.TICKETDATA_CATEGORYID.name() ));

        // register ticket fields and attributes
        Tickets.getAttributesForRegistration().forEach(att -> spm.register(TicketAttribute.class, att));
        // Ticket fields, field definitions, rea step attributes and fields, extension arguments
        // and search tags are registered in the same loop style as the ticket attributes above.
        Tickets.getFieldsForRegistration().forEach(field -> spm.register(TicketField.class, field));
        Tickets.getFieldDefinitionsForRegistration()
               .forEach(fieldDefinition -> spm.register(TicketFieldDefinition.class, fieldDefinition));
        ReaStepVO.getAttributesForRegistration().forEach(att -> spm.register(ReaStepAttribute.class, att));
        ReaStepVO.getFieldsForRegistration().forEach(field -> spm.register(ReaStepField.class, field));
        ExtensionArguments.getExtArgsForRegistration().forEach(extArg -> spm.register(ExtensionArguments.ExtArg.class, extArg));
        // The unbundle extension argument is registered on its own in addition to the general
        // list. init checks it like every other registered ExtArg.
        spm.register(ExtensionArguments.ExtArg.class, UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS);
        SearchTagTicketTags.getTagsForRegistration().forEach(tag -> spm.register(SearchTagTicketTags.TicketTag.class,
                                                                                 tag));
        // register TicketActions
        spm.register(TicketActionExtensionFactory.class,
                     new EscalateOrAuthorizeTicketActionExtensionFactory());
        // The remaining ticket action factories are bundle, unbundle, reactivate, processing time,
        // rea step text update, deadline Mahnen, close and reopen.
        spm.register(TicketActionExtensionFactory.class, new BundleTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new UnbundleTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new ReactivateTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new ProcessingTimeActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new UpdateReaStepTextExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new DeadlineMahnenTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new CloseTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new ReopenTicketActionExtensionFactory());
        // register AutoTexts
        spm.register( AutoTextManager.class, new AutoTextManager() );

        // hide the action -25 for tickets without an appointment
        spm.register(TicketActionFilter.class, new TicketActionFilter() {
            // Changes the given action list in place for one ticket; the caller keeps whatever
            // remains after the call.
            @Override
            public void filterActions(int ticketId, List<ActionVO> actions) throws IOException
            {
                // Because of the short-circuit &&, the ticket is read only for an action with ID
                // -25. That action is removed when the FIELD_TERMINVEREINBARUNG value of the
                // ticket is null.
                actions.removeIf( a -> a.getId() == -25 &&
                        TicketManager.getReaderForSystem().getTicket(ticketId).getValue( Tickets.FIELD_TERMINVEREINBARUNG ) == null
                );
            }
        });
        
        // create ticket extensions
        DeadlineUpdateExtensionFactory deadlineUpdateExtensionFactory = new DeadlineUpdateExtensionFactory();
        // A single DeadlineUpdateExtensionFactory instance is registered both as a create-ticket
        // factory and as an update extension, so the creation and update paths share one object.
        spm.register( CreateTicketExtensionFactory.class,
                      deadlineUpdateExtensionFactory );
        spm.register( UpdateTicketDataExtension.class, deadlineUpdateExtensionFactory );
        // Mail-based ticket creation is added as a second create-ticket factory.
        spm.register(CreateTicketExtensionFactory.class,
                new CreateTicketFromMailExtension());

        //register this class as vetoPower
        spm.register(VetoPower.class, new VetoPower()
        {
            // This veto power reports TicketManagerVetoPower.TYPE and delegates each check to
            // TicketManager.getVetoPower(), so the decision is made by the ticket manager at the
            // time of the call.
            @Override
            public VetoType getType()
            {
                return TicketManagerVetoPower.TYPE;
            }

            @Override
            public VetoSemaphore checkForVeto()
            {
                return TicketManager.getVetoPower().checkForVeto();
            }
        });

        //register managers
        spm.register( TicketManagerFactory.class, new TicketManagerFactoryImpl() );
        // Placed after the server data, values and user connectors and the connection factory have
        // all been created, because setupOnRegister takes them as arguments.
        ticketDataConnector.setupOnRegister( serverDataConnector, serverValuesConnector, userDataConnector, connectionFactory);


        // OOC
        spm.register(UserGroupEventListener.class, new ResourceDataReloaderForOOC());

        // remove references to deleted user accounts
        spm.register(UserEventListener.class, new UserEventAdapter()
        {
            // Delegates to the static adapter, so the reference cleanup is the same whichever
            // listener object receives the event.
            @Override
            public void userAccountBeforeDeleted(UserAccount userAccount) {
                REMOVE_USERREFERENCES_ON_DELETE.userAccountBeforeDeleted(userAccount);
            }
        });

        // One ITIL link manager serves as the registered manager and as a connection listener. The
        // ITIL master grouping listener below and GeneratedAttributeItilCountEventListener in init
        // both attach to it.
        ItilLinkManagerImpl itilLinkManager = new ItilLinkManagerImpl();
        spm.register(ItilLinkManager.class, itilLinkManager);
        spm.register(ConnectionCreationListener.class, itilLinkManager);

        // register UserField for TicketList
        spm.register( UserGroupField.class, UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
        // The client settings user field is associated with the all-users and standard group types
        // through a one-element key set in each case.
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                        new HashSet( Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD,
                                                        new HashSet( Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );
        // The ticket list implementation of UserFieldsWithClientSettings is registered after its
        // user field and associations.
        spm.register( UserFieldsWithClientSettings.class, new UserFieldsWithClientSettingsForTicketList() );

        // Register TicketViews
        spm.register( TicketViewManager.class, new TicketViewManagerImpl() );
        // The ticket view and visibility user fields are registered, and the global ticket view
        // group field is associated with the all-users group type through a one-element array.
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_USERFIELD );
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_VISIBILITY );
        spm.register( UserGroupField.class, TicketViewManager.GLOBAL_TICKET_VIEW );
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                        new String[] { TicketViewManager.GLOBAL_TICKET_VIEW.getKey() } ) );

        // Ticket events go to the view, event log and ITIL change listeners, and to the timeline
        // handler created earlier.
        spm.register( TicketEventListener.class, TicketViewTicketEventListener.getInstance() );
        spm.register( TicketEventListener.class, new EventLogTicketEventListener() );
        spm.register( TicketEventListener.class, new ItilChangedTicketEventListener() );
        spm.register( TicketEventListener.class, timelineDataHandler );
        // The ticket event log description is registered only when the statistics plugin is
        // loaded.
        spm.runIfPluginLoaded( "statistics", () -> new Executable() {
            @Override
            public void execute()
            {
                spm.register( EventLogDescription.class, new TicketEventLogDescription() );
            }
        } );
        // Group and user events are forwarded to ticket view listeners.
        spm.register( UserGroupEventListener.class, new TicketViewGroupEventListener() );
        spm.register( UserEventListener.class, new TicketViewUserEventListener() );

        // Five standard ticket views are registered: own, supervisor, inquiry, open and last
        // editor.
        spm.register( TicketViewFactory.class, new OwnTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new SupervisorTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new InquiryTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new OpenTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new LastEditorTicketViewDefinition() );

        // Singleton groupings are registered by their INSTANCE. Category, classification and the
        // seven custom ticket fields get their own TicketFieldSubViewGrouping instances, and
        // location uses a user field grouping.
        spm.register( SubViewGroupingDefinition.class, ResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, MyResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, SupervisorSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, PrioritySubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CATEGORY_ID ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CLASSIFICATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, new UserFieldSubViewGrouping( HDUsersAndGroups.FIELD_LOCATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, ItilSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, ItilMasterSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_1 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_2 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_3 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_4 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_5 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_6 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_7 ) );

        // The same listener instance gets ITIL data changes from ItilManager and link changes from
        // the link manager.
        ItilMasterSubViewGroupingEventListener itilMasterSubViewGroupingEventListener = new ItilMasterSubViewGroupingEventListener();
        ItilManager.getInstance().addDataChangeListener( itilMasterSubViewGroupingEventListener);
        itilLinkManager.registerListener( itilMasterSubViewGroupingEventListener );

        // The resourceid, itil and priority categories take display-name suppliers, so their
        // labels are looked up when requested and not at registration.
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalsearch" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalviews" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "myviews" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "supervisor" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "resourceid", () -> Tickets.getFieldDisplayName( "resourceid" ) ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "itil",
                                                                        () -> HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                                                                       Tickets.FIELD_ITIL_ID ) ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "priority",
                                                                        () -> HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                                                                       Tickets.FIELD_PRIORITY_ID ) ) );
        // The open order controller is initialized only once a connection exists.
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> ServerUtilities.getOpenOrderController().init());

        // Deferred so that the timeline handler is set up only after a database connection has
        // been created.
        spm.register(ConnectionCreationListener.class, (ConnectionCreationListener)() -> {
            timelineDataHandler.init();
        });

        // Reporting server extensions
        new ReportingServerPluginRegistration().registerExtension(spm);

        // The adapter that turns ticket events into ticket change notifications is registered
        // after the reporting server extensions.
        spm.register( TicketEventListener.class, new TicketEventToTicketChangeListener() );

        // The ticket web API extension and its search handler are added only when webapi.core is
        // loaded.
        spm.runIfPluginLoaded( "webapi.core", () -> new Executable() {
            @Override
            public void execute()
            {
                HelpDeskTicketWebAPIExtension.registerExtension( spm, new HelpDeskTicketSearchHandler() );
            }
        } );
        // The action creation notificator is the last extension registered by registerExtension.
        spm.register( ActionCreationNotificator.class, new ActionCreationNotificatorImpl() );
    }

    /**
     * Registers custom user fields 1 to 5 with the option setting IDs 2 to 6, then field 6 as a
     * multiline field with ID 7. The ordering value starts at 200 and rises by one per field.
     * Example: fields 1 to 5 get 200 to 204, and field 6 gets 205.
     */
    private static void registerCustomFieldDefinition(DynamicExtensionManager dem)
    {
        // Each query value provider names its field by key. The loop below matches those keys
        // against the user fields.
        List<ServerValuesConnector.ValueProvider> providers = QueryValueProvider.getQueryValueProviders();
        UserField[] fields = { HDUsersAndGroups.FIELD_CUSTOM_1, HDUsersAndGroups.FIELD_CUSTOM_2,
                               HDUsersAndGroups.FIELD_CUSTOM_3, HDUsersAndGroups.FIELD_CUSTOM_4,
                               HDUsersAndGroups.FIELD_CUSTOM_5 };
        // Must list exactly as many entries as the fields array, because the counter indexes both
        // arrays in step.
        int[] customFieldsSettingsIds = { 2, 3,
                                          4, 5,
                                          6 };
        int settingsCounter = 0;
        int prio = 200;
        for ( UserField<String> userField : fields ) {
            // Post-increment takes the setting ID for the current field, then moves to the next.
            // Example: the third field, FIELD_CUSTOM_3, gets 4.
            int settingId = customFieldsSettingsIds[settingsCounter++];
            ServerValuesConnector.ValueProvider valueProvider = null;
            // The first provider whose field maps to this user field wins. Field.valueOf throws
            // IllegalArgumentException if a provider key is not a Field constant name.
            for( ServerValuesConnector.ValueProvider provider : providers)
            {
                Field field = Field.valueOf( provider.getFieldKey() );
                // The comparison is by reference, so the locator must return the very constant
                // held in the fields array.
                if (userField == HDFieldLocator.getFieldForOldDbField( field )) {
                    valueProvider = provider;
                    break;
                }
            }
            FieldDefinition fd;
            // Without a matching provider, the field is a plain option string labelled by its
            // custom display name. Otherwise the provider supplies the selectable values.
            if(valueProvider == null)
            {
                fd = new HDOptionStringUserFieldDefinition( "user.masterdata",
                                                            userField.getKey(),
                                                            prio++, settingId )
                {
                    @Override
                    public String getLabel()
                    {
                        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( userField );
                    }
                };
            }
            else
            {
                fd = new ValueProviderUserFieldDefinition( "user.masterdata",
                                                           userField, prio++,
                                                           valueProvider, settingId )
                {
                };
            }
            dem.register( FieldDefinition.class, fd);
        }
        // Custom field 6 uses the multiline field type and the ordering value left by the loop.
        // That value is not increased again.
        dem.register(
                      FieldDefinition.class,
                      new HDOptionStringUserFieldDefinition( "user.masterdata",
                                                             HDUsersAndGroups.FIELD_CUSTOM_6.getKey(),
                                                             "fieldtype_multiline",
                                                             prio, 7
                      )
                      {
                          @Override
                          public String getLabel()
                          {
                              return HDFieldDisplayNameProvider.getDisplayNameForCustomField(
                                                                                             HDUsersAndGroups.FIELD_CUSTOM_6 );
                          }
                      } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // Returns early in help center mode, matching registerExtension, which left
        // serverInitializer and the connectors null in that mode.
        if( ConfigurationManager.isHelpCenterMode() )
        {
            return;
        }

        // the value types of all registered extension arguments must implement hashCode and equals
        throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( spm );

        // replace the default logins field definition
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
        // Removes the first LoginsUserFieldDefinition found, if any, before the HelpDesk version
        // is registered. The list was read beforehand, so the new definition is not among the
        // candidates.
        fieldDefinitions.stream().filter(f -> f instanceof LoginsUserFieldDefinition).findFirst().ifPresent(f -> {
            DynamicExtensionManager.getInstance().unregister(FieldDefinition.class, f);
        });
        // The HelpDesk logins definition takes the place of the default one in the logins panel,
        // with 100.
        HDLoginsUserFieldDefinition loginFieldDef = new HDLoginsUserFieldDefinition("logins",
                                                                                    "logins", 100);
        DynamicExtensionManager.getInstance().register(FieldDefinition.class, loginFieldDef);

        // The server initializer starts first. The server data and values connectors, then the
        // ticket data connector with the user manager, access controller and plugin manager,
        // follow, keeping the order the fields were set up in.
        serverInitializer.start();
        serverDataConnector.init();
        serverValuesConnector.init();
        ticketDataConnector.init( UserManager.getInstance(),
                                  ServerUtilities.conti.getTicketAccessController(),
                                  spm );

        // Reporting server extensions
        new ReportingServerPluginRegistration().init(spm);

        // Looks up the single ItilLinkManager registered during registerExtension, so the count
        // listener attaches to the same manager as the master grouping listener.
        spm.getSingleInstance(ItilLinkManager.class).registerListener(new GeneratedAttributeItilCountEventListener());

        // With the configuration plugin loaded, adds six service methods to the configuration
        // application servlet: the scaled ticket value icon and the autotext load, icon, create or
        // edit, save and delete operations.
        spm.runIfPluginLoaded( "configuration", () -> new Executable()
        {
            @Override
            public void execute()
            {
                ConfigAngularApplicationServlet configAngularApplicationServlet = spm.getSingleInstance( ConfigAngularApplicationServlet.class );
                configAngularApplicationServlet.addServiceMethod( new ScaledTicketValueIcon() );
                configAngularApplicationServlet.addServiceMethod( new LoadAvailableAutoTexts());
                configAngularApplicationServlet.addServiceMethod( new AutoTextIcon());
                configAngularApplicationServlet.addServiceMethod(  new CreateOrEditAutoText());
                configAngularApplicationServlet.addServiceMethod( new SaveAutoText());
                configAngularApplicationServlet.addServiceMethod( new DeleteAutoText());
            }
        });
    }

    /**
     * Throws at startup if any registered ExtArg value type does not declare its own hashCode and
     * equals, so a bad type stops init. Example: a value type that inherits hashCode from Object
     * fails, because getMethod finds Object as the declaring class.
     */
    private void throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( ServerPluginManager spm  )
    {
        for( ExtensionArguments.ExtArg<?> extArg : spm.get( ExtensionArguments.ExtArg.class ) )
        {
            try
            {
                // Enum value types are skipped, since enums keep the identity-based equals and
                // hashCode they inherit from Enum.
                if( extArg.getValueType().isEnum() )
                    continue;
                // getMethod finds public methods including inherited ones. Comparing the declaring
                // class to the value type therefore rejects a type that only inherits hashCode,
                // even from a superclass that overrides it.
                Method methodHashCode = extArg.getValueType().getMethod( "hashCode" );
                if( methodHashCode.getDeclaringClass() != extArg.getValueType() )
                {
                    throw new IllegalStateException( "ValueType of ExtArg with key \""+extArg.getKey()+"\" must implement hashCode." );
                }
                // equals is looked up with an Object parameter, so an equals overloaded with
                // another parameter type does not count.
                Method methodEquals = extArg.getValueType().getMethod( "equals", Object.class );
                if( methodEquals.getDeclaringClass() != extArg.getValueType() )
                {
                    throw new IllegalStateException( "ValueType of ExtArg with key \""+extArg.getKey()+"\" must implement equals." );
                }
            }
            catch( NoSuchMethodException | SecurityException ex )
            {
                // Reflection failures are logged with the ExtArg key, then rethrown unchecked so
                // init stops as well.
                HDLogger.error( "Error while checking whether ValueType of ExtArg with key \""+extArg.getKey()+"\" implements hashCode and equals." );
                throw new RuntimeException( ex );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // The null check covers help center mode and calls made before registerExtension, in both
        // of which the field was never assigned.
        if( serverInitializer != null )
        {
            serverInitializer.interruptExecution();
        }
    }

    /**
     * Return the launcher configuration.
     *
     * @return the launcher configuration
     */
    public RecoveryConfiguration getRecoveryLauncher()
    {
        // Returns a new HdStandaloneConfiguration on each call; nothing is cached.
        return new HdStandaloneConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationDescription getApplicationDescription() {
        // Returns a new description on each call; registerExtension registers one of these only
        // when this plugin is the core plugin.
        return new HelpdeskApplicationDescription();
    }
}
