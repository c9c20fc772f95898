// Stand-in for the platform's javax.annotation.SuppressFBWarnings, written from its callers in this tree.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code whose static-analysis warnings were looked at and are to be left out of the report.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the names of the warnings that are suppressed
     */
    String[] value() default {};

    /**
     * @return why the warnings do not apply
     */
    String justification() default "";
}
