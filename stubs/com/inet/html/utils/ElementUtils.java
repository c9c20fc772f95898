// Stand-in for the platform's com.inet.html.utils.ElementUtils, written from its callers in this tree.
package com.inet.html.utils;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * Finding elements of an HTML document.
 */
public class ElementUtils {

    /**
     * @param doc the document
     * @return the body element, or the root element if there is none
     */
    public static Element getBodyElement( Document doc ) {
        Element root = doc.getDefaultRootElement();
        Element body = find( root, HTML.Tag.BODY.toString() );
        return body != null ? body : root;
    }

    private static Element find( Element element, String name ) {
        if( name.equals( element.getName() ) ) {
            return element;
        }
        for( int i = 0; i < element.getElementCount(); i++ ) {
            Element found = find( element.getElement( i ), name );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
