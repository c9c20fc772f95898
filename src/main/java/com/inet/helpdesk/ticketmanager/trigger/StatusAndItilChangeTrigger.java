package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;

/**
 * Handles events for a ticket status and itil status change.
 */
public class StatusAndItilChangeTrigger {

    /**
     * Config key that determines if state event triggers should be executed
     */
    private static final ConfigValue<Boolean> EXTENDED_STATE_EVENTS = new ConfigValue<>(HDConfigKeys.EXTENDED_STATE_EVENTS);

    /**
     * Statuses that fire the status trigger, filled by readStatusWhenStatusTriggerMustRun. Until
     * that runs the array is empty, so no status trigger fires. Out-of-range entries are stored as
     * 0, which no status ID in the range 100-399 can match.
     */
    private static int[] status_where_status_trigger_must_trigger = new int[0];

    private StatusAndItilChangeTrigger() {
    }

    /**
     * Register the <code>StatusAndItilChangeTrigger</code> as a listener for the {@link TicketEvent}.
     * The trigger is not executed for slave tickets in bundles and for inquiries.
     *
     * @param spm register listener to default {@link ServerPluginManager}
     */
    public static void registerTriggerAsListener(ServerPluginManager spm) {
        // One listener instance serves every ticket event. It fires trigger type 3 when a status
        // changes and type 5 when an ITIL value changes.
        spm.register(TicketEventListener.class, new TicketEventListener()
        {

            @Override
            public void handleEvent(TicketEvent event) {
                // This is resolved once per event and shared by all changed tickets in it. It is
                // null for the privileged account or when no responsible user is set.
                UserAccount executingUser = getExecutingUser(event.getResponsibleUserAccountID());
                for (ChangedTicketVO changedTicket : event.getChangedTickets()) {
                    TicketVO oldData = changedTicket.getOldTicket();
                    TicketVO newData = changedTicket.getNewTicket();

                    // A null new ticket is skipped. So is a slave in a bundle, on either side of
                    // the change, and an inquiry. Such tickets never fire a status or ITIL
                    // trigger.
                    if (newData == null || (oldData != null && oldData.isSlaveInBundle()) || newData.isSlaveInBundle()
                            || newData.isInquiry()) {
                        continue;
                    }

                    // status trigger
                    if (oldData == null || oldData.getStatusID() != newData.getStatusID()) {
                        // A null old ticket means the ticket is new, so a newly created ticket
                        // with a listed status also fires. The break keeps duplicate config
                        // entries from firing twice.
                        for (int triggerStatus : status_where_status_trigger_must_trigger) {
                            if (newData.getStatusID() == triggerStatus) {
                                executeTrigger(newData, 3, executingUser);
                                break;
                            }
                        }
                    }

                    // itil trigger, only for already existing tickets
                    if (oldData != null && oldData.getItilID() != newData.getItilID()) {
                        // This fires after the status trigger for the same ticket, so a change to
                        // both runs type 3 and then type 5.
                        executeTrigger(newData, 5, executingUser);
                    }
                }
            }

        });
    }

    /**
     * Executes the Status Trigger if a Ticket Action was performed and the status change config is enabled.
     *
     * @param ticketID the ID of the changed ticket
     * @param ticketStatusBeforeChange the status of the ticket before the changes where applied
     */
    public static void executeStatusTriggerIfActionDidNotChangeStatus(int ticketID, int ticketStatusBeforeChange) {
        // This covers actions that keep the status unchanged. The event listener only fires on a
        // real status change, so this path only runs when the extended state events config is on.
        if (!EXTENDED_STATE_EVENTS.get()) {
            return;
        }

        TicketVO newData = TicketManager.getReaderForSystem().getTicket(ticketID);
        if (newData == null) {
            return;
        }

        if (newData.isSlaveInBundle()) {
            return;
        }

        if (newData.isInquiry()) {
            return;
        }

        // If the status differs, the event listener has already fired the trigger. Returning here
        // keeps it from running a second time.
        if (ticketStatusBeforeChange != newData.getStatusID()) {
            return;
        }

        for (int triggerStatus : status_where_status_trigger_must_trigger) {
            if (newData.getStatusID() == triggerStatus) {
                // The executing user is taken from the current thread's user, not from an event.
                UserAccount executingUser = getExecutingUser(UserManager.getInstance().getCurrentUserAccountID());
                executeTrigger(newData, 3, executingUser);
                break;
            }
        }

    }

