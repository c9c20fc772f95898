/*
 * Gives an abstract, read-only view of a ticket. Subclasses supply the storage through the
 * abstract attribute and field accessors and getID. The final getters here read fixed Tickets
 * descriptors through those accessors and derive dispatch, workflow and bundle state from them.
 * getForKey resolves a string key against every TicketAttribute and TicketField registered with
 * ServerPluginManager. It builds that lookup map once, on first use, under double-checked locking,
 * then routes the key to getAttribute or getValue.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Object represents a ticket without the need of a database connection.
 */
public abstract class TicketVO {

    /**
     * The field is volatile so that a thread passing the unlocked null check sees a fully built
     * map. It stays null until the first getForKey call.
     */
    private static volatile Map<String, Field<Object>> registeredFieldsAndAttributesMap = null;

     public Object getForKey( String key )
             throws IllegalArgumentException {

         // The outer check avoids locking once the map exists. The inner check, under the class
         // lock, stops two threads from both building it.
         if(registeredFieldsAndAttributesMap==null )
         {
             synchronized (TicketVO.class)
             {
                 if(registeredFieldsAndAttributesMap==null )
                 {
                     Map<String, Field<Object>> map = new HashMap<>();

                     ServerPluginManager spm = ServerPluginManager.getInstance();

                     // Attributes are added first and fields second. Because put overwrites, a
                     // field whose key matches an attribute replaces that attribute, and within
                     // either group the later entry with a duplicate key wins.
                     spm.get( TicketAttribute.class )
                        .stream()
                        .forEach(att ->map.put(att.getKey(), att));

                     spm.get( TicketField.class )
                        .stream()
                        .forEach(field ->map.put(field.getKey(), field));

                     // publish the map only once it is completely filled
                     registeredFieldsAndAttributesMap = map;
                 }
             }
         }


         // The map is built only once, so descriptors registered with the plugin manager
         // afterwards cannot be found here.
         Field<Object> fieldOrAttribute = registeredFieldsAndAttributesMap.get( key );

         if( fieldOrAttribute == null )
             throw new IllegalArgumentException( "Unknown key: " + key );

         // Map entries come only from the two registries, so anything that is not a
         // TicketAttribute is a TicketField.
         if(fieldOrAttribute instanceof TicketAttribute)
             return getAttribute((TicketAttribute)fieldOrAttribute);
         else
             return getValue((TicketField)fieldOrAttribute);
    }

