package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Interface for the ValuesConnector that is used to decouple the ServerDataProvider part
 */
public interface ServerValuesConnector
{

    /**
     * Get all data fields for a action or primary type.
     * <p>
     * Important: This method should not more used! It have two problems:
     * <ul>
     * <li>It does not handle the context change correct. It should be check per ticket.</li>
     * <li>You can not know if you need the field settings before you read the data fields.</li>
     * </ul>
     *
     * @param aktElem the action element
     * @param user the user account
     * @param ticketId the id of the current ticket
     * @param fieldSettings the field settings to be query id only
     * @return a all datafield including fieldsettings
     * @throws ServerDataException
     * @noreference This method is not intended to be referenced by clients.
     */
    @Deprecated
    ArrayList<FormField> getFormFields( ActionType aktElem, ContextType context, int ticketId,
                                        UserAccount user,
                                        List<DataField> fieldSettings ) throws ServerDataException;

    /**
     * Get all data fields for a action or primary type.
     *
     * @param aktElem the action element
     * @param context the context to get the form fields for
     * @param user the user account to get the editable fields for
     * @param ticketUser the user which create or own the ticket
     * @param fieldSettings the field settings to be query id only
     * @return a all datafield including fieldsettings
     * @throws ServerDataException
     */
    ArrayList<FormField> getFormFields( ActionType aktElem, ContextType context, UserAccount user,
                                        UserAccount ticketUser, List<DataField> fieldSettings )
        throws ServerDataException;

    /**
     * Get the Data for a DataField (eg. Resources,Users,Division)
     *
     * @param context the context to get the data for
     * @param user the username to get the data for
     * @param type the primary type or -1
     * @return the data of a DataField
     * @throws ServerDataException
     */
    @Deprecated
    ArrayList<Entry> getData( ContextType context, String user, int type,
                              boolean includeInactive ) throws ServerDataException;

    /**
     * Get the Data for a DataField (eg. Resources,Users,Division)
     *
     * @param context the context to get the data for
     * @param user the user account to get the data for
     * @param type the primary type or -1
     * @param includeInactive {@code true} if inactive resources or organisations should be included, {@code false}
     *            otherwise
     * @return the data of a DataField or {@code null} if not available
     * @throws ServerDataException if any error occurs in data fetching
     */
    ArrayList<Entry> getData( ContextType context, UserAccount user, int type, boolean includeInactive )
        throws ServerDataException;

    /**
     * Get the Data for a DataField (eg. Resources,Users,Division)
     *
     * @param context the context to get the data for, may be {@code null} to detect the context
     * @param type the primary type or -1
     * @param includeInactive {@code true} if inactive resources or organisations should be included, {@code false}
     *            otherwise
     * @return the data of a DataField or {@code null} if not available
     * @throws ServerDataException if any error occurs in data fetching
     */
    default ArrayList<Entry> getData( ContextType context, int type, boolean includeInactive )
        throws ServerDataException
    {
        // Falls back to the account of the current request's user, so this overload only gives
        // meaningful results where the user manager knows a current user.
        return getData( context, UserManager.getInstance().getCurrentUserAccount(), type, includeInactive );
    }

    /**
     * Returns the Resources-Tree, which is not filtered and has a root.
     *
     * @param includeInactive Should be inactive resources included?
     * @param userId Current user id
     * @param primaryType Primary Type of the ticket
     * @return the resources as Tree
     * @throws ServerDataException
     * @noreference This method is not intended to be referenced by clients.
     */
    Resource getResources( boolean includeInactive, int userId, int primaryType )
        throws ServerDataException;

    /**
     * Returns the Tree of the Re-Category for the given Dispatcher-ticket
     *
     * @param problemTicketID id of the corresponding problem ticket
     * @return the RE-Category as Tree
     * @throws ServerDataException
     */
    Resource getDispatcherResources( int problemTicketID )
        throws ServerDataException;

    /**
     * Returns the id for a field.
     *
     * @param name of the field
     * @return the id of the field
     */
    int getIDForField( String name );

    /**
     * Checks if the specified resource is currently writeable for an action by the given user ID.
     * <p>
     * Normally this is checked against the ticket's corresponding BaumNeg ID. But this can be prohibited by a
     * configuration flag in the ticket treatment configuration, if the resource is nested within other resources.
     *
     * @param resIDS resource ID of the resource to be checked.
     * @param userID user ID of the user that tries to perform an action on the ticket.
     * @param ticketID ticket ID of the ticket, which resource/action is tried to be executed.
     * @return true, if the action can be executed on that resource.
     */
    boolean isResourceWritable( int resIDS, int userID, int ticketID );

    /**
     * Gets the image icon name of the given RES_ID/Resource
     *
     * @param dataItem any resource/category
     * @return the imageIcon name for this dataItem
     */
    String getNodeImageName( AbstractData dataItem );

