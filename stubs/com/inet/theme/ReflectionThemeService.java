// Stand-in for the platform's com.inet.theme.ReflectionThemeService, written from its callers in this tree.
package com.inet.theme;

import javax.servlet.http.HttpServletResponse;

/**
 * The theme service of an application, bound to the theme classes by reflection.
 */
public abstract class ReflectionThemeService
{
    private final String  appKey;

    private final boolean hasDefaultTheme;

    /**
     * @param appKey the application
     * @param hasDefaultTheme true if the service serves a default theme
     * @throws Throwable if the theme classes can not be bound
     */
    protected ReflectionThemeService( String appKey, boolean hasDefaultTheme ) throws Throwable
    {
        this.appKey = appKey;
        this.hasDefaultTheme = hasDefaultTheme;
    }

    /**
     * @return the class loader of the theme classes
     */
    protected static ClassLoader getThemeClassloader()
    {
        return ReflectionThemeService.class.getClassLoader();
    }

    /**
     * Writes the default theme.
     * @param response the response
     * @return true if it was written
     * @throws Throwable on errors
     */
    public boolean serveDefaultTheme( HttpServletResponse response ) throws Throwable
    {
        return false;
    }
}
