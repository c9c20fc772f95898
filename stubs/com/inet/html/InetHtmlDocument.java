// Stand-in for the platform's com.inet.html.InetHtmlDocument, written from its callers in this tree.
package com.inet.html;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML document (the Swing one), whose style sheet holds only the styles of the document itself.
 */
public class InetHtmlDocument extends HTMLDocument {

    private static final long serialVersionUID = 1L;

    /**
     * The document property that holds the {@link InetHtmlConfiguration}.
     */
    public static final String PROPERTY_CONFIGURATION = "InetHtmlConfiguration";

    /**
     * Creates an empty document.
     */
    public InetHtmlDocument() {
        super( new StyleSheet() );
    }

    /**
     * Sets a property of the document.
     * @param key the key
     * @param value the value
     */
    public void setDocumentProperty( String key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Reads HTML into the document.
     * @param in the HTML
     * @param pos where to insert it
     * @throws IOException if reading fails
     * @throws BadLocationException if the position is not in the document
     */
    public void parse( Reader in, int pos ) throws IOException, BadLocationException {
        new HTMLEditorKit().read( in, this, pos );
    }
}