    /**
     * The the default value for a value
     *
     * @param field the field to check for a default value
     * @param context the context to get the default value for
     * @param userId the userId to get the default value for. This is important to get the default organization for a
     *            user
     * @param currentUser the current user account for which to get the value
     * @param ticketClient the user account of the current ticket client
     * @param aktElem the current action element
     * @param fieldSettings list of the current field settings
     * @return the default entry
     */
    Entry getDefaultValue( Field field, int userId, UserAccount currentUser, UserAccount ticketClient,
                           ContextType context, ActionType aktElem,
                           Map<Integer, FieldSetting> fieldSettings ) throws ServerDataException;

    /**
     * Fills all possible placeholders with ticket-specific values.
     * 
     * @param text The string
     * @param ticket the ticket, some placeholders refer to
     * @param currentUser the account of the current user
     * @return the string with the insertions
     */
    String fillPlaceholders( String text, Ticket ticket, UserAccount currentUser, Locale locale );

    /**
     * Returns the default font as specified in the XML config or a standard default font in case none was specified.
     * 
     * @return the Font object
     * @throws ServerDataException
     */
    Font getDefaultFont() throws ServerDataException;

    /**
     * This function returns on the one hand the fields which should occur in any TicketOverviews (tables/lists showing
     * tickets). These are specified in the XML config as optional settings. Additionally it includes all the choice
     * fields (again specified in the XML config). The former are specified by inets supporters, the latter by the admin
     * in the administration section.
     * 
     * @param context ContextType of the context to get the fields for
     * @return a Field array
     * @throws ServerDataException
     */
    Field[] getDisplayableTicketFields( ContextType context ) throws ServerDataException;

    /**
     * Returns whether or not supporter names in general views may be displayed (or are to be replaced by IDs)
     * 
     * @param context ContextType of the context to get the setting for
     * @return if names may be displayed
     * @throws ServerDataException
     */
    boolean isSupporterNameDisplayable( ContextType context ) throws ServerDataException;

    /**
     * Gets an array of all fields that can be sorted with data being accessed in the manner as described in function
     * {@link #getFormFields(ActionType, ContextType, int, UserAccount, List)} and which title is returned by function
     * {@link #getFieldInformation(String)}
     * 
     * @param context ContextType to get the field sort fields for
     * @param fields Fields to add the Ticket fields to
     * @return Sortierbare Felder
     */
    List<Sorting.TranslatedSortField> getSortableFields( ContextType context, Field[] fields );

    /**
     * @return true if html content is configured
     */
    boolean isHtmlContent();

    /**
     * @return The default reactivation time in Days.
     */
    int getDefaultReactivationTimeInDays();

    /**
     * Provides user and context specific data for a field.
     *
     */
    public interface ValueProvider
    {
        /**
         * id for "empty values" in getters for field value combinations if this field should have empty values linked
         * with other fields
         */
        public static final int EMPYT_VALUE_ID = "".hashCode();

        /**
         * get the ID of the field this provider is providing values for
         *
         * @return the field ID
         */
        String getFieldKey();

        /**
         * Notify the ValueProvider with the ID that was used for registration. This may be the {@link #getFieldKey()
         * fields } ID or any other ID.
         *
         * @param id the registered ID
         */
        void notifyRegisteredId( int id );

        /**
         * Takes user and context sensitive data of a field in the form "Resources".
         *
         * @param user the user account to get the editable fields for
         * @param ensureCurrentValues If true the data list should contain those entries that are no longer valid and
         *            won't get returned if this is false (e.g. field settings like visible/editable is false or
         *            resource office was switched off)
         * @return user or context sensitive list of data.
         * @throws ServerDataException if getting data failed
         */
        ArrayList<Entry> getData( UserAccount user, boolean ensureCurrentValues )
            throws ServerDataException;

        /**
         * Check if getData returns any data. The
         *
         * @param user user to check for
         * @return ture if the user have any data
         * @throws ServerDataException if the data availability could not be definitely determined
         */
        boolean hasData( UserAccount user ) throws ServerDataException;

        /**
         * Allows custom entry Values
         *
         * @return true if custom entries are supported. This will enable a textfield in forms
         */
        boolean allowCustomValues();

        /**
         * Allows multiple Values for this field.
         *
         * @return true if multiple values are supported. This will enable a list in forms
         */
        boolean allowMultipleValues();

        /**
         * Returns the default value for the given user account and its context(s).
         *
         * The method might return a value that is currently not available in the data provided by {{@link
         * #getData(UserAccount, boolean)}.
         *
         * @param user user to determine the default value for, may be {@code null}
         * @return the default resource for this field or {@code null} if there is no default value
         * @throws ServerDataException if the default value are unavailable
         */
        Entry getDefaultValue( UserAccount user ) throws ServerDataException;

    }

}
