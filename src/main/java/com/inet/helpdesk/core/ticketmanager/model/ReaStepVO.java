/*
 * Holds one reastep as a value object: an integer id plus the results of calling copy() on the
 * attribute container and the data container passed in. The static descriptor instances serve as
 * keys into those containers. getAttribute and getValue look a key up and return the descriptor's
 * copyValue of what they find, or null when nothing is stored. The typed getters such as getBunID
 * or getDescription are thin wrappers over those two lookups. Two static methods list the
 * descriptors to be registered. Equality compares the id and both containers, while hashCode uses
 * only the id.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeActionId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBundleVisible;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHasText;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHourlyRate;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeLumpSum;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeOrgBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeResId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeUserId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDisplayName;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailAn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailBCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailIn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldProcessingTime;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Object represents a reastep without the need of a database connection.<br>
 * This Object is immutable
 */
public class ReaStepVO {

    /**
     * Each static descriptor below is one shared instance used as the lookup key. The typed
     * getters pass these same instances to getAttribute or getValue.
     */
    public static final ReaStepAttributeActionId ATTRIBUTE_ACTION_ID = new ReaStepAttributeActionId();

    public static final ReaStepAttributeBunId ATTRIBUTE_BUN_ID = new ReaStepAttributeBunId();

    public static final ReaStepAttributeHourlyRate ATTRIBUTE_HOURLY_RATE = new ReaStepAttributeHourlyRate();

    public static final ReaStepAttributeLumpSum ATTRIBUTE_LUMP_SUM = new ReaStepAttributeLumpSum();

    public static final ReaStepAttributeOrgBunId ATTRIBUTE_ORG_BUN_ID = new ReaStepAttributeOrgBunId();

    public static final ReaStepAttributeResId ATTRIBUTE_RES_ID = new ReaStepAttributeResId();

    public static final ReaStepAttributeUserId ATTRIBUTE_USER_ID = new ReaStepAttributeUserId();

    // not part of the attributes returned by getAttributesForRegistration()
    public static final ReaStepAttributeBundleVisible ATTRIBUTE_BUNDLE_VISIBLE = new ReaStepAttributeBundleVisible();

    /**
     * Unlike the bundle-visible attribute above, this one is included in
     * getAttributesForRegistration.
     */
    public static final ReaStepAttributeHasText ATTRIBUTE_HAS_TEXT = new ReaStepAttributeHasText();

    /**
     * The FIELD_ descriptors are looked up in reaStepData through getValue, not in the attribute
     * container.
     */
    public static final ReaStepFieldDescription FIELD_DESC = new ReaStepFieldDescription();

    public static final ReaStepFieldEmailAn FIELD_EMAIL_AN = new ReaStepFieldEmailAn();

    public static final ReaStepFieldEmailBCC FIELD_EMAIL_BCC = new ReaStepFieldEmailBCC();

    public static final ReaStepFieldEmailCC FIELD_EMAIL_CC = new ReaStepFieldEmailCC();

    public static final ReaStepFieldEmailIn FIELD_EMAIL_IN = new ReaStepFieldEmailIn();

    public static final ReaStepFieldProcessingTime FIELD_PROCESSING_TIME = new ReaStepFieldProcessingTime();

    public static final ReaStepFieldChangedReaStep FIELD_CHANGED_REASTEP = new ReaStepFieldChangedReaStep();

    public static final ReaStepFieldDisplayName FIELD_USER_DISPLAY_NAME = new ReaStepFieldDisplayName();

    private final int id;

    /**
     * Holds the copy made in the constructor and is read only through getValue and
     * getIncludedFields.
     */
    private final MutableReaStepData reaStepData;

    /**
     * Holds the copy made in the constructor and is read only through getAttribute and
     * getIncludedAttributes.
     */
    private final MutableReaStepAttributes attributes;

    /**
     * Returns the built-in reastep attributes that are to be registered.
     */
    @Nonnull
    public static List<ReaStepAttribute<?>> getAttributesForRegistration() {
        // A new list is built on every call, so a caller that changes it does not affect later
        // calls. It holds eight entries in a fixed order, ending with has-text.
        var attributes = new ArrayList<ReaStepAttribute<?>>();
        attributes.add(ATTRIBUTE_ACTION_ID);
        attributes.add(ATTRIBUTE_BUN_ID);
        attributes.add(ATTRIBUTE_HOURLY_RATE);
        attributes.add(ATTRIBUTE_LUMP_SUM);
        attributes.add(ATTRIBUTE_ORG_BUN_ID);
        attributes.add(ATTRIBUTE_RES_ID);
        attributes.add(ATTRIBUTE_USER_ID);
        attributes.add(ATTRIBUTE_HAS_TEXT);
        return attributes;
    }

    /**
     * Returns the built-in reastep fields that are to be registered.
     */
    @Nonnull
    public static List<ReaStepField<?>> getFieldsForRegistration() {
        // A new list is built on every call, with eight entries. The changed-reastep field comes
        // after the display name here, although it is declared before it above.
        var fields = new ArrayList<ReaStepField<?>>();
        fields.add(FIELD_DESC);
        fields.add(FIELD_EMAIL_AN);
        fields.add(FIELD_EMAIL_BCC);
        fields.add(FIELD_EMAIL_CC);
        fields.add(FIELD_EMAIL_IN);
        fields.add(FIELD_PROCESSING_TIME);
        fields.add(FIELD_USER_DISPLAY_NAME);
        fields.add(FIELD_CHANGED_REASTEP);
        return fields;
    }

