/*
 * Maps each action and viewing context to the fields that may be edited there. getFields switches
 * on this action, then on the given context type, and returns a new fixed-size list from
 * Arrays.asList, so callers can replace entries but not add or remove them. The supporter context
 * gets a list for every action. The enduser context gets one only for editUser and createInquiry,
 * and any other combination falls through to a null result.
 */
package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.util.Arrays;
import java.util.List;

/**
 * The actions whose editable fields depend on the context.
 */

@JsonData
public enum ActionType
{

    /**
     * Each constant has its own case in getFields. A new constant without a case would always get
     * null.
     */
    editTicket, editInquiry, editUser, createInquiry, editUserLumpSum, editHdGroup, editPermissionGroup;

    /**
     * the fields for this action.
     *
     * @param type {@link ContextType}
     * @return all fields for this context
     */
    public List<Field> getFields( ContextType type )
    {
        // A matched case either returns directly or breaks to the shared null return at the end.
        switch( this )
        {
            case editUser:
                switch( type )
                {
                    case supporter:
                        // The supporter and enduser lists for editUser are identical, all eighteen
                        // user data fields. A change to one must be repeated in the other to keep
                        // both contexts alike.
                        return Arrays.asList( Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME, Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION, Field.USERDATA_GROUP, Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM, Field.USERDATA_DEPARTMENT, Field.USERDATA_EMAIL, Field.USERDATA_LANGUAGE, Field.USERDATA_COMPUTERNAME, Field.USERDATA_COSTCENTRE, Field.USERDATA_USERFIELD1, Field.USERDATA_USERFIELD2, Field.USERDATA_USERFIELD3, Field.USERDATA_USERFIELD4, Field.USERDATA_USERFIELD5, Field.USERDATA_USERFIELD6 );
                    case enduser:
                        return Arrays.asList( Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME, Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION, Field.USERDATA_GROUP, Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM, Field.USERDATA_DEPARTMENT, Field.USERDATA_EMAIL, Field.USERDATA_LANGUAGE, Field.USERDATA_COMPUTERNAME, Field.USERDATA_COSTCENTRE, Field.USERDATA_USERFIELD1, Field.USERDATA_USERFIELD2, Field.USERDATA_USERFIELD3, Field.USERDATA_USERFIELD4, Field.USERDATA_USERFIELD5, Field.USERDATA_USERFIELD6 );
                    default:
                        break;
                }
                // Reached only for a context other than supporter or enduser.
                break;

            case editTicket:
                switch( type )
                {
                    case supporter:
                        // Ticket editing uses the inquiry field set without TICKETDATA_AUTOMAILING
                        // and TICKETDATA_PREVIEW.
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_TICKETID, Field.TICKETDATA_RESOURCEID, Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORYID, Field.TICKETDATA_DEADLINE, Field.TICKETDATA_SPECIALFIELD, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1, Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4, Field.TICKETDATA_ITILID, Field.TICKETDATA_DUETIME, Field.TICKETDATA_SUBJECT );
                    case enduser:
                        // Null here means end users edit nothing on a ticket. Callers therefore
                        // must handle null as well as a list.
                        return null;
                    default:
                        break;
                }
                break;

            case editInquiry:
                switch( type )
                {
                    case supporter:
                        // This is the editTicket list plus TICKETDATA_AUTOMAILING before the due
                        // time and TICKETDATA_PREVIEW at the end.
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_TICKETID, Field.TICKETDATA_RESOURCEID, Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORYID, Field.TICKETDATA_DEADLINE, Field.TICKETDATA_SPECIALFIELD, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1, Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4, Field.TICKETDATA_ITILID, Field.TICKETDATA_AUTOMAILING, Field.TICKETDATA_DUETIME, Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                    case enduser:
                        return null;
                    default:
                        break;
                }
                break;

            case createInquiry:
                switch( type )
                {
                    case supporter:
                        // Unlike editInquiry there is no TICKETDATA_TICKETID, since the inquiry is
                        // only being created, and the deadline comes before the category.
                        return Arrays.asList( Field.TICKETDATA_OWNER, Field.TICKETDATA_RESOURCEID, Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_DEADLINE, Field.TICKETDATA_CATEGORYID, Field.TICKETDATA_SPECIALFIELD, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1, Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4, Field.TICKETDATA_ITILID, Field.TICKETDATA_AUTOMAILING, Field.TICKETDATA_DUETIME, Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                    case enduser:
                        // End users get nine of the supporter fields when creating an inquiry.
                        // Owner, resource, deadline, special field, ITIL, automailing and due time
                        // are left out.
                        return Arrays.asList( Field.TICKETDATA_PRIORITYID, Field.TICKETDATA_CATEGORYID, Field.TICKETDATA_CLASSIFICATIONID, Field.TICKETDATA_TICKETFIELD1, Field.TICKETDATA_TICKETFIELD2, Field.TICKETDATA_TICKETFIELD3, Field.TICKETDATA_TICKETFIELD4, Field.TICKETDATA_SUBJECT, Field.TICKETDATA_PREVIEW );
                    default:
                        break;
                }
                break;

            case editUserLumpSum:
                switch( type )
                {
                    case supporter:
                        // Only supporters may edit the three lump sum fields; end users get null.
                        return Arrays.asList( Field.USERDATA_LUMPSUM1, Field.USERDATA_LUMPSUM2, Field.USERDATA_LUMPSUM3 );
                    case enduser:
                        return null;
                    default:
                        break;
                }
                break;
            case editHdGroup:
                switch( type )
                {
                    case supporter:
                        // Only the group name is editable for helpdesk groups.
                        return Arrays.asList( Field.HDGROUP_NAME );
                    case enduser:
                        return null;
                    default:
                        break;
                }
                break;
            case editPermissionGroup:
                switch( type )
                {
                    case supporter:
                        // Permission groups likewise expose only their name, and only to
                        // supporters.
                        return Arrays.asList( Field.PERMISSIONGROUP_NAME );
                    case enduser:
                        return null;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Shared fallback for any action and context pair that no case returned from. Callers get
        // null and not an empty list.
        return null;
    }
}
