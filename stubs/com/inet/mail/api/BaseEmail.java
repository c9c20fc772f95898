// Stand-in for the platform's com.inet.mail.api.BaseEmail, written from its callers in this tree.
package com.inet.mail.api;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.Encryption;
import com.inet.logging.Logger;

/**
 * A mail that the subclass describes (recipients, subject, text, headers, files). It is built as a MIME message and
 * sent over SMTP; {@link #send()} takes the server from the settings mail.smtphost, mail.smtpport,
 * mail.authentication (&gt; 0: log in), mail.user, mail.password (encrypted), mail.encryption and mail.sender.
 */
public abstract class BaseEmail
{
    private static final ConfigValue<String>  HOST       = new ConfigValue<>( ConfigKey.MAIL_SMTPHOST );

    private static final ConfigValue<Integer> PORT       = new ConfigValue<>( ConfigKey.MAIL_SMTPPORT );

    private static final ConfigValue<Integer> AUTH       = new ConfigValue<>( ConfigKey.MAIL_AUTHENTICATION );

    private static final ConfigValue<String>  USER       = new ConfigValue<>( ConfigKey.MAIL_USER );

    private static final ConfigValue<String>  PASSWORD   = new ConfigValue<>( ConfigKey.MAIL_PASSWORD );

    private static final ConfigValue<String>  ENCRYPTION = new ConfigValue<>( ConfigKey.MAIL_ENCRYPTION );

    private static final ConfigValue<String>  SENDER     = new ConfigValue<>( ConfigKey.MAIL_SENDER );

    protected abstract String getSubject() throws MessagingException;

    protected abstract InternetAddress[] getTo() throws MessagingException;

    protected abstract InternetAddress[] getCc() throws MessagingException;

    protected abstract InternetAddress[] getBcc() throws MessagingException;

    /**
     * @return additional header lines or null
     */
    protected abstract Properties getHeaders();

    protected abstract String getMessage() throws MessagingException;

    /**
     * @return "HTML" for an HTML text, else the text is plain
     * @throws MessagingException on errors
     */
    protected abstract String getMessageMime() throws MessagingException;

    /**
     * @return the files to send or null
     * @throws MessagingException on errors
     */
    protected abstract MailDataSource[] getFiles() throws MessagingException;

    protected abstract Logger getLogger();

    /**
     * Sends the mail from the configured sender over the configured server.
     * @throws MessagingException if the mail can not be built or sent
     */
    public void send() throws MessagingException
    {
        String sender = SENDER.get();
        if( sender == null || sender.trim().isEmpty() ) {
            throw new MessagingException( "No mail sender is configured (mail.sender)" );
        }
        send( new InternetAddress( sender.trim() ) );
    }

    /**
     * Sends the mail from the given sender over the configured server.
     * @param sender the sender
     * @throws MessagingException if the mail can not be built or sent
     */
    protected void send( InternetAddress sender ) throws MessagingException
    {
        MailAuthenticationMethod authMode = MailAuthenticationMethod.NONE;
        String user = null;
        String password = null;
        Integer auth = AUTH.get();
        if( auth != null && auth.intValue() > 0 ) {
            authMode = MailAuthenticationMethod.SMTP;
            user = USER.get();
            password = Encryption.decrypt( PASSWORD.get() );
        }
        MailEncryption encryption = MailEncryption.NONE;
        String enc = ENCRYPTION.get();
        if( enc != null && !enc.isEmpty() ) {
            encryption = MailEncryption.valueOf( enc );
        }
        Integer port = PORT.get();
        send( HOST.get(), port == null ? null : port.toString(), null, null, authMode, encryption, user, password, sender );
    }

