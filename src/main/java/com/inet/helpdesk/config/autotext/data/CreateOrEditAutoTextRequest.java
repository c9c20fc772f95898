package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Handle an request to create a autoText
 *
 */
@JsonData
public class CreateOrEditAutoTextRequest
{

    private Integer id;

    /**
     * The field name differs from its getter, getDuplicateAutotextId, and the JSON layer fills
     * this field under that field name.
     */
    private Integer isDuplicateAutotextId;

    @SuppressWarnings( "unused" )
    private CreateOrEditAutoTextRequest()
    {

    }


    /**
     * The id of the autoText, which should be shown to the user
     *
     * @return {@link Integer}
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * The id of the autotext to duplicate
     *
     * @return {@link Integer}
     */
    public Integer getDuplicateAutotextId() {
        return isDuplicateAutotextId;
    }
}
