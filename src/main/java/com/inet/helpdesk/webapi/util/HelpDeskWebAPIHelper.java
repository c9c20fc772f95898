package com.inet.helpdesk.webapi.util;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ExtArg;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.http.servlet.SessionStore;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for the HelpDesk web API.
 */
@InternalApi
public class HelpDeskWebAPIHelper
{

    /**
     * {@link #requestRequiresEncodedTicketId()}
     */
    public static final String REQUEST_REQUIRES_ENCODED_TICKET_ID = "com.inet.helpdesk.webapi.ticketid.required";

    /**
     * Returns whether the request used an encoded ID to reference a ticket.
     * @return true, if an encoded ID was used
     */
    public static boolean requestRequiresEncodedTicketId()
    {
        // Outside a request context there is no request to carry the flag, so the answer is false.
        return SessionStore.getHttpServletRequest() != null && null != SessionStore.getHttpServletRequest().getAttribute( REQUEST_REQUIRES_ENCODED_TICKET_ID );
    }

    /**
     * Sets the property in the current request that the current request needs a fully qualified ticket ID, meaning an
     * encoded ID
     */
    public static void setRequestRequiresEncodedTicketId()
    {
        if( SessionStore.getHttpServletRequest() != null )
        {
            // The value is never read, only whether it is present, so any non-null object serves
            // as the marker.
            SessionStore.getHttpServletRequest().setAttribute( REQUEST_REQUIRES_ENCODED_TICKET_ID, new Object() );
        }
    }

    /**
     * Helper method to map values to a value, which can be handled by the HelpDesk web API.
     * @param value the original object
     * @return null if the value can not be used. The value itself if it's a String, Boolean or Number or annotated with {@link JsonData}
     */
    @Nullable
    public static Object getValidAPIObject(@Nullable Object value) {
        // Empty values, judged by toString(), are treated the same as null and are left out of the
        // response.
        if (value == null || value.toString().isEmpty()) {
            return null;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        } else if (value.getClass().getAnnotation(JsonData.class) != null) {
            return value;
        } else {
            LogManager.getApplicationLogger().debug("Object of type '" + value.getClass()
                    .toString() + "' is not a valid value for the HelpDesk Web API.");
            return null;
        }
    }

    /**
     * Transforms the given field map into a {@link MutableTicketData}.
     * @param fields the map containing the ticket fields
     * @return the created {@link MutableTicketData} containing the data of <code>fields</code>
     * @see TicketFieldDefinition
     */
    public static MutableTicketData createMutableTicketData( @Nonnull Map<String, String> fields )
    {
        MutableTicketData mutableTicketData = new MutableTicketData();
        List<TicketFieldDefinition> ticketFieldDefinition = ServerPluginManager.getInstance().get( TicketFieldDefinition.class );
        for( Entry<String, String> entry : fields.entrySet() )
        {
            // Fields without an edit definition are filtered out, so read-only fields are skipped
            // like unknown keys.
            Optional<FieldEditDefinition> field = ticketFieldDefinition.parallelStream().filter( f -> f.getKey().equals( entry.getKey() ) ).map( TicketFieldDefinition::getEditDefinition )
                    .filter( Objects::nonNull ).findFirst();
            if( !field.isPresent() )
            {
                LogManager.getApplicationLogger().debug( "The ticket field was not found or must not be edited for the key: " + entry.getKey() );
                continue;
            }
            // Each entry is applied on its own as a single-entry map, so one field's definition
            // sees only its own key.
            field.get().updateTicketData( mutableTicketData, Collections.singletonMap( entry.getKey(), entry.getValue() ) );
        }
        return mutableTicketData;
    }

    /**
     * Transforms the given field map into a {@link ExtensionArguments}.
     * @param arguments the map containing the ticket fields
     * @return the created {@link ExtensionArguments} containing the data of <code>arguments</code>
     * @see ExtensionArguments.ExtArg
     */
    public static ExtensionArguments createExtensionArguments( @Nonnull Map<String, String> arguments )
    {
        ExtensionArguments args = ExtensionArguments.create();
        List<ExtArg> extensionArguments = ServerPluginManager.getInstance().get( ExtArg.class );
        for( Entry<String, String> entry : arguments.entrySet() )
        {
            Optional<ExtArg> argument = extensionArguments.parallelStream().filter( e -> e.getKey().equals( entry.getKey() ) ).findFirst();
            if( !argument.isPresent() )
            {
                LogManager.getApplicationLogger().debug( "The ticket argument was not found or must not be edited for the key: " + entry.getKey() );
                continue;
            }
            try
            {
                ExtArg extArg = argument.get();
                Class valueType = extArg.getValueType();
                // Primitive and String targets are converted through a PropertyEditor; other types
                // fall back to JSON parsing.
                Object value = resolvePrimitiveType( valueType, entry.getValue() );
                if( value == null )
                {
                    value = extArg.fromJson( entry.getValue() );
                }
                args.put( extArg, value );
            }
            catch( JsonException | ClassCastException e )
            {
                LogManager.getApplicationLogger().debug( "The value can not be resolved for the key: " + entry.getKey() );
            }
        }
        return args;
    }

