// Stand-in for the platform's com.inet.annotations.JsonData, written from its callers in this tree.
package com.inet.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose instances are written to and read from JSON by {@link com.inet.lib.json.Json}.
 */
@Inherited
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData {
}
