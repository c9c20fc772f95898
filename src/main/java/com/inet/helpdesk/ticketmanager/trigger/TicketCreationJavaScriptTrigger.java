/*
 * Hands new ticket data to the stored procedure "ExecuteNewTrigger" and writes what it returns
 * back into that data. apply passes the category path, ticket fields, the initial request text and
 * chosen owner fields as named parameters, reads the first result row and overwrites resource,
 * category, ITIL, priority, identifier, custom fields and subject in the MutableTicketData.
 * Resource GUIDs become integer resource IDs for the call and are mapped back afterwards. Callers
 * can check isConfigured first, since apply does not.
 */
package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import srv.automatic.trigger.TriggerHandler;

/**
 * Ticket extension trigger.
 */
public class TicketCreationJavaScriptTrigger {

    /**
     * Only owner fields in this list are sent to the procedure; any other user data field is
     * skipped.
     */
    private static final List<Field> FIELDS_USERDATA_TRIGGER = new ArrayList<Field>()
    {
        {
            add(Field.USERDATA_USERNAME);
            add(Field.USERDATA_LASTNAME);
            add(Field.USERDATA_FIRSTNAME);
            add(Field.USERDATA_COMPUTERNAME);
            add(Field.USERDATA_LANGUAGE);
            add(Field.USERDATA_EMAIL);
            add(Field.USERDATA_TELEPHONE);
            add(Field.USERDATA_ROOM);
            add(Field.USERDATA_DEPARTMENT);
            add(Field.USERDATA_COSTCENTRE);
            add(Field.USERDATA_LOCATION);
            add(Field.USERDATA_GROUP);
            add(Field.USERDATA_USERFIELD1);
            add(Field.USERDATA_USERFIELD2);
            add(Field.USERDATA_USERFIELD3);
            add(Field.USERDATA_USERFIELD4);
            add(Field.USERDATA_USERFIELD5);
        }
    };

    /**
     * Supplies both the connection and the callable statement for each apply call; the constructor
     * rejects null.
     */
    private ConnectionFactory conFactory;

    public TicketCreationJavaScriptTrigger(ConnectionFactory conFactory) {
        if (conFactory == null) {
            throw new IllegalArgumentException("conFactory must not be null");
        }
        this.conFactory = conFactory;
    }

    /**
     * True when TriggerHandler holds a trigger of type 4.
     */
    public static boolean isConfigured() {
        return TriggerHandler.getTrigger(4) != null;
    }

