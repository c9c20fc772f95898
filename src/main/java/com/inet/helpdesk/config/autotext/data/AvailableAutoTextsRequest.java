package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Sends the filter data to the server
 *
 */
@JsonData
public class AvailableAutoTextsRequest
{

    /**
     * The filter has no setter, so it is filled only when the JSON layer builds the request.
     */
    private String filter;

    /**
     * New {@link AvailableAutoTextsRequest}
     */
    @SuppressWarnings( "unused" )
    private AvailableAutoTextsRequest()
    {
    }

    /**
     * Get the filter string
     *
     * @return {@link String} - filter
     */
    public String getFilter()
    {
        return filter;
    }
}
