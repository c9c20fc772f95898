// Stand-in for the platform's com.inet.mail.api.MailAuthenticationMethod, written from its callers in this tree.
package com.inet.mail.api;

/**
 * How to log in at the mail server.
 */
public enum MailAuthenticationMethod
{
    /** no login */
    NONE,
    /** SMTP AUTH with user and password */
    SMTP
}
