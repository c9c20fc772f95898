package com.inet.helpdesk.config;

/**
 * The protocol to import the mails
 */
public enum EmailProtocol {
    /**
     * setProtocol maps the legacy values "true" and "" to this constant.
     */
    IMAP,
    /**
     * setProtocol maps the legacy value "false" to this constant.
     */
    POP3,
    WebDAV
}
