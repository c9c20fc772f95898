/*
 * Exchanges ticket, sender-account, header and mail-text values with triggers through a flat map
 * from string keys to string values. Each trigger run keeps one order: write the read-only infos,
 * ticket values, headers (new mails only) and user data into the mail's custom parameter map, let
 * checkData edit it, strip the read-only keys, then read ticket, header and user values back into
 * the ProcessingMailData change sets. Reading back removes each key it consumes, and for most
 * fields it records a change only when the value differs from the ticket or account, otherwise
 * dropping the pending change. lookForParametersInAuftragsText uses the same write/read pair on a
 * fresh map filled from tagged name=value pairs in the mail text. The new-mail path backs up the
 * mail data first, so revertChangesDoneByMAIL_NEW_IN_Trigger can restore it while keeping the
 * ticket id.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.timeline.ResourceTimelineManager;

public class TriggerAndParameterHandler
{
    /**
     * Marker strings that enclose one name=value parameter in the mail text; their values are
     * fetched with get() at the start of each lookForParametersInAuftragsText call.
     */
    private static final ConfigValue<String> PARAM_START_TAG = new ConfigValue<>(HDConfigKeys.PARAM_START_TAG);

    private static final ConfigValue<String> PARAM_END_TAG   = new ConfigValue<>(HDConfigKeys.PARAM_END_TAG);

    /**
     * @return the trigger_MAIL_NEW_IN is defined or not
     */
    public boolean trigger_MAIL_NEW_IN_Exists()
    {
        // Only checks whether TriggerHandler has a trigger under number 0, the same number
        // _runMail_NEW_IN_TRIGGER runs; the trigger is not started here.
        return TriggerHandler.getTrigger( 0 ) != null;
    }

    /**
     * if MAIL_IN trigger exists start the trigger if email change a ticket
     * @param mailData the mailData
     * @param ticketVo the ticket
     */
    public void _run_MAIL_IN_TRIGGER_if_exists( ProcessingMailData mailData, TicketVO ticketVo )
    {
        // Trigger 1 is looked up on every call; without it the method returns before anything is
        // written, and the mail data is left as it was.
        Trigger trigger = TriggerHandler.getTrigger( 1 );
        if( trigger == null )
            return;
        Map<String, String> customParameterMap = mailData.getCustomParameterMap();
        // The three writers fill separate keys, so their order here doesn't change the map the
        // trigger sees.
        writeReadOnlyInfosIntoMap( customParameterMap, mailData.getResourceId() );
        writeTicketValuesIntoMap( customParameterMap, mailData, ticketVo );
        writeUserDataIntoMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
        // checkData may change, add or drop any entry, so every read step below must run after it
        // and compares the edited map against ticketVo and the sender account.
        trigger.checkData( customParameterMap, true );
        // The read methods never apply these keys, so removing them only keeps them from lingering
        // in the parameter map after the run.
        removeReadOnlyValuesFromMap( customParameterMap );
        readTicketValuesFromMap( customParameterMap, mailData, ticketVo );
        readUserDataFromMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
    }

    /**
     * Deletes the eight keys that are written purely for the trigger to read, by
     * writeReadOnlyInfosIntoMap, writeTicketValuesIntoMap and writeUserDataIntoMap; removing a key
     * that was never written does nothing.
     */
    private void removeReadOnlyValuesFromMap( Map<String, String> customParameterMap )
    {
        customParameterMap.remove( "resanwesend" );
        customParameterMap.remove( "current_status" );
        customParameterMap.remove( "LetzterBearbeiterGUID" );
        customParameterMap.remove( "isdispatched" );
        customParameterMap.remove( "letzterbearbeiter" );
        customParameterMap.remove( "emaileingang" );
        customParameterMap.remove( "username" );
        customParameterMap.remove( "locale" );
    }

    /**
     * @param resourceId the resource guid
     * @param customParameterMap parameters to write to
     */
    @SuppressWarnings("deprecation")
    private void writeReadOnlyInfosIntoMap( Map<String, String> customParameterMap, GUID resourceId )
    {
        // Starts as false, so a null resource id or any exception from the lookups still writes
        // "false" under resanwesend instead of leaving the key out.
        boolean isResourceAccessibleNow = false;
        try
        {
            if( resourceId != null )
            {
                // The resource GUID is turned into the numeric id the timeline manager takes; both
                // calls share one try, so an exception from either is logged and swallowed.
                int resourceDbId = HDUsersAndGroups.getResourceId( resourceId );
                isResourceAccessibleNow = ResourceTimelineManager.getInstance().isResourceAccessibleNow( resourceDbId );
            }
        }
        catch( Exception ex )
        {
            EmailReader_HDProcessing.LOGGER.error( ex );
        }

        customParameterMap.put( "resanwesend", String.valueOf( isResourceAccessibleNow ) );
    }

    /**
     * @param data parameters to write to
     * @param model the model to take the data from
     * @param ticketVo The edited ticket or null
     */
    public void writeTicketValuesIntoMap( Map<String, String> data, ProcessingMailData model, @Nullable TicketVO ticketVo )
    {
        // The receiving mail account is written even for a new mail without a ticket.
        data.put( "emaileingang", model.getReadInAccount().getAccount() );

        // Ticket-only keys (current_status, the last editor keys, isdispatched and aufid) are
        // written only when an existing ticket is edited; for a new mail they are absent from the
        // map.
        if( ticketVo != null )
        {
            data.put( "current_status", String.valueOf( ticketVo.getStatusID() ) );
            GUID userId = ticketVo.getLastEditorID();
            if( userId != null )
            {
                data.put( "LetzterBearbeiterGUID", userId.toString() );
            }

            data.put( "isdispatched", String.valueOf( ticketVo.isDispatched() ) );

            GUID lastEditorID = ticketVo.getLastEditorID();
            if( lastEditorID != null )
            {
                // The display name is added only when the account still exists; the GUID above is
                // written either way.
                UserAccount aa = UserManager.getInstance().getUserAccount( lastEditorID );
                if( aa != null )
                {
                    data.put( "letzterbearbeiter", aa.getDisplayName() );
                }
            }
            data.put( "aufid", String.valueOf( ticketVo.getID() ) );
        }

        // Each field from here on goes through fromModelOrTicket, so a change already pending in
        // the mail data wins over the value stored on the ticket.
        Integer clasId = fromModelOrTicket( model, ticketVo, Tickets.FIELD_CLASSIFICATION_ID );
        if( clasId != null )
        {
            ClassificationVO vo = ClassificationManager.getInstance().get( clasId );
            // A classification id with no matching entry still writes the key, with an empty
            // string.
            data.put( "klassifizierung", vo != null ? vo.getDisplayValue() : "" );
        }

        GUID resource = fromModelOrTicket( model, ticketVo, Tickets.FIELD_RESOURCE_GUID );
        if( resource != null )
        {
            // The group lookup returns null when the resource no longer exists.
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( resource );
            String str = group != null ? group.getDisplayName() : null;
            // As with classification, an unknown resource writes an empty name rather than leaving
            // the key out.
            data.put( "resbezeichnung", str != null ? str : "" );
        }

        Integer prio = fromModelOrTicket( model, ticketVo, Tickets.FIELD_PRIORITY_ID );
        if( prio != null )
        {
            // The priority goes out as its numeric id under priid; readTicketValuesFromMap takes
            // either this id or a display name under pribezeichnung.
            data.put( "priid", prio.toString() );
        }

        Integer katId = fromModelOrTicket( model, ticketVo, Tickets.FIELD_CATEGORY_ID );
        if( katId != null )
        {
            try
            {
                // The category is exchanged as its path text under betreff; an id the manager
                // can't resolve is only logged at debug level and the key stays absent, which on
                // reading back clears any pending category change.
                String str = CategoryManager.getInstance().findCategoryPathOrThrow( katId );
                data.put( "betreff", str );
            }
            catch( ServerDataException exc )
            {
                EmailReader_HDProcessing.LOGGER
                        .debug( "EMAILREADER -> unknown category " + katId );
            }
        }
        Integer itil = fromModelOrTicket( model, ticketVo, Tickets.FIELD_ITIL_ID );
        if( itil != null )
        {
            // A missing ITIL entry leaves the key out instead of writing an empty string, unlike
            // classification and resource.
            ItilVO itilVo = ItilManager.getInstance().get( itil );
            if( itilVo != null )
            {
                data.put( "itilbezeichnung", itilVo.getDisplayValue() );
            }
        }
        // Free text fields are copied only when non-null; readStringValueFromMap later treats an
        // absent key as no change for that field.
        putIfNotNull( data, "auftragfrei1", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_1 ) );
        putIfNotNull( data, "auftragfrei1", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_1 ) );
        putIfNotNull( data, "auftragfrei2", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_2 ) );
        putIfNotNull( data, "auftragfrei3", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_3 ) );
        putIfNotNull( data, "auftragfrei4", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_4 ) );
        putIfNotNull( data, "auftragfrei6", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_6 ) );
        putIfNotNull( data, "auftragfrei7", fromModelOrTicket( model, ticketVo, Tickets.FIELD_CUSTOM_7 ) );
        putIfNotNull( data, "kennung", fromModelOrTicket( model, ticketVo, Tickets.FIELD_IDENTIFIER ) );

        // A status already set by a trigger or parameter comes first, then the ticket's status,
        // and 0 when there is neither; e.g. a new mail with no pending status looks up status 0.
        Integer status = model.getTicketStatusChangedByTrigger() != null
                                                                        ? model.getTicketStatusChangedByTrigger()
                                                                        : ticketVo != null ? ticketVo.getStatusID()
                                                                                           : 0;

        // If the chosen status is unknown the status key is left out and only an error is logged,
        // so reading back clears the pending status unless the trigger supplies a valid one.
        StatusVO statusVO = StatusManager.getInstance().get( status );
        if( statusVO != null )
        {
            data.put( "status", status.toString() );
        }
        else
        {
            EmailReader_HDProcessing.LOGGER.error( "Invalid status configured in parameter or trigger: " + status );
        }

        // Written as "true" or "false"; it is parsed back with Boolean.valueOf, so a missing or
        // other value becomes false.
        data.put( "newuser", String.valueOf( model.isNewUserCanBeCreated() ) );

        // Text, subject and sender go into the map so the trigger can rewrite them; text and
        // subject are read back unconditionally, so dropping either key sets it to null.
        data.put( "auftrag", model.getContentText().getText() );

        data.put( "subject", model.getSubject() );
        // The subject is written under two keys, but only subject is read back.
        data.put( "derbetreff", model.getSubject() );

        data.put( "sender", model.getSenderMail() );
        data.put( "e-mail empfaenger", model.getRecipient() );
    }

    private void putIfNotNull( Map<String, String> data, String key, String value )
    {
        if( value != null )
            data.put( key, value );
    }

    /**
     * A field present in the pending change set wins even when its pending value is null, so a
     * cleared change is told apart from an untouched field; only otherwise is the ticket asked,
     * and with no ticket the result is null.
     */
    private <T> T fromModelOrTicket( ProcessingMailData model, @Nullable TicketVO ticketVo, TicketField<T> field )
    {
        T value = null;
        if( model.getChangedTicketFields().containsKey( field ) )
            value = model.getChangedTicketFields().get( field );
        else if( ticketVo != null )
            value = ticketVo.getFieldOrAttributeValue( field );
        return value;
    }

    /**
     * Each key is removed as it is read, so whatever remains afterwards was not consumed here.
     * With ticketVo null, as for a new mail or text parameters, every value that resolves is
     * stored as a change, since there is nothing to compare it with.
     */
    private void readTicketValuesFromMap( Map<String, String> customParameterMap,
                                          ProcessingMailData model,
                                          @Nullable TicketVO ticketVo )
    {
        if( customParameterMap.containsKey( "klassifizierung" ) )
        {
            String klassification = customParameterMap.remove( "klassifizierung" );
            // Lookup by display name with the false argument as given; an unknown name logs an
            // error and leaves any pending classification change as it was.
            ClassificationVO vo = ClassificationManager.getInstance().getByDisplayName( klassification, false );
            if( vo != null )
            {
                int clasId = vo.getId();
                if( ticketVo != null && ticketVo.getClassificationID() == clasId )
                    model.getChangedTicketFields().remove( Tickets.FIELD_CLASSIFICATION_ID );
                else
                    model.getChangedTicketFields().put( Tickets.FIELD_CLASSIFICATION_ID, clasId );
            }
            else
            {
                EmailReader_HDProcessing.LOGGER.error( String.format( "Classification %s from trigger does not exist.",
                                                                      klassification ) );
            }
        }
        else
        {
            // A trigger that drops the classification key also drops the pending classification
            // change.
            model.getChangedTicketFields().remove( Tickets.FIELD_CLASSIFICATION_ID );
        }

        // resbezeichnungstart, when present, overrides resbezeichnung: the first resource whose
        // lower-cased display name starts with the lower-cased prefix is chosen, e.g. "net"
        // matches "Network". The iteration order of the returned set decides between several
        // matches, no match leaves the pending resource alone, and a match is stored even if it
        // equals the ticket's resource.
        String str = customParameterMap.remove( "resbezeichnungstart" );
        if( str != null )
        {
            String resourcePrefix = str.toLowerCase();
            Optional<UserGroupInfo> ress = UserGroupManager.getInstance()
                                                           .getGroups( HDUsersAndGroups.RESOURCE )
                                                           .stream()
                                                           .filter( r -> r.getDisplayName()
                                                                          .toLowerCase()
                                                                          .startsWith( resourcePrefix ) )
                                                           .findFirst();
            if( ress.isPresent() )
                model.getChangedTicketFields().put( Tickets.FIELD_RESOURCE_GUID, ress.get().getID() );
        }
        else
        {
            str = customParameterMap.remove( "resbezeichnung" );
            // An absent or empty resource name clears the pending resource, and for a new mail it
            // also sets the pending status to 0.
            if( str == null || str.length() == 0 )
            {
                if( ticketVo == null )
                    model.setTicketStatusChangedByTrigger( 0 );
                model.getChangedTicketFields().remove( Tickets.FIELD_RESOURCE_GUID );
            }
            else
            {
                UserGroupInfo matchedResource = null;
                // "main\sub" addresses a sub resource of a top level resource
                int splitPos = str.indexOf( '\\' );
                // splitPos > 0 needs a non-empty main part, so a leading backslash falls through
                // to the plain name lookup. E.g. "IT\Print" first finds an active top level
                // resource named IT, ignoring case, then an active resource named Print whose
                // parent is that IT; if either step finds nothing, matchedResource ends up null.
                if( splitPos > 0 )
                {
                    Set<UserGroupInfo> resources = UserGroupManager.getInstance()
                                                                   .getGroups( HDUsersAndGroups.RESOURCE );
                    String mainResource = str.substring( 0,splitPos );
                    matchedResource = resources.stream().filter( ugi ->  mainResource.equalsIgnoreCase( ugi.getName()) && ugi.isActive() && ugi.getParentID() == null ).findFirst().orElse( null );
                    if( matchedResource != null )
                    {
                        String subResName = str.substring( splitPos + 1 );
                        GUID mainId = matchedResource.getID();
                        matchedResource = resources.stream().filter( ugi ->  subResName.equalsIgnoreCase( ugi.getName()) && ugi.isActive() && Objects.equals( ugi.getParentID(), mainId ) ).findFirst().orElse( null );
                    }
                }
                else
                {
                    matchedResource = HDUsersAndGroups.getFirstActiveResourceMatchedByName( str );
                }
                // An unmatched name leaves any pending resource change in place.
                if( matchedResource != null )
                {
                    if( ticketVo != null && Objects.equals( ticketVo.getResourceID(), matchedResource.getID() ) )
                        model.getChangedTicketFields().remove( Tickets.FIELD_RESOURCE_GUID );
                    else
                        model.getChangedTicketFields().put( Tickets.FIELD_RESOURCE_GUID, matchedResource.getID() );
                }
            }
        }
        // A priority display name takes precedence over a numeric priid; only the priid path also
        // rejects priorities flagged as deleted.
        String prioName = customParameterMap.remove( "pribezeichnung" );
        if( prioName != null )
        {
            PriorityVO vo = PriorityManager.getInstance().getByDisplayName( prioName, true );
            if( vo == null )
            {
                EmailReader_HDProcessing.LOGGER.error( String.format( "Prio %s from trigger does not exist.", prioName ) );
            }
            else if( ticketVo != null && ticketVo.getPriorityID() == vo.getId() )
                model.getChangedTicketFields().remove( Tickets.FIELD_PRIORITY_ID );
            else
                model.getChangedTicketFields().put( Tickets.FIELD_PRIORITY_ID, vo.getId() );
        }
        else
        {
            String priid = customParameterMap.remove( "priid" );
            if( priid != null )
            {
                try
                {
                    // Non-numeric priid text throws NumberFormatException, which is caught and
                    // logged and leaves the pending priority unchanged.
                    int prioId = Integer.parseInt( priid );
                    PriorityVO vo = PriorityManager.getInstance().get( prioId );
                    if( vo == null || vo.isDeleted() )
                    {
                        EmailReader_HDProcessing.LOGGER.error( String.format( "Prio %s from trigger does not exist.", priid ) );
                    }
                    else if( ticketVo != null && ticketVo.getPriorityID() == prioId )
                        model.getChangedTicketFields().remove( Tickets.FIELD_PRIORITY_ID );
                    else
                        model.getChangedTicketFields().put( Tickets.FIELD_PRIORITY_ID, prioId );
                }
                catch( Throwable e )
                {
                    EmailReader_HDProcessing.LOGGER.error( e );
                }
            }
            else
            {
                model.getChangedTicketFields().remove( Tickets.FIELD_PRIORITY_ID );
            }
        }
        String categoryPath = customParameterMap.remove( "betreff" );
        Integer betID = null;
        if( categoryPath != null )
        {
            try
            {
                // A SQLException is logged and leaves betID null, which clears the pending
                // category below.
                betID = CategoryManager.getInstance().findOrCreateCategory( categoryPath );
            }
            catch( SQLException e )
            {
                EmailReader_HDProcessing.LOGGER.error( e );
            }
        }
        // && binds tighter than ||, so the change is dropped when betID is null or equals the
        // edited ticket's category; e.g. ticket category 5 with a path resolving to 5 removes the
        // change, a path resolving to 7 stores 7.
        if( ticketVo != null && Objects.equals( ticketVo.getCategoryID(), betID ) || betID == null )
            model.getChangedTicketFields().remove( Tickets.FIELD_CATEGORY_ID );
        else
            model.getChangedTicketFields().put( Tickets.FIELD_CATEGORY_ID, betID );

        Integer itilId = null;
        String itil = customParameterMap.remove( "itilbezeichnung" );
        if( itil != null )
        {
            ItilVO vo = ItilManager.getInstance().getByDisplayName( itil, true );
            if( vo != null )
            {
                itilId = vo.getId();
            }
            else
            {
                EmailReader_HDProcessing.LOGGER.error( String.format( "ITIL %s from trigger does not exist.", itil ) );
            }
        }
        // Same rule as for the category: no resolved ITIL id, or the ticket's own id, drops the
        // pending change.
        if( ( ticketVo != null && Objects.equals( ticketVo.getItilID(), itilId) || itilId == null ) )
            model.getChangedTicketFields().remove( Tickets.FIELD_ITIL_ID );
        else
            model.getChangedTicketFields().put( Tickets.FIELD_ITIL_ID, itilId );

        // The keys match those written in writeTicketValuesIntoMap, so a value the trigger leaves
        // untouched compares equal to the ticket and is not recorded.
        readStringValueFromMap( model, "auftragfrei1", Tickets.FIELD_CUSTOM_1, customParameterMap, ticketVo );
        readStringValueFromMap( model, "auftragfrei2", Tickets.FIELD_CUSTOM_2, customParameterMap, ticketVo );
        readStringValueFromMap( model, "auftragfrei3", Tickets.FIELD_CUSTOM_3, customParameterMap, ticketVo );
        readStringValueFromMap( model, "auftragfrei4", Tickets.FIELD_CUSTOM_4, customParameterMap, ticketVo );
        readStringValueFromMap( model, "auftragfrei6", Tickets.FIELD_CUSTOM_6, customParameterMap, ticketVo );
        readStringValueFromMap( model, "auftragfrei7", Tickets.FIELD_CUSTOM_7, customParameterMap, ticketVo );
        readStringValueFromMap( model, "kennung", Tickets.FIELD_IDENTIFIER, customParameterMap, ticketVo );

        // statusbezeichnung takes precedence over the numeric status key; a name counts only when
        // its id is above -1, a number only when StatusManager knows it, and anything else leaves
        // status null.
        str = customParameterMap.remove( "statusbezeichnung" );
        Integer status = null;
        if( str != null )
        {
            StatusVO vo = StatusManager.getInstance().getByDisplayName( str, true );
            if( vo != null && vo.getId() > -1 )
            {
                status = vo.getId();
            }
        }
        else
        {
            str = customParameterMap.remove( "status" );
            if( str != null )
            {
                try
                {
                    status = Integer.parseInt( str );
                    if( StatusManager.getInstance().get( status ) == null )
                    {
                        status = null;
                    }
                }
                catch( Throwable e )
                {
                    EmailReader_HDProcessing.LOGGER.error( e );
                }
            }
        }

        // Unlike other fields the pending status is always overwritten: it becomes null when equal
        // to the ticket's status or when nothing valid came back, so an earlier status survives
        // only if the trigger keeps it in the map.
        if( ticketVo != null && Objects.equals( ticketVo.getStatusID(), status ) )
            model.setTicketStatusChangedByTrigger( null );
        else
            model.setTicketStatusChangedByTrigger( status );

        // Boolean.valueOf yields true only for "true" in any case; a missing key or any other text
        // gives false.
        model.setNewUserCanBeCreated( Boolean.valueOf( customParameterMap.remove( "newuser" ) ) );

        // Deadline and wvzeit are read only when present and stored only when getDateFromString
        // accepts them; they are never compared with the ticket or removed from the pending
        // changes.
        str = customParameterMap.remove( "deadlinezeit" );
        if( str != null )
        {
            java.sql.Timestamp date = getDateFromString( str );
            if( date != null )
                model.getChangedTicketFields().put( Tickets.FIELD_DEADLINE, date.getTime() );
        }
        if( customParameterMap.get( "wvzeit" ) != null )
        {
            // wvzeit is checked with get and removed only inside this branch, so an entry mapped
            // to null stays in the map.
            Timestamp date = getDateFromString( customParameterMap.remove( "wvzeit" ) );
            if( date != null )
                model.getChangedTicketFields().put( Tickets.FIELD_WIEDERVORLAGEDATE, date.getTime() );
        }

        model.getContentText().setText( customParameterMap.remove( "auftrag" ) );
        model.setSubject( customParameterMap.remove( "subject" ) );
        String newSender = customParameterMap.remove( "sender" );

        // The sender is re-parsed only when it differs from the current one; for a value of the
        // form Name <address> the personal part becomes the sender name, otherwise the bare
        // address is used. A malformed address is only logged and the old sender stays.
        if( !Objects.equals( model.getSenderMail(), newSender ) )
        {
            try
            {
                InternetAddress address = new InternetAddress( newSender );
                model.setSenderMail( address.getAddress() );
                String alias = address.getPersonal();
                if( alias != null )
                    model.setSenderName( alias );
                else
                    model.setSenderName( address.getAddress() );
            }
            catch( AddressException e )
            {
                EmailReader_HDProcessing.LOGGER.warn( e );
            }
        }
        String aufid = customParameterMap.remove( "aufid" );
        // aufid can point a new mail at a ticket only when no ticket is being edited; otherwise
        // the key is consumed and ignored, and non-numeric text is logged at debug level.
        if( aufid != null && ticketVo == null )
        {
            try
            {
                int ticketId = Integer.valueOf( aufid );
                model.setTicketId( ticketId );
            }
            catch( NumberFormatException nfe )
            {
                EmailReader_HDProcessing.LOGGER.debug( "EmailReader: invalid aufid from trigger:" + aufid );
            }
        }
    }

    private void readStringValueFromMap( ProcessingMailData model,
                                         String keyInMap,
                                         TicketField<String> field,
                                         Map<String, String> customParameterMap,
                                         TicketVO ticketVo )
    {
        // hasKey is read before the remove, because remove can't tell an absent key from one
        // mapped to null.
        boolean hasKey = customParameterMap.containsKey( keyInMap );
        String value = customParameterMap.remove( keyInMap );
        // A missing key or a value equal to the ticket's field drops the pending change; otherwise
        // the value, possibly null, becomes the change. E.g. ticket value "A" with map value "A"
        // drops it, map value "B" stores "B".
        if( ticketVo != null && Objects.equals( ticketVo.getFieldOrAttributeValue( field ), value ) || !hasKey )
            model.getChangedTicketFields().remove( field );
        else
            model.getChangedTicketFields().put( field, value );
    }

    /**
     * @param mailData currently processing mail
     * @param rawData currently processing mail raw data
     * @return true if trigger was started
     */
    public boolean _runMail_NEW_IN_TRIGGER( ProcessingMailData mailData, RawReadMailData rawData )
    {
        // Trigger 0 is the one trigger_MAIL_NEW_IN_Exists checks for.
        Trigger trigger = TriggerHandler.getTrigger( 0 );
        if( trigger != null )
        {
            // The backup is taken before any map is written, so
            // revertChangesDoneByMAIL_NEW_IN_Trigger can undo everything this run changes.
            mailData.backup();

            Map<String, String> customParameterMap = mailData.getCustomParameterMap();
            writeReadOnlyInfosIntoMap( customParameterMap, mailData.getResourceId() );
            // No ticket is passed, so every value that resolves after the trigger is recorded as a
            // change.
            writeTicketValuesIntoMap( customParameterMap, mailData, null );
            // Headers are put after the ticket values, so a header with the same name as a ticket
            // key replaces that entry.
            writeHeaderValuesIntoMap( customParameterMap, rawData.getHeaderValues() );
            writeUserDataIntoMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
            trigger.checkData( customParameterMap, true );
            removeReadOnlyValuesFromMap( customParameterMap );
            readTicketValuesFromMap( customParameterMap, mailData, null );
            // Only three header names are copied back from the map; other header values stay as
            // they were.
            readHeaderValuesFromMap( customParameterMap, rawData.getHeaderValues() );
            readUserDataFromMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
            // email address changes made by the trigger are discarded
            mailData.getChangedUserFields().remove( UsersAndGroups.FIELD_EMAIL );
            // true only means the trigger was found and run, not that it changed anything.
            return true;
        }
        return false;
    }

    /**
     * @param customParameterMap parameters to write to
     * @param headerValues current header values
     */
    private void writeHeaderValuesIntoMap( Map<String, String> customParameterMap,
                                           Map<String, String> headerValues )
    {
        customParameterMap.putAll( headerValues );
    }

    /**
     * Takes the known header values back from the parameters into the header values.
     * @param customParameterMap parameters to read from
     * @param headerValues header values to update
     */
    private void readHeaderValuesFromMap( Map<String, String> customParameterMap,
                                          Map<String, String> headerValues )
    {
        // For each of the three names, a value left in the map replaces the header and a missing
        // one deletes it, so a trigger removes such a header by dropping its key.
        for( String headerKey : new String[]{ "foreign key", "X-Mailer", "local key" } )
        {
            String foreignKey = customParameterMap.remove( headerKey );
            if( foreignKey != null )
            {
                headerValues.put( headerKey, foreignKey );
            }
            else
            {
                headerValues.remove( headerKey );
            }
        }
    }

    public void revertChangesDoneByMAIL_NEW_IN_Trigger( ProcessingMailData mailData )
    {
        // The ticket id is saved before the restore and set again afterwards, so a ticket id
        // chosen after the backup, for example from aufid, survives the revert.
        Integer ticketId = mailData.getTicketId();
        mailData.restoreFromBackup();
        mailData.setTicketId( ticketId );
    }

    /**
     * Match between parameter name to the user account field
     * @return the map from parameter name to user field
     */
    private Map<String, UserField<String>> getParamToFieldMap()
    {
        // A new HashMap is built on each call; callers only use the name-to-field pairs, not their
        // iteration order.
        Map<String, UserField<String>> map = new HashMap<>();
        map.put( "nachname", UsersAndGroups.FIELD_LASTNAME );
        map.put( "vorname", UsersAndGroups.FIELD_FIRSTNAME );
        map.put( "telefon", HDUsersAndGroups.FIELD_TELEPHONE );
        map.put( "useremail", UsersAndGroups.FIELD_EMAIL );
        map.put( "zimmer", HDUsersAndGroups.FIELD_ROOM );
        map.put( "computername", HDUsersAndGroups.FIELD_COMPUTER_NAME );
        map.put( "abteilung", HDUsersAndGroups.FIELD_DEPARTMENT );
        map.put( "kostenstelle", HDUsersAndGroups.FIELD_COST_CENTRE );
        map.put( "benutzerfrei1", HDUsersAndGroups.FIELD_CUSTOM_1 );
        map.put( "benutzerfrei2", HDUsersAndGroups.FIELD_CUSTOM_2 );
        map.put( "benutzerfrei3", HDUsersAndGroups.FIELD_CUSTOM_3 );
        map.put( "benutzerfrei4", HDUsersAndGroups.FIELD_CUSTOM_4 );
        map.put( "benutzerfrei5", HDUsersAndGroups.FIELD_CUSTOM_5 );
        map.put( "benutzerfrei6", HDUsersAndGroups.FIELD_CUSTOM_6 );

        return map;
    }

    /**
     * @param customParameterMap parameters to read from
     * @param userAccount the sender's user account or null
     * @param model the model to write the changes to
     */
    private void readUserDataFromMap( Map<String, String> customParameterMap, @Nullable UserAccount userAccount, ProcessingMailData model )
    {
        Map<String, UserField<String>> paramToFieldMap = getParamToFieldMap();
        // For each mapped field the pending change is cleared first and re-added only for a
        // non-empty value that differs from the account, or for any non-empty value when there is
        // no account; an empty value therefore never blanks a user field.
        BiConsumer<String, UserField<String>> updateModel = ( paramName, field ) -> {
            model.getChangedUserFields().remove( field );
            String val = customParameterMap.remove( paramName );
            if( val != null && !val.isEmpty() && ( userAccount == null || !Objects.equals( val, userAccount.getValue( field ) ) ) )
            {
                model.getChangedUserFields().put( field, val );
            }
        };

        paramToFieldMap.entrySet().forEach( e -> updateModel.accept( e.getKey(), e.getValue() ) );

        // An unknown group name drops the pending group change, while a found group is stored even
        // when it equals the account's group.
        String bgr = customParameterMap.remove( "benutzergruppe" );
        if( bgr != null )
        {
            UserGroupVO test = UserGroupVOManager.getInstance().getByDisplayName( bgr, true );
            if( test != null )
                model.getChangedUserFields().put( HDUsersAndGroups.FIELD_GROUP_ID, test.getId() );
            else
                model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_GROUP_ID );
        }
        else
        {
            model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_GROUP_ID );
        }

        // When getByDisplayName finds no location the name is passed to LocationManager.add and
        // the returned id is used; a SQLException there is rethrown unchecked and aborts the rest
        // of the read.
        String locationName = customParameterMap.remove( "gebbezeichnung" );
        if( locationName != null && !locationName.isEmpty() )
        {
            int locationId;
            LocationVO locVo = LocationManager.getInstance().getByDisplayName( locationName, true );

            if( locVo == null )
            {
                try
                {
                    locationId = LocationManager.getInstance().add( new LocationVO( -1, locationName, null, null, null, 0, false ) );
                }
                catch( SQLException e )
                {
                    throw new RuntimeException( e );
                }
            }
            else
            {
                locationId = locVo.getId();
            }

            // A location equal to the account's drops the change; e.g. account location 3 and a
            // name resolving to 3 removes it, one resolving to 4 stores 4.
            if( userAccount != null && Objects.equals( locationId, userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) )
                model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_LOCATION_ID );
            else
                model.getChangedUserFields().put( HDUsersAndGroups.FIELD_LOCATION_ID, locationId );
        }
        else
        {
            model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_LOCATION_ID );
        }
    }

    /**
     * @param customParameterMap parameters to write to
     * @param userAccount user account to request data from
     * @param model the model with current changes
     */
    private void writeUserDataIntoMap( Map<String, String> customParameterMap, @Nullable UserAccount userAccount, ProcessingMailData model )
    {
        Map<String, UserField<String>> paramToFieldMap = getParamToFieldMap();
        BiConsumer<String, UserField<String>> updateModel = ( paramName, field ) -> {
            // A field is written when there is an account or a pending change for it; the pending
            // value wins, the account value is the fallback, and null becomes an empty string.
            // Without both, the key is left out.
            if( userAccount != null || model.getChangedUserFields().containsField( field ) )
            {
                String changedVal = model.getChangedUserFields().get( field );
                if( changedVal == null && userAccount != null )
                    changedVal = userAccount.getValue( field );
                customParameterMap.put( paramName, changedVal == null ? "" : changedVal );
            }
        };

        paramToFieldMap.entrySet().forEach( e -> updateModel.accept( e.getKey(), e.getValue() ) );

        if( userAccount != null )
        {
            customParameterMap.put( "username", userAccount.getDisplayName() );

            String test = userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
            // A language value of "xx" is replaced by the LOKALE text from EMAILSLANGRESS; a null
            // value then becomes an empty string.
            if( "xx".equals( test ) )
            {
                test = EmailReader_HDProcessing.EMAILSLANGRESS.getString( "LOKALE" );
            }
            if( test == null )
            {
                test = "";
            }
            customParameterMap.put( "locale", test );
        }
        // Location and group are exchanged by display name, not id; an id with no matching entry
        // writes an empty string.
        if( userAccount != null || model.getChangedUserFields().containsField( HDUsersAndGroups.FIELD_LOCATION_ID ) )
        {
            Integer gebID = model.getChangedUserFields().get( HDUsersAndGroups.FIELD_LOCATION_ID );
            if( userAccount != null && gebID == null )
            {
                gebID = userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
            }
            LocationVO locationVO = LocationManager.getInstance().get( gebID );
            customParameterMap.put( "gebbezeichnung", locationVO != null ? locationVO.getDisplayValue() : "" );
        }
        if( userAccount != null || model.getChangedUserFields().containsField( HDUsersAndGroups.FIELD_GROUP_ID ) )
        {
            Integer groupID = model.getChangedUserFields().get( HDUsersAndGroups.FIELD_GROUP_ID );
            if( userAccount != null && groupID == null )
            {
                groupID = userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
            }
            UserGroupVO userGroupVO = UserGroupVOManager.getInstance().get( groupID );
            customParameterMap.put( "benutzergruppe", userGroupVO != null ? userGroupVO.getDisplayValue() : "" );
        }
    }

    /**
     * Reads "name=value" parameters enclosed in the configured start and end tags from the mail text,
     * blanks them out of the text and applies them to the mail data.
     * @param mailData currently processing mail
     */
    public void lookForParametersInAuftragsText( ProcessingMailData mailData )
    {
        Map<String, String> parameters = new HashMap<>();
        // Pre-filling with the current values means readTicketValuesFromMap sees unchanged values
        // for every key the text doesn't set, instead of treating them as removed.
        writeTicketValuesIntoMap( parameters, mailData, null );

        String paramStartTag = PARAM_START_TAG.get();
        String paramEndTag = PARAM_END_TAG.get();

        String content = mailData.getContentText().getText();
        int begin = 0;
        char[] replaceBuf = null;

        // Each pass takes the next start tag and next end tag at or after begin and stops when
        // either is missing or the end tag comes first. E.g. with tags "[" and "]", "a [prio=3] b"
        // gives key "prio" and value "3", and the search goes on after the "]".
        while( true )
        {
            int pos1 = content.indexOf( paramStartTag, begin );
            int pos2 = content.indexOf( paramEndTag, begin );
            if( pos2 > pos1 && pos1 > -1 )
            {
                // The character copy is made once, when the first pair is found; for text without
                // parameters replaceBuf stays null and the mail data is not touched.
                if( replaceBuf == null )
                    replaceBuf = content.toCharArray();
                // Only the tags and control characters between them become spaces; the name=value
                // text stays in the buffer and remains part of the rewritten mail text.
                for( int i = pos1; i < pos1 + paramStartTag.length(); i++ )
                    replaceBuf[i] = ' ';

                for( int i = pos1 + paramStartTag.length(); i < pos2; i++ )
                    if( replaceBuf[i] < 32 )
                        replaceBuf[i] = ' ';

                for( int i = pos2; i < pos2 + paramEndTag.length(); i++ )
                    replaceBuf[i] = ' ';

                String testStr = new String( replaceBuf, pos1 + paramStartTag.length(),
                                             pos2 - ( pos1 + paramStartTag.length() ) );
                // For HTML mail the piece between the tags is converted to plain text before
                // splitting, so markup there doesn't end up in the name or value.
                if( mailData.getContentText().hasHtmlContent() )
                    testStr = HtmlConverter.html2text( testStr );
                // Splits at the first '=', so a value may contain further '='; the name is
                // lower-cased and trimmed, and a piece without '=' is skipped.
                int pos3 = testStr.indexOf( '=' );
                if( pos3 > -1 )
                    parameters.put( testStr.substring( 0, pos3 ).toLowerCase().trim(), testStr.substring( pos3 + 1 ).trim() );
                begin = pos2 + paramEndTag.length();
            }
            else
                break;
        }
        if( replaceBuf != null )
        {
            // The rewritten text goes back under auftrag, and all collected parameters are applied
            // as for a new mail, since no ticket is passed.
            parameters.put( "auftrag", new String( replaceBuf ) );
            readTicketValuesFromMap( parameters, mailData, null );
        }
    }

    /**
     * Parses a date in several formats.
     * @param str the date text
     * @return the date, or null if it can't be parsed or doesn't lie within the next 60 days
     */
    private static java.sql.Timestamp getDateFromString( String str )
    {
        // Tries German, US and UK short date-time formats, then the default format, then the
        // Date(String) constructor; the first that parses wins, so a text two formats accept is
        // read by the earlier one.
        Object dt = null;
        try
        {
            // parseObject throws ParseException when the text doesn't parse, which moves on to the
            // next format.
            dt = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.GERMAN ).parseObject( str );
        }
        catch( Throwable er )
        {
            try
            {
                dt = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.US ).parseObject( str );
            }
            catch( Throwable er1 )
            {
                try
                {
                    dt = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.UK ).parseObject( str );
                }
                catch( Throwable er2 )
                {
                    try
                    {
                        dt = DateFormat.getDateTimeInstance().parse( str );
                    }
                    catch( Throwable e )
                    {
                    }
                }
            }

        }
        try
        {
            // The Date(String) constructor is tried only when every format failed; its exception
            // is logged and dt stays null.
            if( dt == null )
                dt = new java.util.Date( str );
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        if( dt != null && dt instanceof Date )
        {
            java.util.Date date = (java.util.Date) dt;
            // The L suffixes make the product a long: 86,400,000 ms a day, and 60 days is
            // 5,184,000,000 ms, beyond int range.
            long day = 1000 * 60 * 60L * 24L;
            // Only dates strictly after now and before now plus 60 days are accepted; a past date
            // or one 61 days ahead returns null.
            if( date.getTime() > System.currentTimeMillis()
                && date.getTime() < System.currentTimeMillis() + day * 60 )
                return new java.sql.Timestamp( date.getTime() );
        }
        return null;
    }
}