    /**
     * Executes the Status Trigger if an Ticket Action was performed and the status change config is enabled.
     *
     * @param oldData the ticket before the changes where applied
     * @param newData new ticket data after the database update was completed.
     * @param actionStatus the field 'statusID' of the action that created the step
     */
    public static void executeStatusTriggerIfActionDidNotChangeStatus(@Nullable TicketVO oldData, @Nonnull TicketVO newData, int actionStatus) {
        if (!EXTENDED_STATE_EVENTS.get()) {
            return;
        }

        if (oldData == null) {
            return;
        }

        if (oldData.isSlaveInBundle() || newData.isSlaveInBundle()) {
            return;
        }

        if (oldData.isInquiry()) {
            return;
        }

        // Actions whose statusID is below 100 are ignored. That is also the lower bound that
        // readStatusWhenStatusTriggerMustRun accepts for trigger statuses.
        if (actionStatus < 100) {
            return;
        }

        if (oldData.getStatusID() != newData.getStatusID()) {
            return; // when the status was changed the trigger was already called
        }

        for (int triggerStatus : status_where_status_trigger_must_trigger) {
            if (newData.getStatusID() == triggerStatus) {
                UserAccount executingUser = getExecutingUser(UserManager.getInstance().getCurrentUserAccountID());
                executeTrigger(newData, 3, executingUser);
                break;
            }
        }
    }

    @Nullable
    private static UserAccount getExecutingUser(@Nullable GUID responsibleUserAccID) {
        // The privileged system account is reported as no user, so no "stepproducer" value is
        // added for it.
        if (responsibleUserAccID == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals(responsibleUserAccID)) {
            return null;
        }
        return UserManager.getInstance().getUserAccount(responsibleUserAccID);
    }

