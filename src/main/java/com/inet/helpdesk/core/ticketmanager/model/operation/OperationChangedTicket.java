package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface OperationChangedTicket {

  /**
   * Removes the given new reaStep from this model.
   * @param createdReaStep the reaStep to remove
   */
  void remove(final OperationNewReaStep createdReaStep);

  int getTicketId();

  @Nonnull
  TicketOperationModel getParentModel();

  <X> X getAttributeValue(final TicketAttribute<X> key);

  <X> X getFieldValue(final TicketField<X> key);

  boolean isNew();

  /**
   * gets the TicketVO reflecting the state before changes in this model
   * @return the ticket or an empty Optional if the model does not reference an existing ticket
   */
  Optional<TicketVO> getOldTicket();

  List<OperationAfterWriteAction> getAfterWriteOperations();

  OperationChangedReaStep changeReaStep(final int reaStepId, final MutableReaStepText text);

  List<OperationChangedReaStep> getChangedReaSteps();

  OperationNewReaStep addReaStep(@Nonnull final MutableReaStepAttributes attributes, @Nonnull final MutableReaStepData data, @Nullable final MutableReaStepText text);

  /**
   * Adds a reaStep as a copy of another reaStep.
   * The createdBy attribute will still be copied from the old step, but created date will be new.
   * @param reaStepId the id of the reaStep to copy
   * @param data the data of the new reaStep
   * @param text the text of the new reaStep
   * @return the new reaStep
   */
  OperationNewReaStep addReaStep(final int reaStepId, @Nonnull final MutableReaStepData data, @Nullable final MutableReaStepText text);

  List<OperationNewReaStep> getAddedReaSteps();

  MutableTicketAttributes getNewTicketAttributes();

  MutableTicketData getNewTicketData();

  void createFieldChangeReaStepsIfNeeded();

  /**
   * Creates a TicketVO which reflects the ticket state at the moment it was created before processing of reaSteps.
   * For new tickets it creates a quasi instance containing exactly the fields and attributes specified by this model.
   * For existing tickets it creates a complete VO with updated values from this model.
   * @return the intermediate ticket
   */
  default TicketVO createIntermediateTicketVO() {
    // New tickets get a VO built only from this model's values, with no old state merged in.
    if (isNew()) {
      return TicketVOSingle.create(getTicketId(), getNewTicketAttributes(), getNewTicketData());
    } else {
      // Non-new models are expected to reference an existing ticket, so the Optional is read
      // without a presence check and throws if it is empty.
      TicketVO oldTicket = getOldTicket().get();
      // With no pending changes the old VO is returned as is, which avoids building a copy.
      if (getNewTicketAttributes().isEmpty() && getNewTicketData().isEmpty()) {
        return oldTicket;
      } else {
        MutableTicketData updatedFields = new MutableTicketData();
        // Old values are copied first so that the putAll below lets new values override them;
        // reversing the order would let stale values win.
        oldTicket.getIncludedFields().stream().forEach(field -> updatedFields.put(field, oldTicket.getValue(field)));
        updatedFields.putAll(getNewTicketData());
        MutableTicketAttributes updatedAttributes = new MutableTicketAttributes();
        // Attributes follow the same rule as fields: the old ones are copied, then the new ones
        // win on equal keys.
        oldTicket.getIncludedAttributes().stream().forEach(att -> updatedAttributes.put(att, oldTicket.getAttribute(att)));
        updatedAttributes.putAll(getNewTicketAttributes());
        return TicketVOSingle.create(getTicketId(), updatedAttributes, updatedFields);
      }
    }
  }

  /**
   * Creates a ReaStepTextVO containing a copy of the initial text if there is one, or null if there is not.
   * Because the new ReaStep is not yet a real part of the ticket, this is needed as a replacement for {@link ReaderWrapper#getInitialText}
   *
   * The initialReaId has to already be known on the model.
   *
   * @return The text object corresponding to the initialReaId or null if there is none.
   * @throws IllegalStateException if no initialReaId is set or there is no corresponding ReaStep in the changes
   */
  default ReaStepTextVO createIntermediateInitialReaStepTextVO() {
    // The initial step id comes from the model, so a step added in this operation is found before
    // it is written.
    Integer initialId = getAttributeValue(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID);
    if (initialId == null) { //the ticket must at least already have an initial reaStep with text, which we use to get the text
      throw new IllegalStateException("Cannot call this method before adding the initial reaStep with text!");
    }
    if (isNew()) {
      // For a new ticket the first added reaStep is taken as the initial one; an empty added list
      // throws IndexOutOfBoundsException here.
      OperationNewReaStep initStep = getAddedReaSteps().get(0);
      // Comparing the boxed id with an int unboxes it, so this is a numeric comparison, not a
      // reference check.
      if (initialId != initStep.getReaStepId()) {
        throw new IllegalStateException("initial reaId is wrong: " + initialId + " vs " + initStep.getReaStepId());
      }
      // A text that is null on the initial step fails here with a NullPointerException.
      return initStep.getText().toVO();
    } else {
      // A pending text change to the initial step takes precedence over the stored text.
      Optional<OperationChangedReaStep> changedInitStep = getChangedReaSteps().stream().filter(ocrs -> ocrs.getReaStepId() == initialId).findFirst();
      // A changed step without text does not count, so the stored text is used instead.
      if (changedInitStep.isPresent() && changedInitStep.get().getText() != null) {
        return changedInitStep.get().getText().toVO();
      } else {
        // Falls back to the persisted text read through the system reader.
        return TicketManager.getReaderForSystem().getReaStepText(initialId);
      }
    }
  }

}
