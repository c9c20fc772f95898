// Stand-in for the platform's com.inet.editor.HtmlConverter, written from its callers in this tree.
package com.inet.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.lib.util.StringFunctions;

/**
 * Conversions between HTML and plain text, with the HTML parser and writer of Swing.
 */
public class HtmlConverter {

    private static final Pattern IMG_SRC = Pattern.compile( "(<img\\b[^>]*?\\bsrc=\")([^\"]*)(\")", Pattern.CASE_INSENSITIVE );

    /**
     * The text of HTML: tags removed, line breaks for breaks and blocks, entities decoded; the head, scripts
     * and styles left out.
     * @param html the HTML, can be null
     * @return the plain text, "" for null
     */
    public static String html2text( String html ) {
        if( html == null ) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        parse( html, new ParserCallback() {

            private int skip;

            @Override
            public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                if( isHidden( t ) ) {
                    skip++;
                } else if( t.isBlock() || t == HTML.Tag.LI || t == HTML.Tag.TR ) {
                    newLine( text );
                } else if( t == HTML.Tag.TD || t == HTML.Tag.TH ) {
                    text.append( '\t' );
                }
            }

            @Override
            public void handleEndTag( HTML.Tag t, int pos ) {
                if( isHidden( t ) ) {
                    skip = Math.max( 0, skip - 1 );
                } else if( t.isBlock() ) {
                    newLine( text );
                }
            }

            @Override
            public void handleSimpleTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                if( skip == 0 && (t == HTML.Tag.BR || t == HTML.Tag.HR) ) {
                    text.append( '\n' );
                }
            }

            @Override
            public void handleText( char[] data, int pos ) {
                if( skip == 0 ) {
                    text.append( new String( data ).replace( '\u00A0', ' ' ) );
                }
            }
        } );
        return text.toString().replaceAll( "[ \\t]+\\n", "\n" ).replaceAll( "\\n{3,}", "\n\n" ).trim();
    }

    /**
     * HTML that shows the text as it is: special characters escaped, line breaks as br tags.
     * @param text the plain text, can be null
     * @param style CSS for a span around the text, or null for none
     * @return the HTML
     */
    public static String text2html( String text, String style ) {
        String html = StringFunctions.encodeHTML( text ).replace( "\r\n", "\n" ).replace( '\r', '\n' ).replace( "\n", "<br>" );
        return style == null ? html : "<span style=\"" + StringFunctions.encodeHTML( style ) + "\">" + html + "</span>";
    }

    /**
     * See {@link #getCompactHtmlText(String, Map, Map, boolean)}, without ignored tags and styles.
     * @param html the HTML
     * @param imageMap image names to the sources to use instead, or null
     * @return the compact HTML
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap ) {
        return getCompactHtmlText( html, imageMap, null, false );
    }

    /**
     * See {@link #getCompactHtmlText(String, Map, Map, boolean)}, without styles.
     * @param html the HTML
     * @param imageMap image names to the sources to use instead, or null
     * @param ignoreMap tags to leave out, see {@link #getCompactHtmlText(String, Map, Map, boolean)}; or null
     * @return the compact HTML
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<com.inet.html.css.HTML.Tag, Boolean> ignoreMap ) {
        return getCompactHtmlText( html, imageMap, ignoreMap, false );
    }

    /**
     * The content of the body of HTML, compact: no comments, no head, scripts or frames, tags in lower case,
     * white space collapsed.
     * @param html the HTML, can be null
     * @param imageMap image names to the sources to use instead: an image whose source is the name, or ends
     *            with "/" or "cid:" and the name, gets the mapped source; or null
     * @param ignoreMap tags to leave out; the value says whether their content stays; or null
     * @param keepStyles true if style sheets of the HTML stay, in front of the content
     * @return the compact HTML, "" for null
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<com.inet.html.css.HTML.Tag, Boolean> ignoreMap, boolean keepStyles ) {
        if( html == null ) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        parse( html, new ParserCallback() {

            private int     skip;

            private boolean inStyle;

            private Boolean ignored( HTML.Tag t ) {
                if( ignoreMap != null ) {
                    for( Map.Entry<com.inet.html.css.HTML.Tag, Boolean> entry : ignoreMap.entrySet() ) {
                        if( entry.getKey().name().equalsIgnoreCase( t.toString() ) ) {
                            return entry.getValue() == null ? Boolean.TRUE : entry.getValue();
                        }
                    }
                }
                return null;
            }

            private boolean dropped( HTML.Tag t, MutableAttributeSet a ) {
                return (a != null && a.isDefined( IMPLIED )) || t == HTML.Tag.HTML || t == HTML.Tag.BODY || t == HTML.Tag.HEAD;
            }

            @Override
            public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                Boolean ignored = ignored( t );
                if( t == HTML.Tag.STYLE && keepStyles ) {
                    inStyle = true;
                    out.append( "<style>" );
                } else if( isHidden( t ) || Boolean.FALSE.equals( ignored ) ) {
                    skip++;
                } else if( skip == 0 && ignored == null && !dropped( t, a ) ) {
                    writeTag( t, a );
                }
            }

            @Override
            public void handleEndTag( HTML.Tag t, int pos ) {
                Boolean ignored = ignored( t );
                if( t == HTML.Tag.STYLE && inStyle ) {
                    inStyle = false;
                    out.append( "</style>" );
                } else if( isHidden( t ) || Boolean.FALSE.equals( ignored ) ) {
                    skip = Math.max( 0, skip - 1 );
                } else if( skip == 0 && ignored == null && !dropped( t, null ) ) {
                    out.append( "</" ).append( t ).append( '>' );
                }
            }

            @Override
            public void handleSimpleTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                if( skip > 0 || ignored( t ) != null || dropped( t, a ) ) {
                    return;
                }
                if( a.isDefined( HTML.Attribute.ENDTAG ) ) {
                    out.append( "</" ).append( t ).append( '>' );
                    return;
                }
                if( t == HTML.Tag.IMG && imageMap != null ) {
                    Object src = a.getAttribute( HTML.Attribute.SRC );
                    String mapped = src == null ? null : mapImage( src.toString(), imageMap );
                    if( mapped != null ) {
                        a.addAttribute( HTML.Attribute.SRC, mapped );
                    }
                }
                writeTag( t, a );
            }

            @Override
            public void handleText( char[] data, int pos ) {
                if( inStyle ) {
                    out.append( data );
                } else if( skip == 0 ) {
                    out.append( StringFunctions.encodeHTML( new String( data ) ).replace( "&#39;", "'" ).replace( "&quot;", "\"" ) );
                }
            }

            @Override
            public void handleComment( char[] data, int pos ) {
                if( inStyle ) {
                    out.append( data );
                }
            }

            private void writeTag( HTML.Tag t, MutableAttributeSet a ) {
                out.append( '<' ).append( t );
                for( Enumeration<?> names = a.getAttributeNames(); names.hasMoreElements(); ) {
                    Object name = names.nextElement();
                    if( name != IMPLIED && name != HTML.Attribute.ENDTAG ) {
                        out.append( ' ' ).append( name.toString().toLowerCase( Locale.ROOT ) ).append( "=\"" )
                                        .append( StringFunctions.encodeHTML( String.valueOf( a.getAttribute( name ) ) ) ).append( '"' );
                    }
                }
                out.append( '>' );
            }
        } );
        return out.toString().trim();
    }

    /**
     * See {@link #html2inlinedHtml(String, boolean, boolean, URL)}: styles inlined, images kept.
     * @param html the HTML
     * @return the HTML document
     */
    public static String html2inlinedHtml( String html ) {
        return html2inlinedHtml( html, false, true, null );
    }

    /**
     * See {@link #html2inlinedHtml(String, boolean, boolean, URL)}: styles inlined.
     * @param html the HTML
     * @param embedImages true if images are put into the HTML as data URLs
     * @param base the URL that relative image sources are resolved against, or null
     * @return the HTML document
     */
    public static String html2inlinedHtml( String html, boolean embedImages, URL base ) {
        return html2inlinedHtml( html, embedImages, true, base );
    }

    /**
     * The HTML as a whole document as the HTML writer writes it (tags in lower case, the CSS of each element in
     * its style attribute).
     * @param html the HTML, can be null
     * @param embedImages true if images are put into the HTML as data URLs; an image that can not be read
     *            keeps its source
     * @param inlineStyles true if the rules of style sheets in the HTML are also written into the style
     *            attributes of the elements they apply to
     * @param base the URL that relative image sources are resolved against, or null
     * @return the HTML document
     */
    public static String html2inlinedHtml( String html, boolean embedImages, boolean inlineStyles, URL base ) {
        if( html == null ) {
            return "";
        }
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
        StringWriter out = new StringWriter();
        try {
            doc.parse( new StringReader( html ), 0 );
            InetHtmlWriter writer = new InetHtmlWriter( out, doc.getDefaultRootElement() );
            writer.setInlineMode( inlineStyles );
            writer.write();
        } catch( IOException | BadLocationException e ) {
            throw new IllegalStateException( e );
        }
        String result = out.toString();
        if( embedImages ) {
            Matcher matcher = IMG_SRC.matcher( result );
            StringBuffer embedded = new StringBuffer();
            while( matcher.find() ) {
                String data = dataUrl( matcher.group( 2 ), base );
                matcher.appendReplacement( embedded, Matcher.quoteReplacement( matcher.group( 1 ) + (data != null ? data : matcher.group( 2 )) + matcher.group( 3 ) ) );
            }
            matcher.appendTail( embedded );
            result = embedded.toString();
        }
        return result;
    }

    private static boolean isHidden( HTML.Tag t ) {
        return t == HTML.Tag.HEAD || t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE || t == HTML.Tag.TITLE || t == HTML.Tag.FRAMESET
                        || t == HTML.Tag.NOFRAMES;
    }

    private static void newLine( StringBuilder text ) {
        if( text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
            text.append( '\n' );
        }
    }

    private static void parse( String html, ParserCallback callback ) {
        try {
            new ParserDelegator().parse( new StringReader( html ), callback, true );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static String mapImage( String src, Map<String, String> imageMap ) {
        for( Map.Entry<String, String> entry : imageMap.entrySet() ) {
            String name = entry.getKey();
            if( src.equals( name ) || src.endsWith( "/" + name ) || src.equals( "cid:" + name ) ) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String dataUrl( String src, URL base ) {
        if( src.startsWith( "data:" ) ) {
            return null;
        }
        try {
            URL url = base != null ? new URL( base, src ) : new URL( src );
            URLConnection connection = url.openConnection();
            try( InputStream in = connection.getInputStream() ) {
                byte[] bytes = in.readAllBytes();
                String type = connection.getContentType();
                if( type == null || !type.startsWith( "image/" ) ) {
                    type = URLConnection.guessContentTypeFromName( url.getPath() );
                }
                return "data:" + (type != null ? type : "application/octet-stream") + ";base64," + Base64.getEncoder().encodeToString( bytes );
            }
        } catch( IOException | IllegalArgumentException e ) {
            return null;
        }
    }
}
