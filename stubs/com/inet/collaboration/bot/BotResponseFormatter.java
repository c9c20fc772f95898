// Stand-in for the platform's com.inet.collaboration.bot.BotResponseFormatter, written from its callers in this tree.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * Turns the answers of a bot command into text: one paragraph per answer.
 */
public class BotResponseFormatter
{
    /**
     * The value of a field.
     */
    public interface BotResponseValue
    {
        /**
         * @return the text of the value
         */
        String getText();
    }

    /**
     * A value that is a link.
     */
    public static class BotResponseLinkValueImpl implements BotResponseValue
    {
        private final String text;

        private final String url;

        /**
         * @param text the text of the link
         * @param url the target
         */
        public BotResponseLinkValueImpl( String text, String url )
        {
            this.text = text;
            this.url = url;
        }

        @Override
        public String getText()
        {
            return text + " <" + url + ">";
        }
    }

    /**
     * A labelled field of an answer.
     */
    public static class BotResponseField
    {
        private final String           label;

        private final BotResponseValue value;

        /**
         * @param label the label
         * @param value the value
         */
        public BotResponseField( String label, BotResponseValue value )
        {
            this.label = label;
            this.value = value;
        }
    }

    private final StringBuilder text = new StringBuilder();

    /**
     * Adds a plain answer.
     * @param message the text
     */
    public synchronized void formatResponse( String message )
    {
        paragraph().append( message );
    }

    /**
     * Adds an answer with a title, a link and fields.
     * @param title the title
     * @param url the link of the title, can be null
     * @param fields the fields
     */
    public synchronized void formatResponse( String title, String url, List<BotResponseField> fields )
    {
        StringBuilder sb = paragraph().append( title );
        if( url != null ) {
            sb.append( " <" ).append( url ).append( '>' );
        }
        for( BotResponseField field : fields ) {
            sb.append( '\n' ).append( field.label ).append( ": " ).append( field.value == null ? "" : field.value.getText() );
        }
    }

    private StringBuilder paragraph()
    {
        if( text.length() > 0 ) {
            text.append( "\n\n" );
        }
        return text;
    }

    /**
     * @return the text of all answers so far
     */
    public synchronized String getText()
    {
        return text.toString();
    }
}
