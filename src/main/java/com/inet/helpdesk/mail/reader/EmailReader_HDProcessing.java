/*
 * Turns one fetched mail into a ticket change. readMail first sets the response type from the
 * sender and the X-Mailer header, flags bounces and seeds default ticket fields from the receiving
 * account. It then resolves a ticket id from mail parameters, a NEW_IN trigger, a foreign key
 * header, a local key header, an attachment, the subject or the duplicate checker, in that order.
 * With an id, the mail is applied as an action to that ticket after blacklist, reopen and delete
 * checks. Without one, a sender account is found or created and a new ticket is created. Every
 * step reads and mutates one ProcessingMailData, and the returned ReadMailResult tells the caller
 * whether to remove the mail, drop it, move it to the error folder or stop reading.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.css.HTML;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.mail.AutoMail;
import srv.mail.BlackListHandler;
import srv.mail.CombinationCheck;
import srv.mail.DeliveryStatusInformation;
import srv.mail.Mail;
import srv.mail.TicketIdIdentifier;

public class EmailReader_HDProcessing {


    /**
     * Passed to HtmlConverter.getCompactHtmlText whenever an HTML body is compacted. The map is
     * public and mutable, so any entry added elsewhere changes how every later mail is compacted.
     */
    public static final Map<HTML.Tag, Boolean> IGNORE_MAP = new HashMap<>();


    /**
     * Shared logger named "Mail". It records rejected senders, sender lookups without an address,
     * and every processing error caught in readMail.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Mail" );

    /**
     * Holds the key name that AliasMapper resolves to the custom ticket field used for foreign
     * keys. When it resolves to no field, foreign key headers are ignored.
     */
    private static final ConfigValue<String> FOREIGN_KEY_COLUMN;

    /** The value when the mail should be added to the ticket editor */
    public static final ConfigValue<Boolean> MAIL_USE_RECEIVED_DATE;

    /**
     * Global sender address, read only when the account's own From values cannot be put into an
     * error mail. If it is empty, that error mail is not sent.
     */
    private static final ConfigValue<String> MAIL_FROM;

    /**
     * Must be true for a confirmation auto mail to be sent after a new ticket is created.
     */
    private static final ConfigValue<Boolean> MAIL_ANFRAGEN_USER;

    /**
     * When the value equals "html", the confirmation template name gets ".html"; any other value
     * gives ".txt".
     */
    private static final ConfigValue<String> MAIL_FORMAT;


    /**
     * Maps each of the seven custom ticket fields to its alias name string.
     */
    private static final HashMap<TicketField<String>, String> FIELD_TO_ALIAS_NAMES;

    static {
        IGNORE_MAP.put(HTML.Tag.BASE, Boolean.FALSE); // remove base

        // Each config wrapper is built once at class load and read through get() at the point of
        // use.
        FOREIGN_KEY_COLUMN = new ConfigValue<>( HDConfigKeys.FOREIGN_KEY_COLUMN );
        MAIL_USE_RECEIVED_DATE = new ConfigValue<>( HDConfigKeys.MAIL_USE_RECEIVED_DATE );
        MAIL_FROM = new ConfigValue<>( ConfigKey.MAIL_SENDER );
        MAIL_ANFRAGEN_USER = new ConfigValue<>( HDConfigKeys.MAIL_ANFRAGEN_USER );
        MAIL_FORMAT = new ConfigValue<>( HDConfigKeys.MAIL_FORMAT );

        // Double-brace initialisation, which creates an anonymous HashMap subclass filled in its
        // instance initialiser.
        FIELD_TO_ALIAS_NAMES = new HashMap<>()
        {{
            put( Tickets.FIELD_CUSTOM_1, "auftragfrei1" );
            put( Tickets.FIELD_CUSTOM_2, "auftragfrei2" );
            put( Tickets.FIELD_CUSTOM_3, "auftragfrei3" );
            put( Tickets.FIELD_CUSTOM_4, "auftragfrei4" );
            put( Tickets.FIELD_CUSTOM_5, "auftragfrei5" );
            put( Tickets.FIELD_CUSTOM_6, "auftragfrei6" );
            put( Tickets.FIELD_CUSTOM_7, "auftragfrei7" );
        }};
    }

    /// Language resource
    public static ListResourceBundle EMAILSLANGRESS = (ListResourceBundle)ListResourceBundle.getBundle( "lang.EMailMsg", Locale.getDefault() );







    /**
     * One handler per reader instance, used by every readMail call for parameter parsing, the
     * NEW_IN and MAIL_IN triggers, and filling ticket values into mail parameter maps.
     */
    private TriggerAndParameterHandler triggerAndParameterHandler = new TriggerAndParameterHandler();








    /**
     * Process the mail to handle.
     *
     * @param rawData the data to process.
     * @param sameEmailsChecker the {@link CombinationCheck} to check for duplicates.
     * @param emailAccount the {@link EmailAccount} to process.
     * @param idsOfTicketAlreadyProcessed ids of already processed tickets.
     * @return the the mail read result
     */
    public ReadMailResult readMail(RawReadMailData rawData, CombinationCheck sameEmailsChecker, EmailAccount emailAccount, Set<Integer> idsOfTicketAlreadyProcessed)
    {

        // Created before the try block so the catch branch can still hand it to sendErrorToSender.
        // Every later step reads and changes this object instead of the raw data.
        ProcessingMailData mailData = new ProcessingMailData(emailAccount, rawData);

        try
        {
            // The raw response type is only the starting value. The checks below can downgrade it
            // to SUPPRESS_ANSWER but never upgrade it.
            BlackListHandler.ResponseType responseType = rawData.getResponseType();

            // behandeln von Mails
            String senderMail = mailData.getSenderMail();

            // Lowercasing makes the prefix test case-insensitive. For example,
            // "MAILER-DAEMON@host" gets SUPPRESS_ANSWER. Such mails are still processed; they only
            // get no replies.
            if( senderMail.toLowerCase(  ).startsWith( "postmaster" ) ||
                    senderMail.toLowerCase(  ).startsWith( "systemadministrator" ) ||
                    senderMail.toLowerCase(  ).startsWith( "mailer-daemon" ) )
            {
                responseType = BlackListHandler.ResponseType.SUPPRESS_ANSWER;
            }

            // An empty sender passes this check. Only a non-empty address that fails the syntax
            // test drops the mail.
            if( senderMail.length() > 0 && !Mail.testEmailAddressString( senderMail ) )
            {
                LOGGER.warn( "Emailreader: " + senderMail + " Absender wird nicht akzeptiert." );
                return ReadMailResult.ERROR_DROP_MAIL;
            }

            // Mails von HelpDesk selbst nicht beantworten
            String header_xmailer = rawData.getHeaderValues().get(  "X-Mailer" );

            // Prevents the reader from answering mails whose X-Mailer carries this value, which
            // would otherwise produce reply loops.
            if( "i-net HelpDesk".equals( header_xmailer ) )
            {
                responseType = BlackListHandler.ResponseType.SUPPRESS_ANSWER;
            }

            // Must be stored before the id lookup, because the attachment-based id search only
            // runs for SUPPRESS_ANSWER mails, and the error and confirmation senders skip those
            // mails.
            mailData.setResponseType(responseType);

            // The bounce flag must be known before either branch runs. It also decides whether the
            // catch branch may answer the sender.
            checkIfIsBounceMail(rawData, mailData);

            // Defaults go into the changed fields before parameters and triggers run, so those can
            // overwrite them. For existing tickets, values still equal to a default are removed
            // later by dropDefaultvaluesFromModel.
            setDefaultValuesInModel(mailData);

            // Afterwards the ticket id is either resolved or null, and null selects the new-ticket
            // path.
            _determineTicketId_loadParameters_runNEW_IN_TRIGGER(mailData, rawData, sameEmailsChecker, emailAccount);

            // Compaction runs after the parameter scan, so parameters are read from the
            // uncompacted text.
            compressContentTextIfIsHtml(mailData);

            boolean validMail;
            if(mailData.getTicketId() != null){
                validMail = _mailForExistingTicket(mailData, rawData, idsOfTicketAlreadyProcessed);
            }else{
                    validMail = _mailForNewTicket(mailData, rawData, sameEmailsChecker);
            }
            if(validMail){
                // Recording the id makes later mails for the same ticket in this batch apply their
                // action with auto mails set to NEVER. For new tickets, _mailForNewTicket has set
                // the id by this point.
                idsOfTicketAlreadyProcessed.add(mailData.getTicketId());
                return ReadMailResult.SUCCESS_REMOVE_MAIL;
            }else{
                return ReadMailResult.ERROR_DROP_MAIL;
            }
        }catch (PersistenceException dbError){
            // A persistence failure stops the whole read run instead of moving this one mail away.
            LOGGER.error( dbError );
            return ReadMailResult.ERROR_STOP_READING;
        }
        catch( Throwable th )
        {
            LOGGER.error( "Fehler beim einlesen einer Email" );
            LOGGER.error( th );

            // do for error
            sendErrorToSender(th.getMessage(), mailData, rawData, 14);

            return ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER(th.getMessage());
        }
    }

    /**
     * Marks the mail as a bounce as soon as one delivery-status attachment is found; the rest of
     * the list is not checked.
     */
    private void checkIfIsBounceMail(RawReadMailData rawData, ProcessingMailData mailData) {
        for( AttachedFile anl: rawData.getAttachments() )
        {
            if( anl.isDeliveryStatusPart() )
            {
                mailData.setBounceMail(true);
                break;
            }
        }
    }

    /**
     * putAll overlays the account defaults onto whatever changed ticket fields the model already
     * holds.
     */
    private void setDefaultValuesInModel(ProcessingMailData mailData) {
        mailData.getChangedTicketFields().putAll(defaultTicketValues(mailData.getReadInAccount()));
    }

    /**
     * Builds the receiving account's defaults. The resource is set only if it resolves. The
     * priority comes from the account, or from the system default when the account's priority does
     * not resolve. The category is set only when it resolves to a positive id.
     */
    private MutableTicketData defaultTicketValues(EmailAccount account){

        MutableTicketData mutableTicketData = new MutableTicketData();
        UserGroupInfo resource = HDUsersAndGroups.getResource( account.getResID() );
        if(resource != null){
            mutableTicketData.put( Tickets.FIELD_RESOURCE_GUID, resource.getID() );
        }
        PriorityVO priorityVO = PriorityManager.getInstance().get( account.getPriority() );
        if(priorityVO != null)
            mutableTicketData.put( Tickets.FIELD_PRIORITY_ID, priorityVO.getId());
        else
            mutableTicketData.put( Tickets.FIELD_PRIORITY_ID, DefaultValueManagerImpl.getInstance().getPriorityDefault());

        // A null category id is looked up as 0, and the id > 0 test below keeps such a category
        // out of the defaults.
        CategoryVO categoryVO =CategoryManager.getInstance().get( account.getCategoryId() == null  ? 0 : account.getCategoryId() );

        if(categoryVO != null && categoryVO.getId() > 0){
            mutableTicketData.put( Tickets.FIELD_CATEGORY_ID, categoryVO.getId());
        }
        return mutableTicketData;

    }

    /**
     * Compact the content of the ticket if it is html.
     * @param mailData the mail parameter
     */
    private void compressContentTextIfIsHtml(ProcessingMailData mailData) {
        // Only HTML bodies are compacted; plain text is left as it is.
        if(mailData.getContentText().isHtml()){
            String auftragsText = mailData.getContentText().getText();
            auftragsText = HtmlConverter.getCompactHtmlText( auftragsText, null, EmailReader_HDProcessing.IGNORE_MAP );
            mailData.getContentText().setText(auftragsText);
        }
    }

    /**
     * Replace an empty content of the ticket with the subject, or with a message if there is no subject.
     * @param mailData the mail parameter.
     */
    private void replaceEmptyContentTextWithMsg(ProcessingMailData mailData) {
        // Fallback order: a non-empty subject first; otherwise the "NoBodyText" message, in the
        // sender's language when an account is known and in the default locale otherwise.
        if ( mailData.getContentText().toVO().isEmpty() )
        {
            String subject = mailData.getSubject();
            if( subject != null && !subject.isEmpty() )
            {
                mailData.getContentText().setText( subject );
            }
            else
            {
                String noTextMsg;
                try
                {
                    UserAccount user = mailData.getSenderUserAccount();
                    if( user != null )
                    {
                        String language = user.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
                        // The bundle is loaded for a Locale built from the account's language
                        // value. A missing bundle or key for that language lands in the catch
                        // branch and falls back to the default-locale text.
                        noTextMsg = ListResourceBundle
                                .getBundle( EmailReader_HDProcessing.EMAILSLANGRESS.getBaseBundleName(), new Locale( language ) )
                                .getString( "NoBodyText" );
                    }
                    else
                    {
                        noTextMsg = EmailReader_HDProcessing.EMAILSLANGRESS.getString( "NoBodyText" );
                    }
                }
                catch( MissingResourceException e )
                {
                    noTextMsg = EmailReader_HDProcessing.EMAILSLANGRESS.getString( "NoBodyText" );
                }
                mailData.getContentText().setText( noTextMsg );
                // The fallback message is plain text, so the HTML flag is cleared. The subject
                // branch above leaves the flag unchanged.
                mailData.getContentText().setIsHtml(false);
            }

        }
    }

    /**
     * Set an acknowledgement message if no user account could be found.
     * @param mailData the mail parameters.
     */
    private void setEmailPrefixIfNoUserFound(ProcessingMailData mailData) {
        if(mailData.getSenderUserAccount() == null){
            mailData.setAcknowledgeStringIfNotSetYet("Email: " + mailData.getSenderMail());
        }
    }

    /**
     * Update the user Account if the model has changed user Fields.
     * @param mailData the mail parameter.
     */
    private void updateUserAccount(ProcessingMailData mailData) {
        // Writes pending user field changes, then reloads the account so the model and the sender
        // name reflect the stored values. With no account or no changes, nothing is written.
        UserAccount userAccount = mailData.getSenderUserAccount();
        if( userAccount != null && !mailData.getChangedUserFields().isEmpty() )
        {
            UserManager.getInstance().updateUserData( userAccount.getID(), mailData.getChangedUserFields() );
            mailData.setSenderUserAccountAndUpdateSenderName( UserManager.getInstance().getUserAccount( userAccount.getID() ) );
        }
    }

    /**
     * Enhanced UserManager  getUserByEMail().
     * <p>
     * Retruns a active UserAccount by email, presuming that the service where is the user is wont matter.
     *
     * @param email The email for the search.
     * @return The UserAccount of null if no can be found.
     */
    private UserAccount getUserByMailAddress( String email )
    {
        // A null or empty address returns null without searching.
        if( email == null || email.length() == 0 ){
            return null;
        }

        UserManager userManager = UserManager.getInstance();

        //find a user that is associated with that email address
        SearchCondition condition = new SearchCondition(
                UsersAndGroups.FIELD_EMAIL.getKey(),
                SearchCondition.SearchTermOperator.Equals,
                email );
        // Searches every user whose email field equals the address, with no result limit. Accounts
        // that cannot be loaded are filtered out below.
        SearchResult<GUID> searchResult = userManager.search( "", Arrays.asList( condition ), Collections.emptyList(), Integer.MAX_VALUE, null);
        List<UserAccount> matchedAccounts = searchResult.getEntries()
                .stream()
                .map( entry -> userManager.getUserAccount(entry.getId()) )
                .filter( Objects::nonNull )
                .collect( Collectors.toList() );
        //now the the best match from the results:
        UserAccount bestMatch = null;
        // Counts the addresses of the current best match. A candidate wins if there is no match
        // yet, if it is active while the best is not, or if both have the same active state and it
        // has fewer addresses. Example: inactive with one address, then active with three (active
        // wins), then active with two (3 > 2, so it wins). Ties keep the earlier account.
        int bestMatchEmailCount = 0;
        for( UserAccount account : matchedAccounts )
        {
            String value = account.getValue( UsersAndGroups.FIELD_EMAIL );
            // The stored email field can hold several addresses. Each one is compared
            // case-insensitively with the searched address.
            String[] addresses = Mail.convertToAddressArray(value);
            for( String address: addresses)
            {
                if( email.equalsIgnoreCase( address ) )
                {
                    // new user is found only if there where no active users so far, or the new active user has fewer related email address
                    if(    bestMatch == null
                            || !bestMatch.isActive() && account.isActive()
                            || ( bestMatch.isActive() == account.isActive() && bestMatchEmailCount > addresses.length))
                    {
                        bestMatch = account;
                        bestMatchEmailCount = addresses.length;
                        // The break only leaves the address loop of the current account; scanning
                        // continues with the next account.
                        break;
                    }
                }
            }
        }
        return bestMatch;
    }



    /**
     * Send the senderMail an email informatin about the failure.
     */
    private void sendErrorToSender(String message, ProcessingMailData model, RawReadMailData rawData, int autoMailType )
    {
        // do nothing for bounce mails
        if(model.isBounceMail()){
            // Bounces never get an error reply, so a failing mail server is not sent further mail.
            return;
        }

        // The ticket is loaded only to decide whether "aufid" is added and to fill ticket values
        // into the parameters. It stays null when there is no id or the id does not resolve.
        TicketVO ticketVo = model.getTicketId() == null ? null :TicketManager.getReaderForSystem().getTicket(model.getTicketId());

        // do nothing if senderMail is missing or response tyoe is supress answer
        if( model.getSenderMail() == null || model.getSenderMail().length() <= 0
              || model.getResponseType() == BlackListHandler.ResponseType.SUPPRESS_ANSWER )
        {
            return;
        }

        EmailAccount emailAccount = model.getReadInAccount();
        // Copies the custom parameters, so the entries added for this error mail never reach the
        // model's own map.
        Map<String, String> parameterMap = new HashMap<>( model.getCustomParameterMap());
        if( model.getTicketId() != null && ticketVo != null )
        {
            parameterMap.put( "aufid", String.valueOf( model.getTicketId() ) );
        }

        parameterMap.put( "the message", message + "\n\nFrom: " + model.getSenderMail() + "\nTo: " +
                emailAccount.getAccount() );
        String sender = model.getSenderMail();
        if( StringFunctions.isEmpty( sender ) )
        {
            sender = rawData.getSenderMail();
        }
        parameterMap.put( "e-mail empfaenger", sender );

        // With a message id present, the error mail is sent as a reply. Its subject gets "Re: "
        // unless it already starts with "Re:" or "AW:"; for example, "Help" becomes "Re: Help".
        String messageId = rawData.getHeaderValues().get(  "#message-id" );
        if( messageId != null && !messageId.isEmpty() )
        {
            parameterMap.put( "Message-ID", messageId );

            String subject = rawData.getSubject();
            if( subject != null && !subject.startsWith( "Re:" ) && !subject.startsWith( "AW:" ) )
            {
                parameterMap.put( "derbetreff_manual", "Re: " + subject );
            }
        }

        // If the account's From values cannot be set, the global sender is used instead. In that
        // case the recipient and cc are replaced by the raw receiver addresses and ticket values
        // are added. If the global sender is also empty, no mail is sent. When the account's From
        // values are set, the mail is sent without ticket values.
        if( !AutoMail.putAbsenderFrom( parameterMap, emailAccount.getFrom(), emailAccount.getFromName() ) )
        {
            String fromAddress = MAIL_FROM.get();
            if( fromAddress.length() > 0 )
            {
                parameterMap.put( "name absender", "HelpDesk" ); //$NON-NLS-1$ //$NON-NLS-2$
                parameterMap.put( "e-mail absender", fromAddress ); //$NON-NLS-1$
                if( rawData.getReceiverMail() != null )
                {
                    parameterMap.put( "e-mail empfaenger", rawData.getReceiverMail() ); //$NON-NLS-1$
                }
                if( rawData.getReceiverCCMail() != null )
                {
                    parameterMap.put( "e-mail cc", rawData.getReceiverCCMail() ); //$NON-NLS-1$
                }
                triggerAndParameterHandler.writeTicketValuesIntoMap(parameterMap, model, ticketVo);
                Mail.send( parameterMap, autoMailType, null );
            }
        }
        else
        {
            Mail.send( parameterMap, autoMailType, null );
        }
    }

    /**
     *  Send the user a message that the he created a mail loop
     * @param ticketVo  the ticket vo
     */
    private void sendErrorAboutMailLoop(ProcessingMailData mailData, TicketVO ticketVo){
        //	do for error
        Map<String, String> parameterMap = new HashMap<>( mailData.getCustomParameterMap());

        // The sender goes into the "blacklist" parameter together with the ticket id and ticket
        // values, and is sent as auto mail type 16.
        parameterMap.put( "blacklist", mailData.getSenderMail() ); //$NON-NLS-1$ //$NON-NLS-2$
        parameterMap.put( "aufid", String.valueOf( mailData.getTicketId() ) );
        triggerAndParameterHandler.writeTicketValuesIntoMap(parameterMap, mailData, ticketVo);
        Mail.send( parameterMap, 16, null );
    }

    /**
     * Try to determine the ticket id from emails.
     *
     * @param mailData the process mail data.
     * @param rawData the raw mail data.
     * @param sameEmailsChecker the checker to check for duplicates.
     * @param emailAccount the email account for that mail.
     */
    private void _determineTicketId_loadParameters_runNEW_IN_TRIGGER(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker, EmailAccount emailAccount) {
        //	Identifiziere Aufträge falls vorhanden

        //	Prüfe ob evtl. schon früher das Gleiche vorbeikam
        Integer ticketIdFromDuplicateMailCheck = sameEmailsChecker.gotTheSameBefore( mailData.getSubject(), emailAccount, mailData.getSenderMail());

        // Search Parameters in Mail. If found set aufid wenns schon einen auftrag gibt
        triggerAndParameterHandler.lookForParametersInAuftragsText(mailData);

        // Run the TECH-Rule for MAIL NEW_IN exists?
        boolean revertModelIfFoundTicketId = false;
        // The NEW_IN trigger runs only when the parameter scan found no id. Its return value tells
        // whether its changes must be undone if an id turns up later.
        if( mailData.getTicketId() == null ){
            revertModelIfFoundTicketId = triggerAndParameterHandler._runMail_NEW_IN_TRIGGER(mailData, rawData);
        }

        Map<String, String> mailHeader = rawData.getHeaderValues();

        // Always runs, even with a known id, because it also strips the foreign key from the
        // subject and stores it in the foreign key field. Its result is used only when no id is
        // set yet.
        Integer aufIdFromForeignKey = checkForForeignKeyTicket(mailHeader, mailData);
        if(mailData.getTicketId() == null)
            mailData.setTicketId(aufIdFromForeignKey);

        // what if there is a local key given
        if( mailData.getTicketId() == null)
        {
            // A "local key" header is parsed for an id. Only positive results are accepted.
            String testSubject = mailHeader.get( "local key" );
            if( testSubject != null )
            {
                int testForIDs = TicketIdIdentifier.testForIDs( testSubject );
                if( testForIDs > 0 )
                {
                    mailData.setTicketId(testForIDs);
                }
            }
        }
        // get locale key from an error message
        if( mailData.getTicketId() == null
                && mailData.getResponseType() == BlackListHandler.ResponseType.SUPPRESS_ANSWER && rawData.getPossibleTicketIdFromAttachment() != null )
        {
            // Only SUPPRESS_ANSWER mails, such as those from postmaster senders, have the
            // candidate text taken from their attachment checked for an id.
            int ticketIdFromErrorResponse = TicketIdIdentifier.testForIDs( rawData.getPossibleTicketIdFromAttachment() );
            if ( ticketIdFromErrorResponse > 0 ) {
                mailData.setTicketId(ticketIdFromErrorResponse);
            }
        }

        if( mailData.getTicketId() == null ) {
            // Prüfe ob Auftrags/poww Nummer im Betreff enthalten ist
            String testSubject = mailData.getSubject();
            // The subject is tried after all header sources, so an explicit header or trigger id
            // takes precedence over a number in the subject.
            Integer ticketIdFromSubject = TicketIdIdentifier.testForIDs(testSubject);
            if (ticketIdFromSubject != null && ticketIdFromSubject >= 0) {
                mailData.setTicketId(ticketIdFromSubject);
            }
        }

        // The duplicate checker's id, computed first, is used only as the last fallback. If it is
        // null, the mail creates a new ticket.
        if(mailData.getTicketId() == null)
            mailData.setTicketId(ticketIdFromDuplicateMailCheck);

        // If the NEW_IN trigger ran and an id was found afterwards, its changes are reverted so
        // that new-ticket rules are not applied to the existing ticket.
        if( mailData.getTicketId() != null && revertModelIfFoundTicketId )
        {
            triggerAndParameterHandler.revertChangesDoneByMAIL_NEW_IN_Trigger(mailData);
        }
    }


    /**
     * Requires a "foreign key" header and a resolvable foreign key field; otherwise it returns
     * null and changes nothing. The key's first occurrence is cut out of the subject (for example,
     * key "ABC-7" turns "ABC-7 Printer" into "Printer"), and the key is stored in that field.
     */
    private Integer checkForForeignKeyTicket(Map<String, String> mailHeader, ProcessingMailData mailData) {
        String subjectString = mailData.getSubject();
        String foreignKeyColumnName = FOREIGN_KEY_COLUMN.get();
        TicketField<String> foreignKeyColumn = AliasMapper.getCustomTicketFieldForKey(foreignKeyColumnName);
        if(mailHeader.get( "foreign key" ) != null && foreignKeyColumn != null) {
            String forKey = mailHeader.get( "foreign key").toString();
            int index  = subjectString.indexOf( forKey );
            if(index > -1)
            {
                // Joins the text before and after the key, then trims the spaces left at the join.
                subjectString = subjectString.substring( 0, index ) + subjectString.substring( forKey.length() + index);
                subjectString = subjectString.trim();
            }
            mailData.setSubject(subjectString);
            mailData.getChangedTicketFields().put(foreignKeyColumn, forKey);
            if(mailHeader.get( "local key" ) == null) {

                IndexSearchEngine<Integer> searchEngine =  TicketManager.getReader().getSearchEngine();
                SearchExpression hasForeignKey = new SearchCondition(foreignKeyColumn.getKey(), SearchCondition.SearchTermOperator.Equals, forKey);

                List<Integer> ticketsWithForKey = new ArrayList<>(searchEngine.simpleSearch( new SearchCommand( hasForeignKey )));
                // After the ascending sort, the loop walks from the highest id down. It returns
                // the highest open ticket, or the highest id when none is open. Example: ids 5, 9,
                // 12 with 12 closed and 9 open gives 9.
                Collections.sort( ticketsWithForKey );
                Integer matchingTicket = null;
                for(int i = ticketsWithForKey.size()-1; i >= 0; i-- ){
                    Integer aufId = ticketsWithForKey.get( i );
                    int status = TicketManager.getReaderForSystem().getTicket( aufId ).getStatusID();
                    if(matchingTicket == null)
                        matchingTicket = aufId;
                    if(Status.isOpenStatus( status)) {
                        matchingTicket = aufId;
                        break;
                    }
                }
                return matchingTicket;
            }else{
                // With a local key present, the foreign key is only passed on as the "foreignKey"
                // parameter and no search is made, so the local key decides the ticket.
                mailData.getCustomParameterMap().put( "foreignKey", forKey );
            }
        }
        return null;
    }

    /**
     * Process an Mail for an new Ticket.
     *
     * @param mailData the {@link ProcessingMailData}
     * @param rawData the {@link RawReadMailData}
     * @param sameEmailsChecker the {@link CombinationCheck}
     * @return true if process not has an error.
     */
    private boolean _mailForNewTicket(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker)
    {

        //		Mail war ohne Auftragsnummer, also neuer Auftrag
        if( mailData.getReadInAccount().isOnlyAcceptEmailsForExistingTickets() )
        {
            //	do for error
            sendErrorToSender( "", mailData, rawData, 22 );
            // Accounts that only accept mail for existing tickets answer with auto mail type 22,
            // and the mail is dropped.
            return false;
        }
        //		Prüfen ob User bereits im System ist
        _findOrCreateUserForNewTicket(mailData);

        // The account must be resolved first, because the acknowledgement prefix depends on it and
        // the empty-body message uses its language.
        setEmailPrefixIfNoUserFound(mailData);

        // Replace with subject if text is empty
        replaceEmptyContentTextWithMsg(mailData);

        // The created ticket's id is stored so readMail can add it to the processed set.
        TicketVO ticket = _createNewTicket(mailData, rawData);

        mailData.setTicketId(ticket.getID());

        // Registers subject, account and sender with the new id, so later identical mails resolve
        // to this ticket through gotTheSameBefore.
        sameEmailsChecker.noticeNewTicket( mailData.getSubject(), mailData.getReadInAccount(), mailData.getSenderMail(), ticket.getID() );

        _sendAutoMailToUserForNewTicket(mailData, ticket);

        return true;
    }

    private void _findOrCreateUserForNewTicket(ProcessingMailData mailData)
    {
        String senderMail = mailData.getSenderMail();
        UserAccount userAccount = getUserByMailAddress( senderMail );
        // A blank or missing sender ends the lookup before any account is searched by name or
        // created.
        if( userAccount == null && senderMail == null || senderMail.trim().isEmpty() )
        {
            LOGGER.warn("Sender mail is empty, no account is created!");
            return;
        }
        if( userAccount == null || !userAccount.isActive() )
        {
            String compareString =
                    senderMail.indexOf( '@' ) > -1 ? senderMail.substring( 0, senderMail.indexOf( '@' ) ) : senderMail;
            // Looks in the "system" source first, then the "product" source, and returns a match
            // only if it is active.
            Function<String, UserAccount> getActiveUserByUsername = name -> {
                UserAccount foundUserAccount = UserManager.getInstance().findActiveUserAccount( "system", name );
                if( foundUserAccount == null || !foundUserAccount.isActive() )
                {
                    UserAccount fallback = UserManager.getInstance().findActiveUserAccount( "product", name );
                    if( fallback != null )
                    {
                        foundUserAccount = fallback;
                    }
                }
                boolean isActive = foundUserAccount != null && foundUserAccount.isActive();
                return isActive ? foundUserAccount : null;
            };
            UserAccount secondBest =
                    getActiveUserByUsername.apply( compareString );
            // With no name match, the account's fallback owner is used if one is configured. That
            // account still has to pass the active check below.
            if( secondBest == null )
            {
                GUID fallbackOwnerGUID = mailData.getReadInAccount().getFallbackOwnerGUID();
                if( fallbackOwnerGUID != null )
                {
                    userAccount = UserManager.getInstance().getUserAccount( fallbackOwnerGUID );
                }
            }
            else
            {
                // A name match is adopted only if it has no email address, and it then gets the
                // sender's address. A match that has its own addresses is ignored, and userAccount
                // keeps its earlier value.
                String emailData =
                        (String)secondBest.getValue( UsersAndGroups.FIELD_EMAIL );
                String[] emails = Mail.convertToAddressArray( emailData );
                if( emails.length == 0 )
                {
                    userAccount = secondBest;
                    if( userAccount.isActive() )
                    {
                        MutableUserData userData = new MutableUserData();
                        userData.put( UsersAndGroups.FIELD_EMAIL, senderMail );
                        UserManager.getInstance().updateUserData( userAccount.getID(), userData );
                    }
                }

            }
        }

        // Handle user data on new ticket
        MutableTicketData changedTicketFields = mailData.getChangedTicketFields();
        // An active account becomes the sender, and its pending user field changes are written.
        if( userAccount != null && userAccount.isActive() )
        {
            mailData.setSenderUserAccountAndUpdateSenderName( userAccount );
            updateUserAccount(mailData);
            userAccount = mailData.getSenderUserAccount();
        }
        else if( mailData.isNewUserCanBeCreated() &&
                ( HdLicenseObserver.getMaxUsers() > EmailReader_Main.usersCount.get() || HdLicenseObserver.getMaxUsers() == -1 ) ) //User can be created and we don't have too many users
        {
            // Reached only when new users may be created and the licence limit allows it (current
            // count below the maximum, or a maximum of -1). An existing inactive account blocks
            // creation, and only an acknowledgement is set.
            if( userAccount != null )
            {
                mailData.setAcknowledgeStringIfNotSetYet( "E-Mail von einem deaktivierten Benutzer: " + mailData.getSenderMail() );
            }
            else
            {
                MutableUserData userData = mailData.getChangedUserFields();
                // The shared user counter is raised before the account is created, so the licence
                // check above counts this user for later mails.
                EmailReader_Main.usersCount.set(EmailReader_Main.usersCount.get() + 1);

                // Group 0 is used when no parameter or trigger supplied a group.
                if( !userData.containsField( HDUsersAndGroups.FIELD_GROUP_ID ) )
                {
                    userData.put( HDUsersAndGroups.FIELD_GROUP_ID, 0 );
                }

                if( !userData.containsField( HDUsersAndGroups.FIELD_LOCATION_ID ) )
                {
                    int locationId = ( (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() ).intValue();
                    String locationName = mailData.getSenderMail();
                    if( locationName.indexOf( '@' ) > -1 )
                    {
                        locationName = locationName.substring( locationName.indexOf( '@' ) + 1 );
                    }
                    List<LocationVO> locList = LocationManager.getInstance().getAll( true );
                    String location = locationName;
                    LocationVO locVo = locList.stream() //
                            .filter( e -> location.equalsIgnoreCase( e.getDisplayValue().toLowerCase() ) ) //
                            .findFirst() //
                            .orElse( null );
                    if( locVo == null )
                    {
                        if( mailData.getReadInAccount().getCreateDomain() )
                        {
                            try
                            {
                                locationId = LocationManager.getInstance().add(
                                        new LocationVO( -1, locationName, null, null, null, 0, false ) );
                            }
                            catch( SQLException e )
                            {
                                // A database failure becomes an unchecked exception, which
                                // readMail's Throwable branch turns into an error mail and a move
                                // to the error folder.
                                throw new IllegalStateException( e );
                            }

                        }
                    }
                    else
                    {
                        locationId = locVo.getId();
                    }

                    userData.put( HDUsersAndGroups.FIELD_LOCATION_ID, locationId );
                }

                // Names are derived only when no last name was supplied. Example: "Doe, John"
                // contains ", " at position 3, so the first name is the text after the first space
                // ("John") and the last name is the text before the comma ("Doe").
                if( userData.get( UsersAndGroups.FIELD_LASTNAME ) == null )
                {
                    String vorN = "";
                    String nachN = "";
                    String emailName = mailData.getSenderName();
                    if( emailName == null )
                    {
                        emailName = "";
                    }
                    if( emailName.indexOf( ", " ) > 1 )
                    {
                        vorN = emailName.substring( emailName.indexOf( ' ' ) + 1 );
                        nachN = emailName.substring( 0, emailName.indexOf( ',' ) );
                    }
                    else if( emailName.indexOf( ' ' ) > 1 )
                    {
                        vorN = emailName.substring( 0, emailName.indexOf( ' ' ) );
                        nachN = emailName.substring( emailName.indexOf( ' ' ) + 1 );
                    }
                    else if( emailName.indexOf( '.' ) > 1 && emailName.indexOf( '.' ) < emailName.indexOf( '@' ) )
                    {
                        vorN = emailName.substring( 0, emailName.indexOf( '.' ) );
                        nachN = emailName.substring( emailName.indexOf( '.' ) + 1 );
                    }
                    else
                    {
                        if( emailName.length() < 49 )
                        {
                            nachN = emailName;
                        }
                        else
                        {
                            nachN = emailName.substring( 0, 49 );
                        }
                    }
                    userData.put( UsersAndGroups.FIELD_FIRSTNAME, vorN );
                    userData.put( UsersAndGroups.FIELD_LASTNAME, nachN );
                }

                // Both names are capped at 49 characters, whether they were derived here or
                // supplied by parameters.
                limitToCharacters( UsersAndGroups.FIELD_FIRSTNAME, userData, 49 );
                limitToCharacters( UsersAndGroups.FIELD_LASTNAME, userData, 49 );

                userData.put( UsersAndGroups.FIELD_EMAIL, mailData.getSenderMail() );
                userData.put( HDUsersAndGroups.FIELD_LANGUAGE, "xx" );

                // Creates a Standard account from the collected fields and makes it the sender.
                // The acknowledgement is the "NewUser" message with the account's display name.
                userAccount = UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData );
                mailData.setSenderUserAccountAndUpdateSenderName( userAccount );
                mailData.setAcknowledgeStringIfNotSetYet( ServerUtilities.getLangMsgBundle( "NewUser", EMAILSLANGRESS, userAccount.getDisplayName() ) );
            }
        }

        // sla check
        if( DefaultValueManagerImpl.getInstance().hasSlaSettings() && userAccount != null && !triggerAndParameterHandler.trigger_MAIL_NEW_IN_Exists() )
        {
            // The SLA priority replaces the account's default priority only when SLA settings
            // exist, an account is known and no NEW_IN trigger exists. When the trigger exists, it
            // decides the priority.
            Integer slaPrioId = DefaultValueManagerImpl.getInstance().getDefaultPriorityID( userAccount );
            if( slaPrioId != null )
            {
                changedTicketFields.put( Tickets.FIELD_PRIORITY_ID, slaPrioId );
            }
        }
    }


    /**
     * Kürzt den String eines Feldes auf die maximale Länge
     *
     * @param field    Feld mit einem String
     * @param max      zu kürzende länge
     */
    private void limitToCharacters( UserField<String> field, MutableUserData userData, int max  )
    {
        // Only shortens the value. A null or short value is left unchanged; a 60-character value
        // keeps its first 49 characters.
        String str = userData.get( field );
        if( str != null && str.length()  > max)
        {
            userData.put(field, str.substring( 0, max ));
        }
    }

    private TicketVO _createNewTicket(ProcessingMailData mailData, RawReadMailData rawData)
    {

        // The ticket is created under the sender's account scope, or under the privileged account
        // when there is no sender. The owner is left null in that case.
        GUID userId = mailData.getSenderUserAccount() != null ? mailData.getSenderUserAccount().getID() : UserManager.PRIVILEGED_ACCOUNT_ID;

        mailData.getChangedTicketFields().put(Tickets.FIELD_OWNER_GUID, mailData.getSenderUserAccount() != null ? mailData.getSenderUserAccount().getID() : null);
        mailData.getChangedTicketFields().putValidOrDefaultValue( Tickets.FIELD_SUBJECT, mailData.getSubject());

        ExtensionArguments args = ExtensionArguments.create();
        // Attaches the mail and processing data so ticket manager extensions can read them during
        // creation.
        args.put( ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData));
        args.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE );

        // The ticket source is "er_" followed by the receiving account name.
        String emailEingang = "er_" + mailData.getReadInAccount().getAccount();

        // try-with-resources closes the account scope as soon as the ticket is created.
        try(UserAccountScope scope = UserAccountScope.create(userId) ) {
            return TicketManager.getManipulator().createTicket(mailData.getContentText().toVO(), mailData.getChangedTicketFields(), emailEingang, args);
        }
    }

    private void _sendAutoMailToUserForNewTicket(ProcessingMailData mailData, TicketVO ticket)
    {
        // Senders whose answers are suppressed get no confirmation mail.
        if( mailData.getResponseType() == BlackListHandler.ResponseType.SUPPRESS_ANSWER )
        {
            return;
        }

        String test = mailData.getReadInAccount().getTemplate();
        // Needs both the global switch and a template name on the account. Example: template
        // "confirm" with MAIL_FORMAT "html" gives "confirm.html".
        if( MAIL_ANFRAGEN_USER.get() && test != null && test.length() > 0 )
        {
            boolean htmlMail = "html".equals( MAIL_FORMAT.get() );
            Map<String, String> data = new HashMap<>( mailData.getCustomParameterMap());
            data.put( "aufid", String.valueOf( ticket.getID() ) ); //$NON-NLS-1$
            data.put( "templatename", test + ( htmlMail ? ".html" : ".txt" ) );
            // Recipient and cc keys copied from the custom parameters are removed, so they are not
            // passed on in this confirmation's parameters.
            data.remove( "e-mail empfaenger" );
            data.remove( "e-mail cc" );
            Mail.send( data, 1, null );
        }
    }

    /**
     * Process an Mail for an existing ticket.
     *
     * @param mailData the {@link ProcessingMailData}
     * @param rawData the {@link RawReadMailData}
     * @param idsOfTicketAlreadyProcessed ids of tickets already processed.
     * @return true, if processing was successful, otherwise false
     */
    private boolean _mailForExistingTicket(ProcessingMailData mailData, RawReadMailData rawData, Set<Integer> idsOfTicketAlreadyProcessed)
    {
        Integer ticketId = mailData.getTicketId();

        TicketVO ticketVo = TicketManager.getReaderForSystem().getTicket(ticketId);

        // An id that does not resolve to a ticket triggers the "err1" message with the first id
        // prefix and the subject, and the mail is dropped.
        if( ticketVo == null )
        {
            //	do for error
            sendErrorToSender( ServerUtilities.getLangMsgBundle( "err1", EMAILSLANGRESS, TicketIdIdentifier.idsString[0] ) + "\n" + mailData.getSubject(), mailData,
                    rawData, 14 );
            return false;
        }

        // Check for blacklist entries
        mailData.setResponseType( blackListCheck( rawData.getAttachments(), ticketId, mailData.getSenderMail() ));

        // blackListCheck has replaced the response type. On ERROR the sender is told about the
        // mail loop, but processing continues.
        if( mailData.getResponseType() == BlackListHandler.ResponseType.ERROR )
        {
            // Kunde soll über die Endlosschleife zu seinem Auftrag informiert werden
            sendErrorAboutMailLoop(mailData, ticketVo);
        }

        // Defaults are dropped before the MAIL_IN trigger runs, so values the trigger sets stay
        // even when they equal a default. Bounces skip user lookup and the trigger.
        if( !mailData.isBounceMail() )
        {
            //	Benutzungswerte finden
            UserAccount userAccount = getUserByMailAddress( mailData.getSenderMail() );
            if( userAccount != null )
            {
                mailData.setSenderUserAccountAndUpdateSenderName(userAccount);
            }

            setEmailPrefixIfNoUserFound(mailData);

            replaceEmptyContentTextWithMsg(mailData);

            dropDefaultvaluesFromModel(mailData);

            //	TRIGGER MAIL_IN
            triggerAndParameterHandler._run_MAIL_IN_TRIGGER_if_exists(mailData, ticketVo);

            // Update the user settings in database
            updateUserAccount(mailData);
        } else {
            dropDefaultvaluesFromModel( mailData );
        }

        // Reopen ticket if necessary
        int status = ticketVo.getStatusID();

        // A closed ticket is reopened unless a trigger chose a closed status. Reopening is refused
        // when the reactivation time has expired or the status lies from 360 to 369 inclusive; for
        // example, 365 is refused and 370 is allowed.
        if( Status.isClosedStatus( status ) && (mailData.getTicketStatusChangedByTrigger() == null || Status.isOpenStatus( mailData.getTicketStatusChangedByTrigger() ) ))
        {
            boolean reactivationAllowedBasedOnDate = !TicketActionCheckerImpl.isReactivationTimeExpired( ticketVo, mailData.getReceivedDate() );
            boolean reactivationAllowedBasedOnStatus = status < 360 || status > 369;
            if( !reactivationAllowedBasedOnStatus || !reactivationAllowedBasedOnDate )
            {
                sendErrorToSender(
                        ServerUtilities.getLangMsgBundle( "err3", EMAILSLANGRESS, TicketIdIdentifier.idsString[0] ) + "\n" + mailData.getSubject() + " Status: " +
                                StatusManager.getInstance().get( status ).getDisplayValue(),
                        mailData, rawData, 14 );
                return false;
            }

        }

        // Mail for a deleted ticket is answered with "err4" and dropped, whatever the trigger set.
        if( Status.isDeletedStatus( status ) )
        {
            sendErrorToSender( ServerUtilities.getLangMsgBundle( "err4", EMAILSLANGRESS, TicketIdIdentifier.idsString[0] ) + "\n" + mailData.getSubject() + " Status: " +
                    StatusManager.getInstance().get( status ).getDisplayValue(), mailData, rawData, 14 );
            return false;
        }

        // Hauptaktion durchführen
        _applyActionEmailAnswer(mailData, ticketId, rawData, idsOfTicketAlreadyProcessed);
        return true;
    }

    /**
     * Remove default values from model
     * @param mailData
     */
    private void dropDefaultvaluesFromModel(ProcessingMailData mailData) {
        // Recomputes the account defaults and removes each changed field that still equals its
        // default, so an existing ticket keeps its resource, priority and category. A parameter
        // that sets exactly the default value is removed as well.
        MutableTicketData defaultTicketValues = defaultTicketValues(mailData.getReadInAccount());
        for(TicketField<Object> f: defaultTicketValues.getIncludedFields()){
            Object value = defaultTicketValues.get( f );
            if(Objects.equals( mailData.getChangedTicketFields().get( f ), value)){
                mailData.getChangedTicketFields().remove( f );
            }
        }
    }

    /*
     * enthaelt Mailadressem die nihct angeschrieben werden sollen.
     */
    private BlackListHandler.ResponseType blackListCheck(List<AttachedFile> allFiles, int aufID,
            String senderAddress)
    {
        //		der reihe nach alle attachments checken
        for( int i = allFiles.size(); i > 0; i-- )
        {
            // Walking backwards means that removing the current element does not shift any element
            // still to be visited.
            AttachedFile anl = allFiles.get( i - 1 );
            if( anl.isDeliveryStatusPart() )
            {
                DeliveryStatusInformation dsi;
                // The dummy constant is compared by identity and gets fixed permanent-failure
                // info. It is removed from the caller's attachment list so it is not evaluated
                // again.
                if ( anl != AttachedFile.GMAIL_RFC_BOUNCE_DUMMY )
                    dsi = new DeliveryStatusInformation( anl.getFile() );
                else
                {
                    dsi = new DeliveryStatusInformation ( DeliveryStatusInformation.PERMANENT_FFAILURE, DeliveryStatusInformation.ADDRESSING_STATUS, DeliveryStatusInformation.ADDRESSING_STATUS  );
                    allFiles.remove(  anl ); //prevents from checking this again
                }

                // Only temporary or permanent failures are blacklisted. A missing recipient is
                // taken to be the sender.
                if( dsi.isTemporaryFailure() || dsi.isPermanentFailure() )
                {
                    if( dsi.getRecipient() == null || dsi.getRecipient().length() == 0 )
                    {
                        dsi.setRecipient( senderAddress );
                    }

                    BlackListHandler.addToBlackList( aufID, dsi );
                    // When the failed recipient is not the sender, the sender address is also
                    // blacklisted as invalid for this ticket.
                    if( senderAddress != null && senderAddress.length() > 0 && !senderAddress.equals( dsi.getRecipient() ) )
                    {
                        DeliveryStatusInformation mailServerBlocker = DeliveryStatusInformation.getInvalidAddressInfo( senderAddress ); //$NON-NLS-1$
                        BlackListHandler.addToBlackList( aufID, mailServerBlocker );
                    }
                }
            }
            LOGGER.debug( "blacklistCheck:   " + anl.getFileName() ); //$NON-NLS-1$
        }
        // The final response type comes from the blacklist state recorded for this ticket and
        // sender.
        return BlackListHandler.mailRecieved( aufID, senderAddress );
    }




    private void _applyActionEmailAnswer(ProcessingMailData mailData, Integer ticketId, RawReadMailData rawData, Set<Integer> idsOfTicketAlreadyProcessed)
    {

        ExtensionArguments extensionArgs = ExtensionArguments.create();
        extensionArgs.put( ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData ));

        // Auto mails are set to NEVER when the response type is not VALID, or when this batch
        // already processed the ticket.
        if( mailData.getResponseType() != BlackListHandler.ResponseType.VALID )
            extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);

        if( idsOfTicketAlreadyProcessed.contains(ticketId) )
            extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);

        ActionVO action;
        // Bounces apply action -11, and every other mail applies action -9.
        if( mailData.isBounceMail() )
        {
            action = ActionManager.getInstance().get( -11 );
        }
        else
        {
            action = ActionManager.getInstance().get( -9 );
        }

        // The action runs in a privileged scope with empty step data and text. An IOException from
        // closing the scope is ignored.
        try (
            Closeable scope = UserAccountScope.createPrivileged())
        {
            // Hier wird die EmailAktion aufgerufen
            TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs );
        }
        catch( IOException e )
        {
            // errors on closing the scope are ignored
        }

    }







}
