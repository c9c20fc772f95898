package com.inet.helpdesk.mail.reader;

/**
 * The mail type (text, html) for the mail body text.
 *
 */
public enum MailType {

    /**
     * The text is constained in html
     */
    HTML(1),
    /**
     * The text is constained in text/plain
     */
    TEXT(0),
    /**
     * There is a error to get the text
     */
    ERROR(-1);

    /**
     * Numeric id used to look up a mail type through of(); values are TEXT 0, HTML 1, ERROR -1.
     */
    private int number;

    /**
     * Create a new instance
     * @param typenumber the id of the mail type
     */
    private MailType( int typenumber )
    {
        this.number = typenumber;
    }

    /**
     * Get the enum by its id
     * @param mailType the id of the mail type
     * @return the matching enum, not null
     * @exception IllegalArgumentException if the id is note one of the ids of TEXT, HTML, ERROR.
     */
    public static MailType of(final int mailType)
    {
        // Linear search over three constants; an id that matches none throws instead of returning
        // null.
        for( MailType m : MailType.values() )
        {
            if( m.number == mailType )
            {
                return m;
            }
        }
        throw new IllegalArgumentException("MailType not found:" + mailType); //$NON-NLS-1$
    }
    
}
