package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The request data for the get ticket icon service
 *
 */
@JsonData
public class ScaledTicketValueIconRequestData
{
    private String base64Image;

    private int size;

    /**
     * Carries "typeId" and "id" when no data URL is sent.
     */
    private HashMap<String, String> additionalValues;

    /**
     * The base64 encoded image
     * @return String with the Base64 encoded image
     */
    public String getBase64Image()
    {
        return base64Image;
    }

    /**
     * The size of the image
     *
     * @return the size of the image
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Any additional values
     *
     * @return HashMap, should contain "typeId" and "id"
     */
    public HashMap<String, String> getAdditionalValues()
    {
        return additionalValues;
    }

}
