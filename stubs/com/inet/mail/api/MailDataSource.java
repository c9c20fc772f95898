// Stand-in for the platform's com.inet.mail.api.MailDataSource, written from its callers in this tree.
package com.inet.mail.api;

import javax.activation.DataSource;

/**
 * A file that is sent with a mail.
 */
public interface MailDataSource extends DataSource
{
    /**
     * @return the file name in the mail
     */
    String getFileName();

    /**
     * @return the path of the file
     */
    String getPath();

    /**
     * @return the content id for references from the HTML text, null if the file is a normal attachment
     */
    String getContentId();

    /**
     * @return true if the file is shown inside the HTML text
     */
    boolean isInlined();
}
