/*
 * Supplies the configuration UI with the help desk's categories, property groups, properties,
 * visibility conditions, button actions and validation, and turns edited UI values back into
 * stored config values. The framework passes each level's key to the next level's method, so the
 * string constants link categories to property groups and property groups to properties. The main
 * database entry named "HDS" lives inside the DB_CONFIGS list. Display, test, validation and save
 * all reach it through getDatabaseConfigInfoList, getHDS and setDbConfigInfoValueForKey, so they
 * see the same merged state.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.config.DatabaseConfigInfo.Status;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.GraphicsEnvironment;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

/**
 * Provider for the HelpDesk system configuration.
 */
public class HDConfigStructureProvider extends AbstractStructureProvider
{

  /**
   * Category keys that addCategoriesTo registers. The same strings pick the icon in
   * getCategoryIcon, the property groups in addPropertyGroupsTo, and the branches taken in
   * validate and addConditionsTo, so renaming one means changing every switch that matches it.
   */
  private static final String CATEGORY_JTAPI            = "helpdesk.main.jtapi";

  private static final String CATEGORY_EMAIL_AUTOMAILS = "helpdesk.email.automails";

  private static final String CATEGORY_LOGIN            = "category.login";

  private static final String CATEGORY_EMAIL_SENDEN         = "helpdesk.email.senden";

  private static final String CATEGORY_EMAIL_EINLESEN       = "helpdesk.email.einlesen";

  private static final String CATEGORY_EMAIL_ACCOUNTS          = "helpdesk.email.accounts";

  private static final String CATEGORY_DB               = "helpdesk.main.db";

  private static final String CATEGORY_CITRIX           = "helpdesk.main.citrix";

  private static final String CATEGORY_DEVICE           = "helpdesk.main.device";

  private static final String CATEGORY_JAVASCRIPT_TRIGGER = "helpdesk.main.trigger";

  /**
   * Property group keys. Each one is created in addPropertyGroupsTo and matched by a case in
   * addPropertiesTo that fills the group. The public ones can also be referenced from other
   * classes.
   */
  public static final String PROP_GROUP_HELPDESK_DB = "helpdesk.main.db.hds";

  public static final String PROP_GROUP_HELPDESK_LOGIN = "helpdesk.main.login.helpdesk";

  public static final String PROP_GROUP_DB = "helpdesk.main.db.main";

  public static final String PROP_GROUP_LDAP_DBS = "helpdesk.main.db.ldap";

  public static final String PROP_GROUP_TRIGGER = "helpdesk.main.trigger.main";

  public static final String PROP_GROUP_DEVICE = "helpdesk.device.main";

  public static final String PROP_GROUP_JTAPI      = "helpdesk.main.jtapi.main";

  public static final String PROP_GROUP_JTAPI_TITLE_LABEL      = "helpdesk.main.jtapi.main.title.label";

  public static final String PROP_GROUP_GENERAL = "helpdesk.main.general.main";

  public static final String PROP_GROUP_CITRIX      = "helpdesk.main.citrix.main";

  public static final String PROP_GROUP_EMAIL_RESOURCE = "helpdesk.email.automails.resource";

  public static final String PROP_GROUP_TRIGGER_TITLE_LABEL = "trigger.title_label";

  public static final String PROP_GROUP_AUTOMAIL_WARNING_LABEL = "automail.warning_label";

  public static final String PROP_GROUP_EMAIL_DISPATCHER = "helpdesk.email.automails.dispatcher";

  public static final String PROP_GROUP_EMAIL_USER      = "helpdesk.email.automails.user";

  public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL = "helpdesk.email.senden.client";

  public static final String PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE = "helpdesk.email.senden.client.senden.reihenfolge";

  public static final String PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER = "helpdesk.email.senden.resToAbsender";

  public static final String PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS = "helpdesk.email.senden.mailHeaders";

  public static final String PROP_GROUP_AUTOMAILS_ANDERE = "helpdesk.automails.andere";

  public static final String PROP_GROUP_EMAIL_EINLESEN = "helpdesk.email.einlesen.main";

  public static final String PROP_GROUP_INTERNE_EMAILS = "helpdesk.email.einlesen.internal";

  public static final String PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS = "helpdesk.email.einlesen.main.tags";

  public static final String PROP_GROUP_EMAIL_ACCOUNTS = "helpdesk.email.accounts.main";

  /**
   * Action keys. A ConfigAction attached to a property group carries one of these keys, and action
   * has a case for each of them. ACTION_TEST_DB_NEW is not attached in this class but is still
   * handled there.
   */
  private static final String ACTION_TEST_DB = "helpdesk.db.testdb";

  private static final String ACTION_TEST_DB_NEW = "helpdesk.db.testdb.new";

  public static final String ACTION_TEST_EMAIL = "helpdesk.testemail";

  public static final String ACTION_TEST_ALL_EMAIL_ACCOUNTS = "helpdesk.testallemailaccounts";

  private static final String ACTION_RELOAD_TRIGGERS = "helpdesk.main.email.reloadTriggers";

  // bits of the client start options that are displayed inverted
  static final Integer[] FLIPPED_BITS = {16384,
      268435456,
      2097152,
      4194304,
      536870912};

  /**
   * Handed on to EmailAccountListConfigProperty and to LocalizedKeyListFactory.getResourceNames
   * when the resource column of the sender table is built.
   */
  private final ConnectionFactory connectionFactory;

  /**
   * Cached scan result for the hostmssql select boxes. getSelectValues sets it to null once more
   * than 10000 ms have passed since lastScan, and the next lookup rescans.
   */
  private DatabaseConfigInfoList  availableSqlServers;

  /**
   * Time in milliseconds of the last cache reset. It starts at 0, so the first lookup always
   * counts as expired.
   */
  private long                    lastScan = 0;

