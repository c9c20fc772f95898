package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Allows to change send automail commands before they are saved in the database. The commands are send directly to change the helpdesk infos or
 * so the properties cannot be changed, just the context where we have additional infos of the email content and properties.
 */
@InternalApi
public interface MailSendCommandExtension
{

    /**
     * Allows to change send automail commands before they are saved in the database. The commands are send directly to change the helpdesk infos or
     * so the properties cannot be changed, just the context where we have additional infos of the email content and properties.
     * @param context The context needed is thrown away as soon as the command has been saved.
     * @param auftrag The content number belonging to the mail.
     * @param oldProperties The values of the properties which have been collected up to now, could be changed.
     * @param locale The locale for the given user
     * @throws SQLException If something goes wrong with the database.
     */
    void extend( MailSendCommandExtensionContext context, int auftrag, MailSendCommandPropertiesCreator.MailSendCommandProperties oldProperties, Locale locale ) throws SQLException;

}
