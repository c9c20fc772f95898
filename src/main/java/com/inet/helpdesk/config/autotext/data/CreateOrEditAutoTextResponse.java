package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.HashMap;
import java.util.List;

/**
 *  Creates the response to create or view/edit an autotext
 *
 */
@JsonData
public class CreateOrEditAutoTextResponse
{

    private AutoTextDescription autoTextDescription;

    /**
     * Both maps and the lists below are stored as given, with no copy made, and stay null unless
     * their setter is called.
     */
    private HashMap<String, String> fieldValues;

    private HashMap<String,FieldEditDescription> fieldDescriptions;

    private List<SavedAttachmentData> existingAttachments;

    /**
     * The response starts read-only and not shareable until the setters say otherwise.
     */
    private boolean isReadOnly = true;

    private boolean canShare = false;

    private List<String> groups;

    private List<AutoTextPlaceholder> autoTextPlaceholder;

    /**
     * Set the generated fields
     *
     * @param fieldValues {@link HashMap}<{@link String},{@link String}>
     */
    public void setFieldValues( HashMap<String, String> fieldValues )
    {
        this.fieldValues = fieldValues;
    }

    /**
     * Set the generated field descriptions
     *
     * @param fieldDescriptions {@link HashMap}<{@link String}, {@link FieldEditDescription}>
     */
    public void setFieldDescriptions( HashMap<String, FieldEditDescription> fieldDescriptions )
    {
        this.fieldDescriptions = fieldDescriptions;
    }

    /**
     * Set the generated AutoTextDescription
     *
     * @param autoTextDescription AutoTextDescription
     */
    public void setAutoTextDescription( AutoTextDescription autoTextDescription )
    {
        this.autoTextDescription = autoTextDescription;
    }

    /**
     * Set the generated existing Attachments
     *
     * @param existingAttachments {@link List}<{@link SavedAttachmentData}>
     */
    public void setExistingAttachments( List<SavedAttachmentData> existingAttachments )
    {
        this.existingAttachments = existingAttachments;
    }

    /**
     * @param isReadOnly {@link boolean}
     */
    public void setIsReadOnly( boolean isReadOnly )
    {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Generated Groups
     *
     * @param groups {@link List}<{@link String}>
     */
    public void setGroups( List<String> groups )
    {
        this.groups = groups;
    }

    /**
     * Set whether the autotext can be shared
     *
     * @param canShare {@link boolean}
     */
    public void setCanShare( boolean canShare )
    {
        this.canShare = canShare;
    }

    /**
     * Set the Placeholder
     *
     * @param autoTextPlaceholder {@link List}<{@link AutoTextPlaceholder}>
     */
    public void setAutoTextPlaceholder( List<AutoTextPlaceholder> autoTextPlaceholder )
    {
        this.autoTextPlaceholder = autoTextPlaceholder;
    }
}
