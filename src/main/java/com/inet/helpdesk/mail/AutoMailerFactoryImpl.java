/*
 * Builds and sends automatic mails by collecting sender, recipient and template name as string
 * entries in a table that is then handed to Mail.send. create hands out a new AutoMailerImpl each
 * time, so tables are never shared between mails. Each setter returns the same mailer, allowing
 * chained calls that end with send.
 */
package com.inet.helpdesk.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.mail.AutoMailer;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.mail.reader.EmailReader_Main;

import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import srv.mail.AutoMail;
import srv.mail.Mail;

/**
 * An implementation of the AutoMailerFactory-Class.
 *
 */
public class AutoMailerFactoryImpl implements AutoMailerFactory {

    /**
     * Read on every setTemplate call, so a change to the configured mail format affects the next
     * template that is set.
     */
    private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<>( HDConfigKeys.MAIL_FORMAT );

    @Override
    public AutoMailer create() {
        return new AutoMailerImpl();
    }

    /**
     * Implementation of the AutoMailer Interface, that sends automatic emails to the given address.
     *
     */
    public static class AutoMailerImpl implements AutoMailer {

        /**
         * Each setter overwrites only its own keys, so calling a setter twice keeps the last
         * value, and keys of setters that were never called stay absent when send runs.
         */
        private Hashtable<String, String> table = new Hashtable<>();

        @Override
        public AutoMailer setSenderByAnyHelpDeskAddressOf(Address[] senders) {

            // The first address in array order that equals an account's from-address wins;
            // addresses that are not InternetAddress never match, and an empty array goes straight
            // to the fallback below.
            for (Address s : senders) {
                for (EmailAccount emailAccount : EmailReader_Main.MAIL_ACCOUNTS.get()) {
                    if (s instanceof InternetAddress && ((InternetAddress)s).getAddress().equals(emailAccount.getFrom())) {
                        table.put( "e-mail absender", emailAccount.getFrom() );
                        table.put( "name absender", emailAccount.getFromName() );
                        return this;
                    }
                }
            }

            // backup plan if sender is another account.
            String defaultSender = (String) AutoMail.MAIL_FROM.get();
            // The fallback uses the AutoMail.MAIL_FROM address with the fixed display name
            // "HelpDesk".
            table.put( "e-mail absender", defaultSender );
            table.put( "name absender", "HelpDesk" );
            return this;
        }

        @Override
        public AutoMailer setTo(String to) {
            table.put( "e-mail empfaenger", to );
            return this;
        }

        @Override
        public AutoMailer setTemplate(String template) {
            // Example: template "newTicket" with format "html" yields "newTicket.html"; any other
            // format value, including null, yields "newTicket.txt", because "html".equals(null) is
            // false.
            table.put( "templatename", template + ("html".equals( MAIL_FORMAT.get() ) ? ".html" : ".txt") );
            return this;
        }

        @Override
        public void send() {
            Mail.send( table, 666, null );
        }
    }


}
