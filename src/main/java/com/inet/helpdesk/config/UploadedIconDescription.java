package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * An icon that the client uploads for a ticket value, one per icon size.
 */
@JsonData
public class UploadedIconDescription
{
    /** the image as data URL, empty to remove the icon of this size */
    private String data;

    /**
     * @return the image as data URL, empty to remove the icon
     */
    public String getData()
    {
        return data;
    }
}
