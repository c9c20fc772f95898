package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition to handle edit on TicketVOs
 *
 * Some fields, like text, need nothing more than the key, a name, and the
 * way we would edit the value. But for values like select we need to
 * offer an AjaxSelect.
 */
@InternalApi
public abstract class FieldEditDefinition
{

    /** The value is updated by a text field */
    public static String TEXTINPUT = "textinput";

    /** The value is comming from a selection box */
    public static String SELECT = "select";

    /** The value is comming from a multiselection box */
    public static String SELECT_MULTI = "selectmulti";
    /**
     * The value is comming from an auto-completing editable selection box - most values can be chosen by selection
     * while for some specific value an arbitrary value can be entered by clients and then deleted or updated by
     * supporters.
     */
    public static String SELECT_EDITABLE = "selecteditable";

    /** The value is comming from a date-select box */
    public static String DATEVALUE = "datevalue";
    /** The value is comming from a owner-select box */
    public static String OWNER = "ticketowner";

    /**
     * The field for this edit definition.
     *
     * @return the key - never null
     */
    public abstract String getFieldKey();

    /**
     * the display name of the key.
     *
     * @return the name - never null
     */
    public abstract String getDisplayName();

    /**
     * The display type. One of the static display type constants of this class.
     *
     * @return the display type
     */
    public abstract String getDisplayType();

    /**
     * This update is called if we edit the value. It updates the MutableTicketData with this change so we
     * check on submit if the values are the same.
     *
     * @param data - the data including the new value
     * @param additionalArguments - an implementation specific map
     */
    public abstract void updateTicketData( MutableTicketData data, @Nonnull Map<String, String> additionalArguments );

    /**
     * This update is called if we render a ticket. It updates the TicketVO with the current value so that we don't
     * start editing the field with wrong data.
     *
     * @param data - the data including the new value
     * @param guid the current supporter to update the field time stamp
     * @param additionalArguments - an implementation specific map
     */
    public abstract void updateCurrentValue( @Nullable TicketVO data, @Nullable GUID guid,
            @Nonnull Map<String, String> additionalArguments );

    /**
     * Returns true if the given tickets are allowed to be edited. By default the current user account must be a
     * supporter and none of the tickets may be read-only.
     * 
     * @param tickets the tickets to check
     * @return true if the field is editable.
     */
    public boolean isAvailable( List<TicketVO> tickets )
    {
        // Non-supporters always get false. When tickets is null, the result depends only on
        // whether the user is a supporter.
        boolean supporter = HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() );
        if( supporter && tickets != null )
        {
            ActionVO readOnlyAction = ActionManager.getInstance().get( -29 );
            for( TicketVO ticket : tickets )
            {
                // A non-null result from checkAction with the read-only action means the check
                // applies to this ticket, and one such ticket makes the whole selection
                // uneditable.
                if( TicketManager.getTicketActionChecker().checkAction( readOnlyAction, ticket,
                        TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
                {
                    return false;
                }
            }

        }
        return supporter;
    }
}