    /**
     * Add the uploaded data to the extension arguments to be forwarded to ticket "add" or "update" event. This method checks if the Attachment plugin is loaded and delegates
     * @param extensionArgs the extension arguments, which should be forwarded to the ticket creation or update process.
     * @param request the request object
     * @param attachments a list of entries describing the uploaded attachments
     */
    public static void addAttachmentsToExtensionArguments( ExtensionArguments extensionArgs,
                                                           HttpServletRequest request,
                                                           List<AttachmentDescription> attachments )
    {
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            HelpDeskWebAPIAttachmentsHelper.addAttachmentsToExtensionArguments( extensionArgs, request, attachments );
        }
    }

    /**
     * Transforms the given field map into a {@link MutableReaStepData}. The individual fields are defined in the <code>fields</code>
     * @param fields the map containing the reastep fields
     * @return the created {@link MutableReaStepData} containing the data of <code>fields</code>
     * @see ReaStepField
     */
    public static MutableReaStepData createMutableReaStepData( Map<String, String> fields )
    {
        MutableReaStepData reaStepData = new MutableReaStepData();
        List<ReaStepField> fieldsReaStep = ServerPluginManager.getInstance().get( ReaStepField.class );
        for( Entry<String, String> entry : fields.entrySet() )
        {
            Optional<ReaStepField> field = fieldsReaStep.parallelStream().filter( f -> f.getKey().equals( entry.getKey() ) ).findFirst();
            if( !field.isPresent() )
            {
                LogManager.getApplicationLogger().debug( "The ticket argument was not found or must not be edited for the key: " + entry.getKey() );
                continue;
            }
            try
            {
                Class valueType = field.get().getValueType();
                Object value = resolvePrimitiveType( valueType, entry.getValue() );
                if( value == null )
                {
                    value = new Json().fromJson( entry.getValue(), valueType );
                }
                // validate must throw one of the caught exceptions for a rejected value to be left
                // out; otherwise the put below runs.
                field.get().validate( value ); // we only use a value if it is valid.
                reaStepData.put( field.get(), value );
            }
            catch( JsonException | ClassCastException e )
            {
                LogManager.getApplicationLogger().debug( "The value can not be resolved for the key: " + entry.getKey() );
            }
        }
        return reaStepData;
    }

    /**
     * Resolve a string value to a class
     * 
     * @param <T> the target type
     * @param clazz the class
     * @param value the value, which should be transformed
     * @return a non <code>null</code> object, if <code>value</code> can successfully be transformed to <code>clazz</code>
     */
    @SuppressWarnings("unchecked")
    private static <T> T resolvePrimitiveType( Class<T> clazz, String value )
    {
        // isAssignableFrom(String.class) also matches Object and CharSequence. Wrapper types such
        // as Integer fall through and return null.
        if( clazz.isPrimitive() || clazz.isAssignableFrom( String.class ) )
        {
            PropertyEditor editor = PropertyEditorManager.findEditor( clazz );
            if( editor != null )
            {
                // setAsText may throw IllegalArgumentException for text like "abc" on int, and
                // that exception is not caught by the callers.
                editor.setAsText( value );
                return (T)editor.getValue();
            }
        }
        return null;
    }

    /**
     * Helper method to get the fields, which should be included in the current response.
     * @param request The request, which is used as the context to determine the requested fields
     * @param allowAllFieldsConsumer This consumer define, which fields are included, if no fields are defined by the user
     * @return a list containing the keys of the fields, which should be included in the response.
     */
    public static List<String> getRequestedFields( HttpServletRequest request, Consumer<List<String>> allowAllFieldsConsumer )
    {
        List<String> requestedFields = new ArrayList<>();

        String[] fields = request.getParameterValues( "fields" );
        if( fields != null )
        {
            // Both "?fields=a,b" and "?fields=a&fields=b" give the list [a, b].
            if( fields.length == 1 )
            { // a single value may contain a comma separated list of fields
                fields = fields[0].split( "," );
            }
            // Arrays.asList is fixed-size but writable in place, so replaceAll works while add
            // would fail.
            requestedFields = Arrays.asList( fields );
            requestedFields.replaceAll( String::trim );
        }
        else
        {
            UserManager userManager = UserManager.getInstance();
            UserAccount currentUserAccount = userManager.getCurrentUserAccount();
            // Without a fields parameter, an anonymous or privileged account gets an empty list;
            // other users get every field the consumer adds.
            if( currentUserAccount != null && !currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                allowAllFieldsConsumer.accept( requestedFields );
            }
        }
        return requestedFields;
    }

    public static void checkTicketReadAccessOrThrow( Integer ticketId, HttpServletResponse response )
    {
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
        {
            // The 403 status is written before the exception is thrown, so callers must not write
            // to the response afterwards.
            ResponseWriter.forbidden( response );
            throw new AccessDeniedException(
                    HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.accessDenied" ) );
        }
    }

    public static void checkTicketWriteAccessOrThrow( Integer ticketId, HttpServletResponse response )
    {
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticketId ) )
        {
            ResponseWriter.forbidden( response );
            throw new AccessDeniedException(
                    HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.accessDenied" ) );
        }
    }

    /**
     * Read access is checked on the step itself, apart from the rights on its ticket.
     */
    public static void checkReaStepReadAccessOrThrow( Integer reaStepId, HttpServletResponse response )
    {
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadReaStep( reaStepId ) )
        {
            ResponseWriter.forbidden( response );
            throw new AccessDeniedException(
                    HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.accessDenied" ) );
        }
    }
}
