package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;

/**
 * The TicketPageHint offers ways to show specific ticket pages as an hint for new users.
 */
@JsonData
public class TicketPageHint {

    private String extensionId;
    private String extensionDisplayName;
    private String key;
    private String title;
    private String message;

    /**
     * This no-argument constructor exists only for JSON deserialization.
     */
    private TicketPageHint(){
    }

    /**
     * Create a TicketPageHint with the provided field parameter.
     *
     * @param extensionId the extension id for this hint
     * @param extensionDisplayName the display name of the extension the hint belongs to
     * @param key the key of the hint to save user preference
     * @param title the title for the hint
     * @param message the message for the hint
     */
    public TicketPageHint(String extensionId, String extensionDisplayName, String key, String title, String message){
        this.extensionId = extensionId;
        this.extensionDisplayName = extensionDisplayName;
        this.key = key;
        this.title = title;
        this.message = message;
    }

    /**
     * Get the key of the hint.
     *
     * Should be in the form tickekpage.extension.HINT_NAME.
     * The hint name should be unique in the given extension
     *
     * @return the key of the hint
     */
    public String getKey() {
        return key;
    }
}
