// Stand-in for the platform's com.inet.annotations.JsonExcludeNull, written from its callers in this tree.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field that is left out of the JSON when its value is null.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull {
}
