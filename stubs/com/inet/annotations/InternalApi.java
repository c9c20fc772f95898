// Stand-in for the platform's com.inet.annotations.InternalApi, written from its callers in this tree.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks API that is meant for use inside the platform and its plug-ins only.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface InternalApi {
}
