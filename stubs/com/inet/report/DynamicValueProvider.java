// Stand-in for the platform's com.inet.report.DynamicValueProvider, written from its callers in this tree.
package com.inet.report;

import java.util.function.Function;

/**
 * Supplies the values a prompt offers when the report runs.
 */
public interface DynamicValueProvider {

    /**
     * Hands every value to the consumer until it returns false.
     * @param func takes a value, returns whether more are wanted
     */
    void getDefaultValues( Function<DefaultValue, Boolean> func );
}
