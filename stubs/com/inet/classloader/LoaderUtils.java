// Stand-in for the platform's com.inet.classloader.LoaderUtils, written from its callers in this tree.
package com.inet.classloader;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loading of classes and resources for the plug-ins.
 */
public class LoaderUtils {

    /**
     * Loads a class through the class loader of the caller, else through the thread's context class loader.
     * @param <T> the expected type
     * @param className the fully qualified name
     * @param caller the object that asks, its class loader is tried first
     * @return the class
     * @throws ClassNotFoundException if no loader knows the class
     */
    @SuppressWarnings( "unchecked" )
    public static <T> Class<T> classForName( String className, Object caller ) throws ClassNotFoundException {
        ClassLoader loader = caller != null ? caller.getClass().getClassLoader() : null;
        try {
            return (Class<T>)Class.forName( className, true, loader != null ? loader : LoaderUtils.class.getClassLoader() );
        } catch( ClassNotFoundException e ) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if( context == null ) {
                throw e;
            }
            return (Class<T>)Class.forName( className, true, context );
        }
    }

    /**
     * @param baseName the base name of the bundle
     * @param locale the locale
     * @param loader the class loader that holds the bundle
     * @return the resource bundle
     */
    public static ResourceBundle getBundle( String baseName, Locale locale, ClassLoader loader ) {
        return ResourceBundle.getBundle( baseName, locale, loader );
    }

    /**
     * @return the class loader for classes that are loaded by name at run time
     */
    public static ClassLoader getUpdateableClassLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : LoaderUtils.class.getClassLoader();
    }

    /**
     * @return a new SAX parser factory
     */
    public static SAXParserFactory newSaxParserFactory() {
        return SAXParserFactory.newInstance();
    }
}
