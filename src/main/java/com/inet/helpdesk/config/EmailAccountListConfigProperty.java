/*
 * Builds the admin config item list for incoming mail accounts, where each account travels to the
 * UI as a flat HashMap of strings and is converted to and from EmailAccount objects.
 * getObjectListValue supplies the list value. It uses the unsaved changed maps if any exist,
 * re-testing the connection of each whose validation hash differs; otherwise it converts the saved
 * JSON through convertAccountsToHashMaps. convertToList turns submitted JSON back into a sorted
 * EmailAccountList, and getRowAction builds the edit dialog's groups, fields, select options and
 * the conditions that show, hide, enable or set fields. Protocols appear in maps as the enum name,
 * optionally followed by SSL_SUFFIX, and each has its own port key, which portFieldForProtocol
 * names and setPortForProtocol copies into "port".
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.Folder;

import srv.mail.AutoMail;
import srv.mail.MailConnectionCreator;

/**
 * ConfigProperty definition for the instant action item of the mail accounts
 *
 */
@JsonData
@SuppressWarnings("all")
public class EmailAccountListConfigProperty extends ItemListConfigProperty
{
    /**
     * Appended to a protocol name to form the SSL variant offered in the protocol select, e.g.
     * "IMAP + SSL"; setEmailAccountProtocolAndSsl strips it again and sets the SSL flag instead.
     */
    private static final String SSL_SUFFIX      = " + SSL";

    /**
     * Map key and property name for the fallback owner, whose map value is a JSON-serialized
     * LocalizedKey holding the user GUID text (empty for none) and a display name.
     */
    public static final String FALLBACK_OWNER =  "fallbackOwner";
    /**
     * Map key and property name for the "true"/"false" string that limits an account to existing
     * tickets; several enable conditions in generateConditionActions depend on it.
     */
    public static final String ONLY_EXISTING_TICKETS = "onlyExistingTickets";

    /**
     * Creates the mail accounts property.
     *
     * @param sortId
     *            The index where instance actions are sorted in the main config menu.
     * @param advanced
     *            When true the advanced options are not filtered.
     */
    public EmailAccountListConfigProperty( final int sortId,
                                           final boolean advanced,
                                           final ConfigStructureSettings settings,
                                           final ConnectionFactory connectionFactory,
                                           final Translator translator )
    {
        // The initial list value, the translated add-button text and the single row action
        // defining the edit dialog are all computed before the super call, so each construction
        // reads the settings and, for changed accounts, may run connection tests.
        super( sortId,
               HDConfigKeys.MAIL_ACCOUNTS.getKey(),
               "MAIL_ACCOUNTS",
               getObjectListValue( settings, translator ),
               translator.translate( "mailaccounts.add.new" ),
               new ConfigRowAction[]
               {
                 getRowAction( advanced,
                               settings,
                               connectionFactory,
                               translator )
               } );
    }

