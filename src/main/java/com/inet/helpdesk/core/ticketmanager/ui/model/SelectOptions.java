package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Container for select options
 *
 */
@JsonData
public class SelectOptions
{

    private List<SelectOption> options;

    /**
     * This can exceed the size of the options list when only one page of matches is returned.
     */
    private int totalCount;

    /**
     * Default public constructor
     * 
     * @param options
     * @param totalCount the total count of options the result is built from
     */
    public SelectOptions( List<SelectOption> options, int totalCount )
    {
        this.options = options;
        this.totalCount = totalCount;
    }

    /**
     * @return the options
     */
    public List<SelectOption> getOptions()
    {
        return options;
    }
}