    /**
     * Subclasses call this constructor; other callers use create.
     */
    protected ReaStepVO(int reaStepID, @Nonnull MutableReaStepAttributes attributes,
            @Nonnull MutableReaStepData reaStepData) {
        this.id = reaStepID;
        // Both containers are copied through copy() before they are stored. A null argument
        // therefore fails here with a NullPointerException.
        this.attributes = attributes.copy();
        this.reaStepData = reaStepData.copy();
    }

    /**
     * Public factory that only delegates to the protected constructor.
     */
    public static ReaStepVO create(int reaStepID, @Nonnull MutableReaStepAttributes attributes,
            @Nonnull MutableReaStepData reaStepData) {
        return new ReaStepVO(reaStepID, attributes, reaStepData);
    }

    /**
     * Constructs the value for this attribute
     *
     * @return A copy of this attribute-value
     */

    @SuppressWarnings("unchecked")
    public <VALUE> VALUE getAttribute(ReaStepAttribute<VALUE> attribute) {
        // The null check comes before copyValue, so an attribute that is not stored returns null
        // and copyValue is never called with null.
        VALUE value = attributes.get(attribute);
        return value == null ? null : (VALUE) attribute.copyValue(value);
    }

    @SuppressWarnings("unchecked")
    public Set<ReaStepAttribute<Object>> getIncludedAttributes() {
        // Returns the container's set as given; no copy is made at this level.
        return attributes.getIncludedAttributes();
    }

    /**
     * Constructs the value for this field
     *
     * @param field the field to query
     * @return A copy of this fields-value
     */
    @SuppressWarnings("unchecked")
    public <VALUE> VALUE getValue(ReaStepField<VALUE> field) {
        // Same pattern as getAttribute: a missing field gives null, and any stored value goes
        // through the field's copyValue.
        VALUE value = reaStepData.get(field);
        return (VALUE) (value == null ? null : field.copyValue(value));
    }

    @SuppressWarnings("unchecked")
    public Set<ReaStepField<Object>> getIncludedFields() {
        // Returns the data container's set as given, without a copy here.
        return reaStepData.getIncludedFields();
    }

    public int getID() {
        return this.id;
    }

    public int getOrgBunID() {
        // The result is unboxed to int, so the attribute must be set. A null value ends in a
        // NullPointerException. The same holds for getBunID, getActionID, getHourlyRate,
        // getLumpSum and hasText.
        return getAttribute(ATTRIBUTE_ORG_BUN_ID);
    }

    public int getBunID() {
        return getAttribute(ATTRIBUTE_BUN_ID);
    }

    public long getStartDate() {
        // The processing-time field must be present, otherwise calling getStart on null throws.
        // getEndDate has the same requirement.
        ProcessingTimeSpan processingTimeSpan = getValue(FIELD_PROCESSING_TIME);
        return processingTimeSpan.getStart();
    }

    public long getEndDate() {
        ProcessingTimeSpan processingTimeSpan = getValue(FIELD_PROCESSING_TIME);
        return processingTimeSpan.getEnd();
    }

    @Nullable
    public GUID getUserID() {
        return getAttribute(ATTRIBUTE_USER_ID);
    }

    public int getActionID() {
        return getAttribute(ATTRIBUTE_ACTION_ID);
    }

    @Nonnull
    public String getDescription() {
        return getValue(FIELD_DESC);
    }

    public double getHourlyRate() {
        return getAttribute(ATTRIBUTE_HOURLY_RATE);
    }

    public double getLumpSum() {
        return getAttribute(ATTRIBUTE_LUMP_SUM);
    }

    @Nonnull
    public String getEmailBCCAdresses() {
        return getValue(FIELD_EMAIL_BCC);
    }

    @Nonnull
    public String getEmailCCAdresses() {
        return getValue(FIELD_EMAIL_CC);
    }

    @Nonnull
    public String getEmailReceiverAddresses() {
        return getValue(FIELD_EMAIL_AN);
    }

    @Nonnull
    public String getEmailSenderAddress() {
        return getValue(FIELD_EMAIL_IN);
    }

    public int getResID() {
        // Unlike the other numeric getters, a missing resource id is mapped to 0 instead of being
        // unboxed directly.
        Integer resID = getAttribute(ATTRIBUTE_RES_ID);
        return resID == null ? 0 : resID.intValue();
    }

    public boolean hasText() {
        return getAttribute(ATTRIBUTE_HAS_TEXT);
    }

    public String getDisplayName() {
        return getValue(FIELD_USER_DISPLAY_NAME);
    }

    @Override
    public int hashCode() {
        // Uses only the id. This is consistent with equals, because equal objects must already
        // share the same id.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReaStepVO other = (ReaStepVO) obj;
        // The cheap id comparison runs first. The attribute and data containers are then compared
        // with their own equals.
        if (id != other.id)
            return false;
        if (attributes == null) {
            if (other.attributes != null)
                return false;
        } else if (!attributes.equals(other.attributes))
            return false;
        if (reaStepData == null) {
            if (other.reaStepData != null)
                return false;
        } else if (!reaStepData.equals(other.reaStepData))
            return false;
        return true;
    }

    /**
     * @return the value of the bundle-visible attribute of this reastep
     */
    public boolean isBundleVisible() {
        // Calls booleanValue explicitly, so an unset bundle-visible attribute throws a
        // NullPointerException instead of returning false.
        return getAttribute(ATTRIBUTE_BUNDLE_VISIBLE).booleanValue();
    }

    @Override
    public String toString() {
        // Calls getActionID and getBunID, which unbox their values, so toString needs both
        // attributes to be set.
        return String.format("ReaStep %d, Action=%d, user=%s,bunId=%d", getID(), getActionID(), getUserID(), getBunID());
    }

}
