/*
 * Defines the ticket identifier field: its comparator sorts identifiers case-insensitively with
 * nulls first, and its edit definition offers a text input. The editor is available only to
 * supporters and, when tickets are given, only if the action fetched by ID -27 passes the action
 * checker for each one. For an existing ticket the editor shows its current identifier. For a new
 * ticket it is pre-filled from the owner's user field that the default values manager names, if
 * there is one. A submitted value is written back to the ticket data only when its key is present.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * TicketFieldDefinition for the identifier field
 */
public class TicketFieldDefinitionIdentifier extends AbstractTicketFieldDefinitionWithField<String> {

    /**
     * Default constructor
     */
    public TicketFieldDefinitionIdentifier() {
        super(Tickets.FIELD_IDENTIFIER, true, false);
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // The raw type lets the String comparator be wrapped for the Object values that getForKey
        // returns.
        Comparator comp = String.CASE_INSENSITIVE_ORDER;
        // Null identifiers sort before all non-null ones, so tickets without an identifier come
        // first in ascending order.
        Comparator<Object> nullsFirst = Comparator.nullsFirst(comp);
        return (a, b) -> nullsFirst.compare(a.getForKey(getKey()), b.getForKey(getKey()));
    }

    @Override
    public FieldEditDefinition getEditDefinition() {
        return new FieldEditDefinition() {

            @Override
            public boolean isAvailable(List<TicketVO> tickets) {
                // Non-supporters never get this editor, whatever tickets are passed.
                if (!HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount())) {
                    return false;
                }

                // A null ticket list skips the per-ticket check, so only the supporter test
                // decides.
                if (tickets != null) {
                    // check permission for every ticket
                    final ActionVO action = ActionManager.getInstance().get(-27);
                    for (TicketVO ticket : tickets) {
                        // A non-null result from checkAction for any single ticket makes the field
                        // unavailable for the whole selection.
                        if (TicketManager.getTicketActionChecker()
                                .checkAction(action, ticket, TicketManager.getTicketPermissionChecker()
                                        .getTicketPermissionInfo(ticket)) != null) {
                            return false;
                        }
                    }
                }

                return true;
            }

            @Override
            public void updateTicketData(MutableTicketData ticketData, Map<String, String> values) {
                String identifier = values.get(getFieldKey());
                // A missing key leaves the ticket's identifier untouched, while an empty string is
                // still written.
                if (identifier != null) {
                    ticketData.put(Tickets.FIELD_IDENTIFIER, identifier);
                }
            }

            @Override
            public void updateCurrentValue(TicketVO ticket, GUID ownerId, Map<String, String> values) {
                if (ticket != null) {
                    String identifier = ticket.getIdentifier();
                    // A null identifier is shown as an empty value.
                    values.put(getFieldKey(), identifier != null ? identifier : "");
                } else {
                    // With no ticket, the value is read from the owner's account through the
                    // configured user field. It stays an empty string if the field, the owner, the
                    // account or its value is missing.
                    String value = "";
                    DefaultValuesManager defaultValuesManager = ServerPluginManager.getInstance().getSingleInstance(DefaultValuesManager.class);
                    UserField<String> fieldForIdentifierValue = defaultValuesManager.getFieldForIdentifierValue();
                    if (fieldForIdentifierValue != null && ownerId != null) {
                        UserAccount userAccount = UserManager.getInstance().getUserAccount(ownerId);
                        if (userAccount != null) {
                            String fieldValue = (String) userAccount.getValue(fieldForIdentifierValue);
                            if (fieldValue != null) {
                                value = fieldValue;
                            }
                        }
                    }

                    values.put(getFieldKey(), value);
                }
            }

            @Override
            public String getFieldKey() {
                return TicketFieldDefinitionIdentifier.this.getKey();
            }

            @Override
            public String getDisplayType() {
                return TEXTINPUT;
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionIdentifier.this.getDisplayName();
            }
        };
    }

}
