/*
 * Unbundles tickets from a master ticket while a ticket action runs. The factory creates an
 * extension only when the action arguments carry the unbundle data. The extension first sets a
 * processing time and a description on the master's new step and builds one shared step payload
 * for the released tickets. It then changes each released ticket in the same parent model and
 * recomputes the sum times. Cache clearing, reference removal and flag updates are queued as
 * after-write operations. The nested data class holds an immutable copy of the ticket IDs and a
 * flag for updating the last editor.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.ticketmanager.model.OperationChangedTicketImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * An extension to unbundle tickets.
 */
public class UnbundleTicketActionExtensionFactory implements TicketActionExtensionFactory {

    @Override
    public TicketActionExtension createIfApplicable(OperationChangedTicket ticket, int actionID,
            ExtensionArguments arguments, MutableReaStepData reaStepData) {
        // Only a value of the data type enables the extension; a missing or foreign value returns
        // null, so the action runs without unbundling.
        Object extData = arguments.get(EXTARG_UNBUNDLE_TICKETS);
        if (extData instanceof UnbundleTicketActionExtensionData)
            return new UnbundleTicketActionExtension((UnbundleTicketActionExtensionData)extData);
        return null;
    }

    private static class UnbundleTicketActionExtension implements TicketActionExtension {

        private final List<Integer> idsOfTicketsToUnbundle;

        private final boolean updateLastEditor;

        public UnbundleTicketActionExtension(UnbundleTicketActionExtensionData extData) {
            // The list is already an unmodifiable copy made by the data object, so it is shared
            // here without copying again.
            this.idsOfTicketsToUnbundle = extData.getIDsOfTicketsToUnbundle();
            this.updateLastEditor = extData.shouldUpdateLastEditor();
        }

        @Override
        public void extendTicketAction(ActionVO action, OperationChangedTicket masterTicket,
                OperationNewReaStep reaStep, TicketSubOperations operations) {
            // One timestamp serves as the processing time of the master's step and of every
            // released ticket's step, and as each released ticket's last-changed value, so they
            // all match.
            long lastModified = System.currentTimeMillis();

            ProcessingTime processingTime = ProcessingTime.of(lastModified);
            reaStep.getFields().put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
            // IDs are sorted ascending before joining, e.g. [12, 3, 7] becomes "3, 7, 12".
            String commaSeparatedTicketIDs = idsOfTicketsToUnbundle.stream()
                    .sorted()
                    .map(val -> val.toString())
                    .collect(Collectors.joining(", "));
            String desc = Tickets.MSG.getMsg(Tickets.serverLocale(), "action.unbundle.master",
                    new Object[]{commaSeparatedTicketIDs});
            // Long descriptions are cut to exactly 255 characters: the first 252 are kept and
            // "..." is appended, so a 300-character text ends at 255.
            if (desc.length() > 255) {
                String dots = "...";
                desc = desc.substring(0, 255 - dots.length()) + dots;
            }
            reaStep.getFields().put(ReaStepVO.FIELD_DESC, desc);
            // A single step payload object is passed to every released ticket's addReaStep call.
            MutableReaStepData ticketToUnbundleStepData = new MutableReaStepData();
            ticketToUnbundleStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
            // getOldTicket().get() requires that the master ticket already exists before this
            // action.
            ticketToUnbundleStepData.put(ReaStepVO.FIELD_DESC, Tickets.MSG.getMsg(Tickets.serverLocale(),
                    "action.unbundle.slave", new Object[]{masterTicket.getOldTicket().get().getID()}));

            unbundleTickets(masterTicket, lastModified, ticketToUnbundleStepData);
        }

        private void unbundleTickets(OperationChangedTicket masterTicket, long lastModified,
                MutableReaStepData ticketToUnbundleStepData) {
            // The cast to the internal implementation is needed for the cache and flag operations,
            // and the instance is captured by the after-write lambdas below.
            TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending()
                    .getTicketInnerOperations();
            for (int slaveId : idsOfTicketsToUnbundle) {
                // Each released ticket is changed through the master's parent model, so it is
                // written together with the master's change.
                OperationChangedTicket slaveTicket = masterTicket.getParentModel().changeExistingTicket(slaveId);
                // A null bundle ID detaches the ticket from the bundle.
                slaveTicket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_BUNDLE_ID, null);
                if (updateLastEditor) {
                    slaveTicket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_LAST_EDITOR_GUID,
                            TicketManipulatorInternal.getCurrentUserAccountOrThrowISE().getID());
                }
                slaveTicket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_LAST_CHANGED, lastModified);
                for (ReaStepVO step : TicketManager.extending()
                        .getTicketInnerOperations()
                        .getReaStepsForTicket(slaveId, BundleStepsFilter.WITH_BUNDLE_STEPS)) {
                    // The steps are read with bundle steps included, so steps stored under another
                    // bundle ID show up here; only those are moved to the released ticket.
                    if (step.getBunID() != slaveId) {
                        // reassign the step of the bun ticket
                        ((OperationChangedTicketImpl)slaveTicket).changeReaStep(step.getID(), slaveId);
                    }
                }

