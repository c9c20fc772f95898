// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.SelectOptionResult, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * One chunk of the options of a select field, with the number of all options that match.
 */
@JsonData
public class SelectOptionResult {

    private int totalCount;

    private List<SelectOption> options;

    /**
     * @param totalCount the number of all matching options
     * @param options the options of this chunk
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = new ArrayList<>( options );
    }

    /**
     * @return the options of this chunk
     */
    public List<SelectOption> getOptions() {
        return options;
    }
}
