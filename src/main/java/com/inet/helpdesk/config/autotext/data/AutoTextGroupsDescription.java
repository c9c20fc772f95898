package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The users and groups an auto text is for, as JSON list of {@link TargetEntry}.
 */
@JsonData
public class AutoTextGroupsDescription
{
    private String value;

    /**
     * @return the JSON list of {@link TargetEntry}
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the JSON list of {@link TargetEntry}
     */
    public void setValue( String value )
    {
        this.value = value;
    }
}