    public abstract <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute );

    public abstract <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute );

    public abstract Set<TicketAttribute<Object>> getIncludedAttributes();

    public abstract <VALUE> VALUE getValue( TicketField<VALUE> field );

    public abstract <VALUE> boolean hasFieldKey( TicketField<VALUE> field );

    public abstract Set<TicketField<Object>> getIncludedFields();

    public abstract int getID();

    public final int getInitialReaStepID()
    {
        // Unboxes the attribute to int, so it must be set. getLastChanged, getStatusID,
        // getPriorityID, getClassificationID, getInquiryDate, getSumTime and getItilID unbox in
        // the same way.
        return getAttribute( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
    }

    public final Integer getDispatchingReaStepID()
    {
        return getAttribute( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID );
    }

    public final boolean isDispatched() {
        // A ticket counts as dispatched when its dispatching reastep id is present and not
        // negative. For example, null or -1 means not dispatched, while 0 means dispatched.
        return getDispatchingReaStepID() != null && getDispatchingReaStepID() >=0;
    }

    public final boolean isOpenAndDispatched() {
        // Requires both an open status and dispatched state, so an inquiry is never open and
        // dispatched.
        return Status.isOpenStatus(getStatusID()) && isDispatched();
    }

    public final long getLastChanged()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED );
    }

    public final int getStatusID()
    {
        return getAttribute( Tickets.ATTRIBUTE_STATUS_ID );
    }

    public final int getPriorityID()
    {
        return getValue( Tickets.FIELD_PRIORITY_ID );
    }

    @Nonnull
    public final String getSubject()
    {
        return getValue( Tickets.FIELD_SUBJECT );
    }

    @Nullable
    public final Integer getCategoryID()
    {
        return getValue( Tickets.FIELD_CATEGORY_ID );
    }

    public final int getClassificationID()
    {
        return getValue( Tickets.FIELD_CLASSIFICATION_ID );
    }

    @Nullable
    public final GUID getResourceID()
    {
        return getValue( Tickets.FIELD_RESOURCE_GUID );
    }

    @Nullable
    public final GUID getOwnerID()
    {
        return getValue( Tickets.FIELD_OWNER_GUID );
    }

    @Nonnull
    public final String getAnnotation()
    {
        return getValue( Tickets.FIELD_ANNOTATION );
    }

    public final long getInquiryDate()
    {
        return getAttribute( Tickets.ATTRIBUTE_INQUIRY_DATE );
    }

    @Nullable
    public final GUID getLastEditorID()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
    }

    @Nullable
    public final GUID getLastChangedByID()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID );
    }

    @Nullable
    public final String getEmailEingang()
    {
        return getAttribute( Tickets.ATTRIBUTE_EMAIL_EINGANG );
    }

    @Nullable
    public final Integer getWorkflowID()
    {
        return getAttribute( Tickets.ATTRIBUTE_WORKFLOW_ID );
    }

    @Nullable
    public final Long getWorkflowStartDate()
    {
        return getAttribute( Tickets.ATTRIBUTE_WORKFLOW_START_DATE );
    }

    public final boolean isSubTicketInWorkflow()
    {
        // A ticket without a workflow id is never a sub-ticket.
        if( getWorkflowID() == null )
        {
            return false;
        }
        else
        {
            // A sub-ticket is any ticket whose workflow id differs from its own id. Ticket 12 in
            // workflow 10 gives true, and ticket 10 in workflow 10 gives false.
            return !Objects.equals( getID(), getWorkflowID() );
        }
    }

    public final int getSumTime()
    {
        return getAttribute( Tickets.ATTRIBUTE_SUM_TIME );
    }

    @Nonnull
    public final String getCustom1()
    {
        return getValue( Tickets.FIELD_CUSTOM_1 );
    }

    @Nonnull
    public final String getCustom2()
    {
        return getValue( Tickets.FIELD_CUSTOM_2 );
    }

    @Nonnull
    public final String getCustom3()
    {
        return getValue( Tickets.FIELD_CUSTOM_3 );
    }

    @Nonnull
    public final String getCustom4()
    {
        return getValue( Tickets.FIELD_CUSTOM_4 );
    }

    @Nonnull
    public final String getCustom5()
    {
        return getValue( Tickets.FIELD_CUSTOM_5 );
    }

    @Nonnull
    public final String getCustom6()
    {
        return getValue( Tickets.FIELD_CUSTOM_6 );
    }

    @Nonnull
    public final String getCustom7()
    {
        return getValue( Tickets.FIELD_CUSTOM_7 );
    }

    @Nonnull
    public final String getIdentifier()
    {
        return getValue( Tickets.FIELD_IDENTIFIER );
    }

    public final int getItilID()
    {
        return getValue( Tickets.FIELD_ITIL_ID );
    }

    @Nullable
    public final Integer getTargetTime()
    {
        return getValue( Tickets.FIELD_TARGET_TIME );
    }

    @Nullable
    public final Long getDeadline()
    {
        return getValue( Tickets.FIELD_DEADLINE );
    }

    public final boolean hasAttachments()
    {
        // The Boolean attribute is unboxed, so it must be set. isAutoEscalated follows the same
        // rule.
        return getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS );
    }

    public final int getBundleID()
    {
        // An unbundled ticket reports its own id. For example, ticket 7 with no bundle id gives 7.
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        if( bundleID == null )
        {
            return getID();
        }
        else
        {
            return bundleID.intValue();
        }
    }

    public final boolean isMasterInBundle()
    {
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        // A ticket is the master when the bundle id equals its own id. Ticket 7 with bundle id 7
        // is the master; ticket 8 with bundle id 7 is a slave.
        return bundleID != null && getID() == bundleID.intValue();
    }

    public final boolean isSlaveInBundle()
    {
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        return bundleID != null && getID() != bundleID.intValue();
    }

    public final boolean isUnbundled()
    {
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        // An unbundled ticket still returns its own id from getBundleID, but both isMasterInBundle
        // and isSlaveInBundle return false for it.
        return bundleID == null;
    }

    public final boolean isInquiry() {
        // Any ticket that is not dispatched is an inquiry.
        return !isDispatched();
    }

    public final boolean isAutoEscalated() {
        return getAttribute( Tickets.ATTRIBUTE_AUTOESCALATED );
    }

    public <T> T getFieldOrAttributeValue( Field<T> fieldOrAttribute )
    {
        // Checks attribute first, then field, then identity with the ticket-id descriptor, which
        // is answered from getID. For example, ticket 42 gives Integer 42. Any other descriptor
        // yields null.
        if(fieldOrAttribute instanceof TicketAttribute)
            return getAttribute((TicketAttribute<T>)fieldOrAttribute);
        else if(fieldOrAttribute instanceof TicketField)
            return getValue((TicketField<T>)fieldOrAttribute);
        else if(fieldOrAttribute == Tickets.ATTRIBUTE_TICKET_ID)
            return (T) ((Integer)getID());
        else
            return null;
    }
}
