/*
 * Opens the INBOX of a configured POP3, IMAP or WebDAV account for reading and writing through
 * JavaMail. getConnectedFolder first checks host and account, then generateConnectedStore builds
 * properties via generateProps, creates a Session and connects a Store. Next the folder is opened.
 * On any failure, whatever was opened is closed, and the error is logged and rethrown as a
 * HelpDeskServerException with the account-open error code. SessionStoreStatus hands the connected
 * store back to the caller; getConnectedFolder fills only its store.
 */
package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.SSLSocketFactory;

public class MailConnectionCreator
{
    /**
     * Mutable holder the caller passes in to receive the Store alongside the returned Folder, so
     * the store can be closed later.
     */
    public static class SessionStoreStatus
    {

        private Store store;

        private Session session;

        public Session getSession()
        {
            return session;
        }

        public Store getStore()
        {
            return store;
        }

        public void setStore( Store store )
        {
            this.store = store;
        }

        public void setSession( Session session )
        {
            this.session = session;
        }
    }

    /**
     * Connects to the mail account and opens its INBOX folder
     *
     * @param emailAccount account info object.
     * @param status receives the connected store
     * @param connectiontimeout connection timeout
     * @param timeout timeout of request
     * @return the opened INBOX folder
     * @throws HelpDeskServerException HelpDeskServerException with error code and proper data
     */
    public static Folder getConnectedFolder( EmailAccount emailAccount, @Nonnull SessionStoreStatus status, int connectiontimeout, int timeout ) throws HelpDeskServerException
    {

        if( status == null )
        {
            throw new IllegalArgumentException( "status must not be null" );
        }
        Logger logger = LogManager.getLogger( "Mail" );

        Folder folder = null;
        String host = emailAccount.getHost();
        String account = emailAccount.getAccount();

        // When the account is non-blank, the host must be the missing part, so a plain connect
        // message is thrown. A blank account produces the "AUTHENTICATE failed" message, whatever
        // the host is.
        if( host == null || !( host.trim().length() > 0 ) || account == null || !( account.trim().length() > 0 ) )
        {
            if( account != null && account.trim().length() != 0 )
            {
                throw new HelpDeskServerException( "Connect failed: host '" + host + "'.",
                                                   HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
            }
            throw new HelpDeskServerException( "Connect failed: host '" + host + "' - AUTHENTICATE failed",
                                               HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );

        }
        Store store = null;
        try
        {
            store = generateConnectedStore( emailAccount, logger, connectiontimeout, timeout );
            // The store is published before the INBOX check. If a later step fails, the catch
            // closes it, but status still refers to that closed store.
            status.setStore( store );
            folder = store.getFolder( "INBOX" );
            if( folder == null || !folder.exists() )
            {
                // This exception is also caught below and wrapped again, with the account details
                // prepended.
                throw new HelpDeskServerException( "Connect failed: 'INBOX' does not exist.",
                                                   HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
            }
            folder.open( Folder.READ_WRITE );
            return folder;
        }
        catch( Exception ex )
        {
            // Fehler beim Verbindungsaufbau
            StringBuilder buf = new StringBuilder();
            // The message names the protocol and account, then adds the cause's message. A hint
            // about trying the user name without the domain is added when the account contains
            // '@'.
            buf.append( "Konnte " ).append( emailAccount.getProtocol() ).append( "-Konto " ).append( account ).append( " nicht öffnen!" ).append( '\n' );
            buf.append(
                        ex.getMessage() +
                        ( account.contains( "@" ) ? " (Benutzernamen ohne Domäne probieren?)" : "" ) );
            HelpDeskServerException exception = new HelpDeskServerException( buf.toString(), ex,
                                                                             HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
            logger.error( exception );
            try
            {
                // close(true) also expunges messages flagged as deleted. The folder is only open
                // here if the failure came after open().
                if( folder != null && folder.isOpen() )
                {
                    folder.close( true );
                }
            }
            catch( MessagingException mex )
            {
                logger.error( new HelpDeskServerException( "Could not close folder " + account, mex, HelpDeskErrorCodes.MAIL_ACCOUNT_CLOSE_ERROR ) );
            }
            try
            {
                if( store != null && store.isConnected() )
                {
                    store.close();
                }
            }
            catch( MessagingException mex )
            {
                logger.error( new HelpDeskServerException( "Could not close store " + account, mex, HelpDeskErrorCodes.MAIL_ACCOUNT_CLOSE_ERROR ) );
            }

            // The wrapped exception is logged before cleanup and then rethrown, so callers receive
            // it already logged.
            throw exception;
        }
    }

    private static Store generateConnectedStore( EmailAccount emailAccount, Logger logger, int connectiontimeout, int timeout ) throws MessagingException
    {
        boolean isSSL = emailAccount.getSSL();
        Properties props = generateProps( emailAccount, isSSL, connectiontimeout, timeout );

        // JavaMail protocol and auth tracing follow the logger's debug state. When debug is on,
        // the trace goes to the log stream set below.
        props.setProperty( "mail.debug", String.valueOf( logger.isDebug() ) );
        props.setProperty( "mail.debug.auth", String.valueOf( logger.isDebug() ) );

        Session session = Session.getInstance( props, null );
        if( logger.isDebug() )
        {
            session.setDebugOut( LogManager.getLogStream() );
            logger.debug( "Session class loader: " + session.getClass().getClassLoader() );
            logger.debug( "Context class loader: " + Thread.currentThread().getContextClassLoader() );
        }

        // IMAP over SSL needs the separate "imaps" provider, which matches the "mail.imaps."
        // prefix used in generateProps. POP3 keeps its name and gets SSL only through the socket
        // factory properties.
        String emailProtocol = emailAccount.getProtocol().toString().toLowerCase();
        if( isSSL && "imap".equals( emailProtocol ) ) //$NON-NLS-1$
        {
            emailProtocol = "imaps"; //$NON-NLS-1$
        }
        Store store = session.getStore( emailProtocol );

        String host = emailAccount.getHost();
        String account = emailAccount.getAccount();
        String passwordDecoded = emailAccount.getPasswordDecoded();
        // No port is passed, so the port comes from the "port" property set in generateProps.
        store.connect( host, account, passwordDecoded );
        return store;
    }

    /**
     * Builds on a clone of the system properties, so per-account settings never leak into the
     * JVM-wide properties. All keys share a protocol prefix, for example "mail.imaps." for IMAP
     * with SSL.
     */
    private static Properties generateProps( EmailAccount emailAccount, boolean isSSL, int connectiontimeout, int timeout )
    {
        // set connection properties
        Properties props = (Properties)System.getProperties().clone();
        int mailPort = emailAccount.getPort();
        String protokollString;
        switch( emailAccount.getProtocol() )
        {
            case WebDAV:
                // A port of 0 means that the default is used. WebDAV uses 443 or 80, POP3 uses 995
                // or 110, and IMAP, the default branch for any other protocol, uses 993 or 143.
                if( mailPort == 0 )
                {
                    mailPort = isSSL ? 443 : 80;
                }
                protokollString = "mail." + "webdav" + '.';
                props.setProperty( "webdav.inbox", emailAccount.getDirectory() ); //$NON-NLS-1$
                break;
            case POP3:
                if( mailPort == 0 )
                {
                    mailPort = isSSL ? 995 : 110;
                }
                protokollString = "mail." + "pop3" + '.';
                break;
            default:
                if( mailPort == 0 )
                {
                    mailPort = isSSL ? 993 : 143;
                }
                protokollString = "mail." + (isSSL ? "imaps" : "imap") + '.';
                break;
        }
        props.setProperty( protokollString + "port", String.valueOf( mailPort ) ); //$NON-NLS-1$
        if( isSSL )
        {
            props.setProperty( protokollString + "socketFactory.fallback", "false" ); //$NON-NLS-1$
            props.setProperty( protokollString + "socketFactory.port", String.valueOf( mailPort ) ); //$NON-NLS-1$
            props.setProperty( protokollString + "socketFactory.class", SSLSocketFactory.class.getName() ); //$NON-NLS-1$
        }
        else
        {
            // Empty values override any socket factory settings inherited from the cloned system
            // properties, so a plain connection does not pick up an SSL factory.
            props.setProperty( protokollString + "socketFactory.fallback", "" ); //$NON-NLS-1$
            props.setProperty( protokollString + "socketFactory.port", "" ); //$NON-NLS-1$
            props.setProperty( protokollString + "socketFactory.class", "" ); //$NON-NLS-1$
        }
        props.setProperty( protokollString + "fetchsize", "524288" ); // 512KB //$NON-NLS-1$

        // option to disable certain authentications
        props.setProperty( protokollString + "auth.ntlm.disable", String.valueOf( emailAccount.getPreventNtlmAuth() ) ); //$NON-NLS-1$
        // These flags tell JavaMail to skip NTLM or PLAIN authentication for this account when the
        // corresponding option is enabled.
        props.setProperty( protokollString + "auth.plain.disable", String.valueOf( emailAccount.getPreventPlainAuth() ) ); //$NON-NLS-1$

        // Both timeouts are passed through unchanged; JavaMail reads them as milliseconds.
        props.setProperty( protokollString + "connectiontimeout", String.valueOf( connectiontimeout ) ); //$NON-NLS-1$
        props.setProperty( protokollString + "timeout", String.valueOf( timeout ) ); //$NON-NLS-1$
        return props;
    }

}
