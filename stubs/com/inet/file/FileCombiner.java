// Stand-in for the platform's com.inet.file.FileCombiner, written from its callers in this tree.
package com.inet.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.inet.classloader.I18nMessages;

/**
 * Puts several resource files together into one file for the web interface.
 */
public class FileCombiner {

    /**
     * A file made of several resources and message bundles, in the order they are added.
     */
    public static class CombinedFile {

        private final String             contentType;

        private final List<URL>          parts    = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file
         * @param urls the first resources
         */
        public CombinedFile( String contentType, URL... urls ) {
            this.contentType = contentType;
            parts.addAll( Arrays.asList( urls ) );
        }

        /**
         * Adds a resource of the class loader of the given class.
         * @param owner the class whose loader has the resource
         * @param resource the absolute resource path; a missing resource adds nothing
         */
        public void add( Class<?> owner, String resource ) {
            add( owner.getResource( resource ) );
        }

        /**
         * Adds a resource.
         * @param url the resource; null adds nothing
         */
        public void add( URL url ) {
            if( url != null ) {
                parts.add( url );
            }
        }

        /**
         * Adds the messages of a bundle for the client.
         * @param msg the messages
         */
        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }
    }
}
