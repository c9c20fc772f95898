// Stand-in for the platform's com.inet.html.InetHtmlWriter, written from its callers in this tree.
package com.inet.html;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * Writes an element of an HTML document with everything in it, as HTML. The CSS of an element is written in
 * its style attribute; in inline mode the rules of the document's style sheet that apply to an element are
 * written there too.
 */
public class InetHtmlWriter extends HTMLWriter {

    private final Writer       target;

    private final StringWriter buffer;

    private final Element      root;

    private Element            current;

    private boolean            inlineMode;

    private boolean            allowStyleSpan = true;

    private String             emptyBlockFiller;

    /**
     * @param out where the HTML goes
     * @param element the element to write
     */
    public InetHtmlWriter( Writer out, Element element ) {
        this( out, element, new StringWriter() );
    }

    private InetHtmlWriter( Writer out, Element element, StringWriter buffer ) {
        super( buffer, (HTMLDocument)element.getDocument(), element.getStartOffset(), element.getEndOffset() - element.getStartOffset() );
        this.target = out;
        this.buffer = buffer;
        this.root = element;
        setLineLength( Integer.MAX_VALUE );
        setCanWrapLines( false );
    }

    /**
     * @param inlineMode true: the style sheet rules that apply to an element are written into its style
     *            attribute
     */
    public void setInlineMode( boolean inlineMode ) {
        this.inlineMode = inlineMode;
    }

    /**
     * @param allowStyleSpan false: span tags are left out, their content stays
     */
    public void setAllowStyleSpan( boolean allowStyleSpan ) {
        this.allowStyleSpan = allowStyleSpan;
    }

    /**
     * @param filler what is written into a block (paragraph, div, heading, list item, cell) that has no
     *            content, e.g. "&lt;br&gt;"; null for nothing
     */
    public void setEmptyBlockFiller( String filler ) {
        this.emptyBlockFiller = filler;
    }

    /**
     * Writes the element.
     * @throws IOException if writing fails
     * @throws BadLocationException if the document changes while it is written
     */
    @Override
    public void write() throws IOException, BadLocationException {
        super.write();
        String html = buffer.toString();
        String name = root.getName();
        int start = html.indexOf( "<" + name );
        int end = html.lastIndexOf( "</" + name + ">" );
        if( start >= 0 && end > start ) {
            html = html.substring( start, end + name.length() + 3 );
        }
        if( !allowStyleSpan ) {
            html = html.replaceAll( "(?i)</?span\\b[^>]*>", "" );
        }
        if( emptyBlockFiller != null ) {
            html = html.replaceAll( "(?i)<(p|div|h[1-6]|li|td|th)(\\s[^>]*)?>\\s*</\\1>", "<$1$2>" + emptyBlockFiller.replace( "$", "\\$" ) + "</$1>" );
        }
        target.write( html );
        target.flush();
    }

    @Override
    protected void startTag( Element elem ) throws IOException, BadLocationException {
        current = elem;
        super.startTag( elem );
    }

    @Override
    protected void emptyTag( Element elem ) throws BadLocationException, IOException {
        current = elem;
        super.emptyTag( elem );
    }

    @Override
    protected void writeAttributes( AttributeSet attr ) throws IOException {
        StringBuilder style = new StringBuilder();
        if( inlineMode && current != null && attr == current.getAttributes() ) {
            Object tag = attr.getAttribute( StyleConstants.NameAttribute );
            if( tag instanceof HTML.Tag ) {
                AttributeSet rule = ((HTMLDocument)getDocument()).getStyleSheet().getRule( (HTML.Tag)tag, current );
                appendCss( style, rule, attr );
            }
        }
        appendCss( style, attr, null );
        SimpleAttributeSet plain = new SimpleAttributeSet();
        for( Enumeration<?> names = attr.getAttributeNames(); names.hasMoreElements(); ) {
            Object name = names.nextElement();
            if( !(name instanceof CSS.Attribute) ) {
                plain.addAttribute( name, attr.getAttribute( name ) );
            }
        }
        if( style.length() > 0 ) {
            plain.addAttribute( HTML.Attribute.STYLE, style.toString().trim() );
        }
        super.writeAttributes( plain );
    }

    /**
     * Appends the CSS attributes of the set, except those that the overriding set has itself.
     */
    private static void appendCss( StringBuilder style, AttributeSet set, AttributeSet overriding ) {
        for( Enumeration<?> names = set.getAttributeNames(); names.hasMoreElements(); ) {
            Object name = names.nextElement();
            if( name instanceof CSS.Attribute && (overriding == null || !overriding.isDefined( name )) ) {
                style.append( name ).append( ": " ).append( set.getAttribute( name ) ).append( "; " );
            }
        }
    }
}
