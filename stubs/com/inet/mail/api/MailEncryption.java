// Stand-in for the platform's com.inet.mail.api.MailEncryption, written from its callers in this tree.
package com.inet.mail.api;

/**
 * The encryption of the connection to the mail server, as the setting "mail.encryption" names it.
 */
public enum MailEncryption
{
    /** plain connection */
    NONE,
    /** plain connection upgraded with STARTTLS */
    STARTTLS,
    /** SSL/TLS from the start */
    SSL
}