    /**
     * Execute the ticket creation trigger.<br>
     * <br>
     * 
     * @param ticketOwner the owner of the ticket, may be null
     * @param ticketData the ticket data before execution of the trigger and after the trigger
     * @param initialRequestText the initial request text passed to the trigger
     * @return true if the trigger assigned a resource to the ticket
     * @throws ServerDataException error occurred
     */
    public boolean apply(@Nullable UserAccount ticketOwner, MutableTicketData ticketData, String initialRequestText) throws ServerDataException {
        Connection triggerCon = null;
        CallableStatement triggerSt = null;
        ResultSet triggerRs = null;

        try {
            triggerCon = conFactory.getConnection();
            triggerSt = conFactory.getCallableStatement("ExecuteNewTrigger", triggerCon);

            // The procedure gets the category as its path string, not as the numeric ID.
            String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow(ticketData.get(Tickets.FIELD_CATEGORY_ID));
            triggerSt.setObject("betreff", categoryPath);

            triggerSt.setObject(Field.TICKETDATA_CLASSIFICATIONID.getKey(), ticketData.get(Tickets.FIELD_CLASSIFICATION_ID));
            triggerSt.setObject(Field.TICKETDATA_ITILID.getKey(), ticketData.get(Tickets.FIELD_ITIL_ID));
            // The resource is passed as its integer ID, or null when the ticket has no resource or
            // the group is not found.
            triggerSt.setObject(Field.TICKETDATA_RESOURCEID.getKey(), getResIntID(ticketData.get(Tickets.FIELD_RESOURCE_GUID)));
            triggerSt.setObject(Field.TICKETDATA_PRIORITYID.getKey(), ticketData.get(Tickets.FIELD_PRIORITY_ID));
            triggerSt.setObject(Field.TICKETDATA_SPECIALFIELD.getKey(), ticketData.get(Tickets.FIELD_IDENTIFIER));
            triggerSt.setObject(Field.TICKETDATA_TICKETFIELD1.getKey(), ticketData.get(Tickets.FIELD_CUSTOM_1));
            triggerSt.setObject(Field.TICKETDATA_TICKETFIELD2.getKey(), ticketData.get(Tickets.FIELD_CUSTOM_2));
            triggerSt.setObject(Field.TICKETDATA_TICKETFIELD3.getKey(), ticketData.get(Tickets.FIELD_CUSTOM_3));
            triggerSt.setObject(Field.TICKETDATA_TICKETFIELD4.getKey(), ticketData.get(Tickets.FIELD_CUSTOM_4));
            triggerSt.setObject(Field.TICKETDATA_SUBJECT.getKey(), ticketData.get(Tickets.FIELD_SUBJECT));
            triggerSt.setObject(Field.TICKETDATA_PREVIEW.getKey(), initialRequestText);

            // Without an owner no user parameters are set at all.
            if (ticketOwner != null) {
                ArrayList<DataField> data = UserModelConverter.convertUserAccount(ticketOwner).getData();
                for (DataField df : data) {
                    Field field = df.getField();

                    if(field == null || !FIELDS_USERDATA_TRIGGER.contains(field)) {
                        continue;
                    }

                    String key = field.getKey();
                    if (key == null || key.length() == 0) {
                        continue;
                    }
                    // Values are read as the type the field declares.
                    Object value = df.getValue(field.getClassType());

                    //Handle array fields
                    if (value instanceof String[]) {
                        // Multi-valued fields are flattened, e.g. {"a", "b"} becomes "a;b".
                        value = String.join(";", (String[]) value);
                    }

                    // A null value leaves that parameter unset rather than setting it to null.
                    if (value != null) {
                        triggerSt.setObject(key, value);
                    }
                }
            }

            triggerRs = triggerSt.executeQuery();
            // The return value of next() is not checked; only the first row is read.
            triggerRs.next();

            String kategorie = (String) triggerRs.getObject(1);

            // parsed from the string form of the returned value
            Object klaIDObject = triggerRs.getObject(2);
            // Classification is replaced only when column 2 is non-null and non-empty; e.g. "7"
            // sets it to 7, otherwise the ticket keeps its classification.
            if (klaIDObject != null && !klaIDObject.toString().isEmpty()) {
                int klaID = Integer.parseInt(klaIDObject.toString());
                ticketData.put(Tickets.FIELD_CLASSIFICATION_ID, klaID);
            }

            int itiID = (int) triggerRs.getObject(3);

            // Stays 0 when column 4 is null or empty, and 0 is then passed to
            // getResourceGroupUUID.
            int resID = 0;
            Object resIDObject = triggerRs.getObject(4);
            // parsed from the string form of the returned value
            if (resIDObject != null && !resIDObject.toString().isEmpty()) {
                resID = Integer.parseInt(resIDObject.toString());
            }

            int priID = (int) triggerRs.getObject(5);
            String spezFeld = (String) triggerRs.getObject(6);
            String bunFeld1 = (String) triggerRs.getObject(7);
            String bunFeld2 = (String) triggerRs.getObject(8);
            String bunFeld3 = (String) triggerRs.getObject(9);
            String bunFeld4 = (String) triggerRs.getObject(10);
            String betreff = (String) triggerRs.getObject(11);

            Integer catID = null;
            // A non-empty category path is looked up or created; null or empty leaves catID null,
            // which is then stored.
            if (kategorie != null && !kategorie.isEmpty()) {
                catID = CategoryManager.getInstance().findOrCreateCategory(kategorie);
            }

            GUID resUUID = HDUsersAndGroups.getResourceGroupUUID(resID);

            // Unlike classification, each of these fields is overwritten unconditionally, so a
            // null returned by the procedure replaces the previous value.
            ticketData.put(Tickets.FIELD_RESOURCE_GUID, resUUID);
            ticketData.put(Tickets.FIELD_CATEGORY_ID, catID);
            ticketData.put(Tickets.FIELD_ITIL_ID, itiID);
            ticketData.put(Tickets.FIELD_PRIORITY_ID, priID);
            ticketData.put(Tickets.FIELD_IDENTIFIER, spezFeld);
            ticketData.put(Tickets.FIELD_CUSTOM_1, bunFeld1);
            ticketData.put(Tickets.FIELD_CUSTOM_2, bunFeld2);
            ticketData.put(Tickets.FIELD_CUSTOM_3, bunFeld3);
            ticketData.put(Tickets.FIELD_CUSTOM_4, bunFeld4);
            ticketData.put(Tickets.FIELD_SUBJECT, betreff);

            // True only when the returned resource ID maps to a resource group GUID, which is how
            // the result reports an assigned resource.
            boolean shouldDispatch = resUUID != null;
            return shouldDispatch;
        } catch (SQLException e) {
            // SQL errors reach callers wrapped in ServerDataException.
            throw new ServerDataException(e);
        } finally {
            // Runs on success and on error, so the connection, statement and result set are
            // released either way.
            ServerDataConnectorImpl.closeAll(triggerCon, triggerSt, triggerRs);
        }
    }

    /**
     * Maps a resource group GUID to the integer stored in its RES_FIELD_ID value, the form the
     * procedure expects.
     */
    @Nullable
    private Integer getResIntID(@Nullable GUID resUUID) {
        if (resUUID == null) {
            return null;
        } else {
            UserGroupInfo res = UserGroupManager.getInstance().getGroup(resUUID);
            if (res == null) {
                return null;
            }
            return res.getValue(HDUsersAndGroups.RES_FIELD_ID);
        }
    }

}
