/*
 * Chainable mail builder: each setter returns the mailer, so calls chain before send.
 */
package com.inet.helpdesk.core.mail;

import javax.mail.Address;

public interface AutoMailer {
    AutoMailer setTo(String to);

    AutoMailer setTemplate(String template);

    AutoMailer setSenderByAnyHelpDeskAddressOf(Address[] address);

    void send();
}