    /**
     * Returns either the unsaved changed account maps, updated in place, or the saved accounts
     * converted to maps; a changed value takes precedence whenever one is present.
     */
    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        // The changed value is the array of account maps submitted by the UI but not yet saved;
        // null means there is no pending change.
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS,
                                                                           HashMap[].class );
        if( changedValue != null )
        {
            for( HashMap<String, String> account : changedValue )
            {
                // re-test the connection only if the account was changed since the last check
                {
                    // Stays null when the stored hash is missing or not a number, which forces a
                    // re-test below.
                    Integer validationHashCode = null;
                    try
                    {
                        // parseInt throws on null or non-numeric text; the exception is swallowed,
                        // leaving the account treated as not yet validated.
                        validationHashCode = Integer.parseInt( account.get( "validationHashCode" ) );
                    }
                    catch( Exception e )
                    {

                    }
                    {
                        // Copies the protocol-specific port into "port" and drops "null" strings
                        // before hashing, so the hash reflects the port entered for the selected
                        // protocol.
                        setPortForProtocol( account );
                        // toEmailAccount may look up or create the category from its path as a
                        // side effect.
                        EmailAccount ea = toEmailAccount( account, translator );
                        // The error message is cleared before hashing, the same state
                        // convertAccountsToHashMaps hashes, so both sides compute the validation
                        // hash over equal fields.
                        ea.setErrorMessage( null );
                        int currentValidationHashCode = ea.hashCode();
                        // Example: a map carries the hash 12345 from the last check; after the
                        // host is edited the computed hash differs, so the connection is tested
                        // and the new hash and result are written back, while an unchanged account
                        // keeps its earlier errorMessage.
                        if( validationHashCode == null
                            || validationHashCode.intValue() != currentValidationHashCode )
                        {
                            account.put( "validationHashCode", String.valueOf( currentValidationHashCode ) );
                            // An empty string, not null, marks a successful test, so after a
                            // re-test the map always carries an errorMessage entry.
                            String errorMsg = testConnectionToEmailAccount( account );
                            account.put( "errorMessage", errorMsg );
                        }
                    }
                }
            }
            // The same array, now updated in place, is returned as the list value.
            return changedValue;
        }
        // No pending change: parse the persisted JSON list and build fresh maps, validation hashes
        // included, from it.
        String valueStr = settings.getValue( HDConfigKeys.MAIL_ACCOUNTS );
        EmailAccountList emailAccountList = (EmailAccountList)new Json().fromJson( valueStr, EmailAccountList.class );
        return convertAccountsToHashMaps( emailAccountList, translator );
    }

    /**
     * Reads the connection fields from a UI map, taking the port from the protocol-specific key
     * (for "POP3 + SSL" that is "portPOP3SSL"), and returns the connection error, or an empty
     * string on success.
     */
    static String testConnectionToEmailAccount( HashMap<String, String> account )
    {
        String emailHost = account.get( "host" );
        String emailAccountName = account.get( "account" );
        String emailPassword = account.get( "password" );
        String emailProtokoll = account.get( "protocol" );
        // A null protocol makes the string switch in portFieldForProtocol throw
        // NullPointerException, and an unknown protocol yields a null key and therefore a null
        // port.
        String emailPort = account.get( portFieldForProtocol( emailProtokoll ) );
        String preventPlainAuth = account.get( "preventPlainAuth" );
        String preventNtlmAuth = account.get( "preventNtlmAuth" );
        String errorMsg = EmailAccountListConfigProperty.checkEmailAccountConnection( emailHost,
                                                                                      emailAccountName,
                                                                                      emailPassword,
                                                                                      emailProtokoll,
                                                                                      emailPort,
                                                                                      preventPlainAuth,
                                                                                      preventNtlmAuth );
        // Normalizes the null success result of checkEmailAccountConnection to an empty string.
        return errorMsg == null ? "" : errorMsg;
    }

    /**
     * Builds an EmailAccount from a UI map of string values; boolean fields become true only for
     * the exact string "true", and priority and resID are parsed as integers.
     */
    private static EmailAccount toEmailAccount( HashMap<String, String> entry, Translator translator )
    {
        EmailAccount ea = new EmailAccount();
        ea.setAccount( entry.get( "account" ) );
        try
        {
            String categoryPath = entry.get( "category" );
            // The lookup by path runs before findOrCreateCategory, so a null result here shows
            // that the path did not exist before this call.
            CategoryVO category = CategoryManager.getInstance().getCategoryByPath(categoryPath);
            Integer categoryId = CategoryManager.getInstance().findOrCreateCategory(categoryPath);
            if( category == null && categoryId != null) {
                // the category was newly created from the path, so update it with the flag set
                CategoryVO categoryVO = CategoryManager.getInstance().get(categoryId);
                // The new category is rebuilt with the same values except the sixth constructor
                // argument set to true, and then saved.
                CategoryVO newCatVO = new CategoryVO(categoryVO.getId(), categoryVO.getDisplayValue(), categoryVO.getParentCategoryID(), categoryVO.getResourceID(), categoryVO.isHidden(), true, categoryVO.getAbsender());
                CategoryManager.getInstance().update( newCatVO );
            }

            ea.setCategoryId( categoryId );
        }
        catch( SQLException e )
        {
            // A failed category lookup or creation is only logged; the category id stays unset and
            // the rest of the map is still converted.
            HDLogger.error( e );
        }
        ea.setErrorMessage( entry.get( "errorMessage" ) );
        ea.setCreateDomain( "true".equals( entry.get( "createDomain" ) ) );
        ea.setDirectory( entry.get( "directory" ) );
        ea.setFrom( entry.get( "from" ) );
        ea.setFromName( entry.get( "fromName" ) );
        ea.setHost( entry.get( "host" ) );
        ea.setNewUser( "true".equals( entry.get( "newUser" ) ) );
        // The map holds a positive "bundles" flag while the account stores the inverse as a
        // string: "true" gives an empty noBundles, anything else gives "*";
        // convertAccountsToHashMaps maps a null or empty value back to "true".
        ea.setNoBundles( Boolean.valueOf( entry.get( "bundles" ) ) ? "" : "*" );
        ea.setPasswordDecoded( entry.get( "password" ) );
        String priority = entry.get( "priority" );
        // An empty priority becomes 0; any other text must be a valid integer.
        ea.setPriority( priority.isEmpty() ? 0 : Integer.parseInt( priority ) );
        String protocol = entry.get( "protocol" );
        // Splits a label such as "IMAP + SSL" into protocol IMAP with SSL set to true.
        setEmailAccountProtocolAndSsl( ea, protocol);
        // Runs before setPort, so ea gets the protocol-specific port; the map also loses all
        // "null" strings.
        setPortForProtocol( entry );
        ea.setPort( entry.get( "port" ) );
        String resID = entry.get( "resID" );
        // A null or empty resID both mean 0, which matches the empty first entry of the resource
        // select.
        ea.setResID( resID == null || resID.isEmpty() ? 0 : Integer.parseInt( resID ) );
        // The translated "no template" choice from the select is stored as an empty template name.
        ea.setTemplate( putAccountTemplate( entry.get( "template" ), translator ) );

        ea.setPreventPlainAuth("true".equals( entry.get( "preventPlainAuth" ) ));
        ea.setPreventNtlmAuth("true".equals( entry.get( "preventNtlmAuth" ) ));

        // The value is a JSON LocalizedKey and only its key, the user GUID text, is kept; an empty
        // key, the "none" choice, leaves the fallback owner unset.
        String fallbackOwnerValue = entry.get(FALLBACK_OWNER);
        if(!StringFunctions.isEmpty( fallbackOwnerValue ))
        {
            LocalizedKey fallbackOwner = (LocalizedKey) new Json().fromJson( fallbackOwnerValue, LocalizedKey.class );
            if(!StringFunctions.isEmpty( fallbackOwner.getKey() )) {
                ea.setFallbackOwnerGUID(GUID.valueOf( fallbackOwner.getKey() ));
            }
        }

        // Only a non-empty value overrides the account's default; Boolean.valueOf treats anything
        // except a case-insensitive "true" as false.
        String onlyExistingTicketsValue = entry.get(ONLY_EXISTING_TICKETS);
        if(!StringFunctions.isEmpty( onlyExistingTicketsValue ))
        {
            Boolean onlyExistingTickets = Boolean.valueOf(onlyExistingTicketsValue);
            ea.setOnlyAcceptEmailsForExistingTickets(onlyExistingTickets);
        }

        return ea;
    }

    /**
     * Sorts the given list in place by account name, case-insensitively and with null names as
     * empty, then turns each account into the flat string map the dialog edits, the reverse of
     * toEmailAccount.
     */
    static ArrayList<HashMap<String, String>> convertAccountsToHashMaps( EmailAccountList accounts,
                                                                                 Translator translator)
    {
        // This sort reorders the caller's list itself.
        accounts.sort( ( first, second ) ->
        {
            String acc1 = first.getAccount() == null ? "" : first.getAccount();
            String acc2 = second.getAccount() == null ? "" : second.getAccount();
            return acc1.compareToIgnoreCase( acc2 );
        } );
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        for( EmailAccount ea : accounts )
        {
            HashMap<String, String> entry = new HashMap<>();
            entry.put( "account", ea.getAccount() );
            entry.put( "password", ea.getPasswordDecoded() );
            entry.put( "from", ea.getFrom() );
            entry.put( "errorMessage", ea.getErrorMessage() );
            entry.put( "fromName", ea.getFromName() );
            try
            {
                Integer categoryId = ea.getCategoryId();
                // A category id without a path makes this throw; the account then shows an empty
                // category instead of failing the whole list.
                String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow(categoryId);
                entry.put( "category", categoryPath );
            }
            catch( ServerDataException e )
            {
                HDLogger.error(e);
                entry.put( "category", "" );
            }
            // Inverse of the noBundles encoding in toEmailAccount: a null or empty noBundles gives
            // "true".
            entry.put( "bundles", "" + (ea.getNoBundles() == null || ea.getNoBundles().isEmpty()) );
            entry.put( "template", getAccountTemplate( ea.getTemplate(), translator ) );
            entry.put( "host", ea.getHost() );
            // A port of 0 or less is shown as an empty field.
            entry.put( "port", ea.getPort() > 0 ? String.valueOf( ea.getPort() ) : "" );
            entry.put( "ssl", String.valueOf( ea.getSSL()) );
            // The SSL flag is folded back into the protocol label, e.g. POP3 with SSL becomes
            // "POP3 + SSL", the value the protocol select and the conditions compare against.
            if( ea.getSSL()){
                entry.put( "protocol", ea.getProtocol().name() + SSL_SUFFIX );
            }
            else {
                entry.put( "protocol", ea.getProtocol().name() );
            }
            // Every per-protocol port key is present with a null value, and the one matching the
            // protocol then receives the saved port, so the port field visible for that protocol
            // shows it.
            entry.put( "portIMAP", null );
            entry.put( "portIMAPSSL", null );
            entry.put( "portPOP3", null );
            entry.put( "portPOP3SSL", null );
            entry.put( "portWEBDAV", null );
            // For WebDAV the enum name "WebDAV" reaches its own case in portFieldForProtocol and
            // maps to "portWEBDAV".
            entry.put( portFieldForProtocol( entry.get( "protocol" ) ), entry.get( "port" ) );
            entry.put( "createDomain", String.valueOf( ea.getCreateDomain() ) );
            entry.put( "newUser", String.valueOf( ea.getNewUser() ) );
            entry.put( "priority", String.valueOf( ea.getPriority() ) );
            entry.put( "directory", ea.getDirectory() );
            entry.put( "resID", String.valueOf( ea.getResID() ) );
            // The title label properties get keys with null values in each row map.
            entry.put( "titlelabel", null );
            entry.put( "titlelabel2", null );
            // The read-only label texts are stored per row, so each row carries its translated
            // label values.
            entry.put( "onlyExistingTickets.labelkey", translator.translate("onlyExistingTickets.label") );
            entry.put( "onlyExistingTickets.labelkeysimple", translator.translate("onlyExistingTickets.labelsimple") );
            entry.put( "preventPlainAuth", String.valueOf(ea.getPreventPlainAuth()) );
            entry.put( "preventNtlmAuth", String.valueOf(ea.getPreventNtlmAuth()) );

            GUID fallbackOwnerGUID = ea.getFallbackOwnerGUID();

            LocalizedKey fallbackOwner;
            // Defaults to the "none" entry with an empty key; it is replaced only when the GUID
            // resolves to an existing user, so an owner without an account shows as none.
            fallbackOwner = new LocalizedKey( "", translator.translate("fallbackOwner.none")  );
            if(fallbackOwnerGUID != null) {
                UserAccount userAccount = HelpDeskUserManager.getRecoveryEnabledInstance().getUserAccount( fallbackOwnerGUID );

                if(userAccount != null) {
                    fallbackOwner = new LocalizedKey( fallbackOwnerGUID.toString(), userAccount.getDisplayName() );
                }
            }

            // Stored as JSON text because every map value is a String; toEmailAccount parses it
            // back as a LocalizedKey.
            entry.put(FALLBACK_OWNER, new Json().toJson( fallbackOwner ) );

            boolean onlyAcceptEmailsForExistingTickets = ea.isOnlyAcceptEmailsForExistingTickets();
            entry.put(ONLY_EXISTING_TICKETS, String.valueOf(onlyAcceptEmailsForExistingTickets ));

            // The hash is taken with the error message temporarily cleared, the state
            // getObjectListValue also hashes, and the message is restored afterwards so the
            // account object ends unchanged.
            String errorMessage = ea.getErrorMessage();
            ea.setErrorMessage( null );
            entry.put( "validationHashCode", String.valueOf( ea.hashCode() ) );
            ea.setErrorMessage( errorMessage );

            result.add( entry );
        }
        return result;
    }

    /**
     * Maps a null or empty template name to the translated "no template" label used as the
     * select's first option; putAccountTemplate reverses this.
     */
    private static String getAccountTemplate( String templateName, Translator translator )
    {
        if( templateName == null || templateName.length() <= 0 )
            return translator.translate( "noTemplate" );
        else
            return templateName;
    }

    private static String putAccountTemplate( String templateName, Translator translator )
    {
        // Only an exact match with the translated label maps back to empty; a null name is
        // returned unchanged because equals is called on the translated text.
        if( translator.translate( "noTemplate" ).equals( templateName ) )
            return "";
        else
            return templateName;
    }

    /**
     * Does nothing when protocol is absent. Otherwise it copies the value under the protocol's
     * port key into "port" unless that value is missing or the string "null", then removes each
     * entry whose value is "null"; e.g. {protocol=IMAP, portIMAP=143, portPOP3=null} gains
     * port=143 and loses portPOP3.
     */
    private static void setPortForProtocol( HashMap<String, String> account )
    {
        if( account.get( "protocol" ) != null )
        {
            String protocol = account.get( "protocol" );
            String portField = portFieldForProtocol( protocol );
            String portValueString = account.get( portField );
            if( portField != null && portValueString != null )
            {
                if( !portValueString.equals( "null" ) )
                {
                    account.put( "port", portValueString );
                }
            }
            // Removal goes through the iterator, because removing through the map while iterating
            // its entry set would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, String>> it = account.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry<String, String> e = it.next();
                if( "null".equals( e.getValue() ) ){
                    it.remove();
                }
            }
        }
    }

    /**
     * Maps a protocol label, with or without SSL_SUFFIX, to the map key that holds its port;
     * unknown labels give null, and a null label throws NullPointerException from the string
     * switch.
     */
    static String portFieldForProtocol( String protocol )
    {
        String portField = null;
        switch( protocol )
        {
            case "IMAP":
                portField = "portIMAP";
                break;
            // The concatenation is a compile-time constant, so it is a legal case label equal to
            // "IMAP + SSL".
            case "IMAP" + SSL_SUFFIX:
                portField = "portIMAPSSL";
                break;
            case "POP3":
                portField = "portPOP3";
                break;
            case "POP3" + SSL_SUFFIX:
                portField = "portPOP3SSL";
                break;
            // Both spellings are accepted; the protocol select and convertAccountsToHashMaps both
            // use the enum name "WebDAV".
            case "WEBDAV":
            case "WebDAV":
                portField = "portWEBDAV";
                break;
            default:
                portField = null;
        }
        return portField;
    }

    /**
     * Convert a json String to an EmailAccountList
     *
     * @param value
     *            The json string
     * @return The EmailAccountList
     */
    @SuppressWarnings("unchecked")
    public static EmailAccountList convertToList( String value, Translator translator )
    {
        // Each submitted map is converted by toEmailAccount, which may create categories, and the
        // result is sorted by account name the same way convertAccountsToHashMaps sorts.
        HashMap<String, String>[] result = (HashMap<String, String>[])new Json().fromJson( value, HashMap[].class );
        EmailAccountList list = new EmailAccountList();
        for( HashMap<String, String> entry : result )
        {
            EmailAccount ea = toEmailAccount( entry, translator );
            list.add( ea );
        }
        list.sort( ( o1, o2 ) ->
        {
            String acc1 = o1.getAccount() == null ? "" : o1.getAccount();
            String acc2 = o2.getAccount() == null ? "" : o2.getAccount();
            return acc1.compareToIgnoreCase( acc2 );
        } );
        return list;
    }

    /**
     * Example: "POP3 + SSL" sets SSL true and protocol "POP3", while "WebDAV" sets SSL false and
     * is passed on unchanged; a null protocol throws NullPointerException at endsWith.
     */
    static void setEmailAccountProtocolAndSsl(EmailAccount ea, String protocol){
        if(protocol.endsWith( SSL_SUFFIX )) {
            protocol = protocol.substring(0, protocol.length() - SSL_SUFFIX.length() );
            ea.setSSL( true );
        }
        else {
            ea.setSSL( false );
        }
        ea.setProtocol( protocol );
    }

    /**
     * Get the {@link ConfigRowAction} to edit/create this {@link ItemListConfigProperty}.
     *
     * @param advanced
     * @param connectionFactory
     * @param settings
     * @param translator
     */
    private static ConfigRowAction getRowAction( final boolean advanced,
                                                 final ConfigStructureSettings settings,
                                                 final ConnectionFactory connectionFactory,
                                                 final Translator translator )
    {
        // Each group key set up below must match a key in the properties map, and the property
        // lists are filled only after the row action has been built from that map.
        ConfigAction action = new ConfigAction( "emailaccount.new", translator.translate( "AddEmailAccount" ) );
        ConfigCategory category = new ConfigCategory( 0,
                                                      "emailaccount.new",
                                                      translator.translate( "EmailAccount" ),
                                                      "new-email-account" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        // The group indices 0 to 5 fix the order in which the groups appear.
        propertyGroups.add( new ConfigPropertyGroup( 0, "titlelabel", "" ) );
        propertyGroups.add( new ConfigPropertyGroup( 1,
                                                    "emailaccount.new.maileingang",
                                                    translator.translate( "Maileingang" ) ) );
        propertyGroups.add( new ConfigPropertyGroup( 2,
                                                    "emailaccount.new.anmeldeInfo",
                                                    translator.translate( "AnmeldeInfo" ) ) );
        propertyGroups.add( new ConfigPropertyGroup( 3,
                                                    "emailaccount.new.accountInfo",
                                                    translator.translate( "AccountInfo" ) ) );
        propertyGroups.add( new ConfigPropertyGroup( 4,
                                                    "emailaccount.new.ticketerstellung",
                                                    translator.translate( "Ticketerstellung" ) ) );
        // The test-email group carries its own action and gets an empty property list.
        propertyGroups.add( new ConfigPropertyGroup( 5,
                                                    "helpdesk.testemail",
                                                    translator.translate( "helpdesk.testemail.title" ),
                                                    new ConfigAction( "helpdesk.testemail",
                                                                      translator.translate( "helpdesk.testemail" ) ) ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> accountInfo = new ArrayList<>();
        List<ConfigProperty> anmeldeInfo = new ArrayList<>();
        List<ConfigProperty> maileingang = new ArrayList<>();
        List<ConfigProperty> ticketerstellung = new ArrayList<>();
        // Double-brace initialization builds the title group: a plain label followed by a label
        // styled bold and danger.
        properties.put( "titlelabel", new ArrayList<ConfigProperty>()
        {
            {
                add( propWith( "Label", translator.translate( "EmailKonten.title_label" ), "titlelabel", null, null ) );
                add( new StyledLabelConfigProperty( new HashSet<StyledLabelConfigProperty.Style>()
                {
                    {
                        add( StyledLabelConfigProperty.Style.bold );
                        add( StyledLabelConfigProperty.Style.danger );
                    }
                }, 0, "titlelabel2", translator.translate( "EmailKonten.title_label2" ) ) );
            }
        } );
        properties.put( "emailaccount.new.accountInfo", accountInfo );
        properties.put( "emailaccount.new.anmeldeInfo", anmeldeInfo );
        properties.put( "emailaccount.new.maileingang", maileingang );
        properties.put( "emailaccount.new.ticketerstellung", ticketerstellung );
        properties.put( "helpdesk.testemail", new ArrayList<>() );

        ArrayList<ConfigConditionAction> conditions = generateConditionActions( advanced );
        // The hidden ssl field added next starts as "false" and is then set by the SetValue
        // conditions from the chosen protocol.
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
        // maileingang
        maileingang.add( propWith( "Hidden", "SSL", "ssl", "false", null ) );
        // -----------------
        // account info
        // ----------------
        // FROM-Feld

        accountInfo.add( propWith( "SimpleText", translator.translate( "Name" ), "fromName", "", null ) );
        accountInfo.add( propWith( "SimpleText", translator.translate( "EmailAdresse" ), "from", "", null ) );
        // host
        maileingang.add( propWith( "SimpleText",
                                   translator.translate( "MailHost" ),
                                   "host",
                                   settings.getValue( ConfigKey.MAIL_SMTPHOST ),
                                   null ) );

        // The two auth checkboxes default to preventing plain authentication and allowing NTLM.
        anmeldeInfo.add( propWith( "SimpleText", translator.translate("User"), "account", "", null ));
        anmeldeInfo.add( propWith( "Password", translator.translate("Passwort"), "password", "", null ));
        anmeldeInfo.add( new BooleanConfigProperty( 0, "preventPlainAuth", "Boolean", translator.translate("PlainAuthentiction"), null,null, String.valueOf(true) ) );
        anmeldeInfo.add( new BooleanConfigProperty( 0, "preventNtlmAuth", "Boolean", translator.translate("NtlmAuthentiction"), null,null, String.valueOf(false) ) );

        // protocol
        SelectConfigProperty protocols = new SelectConfigProperty( 123,
                                                                   "protocol",
                                                                   "SimpleText",
                                                                   translator.translate( "Protokoll" ),
                                                                   "",
                                                                   "",
                                                                   new ArrayList<LocalizedKey>()
                                                                   {
                                                                       {
                                                                           // Option keys match exactly what
                                                                           // portFieldForProtocol and the protocol conditions
                                                                           // compare against, so a changed label here must
                                                                           // change there too.
                                                                           add( new LocalizedKey( EmailProtocol.IMAP.name(),
                                                                                                  EmailProtocol.IMAP.name() ) );
                                                                           add( new LocalizedKey( EmailProtocol.IMAP.name() + SSL_SUFFIX,
                                                                                                  EmailProtocol.IMAP.name() + SSL_SUFFIX ) );
                                                                           add( new LocalizedKey( EmailProtocol.POP3.name(),
                                                                                                  EmailProtocol.POP3.name() ) );
                                                                           add( new LocalizedKey( EmailProtocol.POP3.name() + SSL_SUFFIX,
                                                                                                  EmailProtocol.POP3.name() + SSL_SUFFIX ) );
                                                                           add( new LocalizedKey( EmailProtocol.WebDAV.name(),
                                                                                                  EmailProtocol.WebDAV.name() ) );

                                                                       }
                                                                   } );
        maileingang.add( protocols );

        // port
        maileingang.add( propWith( "FixNumber",
                translator.translate( "Port" ),
                "portIMAP",
                settings.getValue( "PortIMAP" ),
                "143" ));
        // One port field exists per protocol variant, each defaulting to its own stored setting
        // with the protocol's standard port as placeholder; generateConditionActions shows only
        // the one matching the selected protocol.
        maileingang.add( propWith( "FixNumber",
                translator.translate( "Port" ),
                "portIMAPSSL",
                settings.getValue( "PortIMAPSSL" ),
                "993" ));
        maileingang.add( propWith( "FixNumber",
                translator.translate( "Port" ),
                "portPOP3",
                settings.getValue( "PortPOP3" ),
                "110" ));
        maileingang.add( propWith( "FixNumber",
                translator.translate( "Port" ),
                "portPOP3SSL",
                settings.getValue( "PortPOP3SSL" ),
                "995" ));
        maileingang.add( propWith( "FixNumber",
                translator.translate( "Port" ),
                "portWEBDAV",
                settings.getValue( "PortWEBDAV" ),
                "80" ));

        // The directory defaults to INBOX and, through the conditions, is visible only for WebDAV.
        maileingang.add( propWith( "SimpleText", translator.translate("Verzeichnis"), "directory", "INBOX", null ));

        ticketerstellung.add( new BooleanConfigProperty( 0, ONLY_EXISTING_TICKETS, "Boolean", translator.translate( "onlyExistingTickets"), null,null, String.valueOf(false) ) );
        // These label properties take sort ids from the list size at insertion: 100 here and 200
        // for the next one.
        ticketerstellung.add( new ConfigProperty( ticketerstellung.size() * 100, "onlyExistingTickets.labelkey", "KeyLabel", "", translator.translate( "onlyExistingTickets.label" ), null, null ));
        ticketerstellung.add( new ConfigProperty( ticketerstellung.size() * 100, "onlyExistingTickets.labelkeysimple", "KeyLabel", "", translator.translate( "onlyExistingTickets.labelsimple" ), null, null ));

        // resID
        List<LocalizedKey> resourceList = LocalizedKeyListFactory.getResources();
        // An empty first entry lets an account have no resource; toEmailAccount turns the empty
        // resID into 0.
        resourceList.add( 0, new LocalizedKey( "", "" ) );
        SelectConfigProperty resources =
               new SelectConfigProperty( 123,
                                         "resID",
                                         "FixNumber",
                                         translator.translate( "EmailsGehenAn" ),
                                         "",
                                         "",
                                         resourceList );
        ticketerstellung.add( resources );

        // category
        ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
        // Category options use the category path as both key and label, the same path strings the
        // account maps store.
        List<LocalizedKey> options = LocalizedKeyListFactory.getCategories(svc);

        // Unsaved accounts may name category paths that do not exist yet, so each path missing
        // from the options is added as its own option, keeping the select able to show it.
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS,
                                                                           HashMap[].class );

        if(changedValue != null){
            Arrays.asList( changedValue ).stream()
                    .map( map -> map.get( "category" ) )
                    .filter( cat -> !options.stream().map( l -> l.getKey() ).anyMatch( catpath -> catpath.equals( cat ) ) )
                    .map( cat -> new LocalizedKey( cat, cat ) )
                    .forEach( l -> options.add( l ) );
        }
        else{
            // Saved accounts store only a category id, so each is resolved to its path and added
            // when missing; only in this branch are the options then sorted by path.
            String valueStr = settings.getValue( HDConfigKeys.MAIL_ACCOUNTS );
            EmailAccountList emailAccountList = (EmailAccountList)new Json().fromJson( valueStr, EmailAccountList.class );
            for( EmailAccount ea : emailAccountList ){
                Integer id = ea.getCategoryId();
                // the account stores the category id, the options use the category path
                CategoryVO cat = id != null ? CategoryManager.getInstance().get( id.intValue() )
                        : null;
                if(cat != null
                        && !options.stream().map( l -> l.getKey() ).anyMatch( catpath -> catpath.equals( cat.getPath() ) ))
                {
                    LocalizedKey l = new LocalizedKey( cat.getPath(), cat.getPath() );
                    options.add( l );
                }
            }
            options.sort( ( first, second ) -> first.getKey().compareTo( second.getKey() ) );
        }


        SelectConfigProperty categories = new SelectConfigProperty( 123,
                                                                    "category",
                                                                    "SimpleText",
                                                                    translator.translate( "Kategorie" ),
                                                                    "",
                                                                    "",
                                                                    options );
        ticketerstellung.add( categories );

        List<LocalizedKey> priorityList = LocalizedKeyListFactory.getPriorities(connectionFactory);
        // The empty first priority entry becomes priority 0 in toEmailAccount.
        priorityList.add( 0, new LocalizedKey( "", "" ) );
        SelectConfigProperty priorities = new SelectConfigProperty( 123,
                                                                    "priority",
                                                                    "FixNumber",
                                                                    translator.translate( "Priorität" ),
                                                                    "",
                                                                    "",
                                                                    priorityList );
        ticketerstellung.add( priorities );
        ticketerstellung.add( new BooleanConfigProperty( 0, "newUser", "Boolean", translator.translate( "NeueNutzer"), null,null, String.valueOf(true) ) );
        ticketerstellung.add( new BooleanConfigProperty( 0, "createDomain", "Boolean", translator.translate( "DomäneNutzen"), null,null, String.valueOf(true) ) );
        // The fallback owner default is the JSON of the "none" LocalizedKey, the same form
        // convertAccountsToHashMaps writes for an account without an owner.
        ticketerstellung.add( new ConfigProperty( 0, FALLBACK_OWNER, "SelectFiltered", translator.translate( "FallbackOwner"), new Json().toJson( new LocalizedKey( "", translator.translate("fallbackOwner.none") ) ), null, null ) );
        // bundles defaults to false, which toEmailAccount stores as noBundles "*".
        ticketerstellung.add( new BooleanConfigProperty( 0, "bundles", "Boolean", translator.translate( "NonBundle"), null,null, String.valueOf(false) ) );

        // Auto Mails
        String[] files = AutoMail.availableTemplateNames();
        // The translated "no template" label comes first, then the template names; the filter then
        // drops null or empty names, including that first entry if its translation is empty.
        String[] withEmpty = new String[files.length+1];
        withEmpty[0] = getAccountTemplate( "", translator );
        System.arraycopy( files, 0, withEmpty, 1, files.length );
        List<LocalizedKey> templateValues = Arrays.asList( withEmpty ).stream()
                .filter( name -> name != null && name.length() > 0 )
                .map( name -> new LocalizedKey( name, name ) )
                .collect( Collectors.toList() );
        SelectConfigProperty templates = new SelectConfigProperty( 123,
                                                                   "template",
                                                                   "SimpleText",
                                                                   translator.translate( "Template" ),
                                                                   "",
                                                                   translator.translate("Template.tooltip"),
                                                                   templateValues );

        ticketerstellung.add( templates );

        // The lists filled above are the ones already placed in the properties map passed to this
        // row action.
        return rowAction;
    }

    /**
     * Builds the dialog rules: ssl is set from the protocol, each port field and the directory
     * show only for their protocol, and ticket-creation fields are enabled only while
     * onlyExistingTickets is false. Without advanced, comparisons that never match hide the
     * optional fields; with advanced, only one of the two label rows is hidden that way.
     */
    private static ArrayList<ConfigConditionAction> generateConditionActions( boolean advanced )
    {
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConditionGenerator g = new ConditionGenerator();

        // createDomain is enabled by newUser here and again below by newUser combined with
        // allowsNewTickets; both actions are added.
        ConfigCondition c = g.createCondition().property( "newUser" ).equals().value( true );
        ConfigConditionAction cca = new ConfigConditionAction( ConfigConditionAction.Action.Enable,
                                                               "createDomain",
                                                               c );

        conditions.add( cca );

        ConfigCondition imapSsl = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.IMAP.name()+SSL_SUFFIX);
        ConfigCondition pop3Ssl = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.POP3.name()+SSL_SUFFIX);
        ConfigCondition imap = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.IMAP.name());
        ConfigCondition pop3 = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.POP3.name());
        ConfigCondition webDav = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.WebDAV.name());
        // The two SetValue actions are complements: ssl becomes "true" exactly when the protocol
        // is one of the two suffixed options, "false" otherwise.
        ConfigCondition sslCondition = g.createCondition().or( imapSsl, pop3Ssl );
        ConfigConditionAction ccSsl = new ConfigConditionAction( ConfigConditionAction.Action.SetValue,
                                                                 "ssl",
                                                                 sslCondition ,
                                                                 "true");
        ConfigConditionAction ccSslFalse = new ConfigConditionAction( ConfigConditionAction.Action.SetValue,
                                                                      "ssl",
                                                                      g.createCondition().not( sslCondition ),
                                                                      "false");
        conditions.add( ccSsl );
        conditions.add( ccSslFalse );
        conditions.add( g.visibleActionFor( imap, "portIMAP" ) );
        conditions.add( g.visibleActionFor( imapSsl, "portIMAPSSL" ) );
        conditions.add( g.visibleActionFor( pop3, "portPOP3" ) );
        conditions.add( g.visibleActionFor( pop3Ssl, "portPOP3SSL" ) );
        conditions.add( g.visibleActionFor( webDav, "portWEBDAV" ) );
        // directory shares the WebDAV condition, so it is shown only for WebDAV.
        conditions.add( g.visibleActionFor( webDav, "directory" ) );

        ConfigCondition noNewUsers = g.createCondition().property(  "newUser" ).equals().value( false );

        ConfigCondition allowsNewUsers = g.createCondition().property(  "newUser" ).equals().value( true );

        ConfigCondition allowsNewTickets = g.createCondition().property(  ONLY_EXISTING_TICKETS ).equals().value( false );
        ConfigCondition noNewTickets = g.createCondition().property(  ONLY_EXISTING_TICKETS ).equals().value( true );

        // The fallback owner is enabled only when no new users are created and new tickets are
        // still allowed.
        ConfigCondition showFallbackOwner = g.createCondition().and( noNewUsers, allowsNewTickets );
        conditions.add( g.enableActionFor(showFallbackOwner, FALLBACK_OWNER ) );

        conditions.add( g.enableActionFor(allowsNewTickets, "resID" ) );
        conditions.add( g.enableActionFor(allowsNewTickets, "category" ) );
        conditions.add( g.enableActionFor(allowsNewTickets, "priority" ) );
        conditions.add( g.enableActionFor(allowsNewTickets, "newUser" ) );

        conditions.add( g.enableActionFor(g.createCondition().and( allowsNewTickets, allowsNewUsers ), "createDomain" ) );
        conditions.add( g.enableActionFor(allowsNewTickets, "bundles") );
        conditions.add( g.enableActionFor(allowsNewTickets, "template" ) );

        // In this view the simple label row shows when only existing tickets are accepted and the
        // detailed row is never matched; the advanced branch swaps the two rows.
        if(!advanced) {
            conditions.add( g.visibleActionFor(g.createCondition().property( "onlyExistingTickets.labelkey" ).equals().value( "sdkhgfdsjhdgoiauz7r" ), "onlyExistingTickets.labelkey" ) );
            conditions.add( g.visibleActionFor(noNewTickets, "onlyExistingTickets.labelkeysimple" ) );

            // the compared values never occur, so these properties stay hidden in the simple view
            conditions.add( g.visibleActionFor( g.createCondition().property(  ONLY_EXISTING_TICKETS ).equals().value( "sdkhgfdsjhdgoiauz7r" ), ONLY_EXISTING_TICKETS ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  FALLBACK_OWNER ).equals().value( "sdkhgfdsjhdgoiauz7r" ), FALLBACK_OWNER ) );

            conditions.add( g.visibleActionFor( g.createCondition().property(  "newUser" ).equals().value( "sdkhgfdsjhdg" ), "newUser" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "createDomain" ).equals().value( "sdkhgfdsjhdg" ), "createDomain" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "template" ).equals().value( "sdkhgfdsjhdg" ), "template" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "bundles" ).equals().value( "sdkhgfdsjhdg" ), "bundles" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "preventPlainAuth" ).equals().value( "sdkhgfdsjhdg" ), "preventPlainAuth" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "preventNtlmAuth" ).equals().value( "sdkhgfdsjhdg" ), "preventNtlmAuth" ) );
        } else {
            conditions.add( g.visibleActionFor( noNewTickets, "onlyExistingTickets.labelkey" ) );
            conditions.add( g.visibleActionFor( g.createCondition().property(  "onlyExistingTickets.labelkeysimple" ).equals().value( "sdkhgfdsjhdgoiauz7r" ), "onlyExistingTickets.labelkeysimple" ) );
        }
        return conditions;
    }

    /**
     * Shorthand for a ConfigProperty with sort id 0 and null in the slot before the placeholder;
     * note that keyName comes second in the constructor, not third as here.
     */
    private static ConfigProperty propWith( String datatype,
                                            String label,
                                            String keyName,
                                            String value,
                                            String placeHolder )
    {
        return new ConfigProperty( 0, keyName, datatype, label, value, null, placeHolder );
    }

    /**
     * Builds a throwaway EmailAccount from the raw strings, opens its folder through
     * MailConnectionCreator and closes it again; returns null on success or the exception message
     * on any failure.
     */
    public static String checkEmailAccountConnection( String emailHost, String emailAccountName, String emailPassword, String emailProtocol, String emailPort, String preventPlainAuth, String preventNtlmAuth)
    {
        EmailAccount account = new EmailAccount();
        account.setHost( emailHost );
        account.setPort( emailPort );
        account.setPasswordDecoded( emailPassword );

        // For SSL accounts the protocol must carry the suffix, e.g. "IMAP + SSL", for the SSL flag
        // to be set.
        setEmailAccountProtocolAndSsl( account, emailProtocol);

        account.setAccount( emailAccountName );

        account.setPreventPlainAuth("true".equals(preventPlainAuth));
        account.setPreventNtlmAuth("true".equals(preventNtlmAuth));

        // The status object is read in the finally block, so any store it holds is closed even
        // when getConnectedFolder throws.
        MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();
        try
        {
            Folder folder = MailConnectionCreator.getConnectedFolder( account,
                                                                      status,
                                                                      5000,
                                                                      5000 );
            if( folder != null ) {
                folder.close();
            }
        }
        catch( Exception e )
        {
            // The finally block runs before this return, so the store is closed before the message
            // is handed back.
            return e.getMessage();
        }
        finally
        {
            try
            {
                // Close failures are logged and not rethrown, so they never replace the test
                // result.
                if( status.getStore() != null && status.getStore().isConnected() ) {
                    status.getStore().close();
                }
            }
            catch( Throwable mex )
            {
                // after that, just log
                HDLogger.error( mex );
            }
        }
        return null;
    }
}
