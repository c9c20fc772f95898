/*
 * Result of the icon service: the image as a data URL or null, and whether it was scaled.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * The response data for getTicketValueIcon
 *
 */
@JsonData
public class ScaledTicketValueIconResponseData
{
    private String base64Image;
    private boolean scaled;

    public ScaledTicketValueIconResponseData( String base64Image, boolean scaled )
    {
        this.base64Image = base64Image;
        this.scaled = scaled;
    }
}
