/*
 * Carries one save of a new or edited autotext: its description, field values, new and existing
 * attachments, attachments to delete, and the id of an autotext it was duplicated from. The only
 * constructor is private, so outside code cannot build one directly, and only the description has
 * a setter.
 */
package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.http.upload.AttachmentDescription;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Request to save new/edited autotext
 *
 */

@JsonData
public class SaveAutoTextsRequest
{


    private AutoTextDescription autoTextDescription;

    /**
     * Unlike the lists below, this map has no default, so it stays null when never set.
     */
    private HashMap<String, String> fieldValues;

    /**
     * The attachment lists start empty, so their getters return an empty list rather than null
     * unless a null is assigned.
     */
    private ArrayList<AttachmentDescription> attachments = new ArrayList<>();

    private ArrayList<SavedAttachmentData> existingAttachments = new ArrayList<>();

    private ArrayList<AttachmentDescription> fieldAttachments = new ArrayList<>();

    private ArrayList<String> deleteAttachments = new ArrayList<>();

    /**
     * Stays null unless a value is supplied.
     */
    private Integer duplicatedAutotextId = null;

    @SuppressWarnings( "unused" )
    private SaveAutoTextsRequest()
    {

    }

    /**
     * @return the autoTextDescription
     */
    public AutoTextDescription getAutoTextDescription() {
        return autoTextDescription;
    }

    /**
     * @param autoTextDescription {@link AutoTextDescription}
     */
    public void setAutoTextDescription( AutoTextDescription autoTextDescription )
    {
        this.autoTextDescription = autoTextDescription;
    }

    /**
     * @return the fieldValues
     */
    public HashMap<String, String> getFieldValues(){
            return fieldValues;
        }

    /**
     * @return the attachments
     */
    public ArrayList<AttachmentDescription> getAttachments(){
            // Returns the stored list itself rather than a copy, so changes made by a caller
            // affect this request.
            return attachments;
        }

    /**
     * @return the existingAttachments
     */
    public ArrayList<SavedAttachmentData> getExistingAttachments(){
            return existingAttachments;
        }

    /**
     * @return the fieldAttachments
     */
    public ArrayList<AttachmentDescription> getFieldAttachments(){
            return fieldAttachments;
        }

    /**
     * @return the deleteAttachments
     */
    public ArrayList<String> getDeleteAttachments() {
        return deleteAttachments;
    }

    /**
     * @return the duplicatedAutotextId
     */
    public Integer getDuplicatedAutotextId() {
        return duplicatedAutotextId;
    }
}
