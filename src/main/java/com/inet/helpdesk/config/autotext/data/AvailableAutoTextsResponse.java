package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Represents the response to a request for the auto-text manager
 *
 */

@JsonData
public class AvailableAutoTextsResponse
{

    private List<AutoTextEntry> entries;

    private List<String> groups;

    /**
     * Both flags start as FALSE rather than null, so a response without explicit setters reports
     * that the user is no admin and has no permission.
     */
    private Boolean userIsAdmin = Boolean.FALSE;

    private Boolean userHasPermission = Boolean.FALSE;


    @SuppressWarnings("unused")
    private AvailableAutoTextsResponse()
    {
    }

    /**
     * @param entries {@link List}<{@link AutoTextEntry}> entries - contains autoTexts
     * @param groups {@link List}<{@link String}> groups - contains all available Groups
     */
    public AvailableAutoTextsResponse( List<AutoTextEntry> entries, List<String> groups )
    {
        // The lists are stored as given, so changes the caller makes to them later show in the
        // response.
        this.entries = entries;
        this.groups = groups;
    }

    public void setUserHasPermission( Boolean userHasPermission )
    {
        this.userHasPermission = userHasPermission;
    }

    public void setUserIsAdmin( Boolean userIsAdmin )
    {
        this.userIsAdmin = userIsAdmin;
    }
}
