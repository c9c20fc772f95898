package com.inet.helpdesk.core.ticketmanager;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A 'map' to provide different optional arguments for the call of some extension methods.<br>
 * The arguments have their own types.<br>
 * <b>@see {@link ExtensionArguments.ExtArg}</b><br>
 *<br>
 * <b>Caution with immutables and MutableObjects:</b><br>
 * Values are often mutable objects! Their {@link ExtArg#copyValue(Object)} is used by {@link #copyOf(ExtensionArguments)}.
 * <br>
 */
public class ExtensionArguments {

    /**
     * Nachrichtenversand für Ermittlung, ob automatische Mails versandt werden sollen.
     *
     */
    public static final ExtArg<TicketDataConnector.MailNotification> EXTARG_AUTO_MAIL = new JsonizableAndImmutableExtArg<>("ticketextension.automail", TicketDataConnector.MailNotification.class);
    /**
     * Nachrichtenversand für Ermittlung, ob erstellte Tickets per Benutzer-Konto ein JS-Ereignis auslösen sollen
     *
     */
    public static final ExtArg<Boolean> EXTARG_NEW_USER_TICKET_JS_TRIGGER = new JsonizableAndImmutableExtArg<>("ticketextension.newuserticketjstrigger", Boolean.class);

    /**
     * Change data of reastep
     */
	public static final ExtArg<EditReastepTextActionExtensionData> EXTARG_CHANGED_REA_STEP = new JsonizableAndImmutableExtArg<>("ticketextension.changedreastep", EditReastepTextActionExtensionData.class);

    /**
     * The answer contained in the received mail shall be moved to the ticket via event handle_mail. this extension argument defines the additional action to the move. possible values are defined in the enum.
     */
    public static final ExtArg<AdditionalEmailAction> EXTARG_APPLY_ANSWER  = new JsonizableAndImmutableExtArg<>("ticketextension.applyanswer", AdditionalEmailAction.class);

    /** The appointment time */
    public static final ExtArg<Long> EXTARG_APPOINTMENT = new JsonizableAndImmutableExtArg<>("processingtimeextension.appointment", Long.class);

    /**
     * The data of the resource action
     */
    public static final ExtArg<ResourceActionExtensionData> EXTARG_RESOURCE_ACTION_EXTENSION_DATA = new JsonizableAndImmutableExtArg<>("ticketactionextension.escalate", ResourceActionExtensionData.class);

    /**
     * Data for changing the ticket
     */
    public static final ExtArg<MutableTicketData> EXTARG_TICKET_DATA = new ExtArg<MutableTicketData>()
    {

        // Anonymous ExtArg, so it can only be matched by this instance; a separately built arg
        // with the same key is a different map entry, since no equals is defined here.
        @Override
        public String getKey()
        {
            return "ticketDataToChange";
        }

        @Override
        public Class<MutableTicketData> getValueType()
        {
            return MutableTicketData.class;
        }

        @Override
        public String toJson(MutableTicketData value)
        {
            // This argument cannot be serialized; any path that calls toJson on every included arg
            // throws UnsupportedOperationException when this one is present.
            throw new UnsupportedOperationException();
        }

        @Override
        public MutableTicketData fromJson(String jsonData)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public MutableTicketData copyValue(MutableTicketData value)
        {
            // Unlike the JSON args, the value is mutable, so copyOf hands each copy its own
            // MutableTicketData; a null value throws NullPointerException here.
            return value.copy();
        }

    };

    /**
     * Data for the bundle ticket action
     */
    public static final ExtArg<BundleTicketActionExtensionData> EXTARG_BUNDLE_TICKETS = new ExtArg<BundleTicketActionExtensionData>()
    {

        @Override
        public String getKey()
        {
            return "ticketactionextension.bundle";
        }

        @Override
        public Class<BundleTicketActionExtensionData> getValueType()
        {
            return BundleTicketActionExtensionData.class;
        }

        @Override
        public String toJson(BundleTicketActionExtensionData value)
        {
            // Not serializable; toJson and fromJson both throw for this argument.
            throw new UnsupportedOperationException();
        }

        @Override
        public BundleTicketActionExtensionData fromJson(String jsonData)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public BundleTicketActionExtensionData copyValue(BundleTicketActionExtensionData value)
        {
            // Gives copyOf an independent instance; a null value throws NullPointerException here.
            return value.copy();
        }

    };

    /**
     * Whether a task should be dispatched to the assigned resource immediately.
     */
    public static final ExtArg<DispatchNow> EXTARG_DISPATCH_NOW = new JsonizableAndImmutableExtArg<>("ticketextension.dispatchNow", DispatchNow.class);

    /**
     * Data that is used when bundling tickets
     */
    public static class BundleTicketActionExtensionData {

        private final List<Integer> slaveTicketIDs;

        private final Map<Integer, List<Integer>> slaveToBundledTicketsMap;

        /**
         * @param slaveTicketIDs           all slave ticket ids, which will added to the master ticket
         * @param slaveToBundledTicketsMap the map to all slaves and their already bundled ticket ids which will be added to the master ticket too. Common slaves will not be duplicated in the master ticket.
         */
        public BundleTicketActionExtensionData(List<Integer> slaveTicketIDs, Map<Integer, List<Integer>> slaveToBundledTicketsMap) {
            // Defensive copies make the instance immutable: later changes to the caller's list or
            // map are not seen, and a null list, map or inner list throws NullPointerException.
            this.slaveTicketIDs = Collections.unmodifiableList(new ArrayList<>(slaveTicketIDs));
            Map<Integer, List<Integer>> map = new HashMap<>();
            // Each inner list is copied too, so no mutable list escapes through the getter.
            slaveToBundledTicketsMap.entrySet().stream().forEach(entry -> {
                map.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            });
            this.slaveToBundledTicketsMap = Collections.unmodifiableMap(map);
        }

        /**
         * @return all slave ticket ids, which will added to the master ticket
         */
        public List<Integer> getSlaveTicketIDs() {
            return slaveTicketIDs;
        }

        /**
         * @return all slaves and their already bundled ticket ids which will be added to the master ticket too
         */
        public Map<Integer, List<Integer>> getSlaveToBundledTicketsMap() {
            return slaveToBundledTicketsMap;
        }

        /**
         * @return a copy of this instance
         */
        public BundleTicketActionExtensionData copy() {
            // Passing its own unmodifiable collections is enough, because the constructor copies
            // them again.
            return new BundleTicketActionExtensionData(getSlaveTicketIDs(), getSlaveToBundledTicketsMap());
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The fields are never null after the constructor, so the null branches only keep the
            // usual equals/hashCode shape.
            result = prime * result + (slaveTicketIDs == null ? 0 : slaveTicketIDs.hashCode());
            result = prime * result + (slaveToBundledTicketsMap == null ? 0 : slaveToBundledTicketsMap.hashCode());
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            BundleTicketActionExtensionData other = (BundleTicketActionExtensionData) obj;
            if (slaveTicketIDs == null) {
                if (other.slaveTicketIDs != null) {
                    return false;
                }
            } else if (!slaveTicketIDs.equals(other.slaveTicketIDs)) {
                return false;
            }
            if (slaveToBundledTicketsMap == null) {
                if (other.slaveToBundledTicketsMap != null) {
                    return false;
                }
            } else if (!slaveToBundledTicketsMap.equals(other.slaveToBundledTicketsMap)) {
                return false;
            }
            return true;
        }

    }

    /**
     * A possible argument to be included in Extension invocations.
     */
    public interface ExtArg<T> {

        /**
         * @return the unique key of this extension argument
         */
        public String getKey();

        /**
         * @return the value type of this extension argument
         */
        Class<T> getValueType();

        /**
         * @param value the value to be serialized into JSON
         * @return the value in JSON format
         */
        String toJson(T value);

        /**
         * @param jsonData the value in JSON format
         * @return the deserialized value
         */
        T fromJson(String jsonData);

        /**
         * @param value the value to be copied in an immutable form
         * @return the copied value
         */
        T copyValue(T value);

    }

    /**
     * @return all Extension Args that must be registered
     */
    public static List<ExtArg<?>> getExtArgsForRegistration() {
        // Adding a new static ExtArg requires adding it here as well; EXTARG_EMAIL_DATA and
        // EXTARG_IMPLICIT_AUTO_ACTION are not in this list.
        List<ExtArg<?>> extArgs = new ArrayList<>();
        extArgs.add(EXTARG_AUTO_MAIL);
        extArgs.add(EXTARG_NEW_USER_TICKET_JS_TRIGGER);
        extArgs.add(EXTARG_CHANGED_REA_STEP);
        extArgs.add(EXTARG_APPLY_ANSWER);
        extArgs.add(EXTARG_APPOINTMENT);
        extArgs.add(EXTARG_RESOURCE_ACTION_EXTENSION_DATA);
        extArgs.add(EXTARG_TICKET_DATA);
        extArgs.add(EXTARG_BUNDLE_TICKETS);
        extArgs.add(EXTARG_DISPATCH_NOW);
        return extArgs;
    }

    /*
     * internal storage of the arguments and their values.
     */
    private Map<ExtArg<Object>, Object> dataMap = new HashMap<>();

    /**
     * The data of a received email
     */
    public static final ExtArg<EmailReceivedArgument> EXTARG_EMAIL_DATA = new ExtArg<EmailReceivedArgument>()
    {

        @Override
        public String getKey()
        {
            return "readMailData";
        }

        @Override
        public Class<EmailReceivedArgument> getValueType()
        {
            return EmailReceivedArgument.class;
        }

        @Override
        public String toJson(EmailReceivedArgument value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public EmailReceivedArgument fromJson(String jsonData)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public EmailReceivedArgument copyValue(EmailReceivedArgument value)
        {
            // The email argument is passed on as the same object, so copies made by copyOf share
            // it with the original.
            return value;
        }

    };

    /**
     * EXTARG_IMPLICIT_AUTOACTION_ATTRIBUTE: Confirm that the update of ticket attributes shall be considered automatic (even if done manually for multiple tickets in bulk)
     * and therefore automatic evaluation of time tag changed...
     */
    public static final ExtArg<Boolean> EXTARG_IMPLICIT_AUTO_ACTION = new JsonizableAndImmutableExtArg<>("ticketextension.implicitautoaction", Boolean.class);

    /**
     * Create new extension arguments.
     */
    public static ExtensionArguments create() {
        return new ExtensionArguments();
    }

    /**
     * Create a copy of the passed extension arguments
     *
     * @param original the extension arguments to be copied
     * @return a copy in an immutable or not modifying form
     */
    @Nonnull
    public static ExtensionArguments copyOf(@Nonnull ExtensionArguments original) {
        ExtensionArguments extensionArguments = new ExtensionArguments();

        // Each value is copied through its own ExtArg, so mutable values are separated while
        // immutable ones are shared; a stored null reaches copyValue as null.
        for (ExtArg<Object> extArg: original.dataMap.keySet()) {
            Object originalValue = original.dataMap.get(extArg);
            Object copiedValue = extArg.copyValue(originalValue);
            extensionArguments.dataMap.put(extArg, copiedValue);
        }

        return extensionArguments;
    }

    /**
     * Provide extension arguments for a sub operation, like e.g. sending Emails, derived from superior extension arguments.</br>
     * E.g. if you execute some actions and send the notification Email, these actions may have different extension arguments as the passed superior one.</br>
     * Sub operations usually consider less or modified arguments. This method makes this selection reusable.<br>
     *
     * @param original the superior extension arguments
     * @return the extension arguments related to a sub operation
     */
    public static ExtensionArguments generateForSubOperation(@Nonnull ExtensionArguments original) {
        ExtensionArguments newArgs = create();
        // Only the auto-mail setting carries over into sub operations; all other arguments are
        // dropped on purpose.
        if (original.containsExtArg(EXTARG_AUTO_MAIL)) {
            newArgs.put(EXTARG_AUTO_MAIL, original.get(EXTARG_AUTO_MAIL));
        }
        // add here further extArgs when necessary for sending mails
        return newArgs;
    }

    /**
     * Create empty dict. Please use method create().
     */
    private ExtensionArguments() {
    }

    /**
     * @return ExtensionArgs as set
     */
    public Set<ExtArg<Object>> getIncludedExtArgs() {
        // Returns a snapshot, so the caller may change the set without touching this instance.
        return new HashSet<>(dataMap.keySet());
    }

    /**
     *
     * @param key the extension argument to look for
     * @return true if dictionary contains the key
     */
    public boolean containsExtArg(ExtArg<?> key) {
        return dataMap.containsKey(key);
    }

    @SuppressWarnings({"unchecked"})
    public <VALUE> VALUE get(ExtArg<VALUE> key) {
        // The unchecked cast holds because put only accepts a value of the key's type; a missing
        // key returns null, as does a key stored with null.
        return (VALUE) dataMap.get(key);
    }

    @SuppressWarnings({"unchecked"})
    public <VALUE> void put(ExtArg<VALUE> key, VALUE value) {
        // A second put with the same ExtArg replaces the earlier value.
        dataMap.put((ExtArg<Object>) key, value);
    }

    @SuppressWarnings({"unchecked"})
    public <VALUE> VALUE remove(ExtArg<VALUE> key) {
        // Returns the removed value, or null if the argument was absent.
        return (VALUE) dataMap.remove(key);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (dataMap == null ? 0 : dataMap.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExtensionArguments other = (ExtensionArguments) obj;
        if (dataMap == null) {
            if (other.dataMap != null) {
                return false;
            }
        } else if (!dataMap.equals(other.dataMap)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtensionArgs:[");
        // Entries are written with no separator, in HashMap order, so the output order is not
        // stable.
        dataMap.entrySet().forEach(e -> sb.append(e.getKey().getKey()).append("=").append(e.getValue()));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Data for a escalation of a ticket. The Data is used for all resource actions.
     */
	@JsonData
    public static class ResourceActionExtensionData {

        private GUID targetResID;
        private List<Integer> slaveTicketIDs;
        private boolean changeTicketStatus;

        @SuppressWarnings("unused")
        private ResourceActionExtensionData() {
            // json constructor
        }

        /**
         * Private so that instances come only from the named factories, or from the no-arg
         * constructor for JSON.
         */
        private ResourceActionExtensionData(GUID targetResID, @Nullable List<Integer> slaveTicketIDs, boolean changeTicketStatus) {
            if(targetResID == null){
                // A target resource is required; a null GUID fails at once with a localized
                // message.
                throw new IllegalArgumentException(Tickets.MSG.getMsg("error.noResourceSpecified"));
            }
            this.targetResID = targetResID;
            // Null and empty lists both become an empty list, so the getter never returns null for
            // instances built here.
            if (slaveTicketIDs != null && !slaveTicketIDs.isEmpty()) {
                this.slaveTicketIDs = new ArrayList<>(slaveTicketIDs);
            } else {
                this.slaveTicketIDs = Collections.emptyList();
            }
            this.changeTicketStatus = changeTicketStatus;
        }

        /**
         * Create the data for the filter 'authorize ticket' for the resource with the GUID targetResID.
         * @param targetResID the target resource
         *
         * @return the data for the authorisation of an ticket
         */
        public static ResourceActionExtensionData forAuthorizationOfTicket(GUID targetResID) {
            return new ResourceActionExtensionData(targetResID, null, true);
        }

        /**
         * Create the data for the filter 'escalate this ticket' for the resource with the GUID targetResID.
         * For all active tickets
         *
         * @param targetResID      whom to escalate
         * @param changeTicketStatus set the status if it is not in the group of active status
         *
         * @return the data for the escalation an ticket
         */
        public static ResourceActionExtensionData forEscalationOfActiveTicket(GUID targetResID, boolean changeTicketStatus) {
            return new ResourceActionExtensionData(targetResID, null, changeTicketStatus);
        }


        /**
         * Create the data for the filter 'escalate this ticket' for the resource with the GUID targetResID.
         * ticket active or inactive
         *
         * @param targetResID      whom to escalate
         * @param slaveTicketIDs not null - if null - only the actual ticket is handled
         *
         * @return the data for the escalation an ticket
         */
        public static ResourceActionExtensionData forEscalationOfActivAndInactivTicketsWithoutChangingStatus(GUID targetResID, @Nullable List<Integer> slaveTicketIDs) {
            return new ResourceActionExtensionData(targetResID, slaveTicketIDs, false);
        }


        /**
         * @return the target resID for the escalation
         */
        public GUID getTargetResID() {
            return targetResID;
        }

        /**
         * @return exisitng not null - all bundled ticket ids of this target res and all choices active or inactive
         */
        public List<Integer> getSlaveTicketIDs() {
            // Wraps the list on every call so callers cannot modify the internal copy.
            return Collections.unmodifiableList(slaveTicketIDs);
        }


        /**
         * @return true if the status of the ticket should be changed
         */
        public boolean shouldChangeTicketStatus() {
            return changeTicketStatus;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result + (changeTicketStatus ? 1231 : 1237);
            result = prime * result + (slaveTicketIDs == null ? 0 : slaveTicketIDs.hashCode());
            result = prime * result + (targetResID == null ? 0 : targetResID.hashCode());
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ResourceActionExtensionData other = (ResourceActionExtensionData) obj;
            if (changeTicketStatus != other.changeTicketStatus) {
                return false;
            }
            if (slaveTicketIDs == null) {
                if (other.slaveTicketIDs != null) {
                    return false;
                }
            } else if (!slaveTicketIDs.equals(other.slaveTicketIDs)) {
                return false;
            }
            if (targetResID == null) {
                if (other.targetResID != null) {
                    return false;
                }
            } else if (!targetResID.equals(other.targetResID)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Data for a change of text of reastep.
     */
    @JsonData
    public static class EditReastepTextActionExtensionData {

        private int changedReaStepID;
        /**
         * the new content of the reastep; ReaStepTextVO.empty() clears the text
         */
        private ReaStepTextVO changeReaStepContent;

        @SuppressWarnings("unused")
        private EditReastepTextActionExtensionData() {
            // json constructor
        }

        private EditReastepTextActionExtensionData(int changedReaStepID, ReaStepTextVO changeReaStepContent) {
            // Null is refused so "clear the text" is always stated explicitly through
            // ReaStepTextVO.empty().
            if (changeReaStepContent == null) {
                throw new IllegalArgumentException("ChangedReaStepContent cannot be null, use ReaStepTextVO.empty() if you want to clear the text!");
            }
            this.changedReaStepID = changedReaStepID;
            this.changeReaStepContent = changeReaStepContent;
        }


        public static EditReastepTextActionExtensionData create(int changedReaStepID, ReaStepTextVO changeReaStepContent) {
            return new EditReastepTextActionExtensionData(changedReaStepID, changeReaStepContent);
        }

        /**
         * @return the id of the reastep which shall be modified
         */
        public int getChangedReaStepID() {
            return changedReaStepID;
        }

        /**
         * @return the modified text of the reastep
         */
        public ReaStepTextVO getChangeReaStepContent() {
            return changeReaStepContent;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (changeReaStepContent == null ? 0 : changeReaStepContent.hashCode());
            result = prime * result + changedReaStepID;
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EditReastepTextActionExtensionData other = (EditReastepTextActionExtensionData) obj;
            if (changeReaStepContent == null) {
                if (other.changeReaStepContent != null) {
                    return false;
                }
            } else if (!changeReaStepContent.equals(other.changeReaStepContent)) {
                return false;
            }
            if (changedReaStepID != other.changedReaStepID) {
                return false;
            }
            return true;
        }

    }

    /**
     * The possible actions after the move the answer from email to a ticket.
     */
    public enum AdditionalEmailAction {
        /** move and save */
        SEND_ONLY,
        /** move, save and close the ticket */
        SEND_AND_CLOSE,
        /** move, save and close the ticket after x days */
        SEND_AND_CLOSE_AFTER_X_DAYS
    }


    /**
     * The default implementation of {@link ExtArg} for everything where these methods are good for.
     */
    public static class JsonizableAndImmutableExtArg<VALUE> implements ExtArg<VALUE> {

        private final String key;
        private final Class<VALUE> valueType;

        /**
         * Simple immutable implementation with distinct Json logic.
         *
         * @param key the unique key for the data
         * @param valueType the type of the wrapped content
         */
        public JsonizableAndImmutableExtArg(@Nonnull String key, @Nonnull Class<VALUE> valueType) {
            this.key = key;
            this.valueType = valueType;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Class<VALUE> getValueType() {
            return valueType;
        }

        /**
         * Uses a new Json instance for the serialization.
         */
        @Override
        public String toJson(VALUE value) {
            return new Json().toJson(value);
        }

        /**
         * Uses a new Json instance for the deserialization into the value type.
         */
        @Override
        public VALUE fromJson(String jsonData) {
            // The JSON is read into getValueType(), so it must match the class given to the
            // constructor.
            return new Json().fromJson(jsonData, getValueType());
        }

        /**
         * Content of this argument is immutable, so the value itself will be again returned back
         *
         * @return value.
         */
        @Override
        public VALUE copyValue(VALUE value) {
            // No copy is made; this is only correct for immutable value types such as Boolean,
            // Long or enums.
            return value;
        }

    }

    /**
     * Defines when the assigned resource is informed about a task.
     *
     */
    public enum DispatchNow {
        /**
         * the assigned resource is NOT informed when the task is written into the message system
         */
        NOT,
        /**
         * the assigned resource is immediately informed when the task is written into the message system
         */
        ALWAYS,
        /**
         * the assigned resource is only informed when it is allowed to execute an action just in the moment
         */
        IF_RESOURCE_AVAILABLE;
        /**
         * Tries to evaluate that value as a boolean flag as before the implementation of this enum.
         * TRUE is treated as 'ALWAYS' as before, everything else maps to 'NOT' as before.
         * @param flag the flag
         * @return the Enum that is as close as possible to the old behavior
         */
        public static DispatchNow ofBooleanFlag(Boolean flag) {
            // A null flag is treated as false, so a missing flag means NOT.
            if (flag == null || !flag) {
                return NOT;
            }
            return ALWAYS;
        }
    }

}
