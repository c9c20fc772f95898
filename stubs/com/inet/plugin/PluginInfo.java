// Stand-in for the platform's com.inet.plugin.PluginInfo, written from its callers in this tree.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a server plug-in.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    String id();

    String version();

    String dependencies() default "";

    String optionalDependencies() default "";

    String packages() default "";

    String group() default "";

    String flags() default "";

    String internal() default "";

    String icon() default "";
}
