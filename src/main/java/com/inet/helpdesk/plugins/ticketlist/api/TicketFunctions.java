package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.utils.ElementUtils;
import com.inet.plugin.ServerPluginManager;

import java.awt.Font;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

/**
 * Functions on the texts of ticket steps and autotexts for the web client.
 */
public class TicketFunctions
{
    /**
     * A "<" directly before a letter, "!" or "/" marks the text as HTML. So "3 < 4" stays plain
     * text, but "a<b" goes through the converter.
     */
    private static final Pattern HTML_TAG           = Pattern.compile( "<[a-zA-Z!/]" );

    /**
     * Group 1 keeps the attribute name and its opening quote, and group 2 keeps "Attachments/".
     * The "./" or any run of "../" between them is dropped. For example,
     * href='../../Attachments/a.png' becomes href='Attachments/a.png'. SRC and HREF in any case
     * match too.
     */
    private static final Pattern CLIENT_ATTACHMENTS = Pattern.compile( "(\\b(?:src|href)\\s*=\\s*[\"'])(?:\\./|(?:\\.\\./)+)(Attachments/)",
                                                                       Pattern.CASE_INSENSITIVE );

    /**
     * Returns the text of a step or autotext without markup. A text with HTML tags is converted (tags removed, line
     * breaks for breaks, paragraphs and list entries, entities decoded, head, scripts and styles left out); a text
     * without tags is plain text already and returned as it is.
     * @param text the text, can be null
     * @return the plain text, "" for null
     */
    public static String convertToPlainText( String text )
    {
        if( text == null )
        {
            return "";
        }
        // find(), not matches(): one tag anywhere in the text is enough to convert the whole text.
        if( !HTML_TAG.matcher( text ).find() )
        {
            return text;
        }
        return HtmlConverter.html2text( text );
    }

    /**
     * Returns the body of the HTML as the HTML editor of the client takes it: the CSS of the style sheets written into
     * the style attributes of the elements.
     * @param html the HTML
     * @param correctAttachmentPathesForClient true if relative attachment paths ("Attachments/...") get a "../" in front,
     *            for a page one folder deeper; {@link #correctAttachmentPathesForServer(String)} takes it off again
     * @return the inlined HTML
     */
    public static String getInlinedHtml( String html, boolean correctAttachmentPathesForClient )
    {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig() );
        // The text is already a String, so a charset named inside the HTML is not acted on.
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
        StringWriter out = new StringWriter();
        try
        {
            doc.parse( new StringReader( html ), 0 );
            InetHtmlWriter writer = new InetHtmlWriter( out, ElementUtils.getBodyElement( doc ) );
            writer.setInlineMode( true );
            writer.setAllowStyleSpan( false );
            writer.setEmptyBlockFiller( "<br>" );
            writer.write();
        }
        catch( Exception e )
        {
            // On any parse or write failure the input comes back unchanged: not inlined, and
            // without the client path correction.
            HDLogger.error( e );
            return html;
        }
        String result = out.toString();
        if( correctAttachmentPathesForClient )
        {
            // Only the exact double-quoted forms src="Attachments/ and href="Attachments/ are
            // changed here. correctAttachmentPathesForServer also accepts single quotes, spaces
            // and "./".
            result = result.replace( "src=\"Attachments/", "src=\"../Attachments/" ).replace( "href=\"Attachments/", "href=\"../Attachments/" );
        }
        return result;
    }

    /**
     * Makes the attachment paths of HTML from the client relative to the application again, as the server stores them:
     * "../Attachments/..." and "./Attachments/..." in src and href attributes become "Attachments/...".
     * @param html the HTML, can be null
     * @return the corrected HTML, null for null
     */
    public static String correctAttachmentPathesForServer( String html )
    {
        if( html == null )
        {
            return null;
        }
        return CLIENT_ATTACHMENTS.matcher( html ).replaceAll( "$1$2" );
    }

    /**
     * @return the default font of ticket texts as configured on the server, or null if the help desk server does not
     *         give one
     */
    public static Font getDefaultFont()
    {
        // Optional: without a provider of the connector there is no server font, and null is
        // returned.
        ServerValuesConnector values = ServerPluginManager.getInstance().getOptionalInstance( ServerValuesConnector.class );
        if( values == null )
        {
            return null;
        }
        try
        {
            return values.getDefaultFont();
        }
        catch( ServerDataException e )
        {
            HDLogger.error( e );
            return null;
        }
    }
}
