package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Delete an AutoText request
 *
 */
@JsonData
public class DeleteAutoTextRequest
{

    /**
     * The id has no setter, so only the JSON layer fills it; it stays null if the request carries
     * no id.
     */
    private Integer id;

    @SuppressWarnings( "unused" )
    private DeleteAutoTextRequest( )
    {
    }

    /**
     * Get the id of the autoText to delete
     *
     * @return {@link Integer}
     */
    public Integer getId()
    {
        return id;
    }
}