    /**
     * Builds the key/value map handed to the trigger. The German key names are the names the
     * trigger sees, so renaming one breaks existing trigger configurations. Every Throwable is
     * logged and swallowed, so a failing trigger never aborts the caller.
     */
    private static void executeTrigger(TicketVO ticket, int triggerType, @Nullable UserAccount executingUser) {
        try {
            Trigger tr = TriggerHandler.getTrigger(triggerType);
            if (tr == null) {
                return;
            }

            Hashtable<String, String> ht = new Hashtable<>();

            ht.put("aufid", Integer.toString(ticket.getID()));

            ht.put("priid", String.valueOf(ticket.getPriorityID()));
            ht.put("pribezeichnung", getDisplayValue(PriorityManager.getInstance().get(ticket.getPriorityID())));

            ht.put("status", String.valueOf(ticket.getStatusID()));

            try {
                // An unknown category is only logged, and "betreff" is then left out of the map.
                // The trigger still runs.
                String categoryPathOrThrow = CategoryManager.getInstance().findCategoryPathOrThrow(ticket.getCategoryID());
                ht.put("betreff", categoryPathOrThrow);
            } catch (Exception e) {
                HDLogger.warn("Invalid category: " + ticket.getCategoryID());
                HDLogger.warn(e);
            }

            if (triggerType == 3) {
                List<ReaStepVO> reaSteps = TicketManager.getReader().getReaStepsForTicket(ticket.getID(), BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
                // This walks the steps from newest to oldest and takes the first whose action sets
                // the current status. The condition i > 0 means index 0, the first step, is never
                // examined, and with one step or none no step_* keys are set.
                for (int i = reaSteps.size() - 1; i > 0; i--) {
                    ReaStepVO step = reaSteps.get(i);
                    ActionVO action = ActionManager.getInstance().get(step.getActionID());
                    // A step whose action no longer exists is skipped.
                    if ( action != null && action.getStatusID() == ticket.getStatusID() ) {
                        ht.put( "step_action", action.getDisplayValue() );
                        ReaStepTextVO stepTextVO = TicketManager.getReader().getReaStepText( step.getID() );
                        ht.put( "step_text", stepTextVO.isEmpty() ? "" : stepTextVO.getText() );
                        ht.put( "step_html", String.valueOf( stepTextVO.hasHtmlContent() ) );
                        break;
                    }
                }
            }
            GUID resID = ticket.getResourceID();
            UserGroupInfo res = resID == null ? null : UserGroupManager.getInstance().getGroup( resID );
            ht.put("resbezeichnung", res == null ? "" : res.getDisplayName());
            if (res != null && res.getParentID() != null) {
                UserGroupInfo parentRes = UserGroupManager.getInstance().getGroup(res.getParentID());
                if (parentRes != null) {
                    ht.put("parent_resbezeichnung", parentRes.getDisplayName());
                }
            }

            ht.put("klassifizierung", getDisplayValue(ClassificationManager.getInstance().get(ticket.getClassificationID())));
            ht.put("itilbezeichnung", getDisplayValue(ItilManager.getInstance().get(ticket.getItilID())));
            // With no owner account, every user-related key is still put with an empty string.
            // Hashtable rejects null values, so a null email or language value is put as an empty string.
            UserAccount userAccount = getUserAccountForTicketOwner(ticket.getOwnerID());
            if (userAccount != null) {
                ht.put("gebbezeichnung", getDisplayValue(LocationManager.getInstance().get((Integer) userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID))));
                ht.put("benutzergruppe", getDisplayValue(UserGroupVOManager.getInstance().get((Integer) userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID))));
                ht.put("username", userAccount.getDisplayName());
                ht.put("useremail", Objects.toString((String) userAccount.getValue((UserField) UsersAndGroups.FIELD_EMAIL), ""));
                ht.put("sprid", Objects.toString((String) userAccount.getValue(HDUsersAndGroups.FIELD_LANGUAGE), ""));
            } else {
                ht.put("gebbezeichnung", "");
                ht.put("benutzergruppe", "");
                ht.put("username", "");
                ht.put("useremail", "");
                ht.put("sprid", "");
            }
            ht.put("e-mail empfaenger", "");

            if (executingUser != null) {
                ht.put("stepproducer", executingUser.getDisplayName());
            }

            tr.checkData(ht, true);
        } catch (Throwable trErr) {
            HDLogger.error("Following error occurred during execution of trigger for ticket with ID=\"" + ticket.getID() + "\":");
            HDLogger.error(trErr);
        }
    }

    private static UserAccount getUserAccountForTicketOwner(@Nullable GUID ticketOwnerID) {
        if (ticketOwnerID == null) {
            return null;
        }
        return UserManager.getInstance().getUserAccount(ticketOwnerID);
    }

    private static String getDisplayValue(FieldVO fieldVo) {
        if (fieldVo != null) {
            return fieldVo.getDisplayValue();
        } else {
            return "";
        }
    }

    /**
     * Read from config the status for which a status trigger should be executed.
     * If the list was empty then the trigger will not run at all.
     * Otherwise we selectively fire the trigger on the mentioned states.
     *
     * @param statusList the config key value in String representation, separated with comma
     * @return false if an entry is not a number
     */
    public static boolean readStatusWhenStatusTriggerMustRun(String statusList) {
        // Sizes the array as the number of commas plus one. For "100,200" that is 2.
        // StringTokenizer skips empty tokens, so for ",,100" the size is 3 but only index 0 is
        // filled, and the rest stay 0. An empty string gives a size of 1, holding 0.
        int count = 1;
        for (int i = 0; i < statusList.length(); i++) {
            if (statusList.charAt(i) == ',') {
                count++;
            }
        }
        status_where_status_trigger_must_trigger = new int[count];
        count = 0;
        StringTokenizer stok = new StringTokenizer(statusList, ",");
        while (stok.hasMoreTokens()) {
            String value = stok.nextToken();
            // A non-numeric or padded token such as " 200" makes the list invalid. The old array
            // has already been replaced at that point, so it is left partly filled.
            try {
                status_where_status_trigger_must_trigger[count++] = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // Disable entries outside the status range 100-399
        for (int i=0; i< status_where_status_trigger_must_trigger.length; i++) {
            if (status_where_status_trigger_must_trigger[i] < 100 || status_where_status_trigger_must_trigger[i] >= 400) {
                status_where_status_trigger_must_trigger[i] = 0 ; // Some state which is not allowed anyway
            }
        }
        return true;
    }

}