  /**
   * Create a instance of this provider.
   *
   * @param connectionFactory the connection factory to use
   */
  public HDConfigStructureProvider(ConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
  {
    // Adds the communication group, whatever the value of advanced. Its categories come from the
    // "categorygroup.communication" case in addCategoriesTo.
    groups.add( getCommunicationGroup( settings ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings )
  {
    // The first ConfigCategory argument is the sort position inside its group. Categories added
    // only when advanced is true do not appear in the basic view, and keys not listed here add
    // nothing.
    switch( groupKey )
    {
      case "categorygroup.system" :
        categories.add( new ConfigCategory( 70, CATEGORY_DB, translate( settings, "DATENBANK" ), "system.database" ) );
        break;
      case "categorygroup.components":
        categories.add( new ConfigCategory( 123, CATEGORY_JAVASCRIPT_TRIGGER , translate( settings, "TRIGGER" ), "components.trigger" ) );
        if( advanced)
        {
          categories.add( new ConfigCategory( 131, CATEGORY_CITRIX, translate( settings, "CITRIX" ), "advanced.citrix" ) );
          categories.add( new ConfigCategory( 133, CATEGORY_DEVICE, translate( settings, "DEVICE" ), "advanced.device" ) );
        }
        break;
      case "categorygroup.communication" :
        categories.add( new ConfigCategory( 131, CATEGORY_EMAIL_ACCOUNTS, translate( settings, "EMAILACCOUNTS" ), "email.accounts" ) );;
        categories.add( new ConfigCategory( 132, CATEGORY_EMAIL_AUTOMAILS, translate( settings, "AUTOMAILS" ), "email.automails" ) );
        categories.add( new ConfigCategory( 133, CATEGORY_JTAPI, translate( settings, "Telefonie" ), "email.jtapi" ) );
        if( advanced)
        {
          categories.add( new ConfigCategory( 134, CATEGORY_EMAIL_SENDEN, translate( settings, "SENDEN" ), "email.senden" ) );
          categories.add( new ConfigCategory( 135, CATEGORY_EMAIL_EINLESEN, translate( settings, "EINLESEN" ), "email.einlesen" ) );
        }
        break;
    }
  }

  /**
   * Allow to set icons for category and group keys
   *
   * @param categoryKey get the icon for this category key
   * @return the image URL or null
   */
  @Override
  public URL getCategoryIcon( String categoryKey)
  {
    // Maps a category key to a bundled 48 pixel image on the classpath. Unknown keys, a resource
    // that getResource cannot find, and any exception while looking it up all end in a null
    // return.
    try
    {
      switch( categoryKey )
      {
        case CATEGORY_DB :
          return getClass().getResource( "/com/inet/helpdesk/images/config/dataconnection_48.png" );
        case CATEGORY_JAVASCRIPT_TRIGGER :
          return getClass().getResource( "/com/inet/helpdesk/images/config/jscript_trigger_48.png" );
        case CATEGORY_JTAPI :
          return getClass().getResource( "/com/inet/helpdesk/images/config/telephone_48.png" );
        case CATEGORY_CITRIX :
          return getClass().getResource( "/com/inet/helpdesk/images/config/citrix_48.png" );
        case CATEGORY_DEVICE :
          return getClass().getResource( "/com/inet/helpdesk/images/config/inventar_48.png" );
        case CATEGORY_EMAIL_AUTOMAILS :
          return getClass().getResource( "/com/inet/helpdesk/images/config/email_auto_48.png" );
        case CATEGORY_EMAIL_SENDEN :
          return getClass().getResource( "/com/inet/helpdesk/images/config/email_send_48.png" );
        case CATEGORY_EMAIL_EINLESEN :
          return getClass().getResource( "/com/inet/helpdesk/images/config/email_receive_48.png" );
        case CATEGORY_EMAIL_ACCOUNTS :
          return getClass().getResource( "/com/inet/helpdesk/images/config/email_server_in_48.png" );
      }
    }
    catch( Exception e )
    {
      // ignore
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups,
                                   String categoryKey,
                                   boolean advanced,
                                   ConfigStructureSettings settings )
  {
    // Property groups per category. The first number is the sort position, so groups added with 0
    // come first. That is how the label-only groups for triggers, automail warnings and telephony
    // end up above the real settings.
    switch( categoryKey )
    {
      case CATEGORY_EMAIL_EINLESEN :
        configPropertyGroups.add( new ConfigPropertyGroup( 127, PROP_GROUP_EMAIL_EINLESEN, translate( settings, "EmpfangenvonEmails" ) ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 128, PROP_GROUP_INTERNE_EMAILS, translate( settings, "InterneEmails" )));
        configPropertyGroups.add( new ConfigPropertyGroup( 129, PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS, translate( settings, "EmpfangenvonEmails_Params" ) ) );
        // PROP_GROUP_GENERAL holds the ticket ID settings. It sits in the receive category, which
        // is also why validate checks TICKET_ID_SERVER_UID there.
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_GENERAL ) );
        break;
      case CATEGORY_EMAIL_SENDEN :
        if( advanced )
        {
          configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL, translate( settings, "EmailDialogimClient" )) );
          configPropertyGroups.add( new ConfigPropertyGroup( 128, PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE, translate( settings, "EmailDialogimClientAbsendenReihenfolge" )) );
          configPropertyGroups.add( new ConfigPropertyGroup( 129, PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS, translate( settings, "EmailHeader" ) ) );
          configPropertyGroups.add( new ConfigPropertyGroup( 130, PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER, translate( settings, "RessourcenAbsender" )) );
        }
        break;
      case CATEGORY_EMAIL_AUTOMAILS :
        // This label group is hidden again by addConditionsTo whenever MAIL_HOST is not an empty
        // string.
        configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_AUTOMAIL_WARNING_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_EMAIL_RESOURCE, translate( settings, "AutoEmailsanRessourcen" )) );
        configPropertyGroups.add( new ConfigPropertyGroup( 124, PROP_GROUP_EMAIL_DISPATCHER, translate( settings, "AutoEmailsanDispatcher" )) );
        configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_EMAIL_USER, translate( settings, "AutoEmailsanBenutzer" )) );
        if( advanced )
        {
          configPropertyGroups.add( new ConfigPropertyGroup( 127, PROP_GROUP_AUTOMAILS_ANDERE, translate( settings, "AndereEinstellungen" ) ) );
        }
        break;
      case CATEGORY_EMAIL_ACCOUNTS :
        // The group's button sends ACTION_TEST_ALL_EMAIL_ACCOUNTS to action. That starts the
        // two-step test of every configured mail account.
        configPropertyGroups.add( new ConfigPropertyGroup( 128, PROP_GROUP_EMAIL_ACCOUNTS,
                                                           translate( settings, "EmailKonten" ),
                                                           new ConfigAction( ACTION_TEST_ALL_EMAIL_ACCOUNTS,
                                                                             translate( settings, "helpdesk.testallemailaccounts" ) ) ) );
        break;
      case CATEGORY_CITRIX :
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CITRIX, translate( settings, "helpdesk.main.citrix.main" ) ) );
        break;
      case CATEGORY_LOGIN :
        // CATEGORY_LOGIN is not added by addCategoriesTo, so this group joins an existing
        // category, and sort position 99999 puts it after that category's other groups.
        configPropertyGroups.add( new ConfigPropertyGroup(99999, PROP_GROUP_HELPDESK_LOGIN) );
        break;
      case CATEGORY_DEVICE :
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_DEVICE) );
        break;
      case CATEGORY_DB :
        // The test button sends ACTION_TEST_DB. It tests the HDS entry merged with the
        // HDS-prefixed fields the user has edited.
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_HELPDESK_DB, translate( settings, "inetHelpDeskDatenbank" ),
                                                           new ConfigAction( ACTION_TEST_DB, translate( settings, ACTION_TEST_DB ) ) ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 124, PROP_GROUP_LDAP_DBS, translate( settings, "LdapDatenbanken" ) ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 125, PROP_GROUP_DB, translate( settings, "WeitereDatenbanken" ) ) );
        break;
      case CATEGORY_JAVASCRIPT_TRIGGER :
        configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_TRIGGER_TITLE_LABEL) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_TRIGGER, translate( settings, "TRIGGER" ),
                                                           new ConfigAction( ACTION_RELOAD_TRIGGERS, translate( settings, ACTION_RELOAD_TRIGGERS ) )) );
        break;
      case CATEGORY_JTAPI:
        configPropertyGroups.add( new ConfigPropertyGroup( 0, PROP_GROUP_JTAPI_TITLE_LABEL) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_JTAPI) );
        break;
    }
  }

  @Override
  public void action( @Nonnull String actionKey,
                      @Nonnull ArrayList<ConfigValidationMsg> messages,
                      @Nonnull ConfigStructureSettings settings )
  {
    // Dispatches button actions. Results go back only through the messages list, including Reload
    // messages that carry a follow-up key. Unknown keys are passed to the superclass.
    switch( actionKey )
    {
      case ACTION_RELOAD_TRIGGERS :
          ConfigValidator validator = new ConfigValidator( messages, settings );
          String current = settings.getValue( HDConfigKeys.TRIGGER_FILES );
          // TRIGGER_FILES is stored as a JSON map keyed by the trigger name without its "TRIGGER_"
          // prefix. If nothing is stored yet, the map starts empty.
          HashMap<String, String> triggerFiles = current == null ? new HashMap<String, String>() : (HashMap<String, String>) new Json().fromJson( current, HashMap.class );
          for( String key : new String[] {"TRIGGER_MAIL_NEW_IN", "TRIGGER_MAIL_IN"
          , "TRIGGER_MAIL_OUT", "TRIGGER_STATUS_CHANGE", "TRIGGER_ITIL_CHANGE", "TRIGGER_NEW_USER_TICKET"} )
          {
            // Only values the user changed are taken. An empty string is accepted and stores an
            // empty file entry. A non-empty path is taken only if checkFileExists accepts it. For
            // example, a changed "TRIGGER_MAIL_IN" value is stored under "MAIL_IN".
            String v = settings.getChangedValue( key );
            if( v != null && ( v.length() == 0 || (v.length() > 0 && validator.checkFileExists( v, key ) ))  )
            {
              triggerFiles.remove( key );
              triggerFiles.put( key.substring( "TRIGGER_".length() ), v );
            }
          }
          // Triggers are reloaded only while the list holds no messages at all, so any message
          // checkFileExists added above stops the reload.
          if( messages.size() == 0 )
          {
            checkAndReadTriggers( messages, settings, triggerFiles);
          }
        break;
      case ACTION_TEST_DB_NEW :
      {
        // Die Datenbankdaten testen
        DatabaseConfigInfo hds = new DatabaseConfigInfo();

        // Keys of the new-database dialog, without the HDS prefix. Order matters: "driver" comes
        // first because setting it clears the port, and the host, port and catalog branches of
        // setDbConfigInfoValueForKey only apply for the driver already set.
        List<String> dbSettings = Arrays.asList( "driver", "hostmssql","host", "portmssql", "portmysql", "portoracle", "odbcsource", "catalog", "sid", "user", "password", "url");
        // Without a driver there is nothing to test. The dialog gets the NeedDriver message and no
        // connection is attempted.
        if( settings.getValue("driver") == null || settings.getValue("driver").trim().isEmpty() )
        {
          addValidationMessage( settings, messages, hds, translate( settings, "NeedDriver" ) );
          break;
        }
        dbSettings.stream().filter( key -> settings.getValue( key) != null ).forEach(
            key -> setDbConfigInfoValueForKey( key, settings.getValue( key ), hds ) );
        String className = hds.getDriverClassName();
        // A custom JDBC URL is kept only for the other and unknown driver types. For every listed
        // driver it is cleared, and the URL comes from the individual fields.
        if( !(DatabaseType.other.equals( hds.getDriver() ) || DatabaseType.unknown.equals(  hds.getDriver() )) )
          hds.setCustomUrl( null );
        // A catalog is required unless the driver class is the OraDriver, the type is odbc or
        // other, or a custom URL is in use. For example, mysql with an empty catalog and no custom
        // URL stops with NeedCatalog.
        boolean emptyDbForNonOracle = !"com.inet.ora.OraDriver".equals( className ) && !DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseType.other.equals( hds.getDriver() ) && hds.getCatalog().isEmpty();
        if( emptyDbForNonOracle && hds.getCustomUrl() == null )
        {
          addValidationMessage( settings, messages, hds, translate( settings, "NeedCatalog" ) );
          break;
        }
        if( hds.getHost().isEmpty() && !DatabaseType.odbc.equals( hds.getDriver() ) && !DatabaseType.other.equals( hds.getDriver() ) && hds.getCustomUrl() == null )
        {
          addValidationMessage( settings, messages, hds, translate( settings, "NeedHost" ) );
          break;
        }

        // testDB returns null on success and an error text otherwise. addValidationMessage turns
        // null into a Valid message naming the host.
        String msg = ServerUtilities.testDB( hds.getUrl(), hds.getDecodedPassword(), hds.getUser(), className, null, false );
        addValidationMessage( settings, messages, hds, msg );

        break;
      }
      case ACTION_TEST_DB:
      {
        // Die Datenbankdaten testen
        DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
        DatabaseConfigInfo hds = getHDS( list, settings );

        String msg = testHDSConnection( settings, hds );
        if( DatabaseType.inetora.equals( hds.getDriver() )
            || DatabaseType.odbc.equals( hds.getDriver() )
            || DatabaseType.other.equals( hds.getDriver() )
            || !hds.getCatalog().isEmpty()
            || hds.getCustomUrl() != null )
        {
          if( hds.getHost().isEmpty()
              && !DatabaseType.odbc.equals( hds.getDriver() )
              && !DatabaseType.other.equals( hds.getDriver() )
              && hds.getCustomUrl() == null )
          {
            addValidationMessage( settings, messages, hds, translate( settings, "NeedHost" ) );
            break;
          }

          addValidationMessage( settings, messages, hds, msg );
        }
        else
        {
          addValidationMessage( settings, messages, hds, translate( settings, "NeedCatalog" ) );
        }
        break;
      }
      case ACTION_TEST_EMAIL:
      {
        // Die Verbindung zum Email-Konto testen
        String emailHost = settings.getValue( "host" );
        String emailAccountName = settings.getValue( "account" );
        String emailPassword = settings.getValue( "password" );
        String emailProtokoll = settings.getValue( "protocol" );
        String preventPlainAuth = settings.getValue( "preventPlainAuth" );
        String preventNtlmAuth = settings.getValue( "preventNtlmAuth" );

        String emailPort;
        // Protocols without a port field get port "0". The literal string "null" from the UI is
        // turned into a real null before the connection check.
        String portKey = EmailAccountListConfigProperty.portFieldForProtocol( emailProtokoll );
        if( portKey != null )
        {
          emailPort = settings.getValue( portKey );
          if( "null".equals( emailPort ) )
            emailPort = null;
        }
        else
        {
          emailPort = "0";
        }
        // A null result means the account could be reached. The success text is the bundle's VerbM
        // entry followed by the host.
        String errorMessage = EmailAccountListConfigProperty.checkEmailAccountConnection( emailHost, emailAccountName, emailPassword, emailProtokoll, emailPort, preventPlainAuth, preventNtlmAuth );
        if( errorMessage != null )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorMessage, "" ) );
        }
        else
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, ListResourceBundle.getBundle( "lang.HDSMsg", settings.getLocale() ).getString( "VerbM" ) + emailHost, "" ) );
        }
        break;
      }
      case "action.generateTrial":
      {
        // After the trial request, a Reload message asks the UI to refresh, so the new license
        // state becomes visible.
        CoreSystemStructureProvider.requestTrialLicense( settings );
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", "action.generateTrial" ) );
        break;
      }
      case ACTION_TEST_ALL_EMAIL_ACCOUNTS:
        // First step of the test: nothing is tested yet. The Reload message carries the ".ok" key
        // handled by the next case, which runs the actual tests.
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", ACTION_TEST_ALL_EMAIL_ACCOUNTS + ".ok" ) );
        break;
      case ACTION_TEST_ALL_EMAIL_ACCOUNTS + ".ok":
        // The edited account table, present only if the user changed it in this round.
        HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS, HashMap[].class );
        String validatedValue;
        if( changedValue == null )
        {
          // This can happen if the para "Email konten" wasn't visible when this action method is called.
          // Get the value from the original value and test if the accounts are configured correctly
          String originalValue = settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS );
          EmailAccountList emailAccountList = new Json().fromJson( originalValue, EmailAccountList.class );
          ArrayList<HashMap<String,String>> emailAccounts = EmailAccountListConfigProperty.convertAccountsToHashMaps( emailAccountList, t -> translate( settings, t ) );
          HashMap<String,String>[] convertedOriginalValue = new HashMap[emailAccounts.size()]; // this is was the changedValue should have been
          for( int index = 0; index < emailAccounts.size(); index++ )
          {
            HashMap<String,String> account = emailAccounts.get( index );
            // The test result, null or an error text, is stored in each account map under
            // "errorMessage" so the reloaded table can show it per row.
            String errorMsg = EmailAccountListConfigProperty.testConnectionToEmailAccount( account );
            account.put( "errorMessage", errorMsg );
            convertedOriginalValue[index] = account;
          }
          validatedValue = new Json().toJson( convertedOriginalValue );
        }
        else
        {
          // If the property is visible, the changedValue will be set and test it normally.
          for( HashMap<String,String> account : changedValue )
          {
            String errorMsg = EmailAccountListConfigProperty.testConnectionToEmailAccount( account );
            account.put( "errorMessage", errorMsg );
          }
          validatedValue = new Json().toJson( changedValue );
        }
        // The tested rows are written straight into the pending values as JSON. The Reload message
        // then shows them with their error messages without a separate save.
        settings.getValues().setProperty( HDConfigKeys.MAIL_ACCOUNTS.getKey(), validatedValue );
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", ACTION_TEST_ALL_EMAIL_ACCOUNTS + ".ok" ) );
        break;
      default :
        super.action( actionKey, messages, settings );
    }
  }

  /**
   * Reads the trigger files and reports all problems as one Invalid message on TRIGGER_FILES, or a
   * single Valid message if there are none.
   */
  protected void checkAndReadTriggers( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                       @Nonnull ConfigStructureSettings settings,
                                       @Nonnull HashMap<String, String> files )
  {
    String[] msgs = ServerUtilities.TRIGGERS.readTriggers( files, true );
    // Joins the messages with ", " and then cuts the trailing separator. For example, ["a","b"]
    // becomes "a, b, " and then "a, b". An empty array gives "", which counts as valid.
    String reduced = Arrays.asList( msgs ).stream().reduce( "", (orig, n) -> orig + n + ", " );
    if( reduced.length() > 1 )
    {
      reduced = reduced.substring( 0, reduced.length() - 2 );
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "InvalidTrigger", reduced), HDConfigKeys.TRIGGER_FILES ) );
    }
    else
    {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "TriggersValid" ), HDConfigKeys.TRIGGER_FILES ) );
    }
  }

  /**
   * Copies the UI's HDS-prefixed fields onto hds before testing. URL is taken when the raw values
   * contain "HDSURL" even if getValue returns null, so clearing the URL field also clears the
   * custom URL. "Treiber" comes first because the other keys depend on the driver.
   */
  String testHDSConnection( ConfigStructureSettings settings, DatabaseConfigInfo hds )
  {
    List<String> dbSettings = Arrays.asList( "Treiber", "hostmssql", "host", "portmssql", "portmysql", "portoracle", "ODBCSource", "Catalog", "SID", "Benutzername", "Passwort", "URL" );
    dbSettings.stream().filter( key -> ("URL".equals( key ) && settings.getValues() != null && settings.getValues().containsKey( "HDSURL" )) || settings.getValue( "HDS" + key ) != null ).forEach(
        key -> setDbConfigInfoValueForKey( key, settings.getValue( "HDS" + key ), hds ) );

    return testHDSConnection( hds );
  }

  private String testHDSConnection( DatabaseConfigInfo hds )
  {
    String className = hds.getDriverClassName();

    // The name "HDS" is passed to testDB, unlike the dialog test in action, which passes null.
    return ServerUtilities.testDB( hds.getUrl(), hds.getDecodedPassword(), hds.getUser(), className, "HDS", false );
  }

  /**
   * A non-null msg is an error: it is added as Invalid and the entry's status set to Invalid. A
   * null msg produces a Valid text from the VerbM bundle entry, followed by the host, or by
   * "JDBC-URL" when a custom URL is used.
   */
  private void addValidationMessage( ConfigStructureSettings settings, ArrayList<ConfigValidationMsg> messages, DatabaseConfigInfo hds, String msg )
  {
    if( msg != null )
    {
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, msg, "" ) );
      hds.setStatus( Status.Invalid );
    }
    else
    {
      msg = ((ListResourceBundle)ListResourceBundle.getBundle( "lang.HDSMsg", settings.getLocale() )).getString( "VerbM" );
      msg += hds.getCustomUrl() == null ? hds.getHost() : "JDBC-URL";
      messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, msg, "" ) );
      hds.setStatus( Status.Valid );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( Set<ConfigProperty> configProperties,
                               String propertyGroupKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    // Fills one property group with its properties. Keys that match no case add nothing, and many
    // branches add extra properties only in advanced mode.
    switch( propertyGroupKey )
    {
      case "propertygroup.companyinfo" :
        List<String> langlist = Arrays.asList( Locale.getISOCountries() ).stream().filter( l -> !"US".equals( l ) && !"DE".equals( l ) ).collect( Collectors.toList() );
        langlist.add( 0, "US" );
        langlist.add( 0, "DE" );
        List<LocalizedKey> langs = langlist.stream().map( l -> new LocalizedKey( l, l ) ).collect( Collectors.toList() );
        langs.add( 0, new LocalizedKey( "", "" ) );
        // The address is shown as a multi-line text field.
        addTo( configProperties, HDConfigKeys.DEFAULT_COMPANY_ADDRESS, "MultiLineText", settings );
        break;
      case PROP_GROUP_HELPDESK_LOGIN :
        // Goes through the addBitMaskTo override below. 16384 is in FLIPPED_BITS, so its checkbox
        // is shown inverted.
        addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 16384 );
        break;
      case "trigger.title_label" :
        addTo( configProperties, "trigger.title_label", "Label", settings );
        break;
      case "automail.warning_label" :
        // A key label whose left part is the key and whose right part is the translated warning
        // text. addConditionsTo may hide its group.
        addTo( configProperties, "automail.warning_label.left" , "KeyLabel", translate( settings, "automail.warning_label.right" ), settings );
        break;
      case PROP_GROUP_DEVICE :
        // The stored field key is turned into its alias so that it matches the option keys from
        // getDeviceKeyColumnValues. The first option is empty.
        addSelectTo( configProperties, HDConfigKeys.ADDITIONAL_DEVICE_COLUMN.getKey(),
                     normalizeFieldNames( settings, HDConfigKeys.ADDITIONAL_DEVICE_COLUMN ),
                     "SimpleText", settings, getDeviceKeyColumnValues( settings.getLocale().getLanguage() ) );
        addTo( configProperties, HDConfigKeys.GERAETE_VERERBUNG, settings );
        break;
      case PROP_GROUP_TRIGGER :
        // Each file property is preset with the stored path from TRIGGER_FILES, looked up by the
        // trigger name without its prefix. Both the start and base directory are the working
        // directory, and the file filters are *.js and *.txt.
        HashMap<String, String> triggerFiles = (HashMap<String, String>) new Json().fromJson( settings.getValue( HDConfigKeys.TRIGGER_FILES ), HashMap.class );
        addFileTo( configProperties, "TRIGGER_MAIL_NEW_IN", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "MAIL_NEW_IN" ) );
        addFileTo( configProperties, "TRIGGER_MAIL_IN", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "MAIL_IN" ) );
        addFileTo( configProperties, "TRIGGER_MAIL_OUT", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "MAIL_OUT" ) );
        addFileTo( configProperties, "TRIGGER_STATUS_CHANGE", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "STATUS_CHANGE" ) );
        // configProperties.size() * 100 gives the next sort position. After four file properties
        // it is 400, which places this checkbox between the status-change and ITIL-change files.
        configProperties.add( new BooleanConfigProperty( configProperties.size() * 100,
                                                         HDConfigKeys.EXTENDED_STATE_EVENTS.getKey(),
                                                         "Boolean",
                                                         translate( settings, HDConfigKeys.EXTENDED_STATE_EVENTS.getKey() ),
                                                         translate( settings, "TriggerOption" ),
                                                         null,
                                                         settings.getValue( HDConfigKeys.EXTENDED_STATE_EVENTS ) ) );
        addFileTo( configProperties, "TRIGGER_ITIL_CHANGE", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "ITIL_CHANGE" ) );
        addFileTo( configProperties, "TRIGGER_NEW_USER_TICKET", settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ), new String[] { "*.js",
            "*.txt" }, triggerFiles.get( "NEW_USER_TICKET" ) );
        break;
      case PROP_GROUP_HELPDESK_DB :
        // The HDS fields are shown from the merged list. If no HDS entry exists, getHDS appends an
        // empty one, so the fields are simply blank.
        DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
        DatabaseConfigInfo hds = getHDS( list, settings );
        // Only three driver types are offered. If the stored driver is another type, its name is
        // still the current value.
        addSelectTo( configProperties, "HDSTreiber", hds.getDriver().name(), "SimpleText", settings, new ArrayList<LocalizedKey>()
        {
          {
            this.add( new LocalizedKey( "inetdae7", "MS SQL Server" ) );
            this.add( new LocalizedKey( "mysql", "MySQL" ) );
            this.add( new LocalizedKey( "inetora", "Oracle" ) );
          }
        } );
        // There are two host fields and three port fields. addConditionsTo shows only the ones for
        // the selected driver. A port field shows the stored port only when its driver is
        // selected, otherwise it is empty with the default port as placeholder.
        configProperties.add( propWith( configProperties.size() * 100, "SelectEdit", translate( settings, "DatabaseHost" ), "HDShostmssql",hds.getHost(),"" ) );
        configProperties.add( propWith( configProperties.size() * 100, "SimpleText", translate( settings, "DatabaseHost" ), "HDShost",hds.getHost(),"" ) );
        configProperties.add( propWith( configProperties.size() * 100, "SimpleText", translate( settings, "Port_oder_Instanz" ), "HDSportmssql",DatabaseType.inetdae7.equals( hds.getDriver() )?hds.getPort():"","1433" ) );
        configProperties.add( propWith( configProperties.size() * 100, "SimpleText", translate( settings, "Port" ), "HDSportmysql",DatabaseType.mysql.equals( hds.getDriver() )?hds.getPort():"","3306" ) );
        configProperties.add( propWith( configProperties.size() * 100, "SimpleText", translate( settings, "Port" ), "HDSportoracle",DatabaseType.inetora.equals( hds.getDriver() )?hds.getPort():"","1521" ) );
        // Both fields show the catalog, because setDbConfigInfoValueForKey stores the ODBC source
        // in the catalog for the odbc driver.
        addTo( configProperties, "HDSODBCSource", "SimpleText", hds.getCatalog(), settings );
        addTo( configProperties, "HDSCatalog", "SimpleText", hds.getCatalog(), settings );
        addTo( configProperties, "HDSSID", "SimpleText", hds.getSid(), settings );
        if( advanced )
        {
          // Without a custom URL, the generated URL is passed as the extra default argument, so
          // the user sees what will be used. With a custom URL that argument is empty.
          String defaultURL = hds.getCustomUrl() == null || hds.getCustomUrl().isEmpty() ? hds.getUrl() : "";
          addTo( configProperties, "HDSURL", "SimpleText", hds.getCustomUrl(), settings, defaultURL );
        }
        addTo( configProperties, "HDSBenutzername", "SimpleText", hds.getUser(), settings );
        addTo( configProperties, "HDSPasswort", "Password", hds.getDecodedPassword(), settings );
        break;
      case PROP_GROUP_DB:
        ((Set)configProperties).add( new DatabaseConfigInfoListConfigProperty( settings, t -> this.translate( settings, t ) ) );
        break;
      case PROP_GROUP_LDAP_DBS :
        ((Set)configProperties).add( new LdapConnectionInfoListConfigProperty( settings, t -> this.translate( settings, t ) ) );
        break;
      case PROP_GROUP_EMAIL_DISPATCHER :
        addTo( configProperties, HDConfigKeys.MAIL_ANFRAGE_DISP, settings );
        addTo( configProperties, HDConfigKeys.MAIL_MAILEINGANG_DISP, settings );
        addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_DISP, settings );
        addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_DISP, settings );
        addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_DISP, settings );

        // Table configProperties
        ConfigProperty columns = new ConfigProperty( 0, "", "SimpleText", null, null, null, null );
        ConfigAction[] emailToDispacherActions = {new ConfigAction( translate( settings, "email.to.dispatcher.add" ) )};
        // The explanation label is placed before the table, at the current size times 100.
        configProperties.add( new ConfigProperty( configProperties.size() * 100, "email.to.dispatcher.explanation", "KeyLabel", null, translate( settings, "email.to.dispatcher.explanation" ), null, null ) );
        // Rows come from getValuesFor: the stored semicolon-separated addresses, or the rows the
        // user edited in this round.
        addTableTo(configProperties, HDConfigKeys.MAILTO_DISPATCHER.getKey(), "SimpleText", settings, getValuesFor( HDConfigKeys.MAILTO_DISPATCHER, settings ), emailToDispacherActions, new ConfigProperty[] {columns});
        break;
      case PROP_GROUP_EMAIL_RESOURCE :
        addTo( configProperties, "emailToResource.title_label.left", "KeyLabel", translate( settings, "emailToResource.title_label.right" ), settings );
        addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_RES, settings );
        addTo( configProperties, HDConfigKeys.MAIL_MAILEINGANG_RES, settings );
        addTo( configProperties, HDConfigKeys.MAIL_WIEDERVORLAGE_RES, settings );
        addTo( configProperties, HDConfigKeys.MAIL_MANU_ESCA_NEWRES, settings );
        addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED, settings );
        addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED, settings );
        addTo( configProperties, HDConfigKeys.MAIL_AUTO_ESCA_NEWRES, settings );
        addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED, settings );
        addTo( configProperties, HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED, settings );
        addTo( configProperties, HDConfigKeys.MAIL_DEADLINE_RES, settings );
        addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER, settings );
        addTo( configProperties, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME, settings );
        break;
      case PROP_GROUP_EMAIL_USER:
        addTo( configProperties, "emailToUsers.title_label.left", "KeyLabel", translate( settings, "emailToUsers.title_label.right" ), settings );
        addTo( configProperties, HDConfigKeys.MAIL_AUTORISIERUNG_USER, settings );
        addTo( configProperties, HDConfigKeys.MAIL_BEENDEN_USER, settings );
        addTo( configProperties, HDConfigKeys.MAIL_ANFRAGEN_USER, settings );
        addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER, settings );
        addTo( configProperties, HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME, settings );
        break;
      case PROP_GROUP_AUTOMAILS_ANDERE:
        if( advanced )
        {
          // Offers html and text. The stored MAIL_FORMAT value selects one of them.
          addSelectTo( configProperties, HDConfigKeys.MAIL_FORMAT.getKey(), settings.getValue( HDConfigKeys.MAIL_FORMAT ), "SimpleText", settings, new ArrayList<LocalizedKey>()
          {
            {
              this.add( new LocalizedKey( "html", translate( settings, "HTML" ) ) );
              this.add( new LocalizedKey( "text", translate( settings, "PlainText" ) ) );
            }
          } );
          addTo( configProperties, ConfigKey.SERVER_URL, settings );
          // String.valueOf turns a null stored value into the text "null", which matches none of
          // the option keys. The empty key stands for old-to-new order.
          addSelectTo( configProperties, HDConfigKeys.SUBTEMPLATE_ORDER.getKey(), String.valueOf( settings.getValue( HDConfigKeys.SUBTEMPLATE_ORDER ) ), "SimpleText", settings, getSubtemplateOrderValues( settings ) );
        }
        break;
      case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL:
        // Bit 524288 is not in FLIPPED_BITS, so it is shown through the superclass as a normal
        // checkbox.
        addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 524288 );
        addTo( configProperties, HDConfigKeys.SPERRLIST, settings, translate( settings, "sperrlist.example" ) );
        break;
      case PROP_GROUP_EMAIL_SENDEN_CLIENT_MAIL_ABSENDER_REIHENFOLGE:
        // 268435456 is in FLIPPED_BITS, so this checkbox is shown inverted, and save flips it
        // back.
        addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 268435456 );
        MailSenderOrderConfigUtils.addSenderOrderSelects( this, configProperties, settings );
        addTo( configProperties, HDConfigKeys.MAIL_SENDER_ADD_ALIAS, settings );
        break;
      case PROP_GROUP_EMAIL_SENDEN_MAIL_HEADERS:
        if( advanced )
        {
          ConfigAction[] emailHeaderActions = {new ConfigAction( translate( settings, "email.send.header.add" ) )};
          addTableTo( configProperties, HDConfigKeys.OUTGOING_MAIL_HEADERS.getKey(),
                             "SimpleText", settings, getValuesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ), emailHeaderActions,
                             getConfigPropertiesFor( HDConfigKeys.OUTGOING_MAIL_HEADERS, settings ) );
        }
        break;
      case PROP_GROUP_EMAIL_SENDEN_RESOURCE_TO_ABSENDER:
        if( advanced )
        {
          ConfigAction[] emailResourceActions = {new ConfigAction( translate( settings, "email.send.resource.add" ) )};
          addTableTo( configProperties, HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey(),
                             "SimpleText", settings, getValuesFor( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP, settings ), emailResourceActions,
                             getConfigPropertiesFor( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP, settings ) );
        }
        break;
      case PROP_GROUP_EMAIL_EINLESEN:
        // Minutes have factor 1 and hours 1/60. validate accepts MAIL_TIMER only as a whole number
        // of minutes from 1 to 120.
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        units.add(new UnitConfigProperty.Unit(1, translate( settings, "mail.timer.minutes" )));
        units.add(new UnitConfigProperty.Unit(1. / 60, translate( settings, "mail.timer.hours" )));
        addUnitTo( configProperties, HDConfigKeys.MAIL_TIMER, settings, units);
        addTo( configProperties, HDConfigKeys.MAIL_USE_RECEIVED_DATE, settings );
        addTableTo( configProperties, HDConfigKeys.EMAIL_FILE_FILTER.getKey(),
                           "SimpleText", settings, getValuesFor( HDConfigKeys.EMAIL_FILE_FILTER, settings ), new ConfigAction[] {new ConfigAction( translate( settings, "email.filefilter.add" ) )},
                           getConfigPropertiesFor( HDConfigKeys.EMAIL_FILE_FILTER, settings ) );
        break;
      case PROP_GROUP_INTERNE_EMAILS:
        // The select decides how the address list is used: "false" shows the blacklist option and
        // "true" the whitelist option. The table below holds the addresses.
        addTo(configProperties, "email.internaladdresses.hint", "Label", settings); //$NON-NLS-N$
        List<LocalizedKey> optionList = new ArrayList<>();
        optionList.add(new LocalizedKey("false", translate(settings, "email.internaladdresses.blacklistoption"))); //$NON-NLS-N$ //$NON-NLS-N$
        optionList.add(new LocalizedKey("true", translate(settings, "email.internaladdresses.whitelistoption"))); //$NON-NLS-N$ //$NON-NLS-N$
        addSelectTo(configProperties, HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_IS_WHITELIST.getKey(), settings.getValue(HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_IS_WHITELIST), //$NON-NLS-N$
                           "SimpleText", settings, optionList); //$NON-NLS-N$
        addTableTo(configProperties, HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST.getKey(), "SimpleText", settings, getValuesFor(HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST, settings), new ConfigAction[] {new ConfigAction(translate(settings, "email.internaladdresses.add"))}, getConfigPropertiesFor(HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST, settings)); //$NON-NLS-N$

        break;
      case PROP_GROUP_EMAIL_EINLESEN_PARAM_TAGS:
        addTo( configProperties, HDConfigKeys.PARAM_START_TAG, settings, translate( settings, "paramstarttagexample" ) );
        addTo( configProperties, HDConfigKeys.PARAM_END_TAG, settings, translate( settings, "paramendtagexample" ) );
        break;
      case PROP_GROUP_EMAIL_ACCOUNTS:
        // The disabled switch comes before the account table, and the account table gets the next
        // sort position.
        addTo( configProperties, HDConfigKeys.MAIL_ACCOUNTS_DISABLED, settings );
        ((Set)configProperties).add( new EmailAccountListConfigProperty( configProperties.size() * 100, advanced, settings, connectionFactory, t -> this.translate( settings, t ) ) );
        if( advanced )
          addTo( configProperties, HDConfigKeys.RES_MAIL_NO_STATUS_CHANGED, settings );
        break;
      case PROP_GROUP_GENERAL:
        addTo( configProperties, HDConfigKeys.TICKET_ID_PREFIX, settings, translate( settings, "TicketIDprefixexample" ) );
        addTo( configProperties, HDConfigKeys.TICKET_ID_SUFFIX, settings, translate( settings, "TicketIDsuffixexample" ) );
        if( advanced )
        {
          ConfigAction[] emailReadActions = {new ConfigAction( translate( settings, "email.read.add" ) )};
          // The ticket ID table shows ["TicketID"] as its only row when nothing, or an empty JSON
          // array, is stored.
          addTableTo( configProperties, HDConfigKeys.TICKET_ID_DEF_LIST.getKey(), "SimpleText", settings, getValuesFor( HDConfigKeys.TICKET_ID_DEF_LIST, settings ), emailReadActions, getConfigPropertiesFor( HDConfigKeys.TICKET_ID_DEF_LIST, settings ) );
          addTo( configProperties, HDConfigKeys.TICKET_ID_SERVER_UID, settings );
          addTo( configProperties, HDConfigKeys.TICKET_ID_FIRST, settings );
          // As with the device column, the stored field key is shown as its alias, and the first
          // option is empty.
          addSelectTo( configProperties, HDConfigKeys.FOREIGN_KEY_COLUMN.getKey(),
                       normalizeFieldNames( settings, HDConfigKeys.FOREIGN_KEY_COLUMN ),
                       "SimpleText", settings, getForeignKeyColumnValues( settings.getLocale().getLanguage() ) );
        }
        break;
      case PROP_GROUP_CITRIX:
        addTo( configProperties, HDConfigKeys.CLIENT_HOSTNAME, settings );
        addTo( configProperties, HDConfigKeys.CLIENT_CONFIG_FILE, settings );
        break;
      case PROP_GROUP_JTAPI_TITLE_LABEL:
        addTo( configProperties, "jtapi.title_label", "Label", settings );
        break;
      case PROP_GROUP_JTAPI:
        addTo( configProperties, HDConfigKeys.JTAPI_PROVIDER, settings );
        addTo( configProperties, HDConfigKeys.JTAPI_PEER, settings );
        addTo( configProperties, HDConfigKeys.JTAPI_NATIONALVW, settings, "+49" );
        // The local prefix and base number use the FixNumber type, with translated example texts.
        addTo( configProperties, HDConfigKeys.JTAPI_LOCALVW, "FixNumber", settings, translate( settings, "localVW.example" ) );
        addTo( configProperties, HDConfigKeys.JTAPI_BASIS_RUF_NR, "FixNumber", settings, translate( settings, "basis.placeholder" ) );
        addTo( configProperties, HDConfigKeys.JTAPI_DISPATCHERS_ONLY, settings );
        break;
    }
  }

  /**
   * Package-visible wrapper so that code outside the class hierarchy can add select properties
   * through the inherited addSelectTo.
   */
  void addSelectBox( @Nonnull Collection<ConfigProperty> configProperties,
                     @Nonnull String key,
                     String value,
                     @Nonnull String type,
                     @Nonnull ConfigStructureSettings settings,
                     @Nonnull List<LocalizedKey> options )
  {
    super.addSelectTo( configProperties, key, value, type, settings, options );
  }

  /**
   * Translates a key array: the first element is the key and the rest are arguments. An array with
   * one element is translated without arguments. A null or empty array gives null.
   */
  private String translate( ConfigStructureSettings settings, String[] t )
  {
    if( t != null && t.length > 0 )
      if( t.length == 1 )
        return translate( settings, t[0] );
      else
        return translate( settings, t[0], Arrays.copyOfRange( t, 1, t.length ) );
    else
      return null;
  }

  private String getKeyTimeOptionType( String key )
  {
    if( key.length() == 0 )
      return "0";
    return key.substring( 0, 1 );
  }

  /**
   * Returns the list's "HDS" entry. If there is none, an empty entry named "HDS" is created and
   * appended, so callers always get a non-null entry, and changes to it are part of the list that
   * save serializes.
   */
  private DatabaseConfigInfo getHDS( DatabaseConfigInfoList list, ConfigStructureSettings settings )
  {
    DatabaseConfigInfo hds = list.get( "HDS");
    if( hds == null )
    {
      hds = new DatabaseConfigInfo();
      hds.setDbName( "HDS" );
      list.add( hds );
    }
    return hds;
  }

  /**
   * Builds the database list. The stored DB_CONFIGS JSON is used when the table was not edited in
   * this round. Otherwise the edited rows are converted, and the HDS entry from the original
   * stored value is appended, so the main database settings stay in the list.
   */
  static DatabaseConfigInfoList getDatabaseConfigInfoList( ConfigStructureSettings settings )
  {
    HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
    DatabaseConfigInfoList list;
    if( changedValue == null )
    {
      String dbConfigs = settings.getValue( HDConfigKeys.DB_CONFIGS );
      list = (DatabaseConfigInfoList)new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
    }
    else
    {
      list = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );
      String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
      if( originalValue != null )
      {
        DatabaseConfigInfo hds = ((DatabaseConfigInfoList)new Json().fromJson( originalValue, DatabaseConfigInfoList.class )).get( "HDS" );
        if( hds != null )
          list.add( hds );
      }
    }
    return list;
  }

  /**
   * Same pattern for LDAP connections: the edited table rows win over the stored JSON. There is no
   * HDS entry to merge here.
   */
  private LdapConnectionInfoMap getLdapConnectionInfos( ConfigStructureSettings settings )
  {
    HashMap<String,String>[] changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS, HashMap[].class );
    LdapConnectionInfoMap map;
    if( changedValue == null )
    {
      String dbConfigs = settings.getValue( HDConfigKeys.LDAP_CONNECTION_INFOS );
      map = (LdapConnectionInfoMap)new Json().fromJson( dbConfigs, LdapConnectionInfoMap.class );
    }
    else
    {
      map = LdapConnectionInfoListConfigProperty.convertToMap( changedValue );
    }
    return map;
  }

  /**
   * Builds select options for the given column aliases. The display name comes from the field
   * information in the given language. If loading that failed or an alias has no field, the alias
   * itself is shown. Options are sorted by label, ignoring case, through upper-case comparison.
   */
  static List<LocalizedKey> getColumnValues( @Nonnull String lang, List<String> requestedColumns )
  {
    ServerDataConnector sdc = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
    FieldInformation fields = null;
    try
    {
      fields = sdc.getFieldInformation( lang );
    }
    catch( ServerDataException e )
    {
      HDLogger.error( e );
    }
    List<LocalizedKey> columnValues = new ArrayList<>();
    for( String alias : requestedColumns )
    {
      Field field = AliasMapper.getFieldForAlias( alias );
      // For example, an alias without a mapped Field is shown as the alias itself, next to the
      // translated names of the others.
      String displayName = fields == null || field == null ? alias : fields.getFieldDisplayName( field.name() );
      columnValues.add( new LocalizedKey( alias, displayName ) );
    }
    columnValues.sort( ( o1, o2 ) ->
      {
        String lab1 = o1.getLabel().toUpperCase();
        String lab2 = o2.getLabel().toUpperCase();
        return lab1.compareTo( lab2 );
      } );
    return columnValues;
  }

  /**
   * String.valueOf turns a missing value into "null" before the alias lookup.
   */
  private String normalizeFieldNames( @Nonnull ConfigStructureSettings settings, @Nonnull ConfigKey key )
  {
    String keyValue = String.valueOf( settings.getValue( key ) );
    return AliasMapper.getAliasForFieldKey( keyValue );
  }

  /**
   * Offers the nine device columns. The empty option is inserted after getColumnValues has sorted
   * the list, so it always stays first and lets the user choose no column.
   */
  private List<LocalizedKey> getDeviceKeyColumnValues( @Nonnull String lang )
  {
    List<String> requestedColumns = new ArrayList<String>()
    {{
      this.add( "geraet1" );
      this.add( "geraet2" );
      this.add( "geraet3" );
      this.add( "geraet4" );
      this.add( "geraet5" );
      this.add( "geraet6" );
      this.add( "geraet7" );
      this.add( "geraet8" );
      this.add( "geraet9" );
    }};
    List<LocalizedKey> dviceColumnValues = getColumnValues( lang, requestedColumns );
    dviceColumnValues.add( 0, new LocalizedKey( "", "" ) );
    return dviceColumnValues;
  }

  /**
   * Same as the device list, for the seven order columns. The empty option is first again, after
   * sorting.
   */
  private List<LocalizedKey> getForeignKeyColumnValues( @Nonnull String lang )
  {
    List<String> requestedColumns = new ArrayList<String>()
    {{
      this.add( "auftrag1" );
      this.add( "auftrag2" );
      this.add( "auftrag3" );
      this.add( "auftrag4" );
      this.add( "auftrag5" );
      this.add( "auftrag6" );
      this.add( "auftrag7" );
    }};
    List<LocalizedKey> foreignKeyColumnValues = getColumnValues( lang, requestedColumns );
    foreignKeyColumnValues.add( 0, new LocalizedKey( "", "" ) );
    return foreignKeyColumnValues;
  }

  /**
   * Option keys stored in SUBTEMPLATE_ORDER. The empty key is the old-to-new order.
   */
  private List<LocalizedKey> getSubtemplateOrderValues( ConfigStructureSettings settings )
  {
    return new ArrayList<LocalizedKey>()
    {
      {
        this.add( new LocalizedKey( "", translate( settings, "Vonaltnachneu" ) ) );
        this.add( new LocalizedKey( "LastTop", translate( settings, "Vonneunachalt" ) ) );
        this.add( new LocalizedKey( "LastOnly", translate( settings, "NurdenneuestenSchritt" ) ) );
      }
    };
  }

  /**
   * Column descriptor for a table: sort position 0, empty key, only a type and a header label.
   */
  private ConfigProperty propWith( String type, String label )
  {
    return new ConfigProperty( 0, "", type, label, null, null, null );
  }

  private static ConfigProperty propWith( int sortID, String type, String label, String keyName, String value, String placeholder )
  {
    ConfigProperty c = new ConfigProperty( sortID, keyName, type, label, value, null, placeholder );
    return c;
  }

  /**
   * Column descriptors for each table key, used as the last argument of addTableTo. Keys without a
   * case get no columns.
   */
  private ConfigProperty[] getConfigPropertiesFor( ConfigKey key, ConfigStructureSettings settings )
  {
    switch( key.getKey() )
    {
      case "mail.resourceToAbsenderAndAliasMap":
        // The resource column is a select filled from the resource names that connectionFactory
        // provides. The sender and alias columns are plain text.
        return new ConfigProperty[] {
            new SelectConfigProperty(123, "Resource", "SimpleText", translate( settings, "Resource"), null, translate( settings, "Resource"), LocalizedKeyListFactory.getResourceNames( connectionFactory) ),
            propWith("SimpleText", translate( settings, "Absender")), propWith("SimpleText", translate( settings, "Alias")) };
      case "incomingmailheaders":
        return new ConfigProperty[] { propWith( "SimpleText", translate( settings, "Mailheader") ) };
      case "email.filefilter":
        return new ConfigProperty[]
        { propWith( "SimpleText", translate( settings, "attachmentfiletype" ) ),
         new SelectConfigProperty(999, "attachmentfilebehavior", "SimpleText", translate( settings, "attachmentfilebehavior"), "none", translate( settings, "attachmentfilebehaviorTooltip"),
                                  new ArrayList<LocalizedKey>() {{

            add(new LocalizedKey("none", translate( settings, "attachmentfilebehavior.none")));
            add(new LocalizedKey("read", translate( settings, "attachmentfilebehavior.read")));
            add(new LocalizedKey("open", translate( settings, "attachmentfilebehavior.open")));
            add(new LocalizedKey("full", translate( settings, "attachmentfilebehavior.full")));
          } }
                                   )
        };
      case "email.internaladdresses":
        return new ConfigProperty[] { propWith( "SimpleText", translate( settings, "internaladdress" ) ) };
      case "mailheaders":
        return new ConfigProperty[] { propWith( "SimpleText", translate( settings, "Mailheader" ) ),
                                      propWith( "SimpleText", translate( settings, "Wert" ) ) };
      case "TicketIDdefList" :
        return new ConfigProperty[] { new ConfigProperty( 0, "", "SimpleText", null, null, null, "" ) };
      default :
        return new ConfigProperty[0];
    }
  }

  /**
   * Returns the table rows for a key. Rows edited in this round win. Otherwise the stored value is
   * parsed in the format save writes for that key. A parse failure is logged and returns the rows
   * collected so far.
   */
  List<String[]> getValuesFor( ConfigKey key, ConfigStructureSettings settings )
  {
    String[][] changedValues = settings.getChangedValue( key, String[][].class );
    if( changedValues != null )
      return Arrays.asList( changedValues );
    ArrayList<String[]> result = new ArrayList<>();
    try
    {
      switch( key.getKey() )
      {
        case "mailtoDispatcher":
          String emails = settings.getValue( HDConfigKeys.MAILTO_DISPATCHER );
          if( emails == null || emails.trim().length() == 0 )
            return new ArrayList<>();
          // For example, "a@x;b@y" becomes the rows [a@x] and [b@y]. A null or blank value gives
          // an empty table.
          return Arrays.asList( emails.split( ";" ) ).stream().map( email -> new String[] {email} ).collect( Collectors.toList() );
        case "incomingmailheaders":
        case "TicketIDdefList" :
          String jsonValue = settings.getValue( key );
          // A missing or empty JSON list shows one default row, "TicketID".
          if( jsonValue == null || "[]".equals( jsonValue ) )
            jsonValue = "[\"TicketID\"]";
          ArrayList ids = (ArrayList) new Json().fromJson( jsonValue, ArrayList.class );
          for( Object id : ids )
          {
            result.add( new String[] {id.toString()} );
          }
          return result;
        case "mailheaders":
          jsonValue = settings.getValue( key );
          // Each map entry becomes a [key, value] row. The order follows the HashMap and is not
          // the order in which rows were entered.
          HashMap values = (HashMap) new Json().fromJson( jsonValue, HashMap.class );
          for( Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext(); )
          {
            Map.Entry entry = it.next();
            result.add( new String[] {entry.getKey().toString(), entry.getValue().toString()} );
          }
          return result;
        case "email.filefilter":
          jsonValue = settings.getValue( key );
          values = (HashMap) new Json().fromJson( jsonValue, HashMap.class );
          for( Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext(); )
          {
            Map.Entry entry = it.next();
            result.add( new String[] {entry.getKey().toString(), entry.getValue().toString()} );
          }
          return result;
        case "email.internaladdresses":
          jsonValue = settings.getValue( key );
          ArrayList addresses = (ArrayList) new Json().fromJson( jsonValue, ArrayList.class );
          // Null list entries become empty strings, so each row has a non-null cell.
          addresses.stream().forEach( value -> result.add( new String[] {value == null ? "" : value.toString()} ) );
          return result;
        case "mail.resourceToAbsenderAndAliasMap":
          String json = settings.getValue( key );
          // Only a value in the map's brace form is parsed. Anything else shows an empty table.
          if( json.startsWith( "{" ) )
          {
            MailResourceToAbsenderAndAliasMap map = (MailResourceToAbsenderAndAliasMap) new Json().fromJson( json, MailResourceToAbsenderAndAliasMap.class );
            // The map's keys carry the resource after the first dot. For a key "x.Res1", the part
            // after the dot is "Res1". distinct() gives one row per resource, with its sender and
            // alias.
            return map.entrySet().stream().map(
                e -> e.getKey().substring( e.getKey().indexOf( '.' ) + 1 ) ).distinct().map( r -> new String[] {r, map.getAbsender( r ), map.getAlias( r )} ).collect( Collectors.toList() );
          }
          return new ArrayList<>();
        default :
          return result;
      }
    }
    catch( Exception exc )
    {
      HDLogger.error( exc );
    }
    return result;
  };

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings(value= {"URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN"}
                     , justification = "logo file only set by the admin")
  public void validate( @Nullable String categoryKey,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // Validates the changed values of one category and adds its messages to the list. A null
    // category key validates nothing.
    ConfigValidator validator = new ConfigValidator( messages, settings );

    if( categoryKey != null )
    {
      // New database dialog: a name is required except for inetora, and "HDS" is refused because
      // that name belongs to the main database entry.
      if( categoryKey.equals( "dbconfig.new" ) )
      {
        String dbName = settings.getChangedValue( "dbName" );
        if( !DatabaseType.inetora.name().equals( settings.getValue( "driver" ) ) )
        {
          validator.checkNotEmpty("dbName");
        }
        if( "HDS".equals( dbName ) )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "nichtHDS" ), "dbName" ) );
        }
      }
      else if( categoryKey.equals( CATEGORY_DB ) )
      {
        HashMap<String,String>[] changedValue;
        changedValue = (HashMap<String,String>[])settings.getChangedValue( HDConfigKeys.DB_CONFIGS, HashMap[].class );
        if( changedValue != null )
        {
          DatabaseConfigInfoList dbConfigInfos = DatabaseConfigInfoListConfigProperty.convertToList( changedValue );
          Set<String> allDbAliases = new HashSet<>();
          for( DatabaseConfigInfo dci : dbConfigInfos )
          {
            // HashSet.add returns false for a name already seen, so every repeat of a name adds
            // one message. Empty names get their own message.
            if( !allDbAliases.add( dci.getDbName() ) )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NichtmehralseinmaldasgleicheDBAliasbitte" ), HDConfigKeys.DB_CONFIGS.getKey() ) );
            }
            if( dci.getDbName() == null || dci.getDbName().isEmpty() )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NameNotwendig" ), HDConfigKeys.DB_CONFIGS.getKey() ) );
            }
          }
        }

        changedValue = (HashMap<String,String>[])settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS, HashMap[].class );
        if( changedValue != null )
        {
          LdapConnectionInfoMap ldapConfigInfos = LdapConnectionInfoListConfigProperty.convertToMap( changedValue );
          Set<String> allDbAliases = new HashSet<>();
          for( Map.Entry<String, LdapConnectionInfo> lciEntry : ldapConfigInfos.entrySet() )
          {
            String name = lciEntry.getValue().getName();
            if( !allDbAliases.add( name ) )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NichtmehralseinmaldasgleicheDBAliasbitte" ),
                                                     HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
            }
            if( name == null || name.isEmpty() )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NameNotwendig" ), HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) );
            }
          }
        }


        // The HDS entry is compared with the original stored one. If they differ, checkNeedRestart
        // flags DB_CONFIGS.
        DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
        DatabaseConfigInfo hds = getHDS( list, settings );
        DatabaseConfigInfo origHds;

        String originalValue = settings.getOriginalValue( HDConfigKeys.DB_CONFIGS );
        if( originalValue != null )
        {
          DatabaseConfigInfoList originalList = (DatabaseConfigInfoList)new Json().fromJson( originalValue, DatabaseConfigInfoList.class );
          origHds = originalList.get( "HDS" );
        }
        else
        {
          origHds = null;
        }

        String msg = testHDSConnection( settings, hds );
        // A custom URL must contain the driver name between colons. With driver mysql it must
        // contain ":mysql:". A failed connection test is not a hard error: it only asks the user
        // for confirmation.
        if( hds.getCustomUrl() != null && !hds.getCustomUrl().isEmpty() && !hds.getCustomUrl().contains( ":" + hds.getDriver().name() + ":" ) )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "HDSCustomURLIssue" ), "HDSURL" ) );
        }
        else if( msg != null )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                 translate( settings, "HDSConnectionSettingsArentOKAreYouSure" ),
                                                 HDConfigKeys.DB_CONFIGS ) );
        }
        if( !hds.equals( origHds ) )
        {
          validator.checkNeedRestart( HDConfigKeys.DB_CONFIGS, "abc", "def" );
        }
      }
      else if( categoryKey.equals( CATEGORY_EMAIL_SENDEN ) )
      {
        String[][] changedValue = settings.getChangedValue( "mail.resourceToAbsenderAndAliasMap", String[][].class );
        if( changedValue != null )
        {
          // The filter counts rows with an empty sender. Rows that have a sender get validateEmail
          // as a side effect inside the filter, so count() has to pass over every row for all of
          // them to be checked.
          if( Arrays.asList( changedValue ).stream().filter( row -> {

            if( row[1] == null || row[1].isEmpty() )
              return true;
            validator.validateEmail( row[1], "mail.resourceToAbsenderAndAliasMap" );
            return false;
          } ).count() > 0 )
          {

            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "AbsenderBrauchtEmail" ), "mail.resourceToAbsenderAndAliasMap" ) );
          }
        }
        validator.validateEmails( HDConfigKeys.SPERRLIST );
        String[][] mailheaders = (String[][])settings.getChangedValue( "mailheaders", String[][].class );
        if( mailheaders != null )
        {
          Set<String> allKeys = new HashSet<>();
          for( String[] row : mailheaders )
          {
            // Header names must be unique. Each repeated name adds its own Invalid message.
            if( !allKeys.add( row[0] ) )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NichtMehrereGleicheHeaderKeysBitte" ), "mailheaders" ) );
            }
          }
        }
      }
      else if( categoryKey.equals( CATEGORY_EMAIL_EINLESEN ) )
      {
        // TICKET_ID_SERVER_UID must be 3 to 50 characters long. MAIL_TIMER must be a whole number
        // of minutes from 1 to 120.
        validator.validateStringLength( HDConfigKeys.TICKET_ID_SERVER_UID, 3, 50 );
        validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.MAIL_TIMER, 1, 120, "m" );
        String startTag = settings.getValue( HDConfigKeys.PARAM_START_TAG );
        String endTag = settings.getValue( HDConfigKeys.PARAM_END_TAG );
        // Since && binds before ||, this is true when exactly one of the two tags is non-empty.
        // Tags that are both non-empty and equal are refused next. Two empty tags pass.
        if( startTag != null && startTag.length() > 0 && ( endTag == null || endTag.length() == 0 ) || endTag != null && endTag.length() > 0 && ( startTag == null || startTag.length() == 0 ) )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "EntwederBeideOderKeine" ), HDConfigKeys.PARAM_START_TAG ) );
        }
        else if( startTag != null && endTag != null && startTag.equals( endTag ) && startTag.length() > 0 )
        {
          messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "NichtGleich" ), HDConfigKeys.PARAM_START_TAG ) );
        }
      }
      else if( categoryKey.equals( CATEGORY_EMAIL_AUTOMAILS ) )
      {
        // Confirmation is asked only when the URL is a valid HTTP URL and the changed value
        // differs from the original, or there is no original.
        if( validator.validateHttpURL( ConfigKey.SERVER_URL ) )
        {
          // ask for a confirmation if the server URL was changed
          String changedValue = settings.getChangedValue( ConfigKey.SERVER_URL.getKey() );
          if( changedValue != null )
          {
            String originalValue = settings.getOriginalValue( ConfigKey.SERVER_URL );
            if( originalValue == null || !originalValue.equals( changedValue ) )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation, translate( settings, "DoNotChangeServerURLWithoutKnowingWhatYouAreDoingMister" ), HDConfigKeys.PARAM_START_TAG ) );
            }
          }
        }

        String[][] changedValue = settings.getChangedValue( HDConfigKeys.MAILTO_DISPATCHER.getKey(), String[][].class);
        if( changedValue != null )
        {
          // Each row's first cell must be a valid address.
          Arrays.asList( changedValue ).stream().forEach( row -> validator.validateEmail( row[0], HDConfigKeys.MAILTO_DISPATCHER.getKey()) );
        }
        String defAbsender = (String) settings.getValue( HDConfigKeys.MAIL_USERS_DEF_ABSENDER );
        // Default sender addresses are checked only when set. A blank value passes.
        if( defAbsender != null && defAbsender.trim().length() > 0 )
          validator.validateEmail( defAbsender, HDConfigKeys.MAIL_USERS_DEF_ABSENDER.getKey() );
        String defAbsenderRes = (String) settings.getValue( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER );
        if( defAbsenderRes != null && defAbsenderRes.trim().length() > 0 )
          validator.validateEmail( defAbsenderRes, HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER.getKey() );
      }
      else if( categoryKey.equals( CATEGORY_JTAPI ) )
      {
        // A "+" is added if missing, and the rest must parse as an Integer. "49" becomes "+49" and
        // passes. "4 9", or digits too long for an int, fail with IntVWNotNumber.
        String nationalVW = (String) settings.getValue( HDConfigKeys.JTAPI_NATIONALVW );
        if( nationalVW != null && nationalVW.trim().length() > 0 )
        {
          if( !nationalVW.startsWith( "+" ) )
            nationalVW = "+" + nationalVW;
          try
          {
            Integer.valueOf( nationalVW.substring( 1 ) );
          }
          catch( NumberFormatException exc )
          {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "IntVWNotNumber" ), HDConfigKeys.JTAPI_NATIONALVW ) );
          }

        }
      }
      else if( categoryKey.equals( "category.companyinfo" ) )
      {
        String logoFile = settings.getValue( HDConfigKeys.LOGO_FILE );
        // An empty logo value is accepted without checks.
        if( logoFile.trim().length() > 0 )
        {
          if( !logoFile.startsWith( "http:" ) && !logoFile.startsWith( "https:" ) )
          {
            // a local file, relative paths are resolved against the client images folder
            try
            {

              Path path = Paths.get( logoFile );
              if( !path.isAbsolute() )
              {
                // Relative paths that do not start with "client/images" are resolved against the
                // client image directory. Those that do are resolved against the base location. So
                // "logo.png" is looked up in the client image directory.
                if( !path.toFile().toString().toLowerCase().replace( '\\', '/' ).startsWith( "client/images" ) )
                  path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                else
                  path = AppDataLocation.getBaseLocationPath().resolve( path );
              }
              // Earlier messages for the logo key are removed, so only the result of this file
              // check remains.
              messages.removeIf( msg -> msg.getKey().equals( HDConfigKeys.LOGO_FILE.getKey() ) );
              if( validator.checkFileExists( path.toAbsolutePath().toString(), HDConfigKeys.LOGO_FILE.getKey() ) )
              {
                // store the path relative to the base location
                Properties values = settings.getValues();
                if( values != null )
                {
                  try
                  {
                    // A found file is stored relative to the base location. If relativize throws,
                    // the resolved path is kept as is.
                    path = AppDataLocation.getBaseLocationPath().relativize( path );
                  }
                  catch( IllegalArgumentException e )
                  {
                    // can not convert the path, use the absolute path
                  }
                  values.setProperty( HDConfigKeys.LOGO_FILE.getKey(), path.toString() );
                }
              }
            }
            catch( InvalidPathException e )
            {
              // not a valid path
            }
          }
          else
          {
            // Check for logo file via URL
            try
            {
              // A URL counts as reachable only with response code 200. Any exception, for example
              // an unknown host, is reported with its own message text.
              URL logoURL = new URL( logoFile );
              if( ((HttpURLConnection)logoURL.openConnection()).getResponseCode() != 200 )
              {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate(settings, "CannotConnect"), HDConfigKeys.LOGO_FILE.getKey() ) );
              }
            }
            catch( Exception e )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, e.getMessage(), HDConfigKeys.LOGO_FILE.getKey() ) );
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings(value={"PATH_TRAVERSAL_IN"}, justification="only set by admin")
  @Override
  public SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
  {
    // Maps UI keys to stored values. Checkbox keys of the form "<CLIENT_START_OPTION key>.<bit>"
    // are applied to the current number. For example, ".16384" with "true" is flipped to false, so
    // a current value of 16385 becomes 1. A non-flipped 524288 set to true turns 1 into 524289.
    if( key.startsWith( HDConfigKeys.CLIENT_START_OPTION.getKey() + "." ) )
    {
      String bitmask = key.substring( ( HDConfigKeys.CLIENT_START_OPTION.getKey() + "." ).length() );
      key = HDConfigKeys.CLIENT_START_OPTION.getKey();
      boolean booleanValue = Boolean.valueOf( value );
      int toOrToValue = Integer.parseInt( bitmask );
      if( Arrays.asList( FLIPPED_BITS ).contains( toOrToValue ) )
        booleanValue = !booleanValue;
      Integer currValue = null;
      try
      {
        // The bit is applied to the current value, so several bits of the same option saved in one
        // round build on each other. If the value is not a number, the key's default is used instead.
        currValue = Integer.valueOf( settings.getValue( HDConfigKeys.CLIENT_START_OPTION ) );
      }
      catch( NumberFormatException exc )
      {
        currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
      }

      if( booleanValue )
      {
        value = String.valueOf( currValue.intValue() | toOrToValue );
      }
      else
      {
        // The bit is subtracted only if it is set, so clearing a bit that is already clear leaves
        // the value unchanged.
        if( ( currValue.intValue() & toOrToValue ) == toOrToValue )
          value = String.valueOf( currValue.intValue() - toOrToValue );
        else
          value = String.valueOf( currValue.intValue() );
      }
      settings.save( key, value );
    }
    else if( key.equals( HDConfigKeys.CLIENT_EFFORTTIME_CONFIG.getKey() ) )
    {
      // Effort mode is kept in bit 1 << 23, which is 8388608. Value "0" sets that bit and any
      // other value clears it, and both the option number and the key's own value are saved.
      int clientbitmask = 1 << 23; //BIT_EFFORT_MODE
      String clientoptionskey = HDConfigKeys.CLIENT_START_OPTION.getKey();
      boolean booleanValue = "0".equals( value );
      Integer currValue = null;
      try
      {
        currValue = Integer.valueOf( settings.getValue( HDConfigKeys.CLIENT_START_OPTION ) );
      }
      catch( NumberFormatException exc )
      {
        currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
      }

      String clientOptionsValue = currValue.toString();
      if( booleanValue )
      {
        clientOptionsValue = String.valueOf( currValue.intValue() | clientbitmask );
      }
      else
      {
        if( ( currValue.intValue() & clientbitmask ) == clientbitmask )
          clientOptionsValue = String.valueOf( currValue.intValue() - clientbitmask );
        else
          clientOptionsValue = String.valueOf( currValue.intValue() );
      }
      settings.save( clientoptionskey, clientOptionsValue  );
      settings.save( key, value );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey() ) )
    {
      // Each row is [resource, sender, alias]. The map's toString form is saved, the brace form
      // that getValuesFor parses back.
      String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
      MailResourceToAbsenderAndAliasMap m = new MailResourceToAbsenderAndAliasMap();
      Arrays.asList( rows ).stream().forEach( r -> m.addEntry( r[0], r[1], r[2] ) );
      settings.save( key, m.toString() );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.getKey() ) )
    {
      String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
      // Only the first cell of each row is kept, with duplicates removed, and saved as a JSON
      // list.
      List<String> stringList = Arrays.asList( rows ).stream().map(
          strArray -> strArray[0] ).distinct().collect( Collectors.toList() );
      settings.save( key, new Json().toJson( stringList ) );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.MAILTO_DISPATCHER.getKey() ) )
    {
      String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
      StringBuilder sb = new StringBuilder();
      // Rows are joined with ";" and the trailing separator is removed. For example, [a@x],[b@y]
      // is saved as "a@x;b@y". No rows give "".
      Arrays.asList( rows ).stream().forEach( row -> sb.append( row[0] ).append( ";" ) );
      if( sb.length() > 0 )
        sb.setLength( sb.length() - 1 );
      settings.save( key, sb.toString() );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.MAIL_ACCOUNTS.getKey() ) )
    {
      EmailAccountList emailAccountList = EmailAccountListConfigProperty.convertToList( value, t -> this.translate( settings, t ) );
      settings.save( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( emailAccountList) );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.DB_CONFIGS.getKey() ) )
    {
      // The sent value is not used. The list is rebuilt from the settings, so the edited table and
      // the original HDS entry are saved together.
      DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
      settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.LDAP_CONNECTION_INFOS.getKey() ) )
    {
      LdapConnectionInfoMap map = getLdapConnectionInfos( settings );
      settings.save( HDConfigKeys.LDAP_CONNECTION_INFOS, new Json().toJson( map ) );
      return SaveState.SAVE;
    }
    else if( key.equals( HDConfigKeys.FOREIGN_KEY_COLUMN.getKey() ) )
    {
      if( "".equals( value ) )
      {
        // An empty choice is saved as null. A non-empty value falls through and returns NONE.
        settings.save( HDConfigKeys.FOREIGN_KEY_COLUMN, null );
        return SaveState.SAVE;
      }
    }
    else
    {
      if( key.startsWith( "HDS" ) )
      {
        // Strips the prefix, so "HDSCatalog" becomes "Catalog". The change is applied to the HDS
        // entry, and the whole list is written back to DB_CONFIGS.
        key = key.substring( 3 );
        DatabaseConfigInfoList list = getDatabaseConfigInfoList( settings );
        DatabaseConfigInfo hds = getHDS( list, settings );
        setDbConfigInfoValueForKey( key, value, hds );
        if( key.equalsIgnoreCase( "Treiber" ) )
        {
          Set<Object> changedKeys = settings.getValues().keySet();
          // After a driver change, the port is cleared unless a changed key contains "port". Then
          // the first of the mssql, mysql and oracle ports that was sent is used.
          if( changedKeys.stream().filter( s -> s.toString().toLowerCase().contains( "port" ) ).count() == 0 )
          {
            setDbConfigInfoValueForKey( "port", "", hds );
          }
          else
          {
            String portMssql = settings.getValues().getProperty( "HDSportmssql" );
            String portOracle = settings.getValues().getProperty( "HDSportoracle" );
            String portMysql = settings.getValues().getProperty( "HDSportmysql" );
            hds.setPort( portMssql == null ? (portMysql == null ? (portOracle == null ? "" : portOracle) : portMysql) : portMssql );
          }
          // Host fields apply only for the matching driver, so they are applied again now that the
          // new driver is set.
          if( changedKeys.contains( "HDShost" ) )
          {
            setDbConfigInfoValueForKey( "host", settings.getValue( "HDShost" ), hds );
          }
          if( changedKeys.contains( "HDShostmssql" ) )
          {
            setDbConfigInfoValueForKey( "hostmssql", settings.getValue( "HDShostmssql" ), hds );
          }

        }
        settings.save( HDConfigKeys.DB_CONFIGS, new Json().toJson( list ) );
        return SaveState.SAVE;
      }
      else if( key.startsWith( "TRIGGER_" ) )
      {
        // Strips the prefix, updates the JSON map of trigger files, and reloads the triggers right
        // away with the saved map.
        key = key.substring( "TRIGGER_".length() );
        String v = settings.getValue(HDConfigKeys.TRIGGER_FILES);
        HashMap<String, String> map = (HashMap<String, String>) new Json().fromJson( v, HashMap.class );
        map.put( key, value );
        settings.save( HDConfigKeys.TRIGGER_FILES, new Json().toJson( map) );
        ServerUtilities.TRIGGERS.readTriggers( map);
        return SaveState.SAVE;
      } else if (key.equals(HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST.getKey())) {
        String[][] rows = (String[][]) new Json().fromJson(value, String[][].class);
        ArrayList<String> list = new ArrayList<>();
        // Keeps the first cell of each row, drops empty ones, and removes duplicates before saving
        // a JSON list.
        Arrays.asList( rows ).stream().map( row -> row[0] ).filter(
            row -> !row.isEmpty() ).distinct().forEach( row -> list.add(row));
        settings.save(key, new Json().toJson(list));
        return SaveState.SAVE;
      } else if( key.equals( "mailheaders" )) {
        String[][] rows = (String[][]) new Json().fromJson( value, String[][].class );
        HashMap<String,String> result = new HashMap<>();
        // Rows where both cells are blank are dropped. A repeated name keeps the value of its last
        // row.
        Arrays.asList( rows ).stream().filter( row -> ( row[0].trim().length() > 0 || row[1].trim().length() > 0 ) ).forEach( row -> result.put( row[0], row[1] ) );
        settings.save( key, new Json().toJson( result) );
        return SaveState.SAVE;
      } else if( key.equals( "email.filefilter" )) {
        String[][] rows = (String[][]) new Json().fromJson( value, String[][].class );
        HashMap<String,String> result = new HashMap<>();
        Arrays.asList( rows ).stream().filter( row -> ( row[0].trim().length() > 0 || row[1].trim().length() > 0 ) ).forEach( row -> result.put( row[0], row[1] ) );
        settings.save( key, new Json().toJson( result) );
        return SaveState.SAVE;
      } else if( key.equals( HDConfigKeys.JTAPI_NATIONALVW.getKey() ) )
      {
        // A prefix without "+" is saved with one added. An empty value, or one that already starts
        // with "+", returns NONE.
        if( value != null && value.trim().length() > 0 && !value.startsWith( "+" ) )
        {
          value = "+" + value;
          settings.save( key, value );
          return SaveState.SAVE;
        }
      } else if (key.equals( HDConfigKeys.LOGO_FILE.getKey() )) {
        if( value.trim().length() > 0 && !value.startsWith( "http:" ) && !value.startsWith( "https:" ) )
        {
          Path path = Paths.get( value );
          // A relative path outside "client/images" is resolved against the client image directory
          // and saved relative to the base location. RELOAD lets the UI show the rewritten path.
          if( !path.isAbsolute() && !path.toFile().toString().toLowerCase().replace( '\\', '/' ).startsWith( "client/images" ) )
          {
            path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
            path = AppDataLocation.getBaseLocationPath().relativize( path );
            value = path.toString();
            settings.save( key, value );
            return SaveState.RELOAD;
          }
          // absolute value or relative to the base location, set the value as is.
        }
        // empty value or URL, set the value as is.
      }
      else if( key.startsWith( HDConfigKeys.MAIL_SENDER_ORDER.getKey() ) )
      {
        // Every key under MAIL_SENDER_ORDER is stored by MailSenderOrderConfigUtils from the
        // settings, not from the single value.
        MailSenderOrderConfigUtils.saveTo( settings );
        return SaveState.SAVE;
      }
    }
    // Keys not handled above return SaveState.NONE.
    return SaveState.NONE;
  }

  /**
   * Applies one database field to the entry. Keys are matched ignoring case, so the German UI keys
   * and the dialog keys share cases. Host, port and catalog fields apply only for the matching
   * driver type, so the driver must be set first.
   */
  protected void setDbConfigInfoValueForKey( String key, String value, DatabaseConfigInfo hds )
  {
    // The literal "null" sent for a port field is ignored and the current port is kept.
    if( key.startsWith( "port" ) && "null".equals( value ) )
      return;

    switch( key.toLowerCase() )
    {
      case "catalog" :
        if( !DatabaseType.odbc.equals( hds.getDriver() ) )
          hds.setCatalog( value );
        break;
      case "odbcsource" :
        if( DatabaseType.odbc.equals( hds.getDriver() ) )
          hds.setCatalog( value );
        break;
      case "benutzername":
      case "user" :
        hds.setUser( value );
        break;
      case "passwort":
      case "password" :
        hds.setDecodedPassword( value.toCharArray() );
        break;
      case "treiber":
      case "driver" :
        // valueOf throws IllegalArgumentException for a name that is not a DatabaseType. Setting a
        // driver always clears the port.
        hds.setDriver( DatabaseType.valueOf( value ) );
        hds.setPort( null );
        break;

      case "hostmssql" :
        if( DatabaseType.inetdae7.equals( hds.getDriver() )  )
          hds.setHost( value );
        break;
      case "host" :
        if( !DatabaseType.inetdae7.equals( hds.getDriver() ) )
          hds.setHost( value );
        break;
      case "port" :
        hds.setPort( value );
        break;
      case "portmysql" :
        if( DatabaseType.mysql.equals( hds.getDriver() ) )
          hds.setPort( value );
        break;
      case "portmssql" :
        if( DatabaseType.inetdae7.equals( hds.getDriver() ) )
          hds.setPort( value );
        break;
      case "portoracle" :
        if( DatabaseType.inetora.equals( hds.getDriver() ) )
          hds.setPort( value );
        break;
      case "sid" :
        hds.setSid( value );
        break;
      case "url" :
        hds.setCustomUrl( value);
        break;
      default :
        break;
    }
  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions,
                               @Nonnull String categoryKey,
                               boolean advanced,
                               @Nonnull ConfigStructureSettings settings)
  {

    // Adds visibility and enable rules for the category, then the superclass rules.
    ConditionGenerator g = new ConditionGenerator();
    if( categoryKey.equals( CATEGORY_EMAIL_AUTOMAILS ) )
    {
      ConfigCondition manu  = g.createCondition().property(HDConfigKeys.MAIL_MANU_ESCA_DISP ).equals().value( "true" );
      ConfigCondition auto  = g.createCondition().property(HDConfigKeys.MAIL_AUTO_ESCA_DISP ).equals().value( "true" );
      ConfigCondition anf   = g.createCondition().property(HDConfigKeys.MAIL_ANFRAGE_DISP   ).equals().value( "true" );
      ConfigCondition dead  = g.createCondition().property(HDConfigKeys.MAIL_DEADLINE_DISP  ).equals().value( "true" );
      ConfigCondition maileingang   = g.createCondition().property(HDConfigKeys.MAIL_MAILEINGANG_DISP   ).equals().value( "true" );
      // The dispatcher address table is enabled only while at least one of the five dispatcher
      // mail switches is "true".
      ConfigCondition atLeastOne  = g.createCondition().or( manu, auto, anf, dead, maileingang );

      actions.add( g.enableActionFor( atLeastOne, HDConfigKeys.MAILTO_DISPATCHER ) );

      // The warning label stays visible only when MAIL_HOST is exactly the empty string. A null
      // value also hides it.
      if( !"".equals( settings.getValue( HDConfigKeys.MAIL_HOST ) ) )
      {
        actions.add( g.visibleActionFor( ConfigCondition.FALSE, PROP_GROUP_AUTOMAIL_WARNING_LABEL ) );
      }
    }
    else if( categoryKey.equals( CATEGORY_DB ) )
    {
      // Field visibility follows the selected driver. hostmssql and the port fields each belong to
      // one driver, the catalog is hidden for odbc and inetora, the ODBC source shows only for
      // odbc, and user and password are hidden for odbc.
      ConfigCondition isOracle  = g.createCondition().property( "HDSTreiber" ).equals().value( "inetora" );
      ConfigCondition isOther  = g.createCondition().property( "HDSTreiber" ).equals().value( "other" );
      ConfigCondition isODBC  = g.createCondition().property( "HDSTreiber" ).equals().value( "odbc" );
      ConfigCondition isMysql  = g.createCondition().property( "HDSTreiber" ).equals().value( "mysql" );
      ConfigCondition isMssql  = g.createCondition().property( "HDSTreiber" ).equals().value( "inetdae7" );

      ConfigCondition isOtherOrODBCOrMssql  =g.createCondition().or( isOther, isODBC, isMssql );
      ConfigCondition isOneOfTheThree = g.createCondition().or( isMssql, isMysql, isOracle);
      // The URL field shows only in advanced mode and only for the three listed drivers.
      ConfigCondition isAdvanced = advanced? g.alwaysTrue() : g.alwaysFalse();
      ConfigCondition showURL = g.createCondition().and(  isOneOfTheThree, isAdvanced );
      actions.add( g.visibleActionFor( g.createCondition().not( isOtherOrODBCOrMssql ), "HDShost") );
      actions.add( g.visibleActionFor( isMssql, "HDShostmssql") );
      actions.add( g.visibleActionFor( isMssql, "HDSportmssql") );
      actions.add( g.visibleActionFor( isMysql, "HDSportmysql") );
      actions.add( g.visibleActionFor( isOracle, "HDSportoracle") );
      actions.add( g.visibleActionFor( g.createCondition().not( g.createCondition().or( isODBC, isOracle ) ), "HDSCatalog") );
      actions.add( g.visibleActionFor( isODBC, "HDSODBCSource") );
      actions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "HDSBenutzername") );
      actions.add( g.visibleActionFor( g.createCondition().not( isODBC ), "HDSPasswort") );
      actions.add( g.visibleActionFor( isOracle, "HDSSID") );
      if( advanced )
        actions.add( g.visibleActionFor( showURL, "HDSURL") );
    }
    else if( categoryKey.equals( CATEGORY_EMAIL_SENDEN) )
    {
      MailSenderOrderConfigUtils.addMailSenderOrderConditions( actions, g );
    }

    super.addConditionsTo( actions, categoryKey, advanced, settings );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings )
  {
    // Categories hidden from other providers. Four are hidden only in basic mode, and the other
    // four are always hidden.
    PairList<String, String> result = new PairList<>();
    if(!advanced) {
      result.add( "categorygroup.system", "category.logging" );
      result.add( "categorygroup.report", "category.behavior" );
      result.add( "categorygroup.report", "category.font" );
      result.add( "categorygroup.components", "category.repository" );
    }

    result.add( "categorygroup.security", "category.ipfilter" );
    result.add( "categorygroup.security", "category.reportLocations" );
    result.add( "categorygroup.security", "category.urlParameter" );

    result.add( "categorygroup.components", "category.email" );
    return result;
  }

  /**
   * Get a option group from a bitmask a key in a bitmask.
   * @param configProperties the list of properties to add all entries to
   * @param configKey        the key to get the value from
   * @param settings         the settings that can provide other values
   * @param bitMask          the bitmask of the options
   */
  @Override
  protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull ConfigKey configKey,
                               @Nonnull ConfigStructureSettings settings,
                               int bitMask )
  {
    // Bits in FLIPPED_BITS are shown inverted. save flips them back, so a checked box means the
    // bit is clear.
    if( Arrays.asList( FLIPPED_BITS ).contains( bitMask ) )
      addFlippedBitMaskTo( configProperties, configKey, settings, bitMask );
    else
      super.addBitMaskTo( configProperties, configKey, settings, bitMask );
  }

  @Nullable
  @Override
  public List<LocalizedKey> getSelectValues( @Nonnull String key, String filter, ConfigStructureSettings settings )
  {
    // Select options, filtered by the typed text. Keys without a case go to the superclass.
    switch( key )
    {
      case "fallbackOwner" :
        return getUsers( settings, filter );
      case "hostmssql" :
      case "HDShostmssql" :
        // Cache rule: more than 10 seconds after the last reset, the scan is discarded and redone.
        // Matches are hosts that start with the filter, ignoring case.
        if( System.currentTimeMillis() - lastScan > 10000 )
        {
          availableSqlServers = null;
          lastScan = System.currentTimeMillis();
        }
        if( availableSqlServers == null )
          availableSqlServers = SqlServerSearcher.generateList();
        return availableSqlServers.stream().filter( dci -> dci.getHost().toLowerCase( ).startsWith( filter.toLowerCase() ) ).map( dci -> new LocalizedKey( dci.getHost(), dci.getHost() ) ).collect( Collectors.toList() );
      case "default.ticket.font.name":
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] familyNames = environment.getAvailableFontFamilyNames();
        List<LocalizedKey> options = new ArrayList<>();
        // Fonts whose name contains the filter, ignoring case. If no fonts are reported, the
        // filter text itself is the only option.
        if( familyNames != null && familyNames.length > 0 )
        {
          for( String font : familyNames )
          {
            if( font.toLowerCase().contains( filter.toLowerCase() ) )
            options.add( new LocalizedKey( font, font ) );
          }
        }
        else
          options.add( new LocalizedKey( filter, filter ) );
        return options;
      default :
        return super.getSelectValues( key, filter, settings );
    }

  }

  /**
   * Collects user GUIDs for the fallback-owner select. The current choice is always included, and
   * a null entry becomes the translated "none" option. The Set removes duplicates before the
   * results are sorted by display name, ignoring case.
   */
  private List<LocalizedKey> getUsers( ConfigStructureSettings settings, String filter )
  {
    boolean fetchDefaultUsers = filter == null || filter.isEmpty();
    UserManager userManager = HelpDeskUserManager.getRecoveryEnabledInstance();
    Set<GUID> result = new HashSet<>();
    String currentGuidValue = settings.getChangedValue( "fallbackOwner" );
    if( !StringFunctions.isEmpty( currentGuidValue ) )
    {
      LocalizedKey fallbackOwner = new Json().fromJson( currentGuidValue, LocalizedKey.class );
      if( !StringFunctions.isEmpty( fallbackOwner.getKey() ) )
      {
        result.add( GUID.valueOf( fallbackOwner.getKey() ) );
      }
    }

    result.add( null );
    IndexSearchEngine<GUID> searchEngine = userManager.getSearchEngine();
    // With no filter, the fallback owners of the stored accounts are included, plus up to 100
    // users matched by an empty StartsWith search. With a filter, a text search returns up to 100
    // users.
    if( fetchDefaultUsers )
    {
      String accounts = settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS );
      ArrayList<EmailAccount> emailAccounts = new Json().fromJson( accounts, EmailAccountList.class );
      Set<GUID> fallbackOwners = emailAccounts.stream().map( e -> e.getFallbackOwnerGUID() ).filter( g -> g != null ).collect( Collectors.toSet() );
      result.addAll( fallbackOwners );
      SearchCommand active = new SearchCommand( "useraccountid", SearchCondition.SearchTermOperator.StartsWith, "" );
      active.setResultLimit( 100 );
      result.addAll( searchEngine.simpleSearch( active ) );
    }
    else
    {
      SearchCommand command = new TextSearchCommandBuilder( searchEngine, filter ).build();
      command.setResultLimit( 100 );
      result.addAll( searchEngine.simpleSearch( command ) );
    }
    Comparator<? super LocalizedKey> sorter = new Comparator<LocalizedKey>()
    {
      @Override
      public int compare( LocalizedKey o1, LocalizedKey o2 )
      {
        return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
      }
    };

    return result.stream().map( e -> {
      if( e == null )
        return new LocalizedKey( "", translate( settings, "fallbackOwner.none" ) );
      UserAccount account = userManager.getUserAccount( e );
      // A GUID without an account still appears, with an empty display name.
      return new LocalizedKey( e.toString(), account == null ? "" : account.getDisplayName() );
    } ).sorted( sorter ).collect( Collectors.toList() );
  }

}
