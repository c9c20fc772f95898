// Stand-in for the platform's com.inet.html.css.HTML, written from its callers in this tree.
package com.inet.html.css;

/**
 * Names of HTML.
 */
public class HTML {

    /**
     * HTML tags.
     */
    public enum Tag {
        /** the base tag, which sets the base URL of a document */
        BASE
    }
}
