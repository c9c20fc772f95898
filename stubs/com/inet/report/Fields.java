// Stand-in for the platform's com.inet.report.Fields, written from its callers in this tree.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a report; here its prompts.
 */
public class Fields {

    private final List<PromptField> promptFields = new ArrayList<>();

    Fields( List<String> promptNames ) {
        for( String name : promptNames ) {
            promptFields.add( new PromptField( "{?" + name + "}" ) );
        }
    }

    /**
     * @return the number of prompts
     */
    public int getPromptFieldsCount() {
        return promptFields.size();
    }

    /**
     * @param index the index
     * @return the prompt at the index
     */
    public PromptField getPromptField( int index ) {
        return promptFields.get( index );
    }
}
