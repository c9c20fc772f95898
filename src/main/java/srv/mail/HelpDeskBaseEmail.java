package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.OutMailProcessor;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailEncryption;
import com.inet.plugin.ServerPluginManager;

import java.util.Collection;
import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Base mail class that contains the OutMailProcessorPlugin behavior
 */
public abstract class HelpDeskBaseEmail extends BaseEmail
{
    /**
     * Never null after class initialization: the static block and setSenderObj(null) install a
     * sender that just runs the send method.
     */
    public static MailSender senderObj;

    static
    {
        setSenderObj( null );
    }

    /**
     * Interface for classes sending mails
     */
    public interface MailSender
    {
        /**
         * Send a mail using the method provided
         *
         * @param method SendMail method
         * @return The mail return status.
         * @throws MessagingException Exception on sending mail.
         */
        Object send( SendMethod method ) throws MessagingException;

        /**
         * The mail send by this class.
         *
         * @param helpDeskBaseEmail The email object.
         */
        default void baseEmail( HelpDeskBaseEmail helpDeskBaseEmail )
        {
            // nothing to do
        }
    }

    /**
     * Simple lambda hook to allow to send a mail.
     */
    public interface SendMethod
    {
        /**
         * Send a mail.
         *
         * @return Return object if any.
         * @throws MessagingException Any exception if mail send fails.
         */
        Object sendMail() throws MessagingException;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<MimeMessage> willSend( MimeMessage m, Session session ) throws MessagingException
    {
        List<OutMailProcessor> processors = ServerPluginManager.getInstance().get( OutMailProcessor.class );
        if( !processors.isEmpty() )
        {
            // More than one registered processor fails the send instead of picking one.
            if( processors.size() != 1 )
            {
                throw new IllegalStateException( "Only one mail processor plug-in allowed" );
            }
            OutMailProcessor processor = processors.get( 0 );
            Collection<MimeMessage> procMsgList = processor.process( m, session );
            if( procMsgList != null )
            {
                procMsgList.forEach( ( procMsg ) -> {
                    try
                    {
                        // Every processed message is flagged "autoresponse"; a flag failure is
                        // logged and the message is still returned.
                        procMsg.setFlags( new Flags( "autoresponse" ), true );
                    }
                    catch( MessagingException e )
                    {
                        HDLogger.error( e );
                    }
                } );
                // A null result from the processor falls through to the default handling of the
                // unprocessed message.
                return procMsgList;
            }
        }

        return super.willSend( m, session );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object send( String host, String port, String pop3Host, String pop3Port, MailAuthenticationMethod authMode, MailEncryption encryption, String user, String password, InternetAddress sender ) throws MessagingException
    {
        // baseEmail is called right before send, so a sender can look at this mail during the send
        // call that follows.
        senderObj.baseEmail( this );
        return senderObj.send( () -> super.send( host, port, pop3Host, pop3Port, authMode, encryption, user, password, sender ) );
    }

    /**
     * Set a custom mail sender or null to reset the sender.
     *
     * @param senderObj a hook to send messages, if null the default sender will be used.
     */
    public static void setSenderObj( MailSender senderObj )
    {
        if( senderObj == null )
        {
            // The parameter is replaced, not the field, so passing null installs this pass-through
            // sender.
            senderObj = ( method ) -> {
                return method.sendMail();
            };
        }
        HelpDeskBaseEmail.senderObj = senderObj;
    }
}