                // clear cache of given ticket
                masterTicket.getAfterWriteOperations()
                        .add((OperationAfterWriteAction)() -> ticketInnerOperationsImpl.clearCachedBundleTickets(slaveId));
                // The step reuses the shared payload (processing time and the description that
                // names the master's ID) with empty text.
                slaveTicket.addReaStep(-13,
                        ticketToUnbundleStepData, MutableReaStepText.empty());
                // An empty ignore list means the released ticket's sum counts every step returned
                // for it.
                updateTicketSumTime(slaveTicket, Collections.emptyList());
                slaveTicket.getAfterWriteOperations()
                        .add((OperationAfterWriteAction)() -> OldApiAdapter.removeReferenzOfBundle(slaveTicket.getTicketId()));
            }
            // clear cache of master ticket
            masterTicket.getAfterWriteOperations()
                    .add((OperationAfterWriteAction)() -> ticketInnerOperationsImpl.clearCachedBundleTickets(masterTicket.getTicketId()));

            // The master's sum skips steps whose original bundle ID is one of the released
            // tickets, so their time no longer counts toward the master.
            updateTicketSumTime(masterTicket, idsOfTicketsToUnbundle);
            // update the hasAttachment flag after unbundle
            masterTicket.getAfterWriteOperations()
                    .add((OperationAfterWriteAction)() -> ticketInnerOperationsImpl.updateAttachmentFlagForTicket(masterTicket.getTicketId()));

            // If the number of bundle members read for the master equals the number being
            // released, nothing stays bundled, so the master's bundle ID is also cleared. For
            // example, releasing 3 of 3 clears it, while releasing 2 of 3 keeps it.
            if (TicketManager.getReader()
                    .getTicketsInBundle(masterTicket.getOldTicket().get().getID(), false)
                    .size() == idsOfTicketsToUnbundle.size()) {
                masterTicket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_BUNDLE_ID, null);
                masterTicket.getAfterWriteOperations().add((OperationAfterWriteAction)() -> ticketInnerOperationsImpl
                        .onUnbundleClearBundleVisibleForTicket(masterTicket.getOldTicket().get().getID()));
            }

        }

        /**
         * Each step with a positive start and a positive end date adds its length in whole
         * minutes, truncated per step. For example, a step from 0 to 150000 ms adds 2. The total
         * is stored through intValue, which truncates longs beyond int range.
         */
        private void updateTicketSumTime(OperationChangedTicket ticketToUpdate, List<Integer> ticketsToIgnoreInCalculation) {
            AtomicLong summe = new AtomicLong();
            TicketManager.extending()
                    .getTicketInnerOperations()
                    .getReaStepsForTicket(ticketToUpdate.getTicketId(), BundleStepsFilter.WITH_BUNDLE_STEPS)
                    .forEach(ticketStep -> {
                        if (!ticketsToIgnoreInCalculation.contains(ticketStep.getOrgBunID())) {
                            if (ticketStep.getStartDate() > 0 && ticketStep.getEndDate() > 0)
                                summe.addAndGet((ticketStep.getEndDate() - ticketStep.getStartDate()) / 60000L);
                        }
                    });
            ticketToUpdate.getNewTicketAttributes().put(Tickets.ATTRIBUTE_SUM_TIME, summe.intValue());
        }

    }

    /**
     * Extension argument key for the unbundle data. JSON conversion is unsupported, and copyValue
     * delegates to the data object's copy.
     */
    public static final ExtensionArguments.ExtArg<UnbundleTicketActionExtensionData> EXTARG_UNBUNDLE_TICKETS = new ExtensionArguments.ExtArg<UnbundleTicketActionExtensionData>() {

        @Override
        public String getKey() {
            return "ticketactionextension.unbundle";
        }

        @Override
        public Class<UnbundleTicketActionExtensionData> getValueType() {
            return UnbundleTicketActionExtensionData.class;
        }

        @Override
        public String toJson(UnbundleTicketActionExtensionData value) {
            // Any attempt to serialize this argument fails with UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public UnbundleTicketActionExtensionData fromJson(String jsonData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UnbundleTicketActionExtensionData copyValue(UnbundleTicketActionExtensionData value) {
            return value.copy();
        }
    };

    /**
     * Immutable carrier for the ticket IDs to release and the last-editor flag.
     */
    public static class UnbundleTicketActionExtensionData {

        private final List<Integer> idsOfTicketsToUnbundle;

        private final boolean updateLastEditor;

        public UnbundleTicketActionExtensionData(List<Integer> idsOfTicketsToUnbundle, boolean updateLastEditor) {
            // The copy into a new ArrayList keeps the object independent of the caller's list and
            // keeps duplicates and order. A null list fails here with NullPointerException.
            this.idsOfTicketsToUnbundle = Collections.unmodifiableList(new ArrayList<>(idsOfTicketsToUnbundle));
            this.updateLastEditor = updateLastEditor;
        }

        public List<Integer> getIDsOfTicketsToUnbundle() {
            return idsOfTicketsToUnbundle;
        }

        public boolean shouldUpdateLastEditor() {
            return updateLastEditor;
        }

        public UnbundleTicketActionExtensionData copy() {
            // The copy builds yet another list copy from the current IDs.
            return new UnbundleTicketActionExtensionData(idsOfTicketsToUnbundle, updateLastEditor);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((idsOfTicketsToUnbundle == null) ? 0 : idsOfTicketsToUnbundle.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (updateLastEditor ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The exact class comparison means a subclass instance is never equal to a base
            // instance.
            if (getClass() != obj.getClass())
                return false;
            UnbundleTicketActionExtensionData other = (UnbundleTicketActionExtensionData)obj;
            if (idsOfTicketsToUnbundle == null) {
                if (other.idsOfTicketsToUnbundle != null)
                    return false;
            } else if (!idsOfTicketsToUnbundle.equals(other.idsOfTicketsToUnbundle))
                return false;
            if (updateLastEditor != other.updateLastEditor)
                return false;
            return true;
        }

    }

}