    /**
     * Builds the MIME message and sends it, and every message that {@link #willSend(MimeMessage, Session)} makes of it,
     * over the given SMTP server.
     * @param host the SMTP host
     * @param port the SMTP port, null or empty for the default of the encryption
     * @param pop3Host not used: no POP before SMTP
     * @param pop3Port not used: no POP before SMTP
     * @param authMode the login
     * @param encryption the encryption
     * @param user the user for the login
     * @param password the password for the login
     * @param sender the sender
     * @return the collection of the sent messages
     * @throws MessagingException if the mail can not be built or sent
     */
    protected Object send( String host, String port, String pop3Host, String pop3Port, MailAuthenticationMethod authMode, MailEncryption encryption,
                           String user, String password, InternetAddress sender ) throws MessagingException
    {
        if( host == null || host.trim().isEmpty() ) {
            throw new MessagingException( "No SMTP host is configured" );
        }
        boolean ssl = encryption == MailEncryption.SSL;
        String protocol = ssl ? "smtps" : "smtp";
        boolean login = authMode == MailAuthenticationMethod.SMTP;
        Properties props = new Properties();
        props.setProperty( "mail." + protocol + ".host", host.trim() );
        if( port != null && !port.trim().isEmpty() ) {
            props.setProperty( "mail." + protocol + ".port", port.trim() );
        }
        props.setProperty( "mail." + protocol + ".auth", String.valueOf( login ) );
        props.setProperty( "mail." + protocol + ".connectiontimeout", "60000" );
        props.setProperty( "mail." + protocol + ".timeout", "60000" );
        if( encryption == MailEncryption.STARTTLS ) {
            props.setProperty( "mail.smtp.starttls.enable", "true" );
            props.setProperty( "mail.smtp.starttls.required", "true" );
        }
        Session session = Session.getInstance( props );

        MimeMessage message = createMessage( session, sender );
        Collection<MimeMessage> messages = willSend( message, session );
        try( Transport transport = session.getTransport( protocol ) ) {
            if( login ) {
                transport.connect( user, password );
            } else {
                transport.connect();
            }
            for( MimeMessage m : messages ) {
                m.saveChanges();
                transport.sendMessage( m, m.getAllRecipients() );
                getLogger().info( "Mail sent to " + InternetAddress.toString( m.getAllRecipients() ) + ": " + m.getSubject() );
            }
        }
        return messages;
    }

    private MimeMessage createMessage( Session session, InternetAddress sender ) throws MessagingException
    {
        MimeMessage m = new MimeMessage( session );
        m.setFrom( sender );
        InternetAddress[] to = getTo();
        InternetAddress[] cc = getCc();
        InternetAddress[] bcc = getBcc();
        if( to != null ) {
            m.setRecipients( Message.RecipientType.TO, to );
        }
        if( cc != null ) {
            m.setRecipients( Message.RecipientType.CC, cc );
        }
        if( bcc != null ) {
            m.setRecipients( Message.RecipientType.BCC, bcc );
        }
        m.setSubject( getSubject(), "UTF-8" );
        m.setSentDate( new Date() );
        Properties headers = getHeaders();
        if( headers != null ) {
            for( String name : headers.stringPropertyNames() ) {
                m.setHeader( name, headers.getProperty( name ) );
            }
        }

        String text = getMessage();
        if( text == null ) {
            text = "";
        }
        String subtype = "HTML".equalsIgnoreCase( getMessageMime() ) ? "html" : "plain";
        MailDataSource[] files = getFiles();
        if( files == null || files.length == 0 ) {
            m.setText( text, "UTF-8", subtype );
            return m;
        }
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText( text, "UTF-8", subtype );
        MimeMultipart related = new MimeMultipart( "related" );
        related.addBodyPart( textPart );
        MimeMultipart mixed = new MimeMultipart( "mixed" );
        for( MailDataSource file : files ) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler( new DataHandler( file ) );
            part.setFileName( encodeMIMEText( file.getFileName() ) );
            if( file.isInlined() && "html".equals( subtype ) ) {
                part.setDisposition( MimeBodyPart.INLINE );
                part.setContentID( "<" + encodeMIMEText( file.getContentId() ) + ">" );
                related.addBodyPart( part );
            } else {
                part.setDisposition( MimeBodyPart.ATTACHMENT );
                mixed.addBodyPart( part );
            }
        }
        if( mixed.getCount() == 0 ) {
            m.setContent( related );
        } else {
            MimeBodyPart relatedPart = new MimeBodyPart();
            relatedPart.setContent( related );
            mixed.addBodyPart( relatedPart, 0 );
            m.setContent( mixed );
        }
        return m;
    }

    /**
     * Called before the message is sent.
     * @param m the built message
     * @param session the mail session
     * @return the messages to send instead; by default only the message itself
     * @throws MessagingException on errors
     */
    protected Collection<MimeMessage> willSend( MimeMessage m, Session session ) throws MessagingException
    {
        return Collections.singletonList( m );
    }

    /**
     * Encodes a text for a mail header (RFC 2047, UTF-8) if it is not plain ASCII.
     * @param text the text
     * @return the encoded text
     */
    public static String encodeMIMEText( String text )
    {
        if( text == null ) {
            return null;
        }
        try {
            return MimeUtility.encodeText( text, "UTF-8", null );
        } catch( UnsupportedEncodingException e ) {
            return text;
        }
    }
}
