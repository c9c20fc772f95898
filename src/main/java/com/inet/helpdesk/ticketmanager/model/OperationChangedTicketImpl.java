/*
 * Gathers the pending changes for one ticket within an operation model: new field and attribute
 * values, reaSteps to add, changes to existing reaSteps and after-write actions. A ticket built
 * from an old TicketVO is existing, otherwise new, and getFieldValue and getAttributeValue return
 * a pending value before the old one. For existing tickets, createFieldChangeReaStepsIfNeeded
 * turns changed fields into reaSteps and remembers one per field. The FieldsImpl data map drops
 * that step again when the field's value changes later, so the next call rebuilds it from the
 * final value. New ticket and reaStep IDs come from the parent model's ID generator.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OperationChangedTicketImpl implements OperationChangedTicket
{

  /**
   * FieldsImpl routes every write through beforePut, which throws away a field-change reaStep that
   * the new value has made stale.
   */
  private final MutableTicketData                                 newTicketData       = new FieldsImpl();

  private final MutableTicketAttributes                           newTicketAttributes = new MutableTicketAttributes();

  private List<OperationNewReaStep>                               addedReaSteps       = new ArrayList<>();

  private List<OperationChangedReaStep>                           changedReaSteps     = new ArrayList<>();

  /**
   * Set in the constructor and returned as is by getAfterWriteOperations, so callers add actions
   * to this list itself.
   */
  private List<OperationAfterWriteAction>                         afterWriteOperations;

  /**
   * this is just there to ensure recplicated writes of the same field don't create multiple
   * FieldChangeReaSteps
   */
  private Map<TicketField<?>, OperationNewReaStep>                fieldChangeReaSteps = new HashMap<>();

  /**
   * Null for a new ticket; isNew, getOldTicket and the fallbacks in getFieldValue and
   * getAttributeValue all depend on this.
   */
  private TicketVO                                                oldTicket;

  private final int                                               ticketId;

  @Nonnull
  private OperationModelImpl                                      parentModel;

  /**
   * Private, so instances come only from the two factories, which also set parentModel.
   */
  private OperationChangedTicketImpl(int ticketId)
  {
    this.ticketId = ticketId;
    this.afterWriteOperations = new ArrayList<>();
  }

  public static OperationChangedTicket createForTicket(TicketVO oldTicket, OperationModelImpl model)
  {
    // A null here would make the result look like a new ticket, so it is rejected up front.
    if (oldTicket == null)
    {
      throw new IllegalArgumentException("ticket cannot be null!");
    }
    OperationChangedTicketImpl ticket = new OperationChangedTicketImpl(oldTicket.getID());
    ticket.oldTicket = oldTicket;
    ticket.parentModel = model;
    return ticket;
  }

  public static OperationChangedTicket createForNewTicket(MutableTicketData ticketData,
                                                          MutableTicketAttributes attributes,
                                                          OperationModelImpl model)
  {
    // A new ticket gets a freshly generated ID at once, and oldTicket stays null, so isNew is
    // true. putAll goes through FieldsImpl and runs beforePut on each field; no field-change steps
    // exist yet, so nothing is removed here.
    OperationChangedTicketImpl ticket = new OperationChangedTicketImpl(model.getIdGenerator().generateNewTicketID());
    ticket.newTicketData.putAll(ticketData);
    ticket.newTicketAttributes.putAll(attributes);
    ticket.parentModel = model;
    return ticket;
  }

  @Override
  public MutableTicketData getNewTicketData()
  {
    return newTicketData;
  }

  @Override
  public MutableTicketAttributes getNewTicketAttributes()
  {
    return newTicketAttributes;
  }

  @Override
  public List<OperationNewReaStep> getAddedReaSteps()
  {
    // Read-only view; use addReaStep and remove to change the list.
    return Collections.unmodifiableList(addedReaSteps);
  }

  @Override
  public OperationNewReaStep addReaStep(int actionId,
                                        @Nonnull MutableReaStepData fields,
                                        @Nullable MutableReaStepText text)
  {
    MutableReaStepAttributes attributes = new MutableReaStepAttributes();
    // This overload only wraps the action ID in a new attribute map and delegates, so all the
    // defaults below still apply.
    attributes.put(ReaStepVO.ATTRIBUTE_ACTION_ID, actionId);

    return addReaStep(attributes, fields, text);

  }

  @SuppressWarnings("boxing")
  @Override
  public OperationNewReaStep addReaStep(@Nonnull MutableReaStepAttributes attributes,
                                        @Nonnull MutableReaStepData fields,
                                        @Nullable MutableReaStepText text)
  {
    // The action ID is required because both bundle visibility and the choice of bunId depend on
    // it.
    Integer actionid = attributes.get(ReaStepVO.ATTRIBUTE_ACTION_ID);
    if (actionid == null)
    {
      throw new IllegalArgumentException("ActionId must be specified in attributes!");
    }

    // Fills bunId and orgBunId (and, for existing tickets, the bundle-visible flag) unless the
    // caller gave both. It throws if only one was given. The attributes map passed in is changed
    // in place.
    setBunIdAndBundleVisibleAttributeForNewReaStep(this, actionid, attributes);
    if (!attributes.containsAttribute(ReaStepVO.ATTRIBUTE_USER_ID))
    {
      // The author defaults to the current user, and the privileged account is stored as null.
      // This throws IllegalStateException when nobody is logged in.
      attributes.put(ReaStepVO.ATTRIBUTE_USER_ID, replaceWithNullIfPrivileged(getCurrentUserAccountOrThrowISE().getID()));
    }
    if (!fields.containsField(ReaStepVO.FIELD_PROCESSING_TIME))
    {
      // A missing processing time defaults to zero effort.
      fields.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort(0));
    }
    // The step keeps the given maps themselves, not copies, and steps are appended in call order.
    OperationNewReaStep step = new OperationNewReaStepImpl(parentModel.getIdGenerator()
                                                                       .generateNewReaStepID(),
                                                           attributes,
                                                           fields,
                                                           text);

    this.addedReaSteps.add(step);
    return step;
  }

  private GUID replaceWithNullIfPrivileged(GUID accountID)
  {
    // The privileged account maps to null, so steps it writes carry no user ID.
    if (UserManager.PRIVILEGED_ACCOUNT_ID.equals(accountID))
    {
      return null;
    }
    return accountID;
  }

  /**
   * @return the current logged in user account.
   * @throws IllegalStateException if no user account is logged in.
   */
  public static UserAccount getCurrentUserAccountOrThrowISE() throws IllegalStateException
  {
    // Static, so it can be used without a ticket instance.
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if (account == null)
    {
      throw new IllegalStateException("No user is logged in.");
    }
    return account;
  }

  private void setBunIdAndBundleVisibleAttributeForNewReaStep(OperationChangedTicket ticket,
                                                              int actionId,
                                                              MutableReaStepAttributes attributes)
  {
    // Neither ID was given, so both are derived from the ticket.
    if (!attributes.containsAttribute(ReaStepVO.ATTRIBUTE_ORG_BUN_ID)
        && !attributes.containsAttribute(ReaStepVO.ATTRIBUTE_BUN_ID))
    {
      if (ticket.isNew())
      {
        // A new ticket uses its own generated ID for both values and sets no bundle-visible flag.
        attributes.put(ReaStepVO.ATTRIBUTE_BUN_ID, ticket.getTicketId());
        attributes.put(ReaStepVO.ATTRIBUTE_ORG_BUN_ID, ticket.getTicketId());
      }
      else if (!ticket.isNew())
      {
        // The step is visible to bundle end users only when the old ticket is the bundle master
        // and the action allows it.
        attributes.put(ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE,
                       ticket.getOldTicket().get().isMasterInBundle()
                                                                      && Actions.isVisibleForBundleEnduser(actionId));
        // For actions that move steps from a bundle slave to the master, bunId is the old ticket's
        // bundle ID; otherwise it is the ticket's own ID. orgBunId always keeps the ticket's own
        // ID. For example, slave 42 in bundle 7 with such an action gets bunId 7 and orgBunId 42.
        attributes.put(ReaStepVO.ATTRIBUTE_BUN_ID,
                       Actions.isMoveReaStepWithActionFromBundleSlaveToMaster(actionId) ? ticket.getOldTicket().get().getBundleID()
                                                                                        : ticket.getOldTicket()
                                                                                                .get()
                                                                                                .getID());
        attributes.put(ReaStepVO.ATTRIBUTE_ORG_BUN_ID, ticket.getOldTicket().get().getID());
      }
    }
    else if (attributes.containsAttribute(ReaStepVO.ATTRIBUTE_ORG_BUN_ID)
             && attributes.containsAttribute(ReaStepVO.ATTRIBUTE_BUN_ID))
    {// use attributes as they are
    }
    else
    {
      // Giving exactly one of the two IDs is rejected.
      throw new IllegalArgumentException("BunId and OrgBunID must be specified together, or none of both to use the default");
    }
  }

  @Override
  public List<OperationChangedReaStep> getChangedReaSteps()
  {
    return Collections.unmodifiableList(changedReaSteps);
  }

  public OperationChangedReaStep changeReaStep(int reaStepId, int bunId)
  {
    // Records a change of bunId only, so the step's text stays null. Each call appends a new
    // entry, even for the same reaStep.
    OperationChangedReaStep step = new OperationChangedReaStepImpl(reaStepId, bunId);
    this.changedReaSteps.add(step);
    return step;
  }

  @Override
  public OperationChangedReaStep changeReaStep(int reaStepId, MutableReaStepText text)
  {
    // Each call appends a new entry; several changes to the same reaStep are not merged.
    OperationChangedReaStep step = new OperationChangedReaStepImpl(reaStepId, text);
    this.changedReaSteps.add(step);
    return step;
  }

  @Override
  public List<OperationAfterWriteAction> getAfterWriteOperations()
  {
    return afterWriteOperations;
  }

  @Override
  public Optional<TicketVO> getOldTicket()
  {
    return Optional.ofNullable(oldTicket);
  }

  @Override
  public boolean isNew()
  {
    return oldTicket == null;
  }

  @Override
  public <X> X getFieldValue(TicketField<X> field)
  {
    // The pending value wins even when it is null, because the check is on the key, not on the
    // value.
    if (newTicketData.containsKey(field))
    {
      return newTicketData.get(field);
    }

    if (!isNew())
    {
      return oldTicket.getValue(field);
    }

    // A new ticket with no pending value has no old value to fall back on.
    return null;
  }

  @Override
  public <X> X getAttributeValue(TicketAttribute<X> field)
  {
    // Same order as getFieldValue: the pending attribute first, then the old ticket, else null.
    if (newTicketAttributes.containsAttribute(field))
    {
      return newTicketAttributes.get(field);
    }

    if (!isNew())
    {
      return oldTicket.getAttribute(field);
    }

    return null;
  }

  @Override
  public TicketOperationModel getParentModel()
  {
    return parentModel;
  }

  @Override
  public int getTicketId()
  {
    return ticketId;
  }

  @Override
  public void remove(OperationNewReaStep reaStep)
  {
    // Removes that instance from the added list; a step not in the list is ignored.
    addedReaSteps.remove(reaStep);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (isNew())
    {
      sb.append("New Ticket");
      if (ticketId != -1)
      {
        sb.append(" ID=" + ticketId);
      }
    }
    else
    {
      sb.append("Existing ticket " + ticketId);
    }
    sb.append("\n");
    sb.append("new Attributes: ").append(newTicketAttributes.toString());
    sb.append("\n");
    sb.append("new Fields: ").append(newTicketData.toString());
    sb.append("\n");
    sb.append("new ReaSteps: ").append(addedReaSteps.toString());
    sb.append("\n");
    sb.append("modified ReaSteps: ").append(changedReaSteps.toString());
    sb.append("\n");
    // Only the number of after-write actions is shown.
    sb.append("AfterWrite-Operations: ").append(afterWriteOperations.size());

    return sb.toString();
  }

  @Override
  public void createFieldChangeReaStepsIfNeeded()
  {
    // New tickets get no field-change steps, because there are no old values to compare.
    if (isNew())
    {
      return;
    }

    TicketVO old = getOldTicket().get();
    Set<TicketField<Object>> fieldsWeMayNeedReaStepFor = getNewTicketData().getIncludedFields();
    // remove those for which we already have generated Step.
    fieldsWeMayNeedReaStepFor.removeAll(fieldChangeReaSteps.keySet());

    if (fieldsWeMayNeedReaStepFor.isEmpty())
    {
      return;
    }

    List<TicketField<Object>> listSort = new ArrayList<>(fieldsWeMayNeedReaStepFor);
    // Fields are handled in ascending sort priority; for example, priorities 5, 1 and 3 are
    // handled as 1, 3, 5.
    Collections.sort(listSort, (o1, o2) -> Integer.compare(o1.getSortPrio(), o2.getSortPrio()));

    for (TicketField<?> field : listSort)
    {
      createFieldChangeReaStepIfNeeded(field);
    }
  }

  @SuppressWarnings({
                     "unchecked",
                     "rawtypes"
  })
  private <VALUE> void createFieldChangeReaStepIfNeeded(TicketField<VALUE> field)
  {
    // The old value is read from the old ticket's field or attribute storage. Equal values,
    // compared null-safely with Objects.equals, produce no step.
    VALUE old = getOldTicket().get().getFieldOrAttributeValue(field);
    VALUE newVal = getNewTicketData().get(field);
    if (!Objects.equals(old, newVal))
    {
      // The field builds the step with this ticket as context. A null result is not remembered, so
      // the field is checked again on the next call.
      OperationNewReaStep step = field.createStringFieldChangeReaStep(old, newVal, this);
      if (step != null)
      {
        fieldChangeReaSteps.put(field, step);
      }
    }
  }

  /**
   * An inner class, so its checks can reach the enclosing ticket's fieldChangeReaSteps and
   * addedReaSteps.
   */
  private class FieldsImpl extends MutableTicketData
  {

    @Override
    public <VALUE> void put(TicketField<VALUE> attribute, VALUE value)
    {
      beforePut(attribute, value);
      super.put(attribute, value);
    }

    @Override
    public void putAll(MutableTicketData fields)
    {
      // Each incoming field is compared with its current value before the bulk copy, so changed
      // fields lose their stale step just as with put.
      fields.getIncludedFields().forEach(ta -> beforePut(ta, fields.get(ta)));
      super.putAll(fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <VALUE> void putValidOrDefaultValue(TicketField<VALUE> field, VALUE value)
    {
      // The value is replaced by the field's valid or default value first, so beforePut compares
      // the validated value rather than the raw one.
      value = (VALUE)field.getValidOrDefaultValue(value, null);
      beforePut(field, value);
      super.putValidOrDefaultValue(field, value);
    }

    private <VALUE> void beforePut(TicketField<VALUE> field, VALUE value)
    {
      // Writing the same value again keeps the existing step; only a real change discards it. For
      // example, status A to B created a step: writing B again keeps it, while writing C drops it,
      // so the next createFieldChangeReaStepsIfNeeded compares old A with C.
      if (!Objects.equals(value, this.get(field)))
      {
        OperationNewReaStep reaStep = fieldChangeReaSteps.get(field);
        if (reaStep != null)
        {
          // there is one, and we are going to change the value again
          fieldChangeReaSteps.remove(field);
          // The step is also taken out of the added list, so it no longer shows in
          // getAddedReaSteps.
          addedReaSteps.remove(reaStep);
        }
      }
    }

  }
}
