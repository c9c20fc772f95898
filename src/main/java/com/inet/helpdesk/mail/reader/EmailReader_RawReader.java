/*
 * Reads one javax.mail Message into a RawReadMailData in fixed phases: sender and To/Cc addresses,
 * then body text and attachments through MessagePartsChecker, then the subject, the received date
 * and finally a map of header values. If the JavaMail address calls throw, the addresses are
 * parsed by hand from the raw From, To and Cc header lines. The connectionCut flag is set by
 * abortReading and checked between phases. When it is set, the read ends with a
 * CancellationException instead of returning partly filled data.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.MailEncodingUtilities;
import com.inet.helpdesk.core.utils.PartHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import srv.mail.BlackListHandler;
import srv.mail.Mail;
import srv.mail.MailFileMethods;
import srv.mail.MessagePartsChecker;
import srv.mail.TicketIdIdentifier;

/**
 * Reads the raw data from the {@link Message} and stores them in a {@link RawReadMailData} object.
 *
 */
public class EmailReader_RawReader {
    /**
     * Header names passed to getAddressFromHeader when the fallback path parses raw header lines.
     */
    public static final String FROM = "From";
    public static final String CC = "Cc";
    public static final String TO = "To";
    /**
     * Size limits handed to MessagePartsChecker, one for HTML bodies and one for plain-text
     * bodies.
     */
    private static final int CRITICAL_HTML_SIZE = 750_000;
    private static final int CRITICAL_PLAINTEXT_SIZE = 25_000;

    private MailFileMethods mailFileMethods;

    /**
     * Set by abortReading and cleared at the start of each readRawMailData, so an abort only
     * affects the read in progress.
     */
    private boolean connectionCut;

    /**
     * @param mailFileMethods the interface to store and load mail
     */
    public EmailReader_RawReader( MailFileMethods mailFileMethods )
    {
        this.mailFileMethods = mailFileMethods;
    }

    /**
     * Read all raw data from a mail.
     * 
     * @param msg the mail to read
     * @param emailAccount the account that contain the message
     * @return the read mail
     */
    public RawReadMailData readRawMailData( Message msg, EmailAccount emailAccount )
    {
        // Clears an abort left over from an earlier read; an abortReading call made before this
        // point is lost.
        connectionCut = false;
        RawReadMailData result = new RawReadMailData();
        try
        {
            String senderMail = null, senderName = null;

            Address[] froms = null;
            try
            {
                // A MessageRemovedException is logged and swallowed, so froms stays null and the
                // sender fields are left null.
                froms = msg.getFrom();
            }
            catch( MessageRemovedException mre )
            {
                // Das Mail wurde auf dem Server schon gelöscht. Dann ist das Mail auch unwichtig.
                // z.B: "Incomplete list returned:<10,20>"
                EmailReader_HDProcessing.LOGGER.error( mre );
            }
            if( froms != null && froms.length > 0 )
            {
                // The cast assumes the JavaMail addresses are InternetAddress; a
                // ClassCastException here is caught below and sends the read down the
                // header-parsing fallback.
                InternetAddress address = ((InternetAddress[])froms)[0];
                // extract real mail address from it
                senderMail = address.getAddress();
                // if mail address is null, continue searching other headers
                if( senderMail != null )
                {
                    // Keeps only the text after the last '=', so "a=b=c@host" becomes "c@host".
                    if( senderMail.indexOf( '=' ) > -1 )
                    {
                        senderMail = senderMail.substring( senderMail.lastIndexOf( '=' ) + 1 );
                    }
                    // sicherstellen, dass <= 100 Zeichen. Sonst knallt es bei Verarbeitung (Tabelle hat nur 100
                    // Zeichen)
                    if( senderMail.length() > 99 )
                    {
                        senderMail = senderMail.substring( 0, 99 );
                    }

                    senderName = address.getPersonal();
                    // Without a personal part, the display name falls back to the address itself.
                    if( senderName == null )
                    {
                        senderName = senderMail;
                    }
                }
            }
            result.setSenderMail( senderMail );
            // setSenderName also truncates the name to 50 characters.
            result.setSenderName( senderName);

            result.setReceiverMail( Mail.getAddressString( msg.getRecipients( Message.RecipientType.TO ) ) );
            result.setReceiverCCMail( Mail.getAddressString( msg.getRecipients( Message.RecipientType.CC ) ) );

            // Checks for an abort after the address phase, before any body parts are fetched.
            if( connectionCut )
                throw new CancellationException();
        }
        catch( Exception e )
        {
            EmailReader_HDProcessing.LOGGER.error( e );
            // On an abort, the fallback parsing is skipped and the read is cancelled.
            if( connectionCut )
                throw new CancellationException();
            try
            {
                // if the normal way does not work, parse the header lines manually.
                String[] from = getAddressFromHeader( msg, FROM );
                result.setSenderMail( from[0] );
                result.setSenderName( from[1] );
                result.setReceiverMail( getAddressFromHeader( msg, TO )[0] );
                result.setReceiverCCMail( getAddressFromHeader( msg, CC )[0] );
            }
            catch( Exception e2 )
            {
                EmailReader_HDProcessing.LOGGER.error( e2 );
            }
        }
        try
        {
            ArrayList<PartHandler> parts = new ArrayList<>();
            // Collects the message parts into the list that checkParts walks next.
            MailAttachmentUtilities.fetchParts( msg, parts, false );

            MessagePartsChecker partChecker = new MessagePartsChecker( mailFileMethods,
                                                                       EmailReader_HDProcessing.EMAILSLANGRESS,
                                                                       EmailReader_HDProcessing.IGNORE_MAP,
                                                                       CRITICAL_PLAINTEXT_SIZE,
                                                                       CRITICAL_HTML_SIZE );
            // A one-element array is used as an out parameter, and checkParts places the body text
            // in it.
            String[] mailData = new String[1];
            MessagePartsChecker.CheckPartsResult checkPartResult = partChecker.checkParts( parts,
                                                                       mailData,
                                                                       result.getAttachments(),
                                                                       emailAccount.getProtocol() != EmailProtocol.POP3,
                                                                       TicketIdIdentifier.idsString[0] );
            result.setContent( mailData[0] );

            // MailType.of throws IllegalArgumentException for any number other than 1, 0 or -1,
            // and that exception lands in the catch below.
            result.setMailType( MailType.of( checkPartResult.getMailType() ));
            result.setAcknowledgeString( checkPartResult.getAcknowledge() );
            result.setPossibleTicketIdFromAttachment( checkPartResult.getPossibleId() );
            result.setErrorInAttachments( checkPartResult.isErrorInAttachment() );

            result.setSubject( MailEncodingUtilities.tryEncoding( msg.getSubject(), true, false ) );
        }
        catch( Exception e )

        {
            // Any failure in the parts phase leaves the body typed as plain text.
            result.setMailType( MailType.TEXT );
            // abort reading and prevent adding partly read data
            if( connectionCut )
                throw new CancellationException();
            EmailReader_HDProcessing.LOGGER.error( e );
            // The acknowledgment carries the exception text so that the auto answer can report the
            // failure.
            result.setAcknowledgeString( "Error: " + e );

            /* Mail-Originaldatei trotzdem als Anhang bereitstellen */
            AttachedFile anlage = new AttachedFile( MailAttachmentUtilities.getFileName( "Message", ".mim",
                                                                                         result.getAttachments() ) );
            anlage.setFile( mailFileMethods.getFile( anlage.getFileName() ) );
            if( result.getContent() == null )
            {
                result.setContent(mailFileMethods.writeToFile( anlage.getFile(), msg, true ));
            }
            else
            {
                mailFileMethods.writeToFile( anlage.getFile(), msg, false );
            }
            result.getAttachments().add( anlage );
        }
        // Last abort check; the date and header steps below run without one.
        if( connectionCut )
            throw new CancellationException();
        if( result.getContent() == null )
        {
            // Guarantees non-null content for later processing.
            result.setContent( "" );
        }

        try
        {
            // A missing received date (null) or any exception falls back to the current time.
            result.setReceiveDate( msg.getReceivedDate().getTime());
        }
        catch( Exception ex )
        {
            // no received date available, use the current time
            result.setReceiveDate(System.currentTimeMillis());
        }

        // Headers are read last, so any response type set from them is applied after all body
        // handling.
        readValuesFromHeader( result, msg );
        return result;
    }

    /**
     * Parst die angegebene Headerzeile nach einer E-Mail-Adresse und gibt diese zurueck. holt nicht nur die E-Mail-Adresse, sondern auch
     * die Absendername.
     * 
     * @param msg die Nachricht, die geparst werden soll.
     * @param headerName der Header, der geparst werden soll. (z.B. "To", "From").
     * @return ein Array, wobei an 0.Stelle der Wert der Adresse steht.
     * @throws MessagingException wenn es Fehler beim Zugriff auf das Mail-Objekt gab.
     */
    private static String[] getAddressFromHeader( Message msg, String headerName )
                    throws MessagingException
    {
        // Scans every header line, and a later matching line overwrites an earlier one. For
        // example, the line "Jane" <j@h> gives {"j@h", "Jane"}.
        String[] headerArray = msg.getHeader( headerName );
        String[] retVal = new String[]
        {null, null};
        if( headerArray == null )
        {
            EmailReader_HDProcessing.LOGGER.debug( "No result for: getHeader(\"" + headerName + "\")" );
        }
        else
        {
            EmailReader_HDProcessing.LOGGER.debug( "Header \"" + headerName + "\" lines: " + headerArray.length );
            for( int i = 0; i < headerArray.length; i++ )
            {
                String headerLine = headerArray[i];
                EmailReader_HDProcessing.LOGGER.debug( (i + 1) + ". Header: -" + headerLine + "-" );
                if( headerLine.indexOf( '<' ) > -1 && headerLine.indexOf( '>' ) > headerLine.indexOf( '<' ) )
                {
                    // Takes the address from between the first '<' and the first '>'; the check
                    // above requires '>' to come after '<'.
                    retVal[0] = headerLine.substring( headerLine.indexOf( '<' ) + 1, headerLine.indexOf( '>' ) );
                    int perso = headerLine.indexOf( '"' );
                    // The closing quote is searched from two characters past the opening one, so
                    // the quotes must enclose at least one character to count as a name.
                    if( perso > -1 && headerLine.indexOf( '"', perso + 2 ) > -1 )
                    {
                        retVal[1] = headerLine.substring( perso + 1, headerLine.indexOf( '"', perso + 2 ) );
                    }
                    else
                    {
                        // Without a quoted name, the local part before '@' is used as the name, so
                        // <j@h> gives the name "j".
                        if( retVal[0].indexOf( '@' ) > -1 )
                        {
                            retVal[1] = retVal[0].substring( 0, retVal[0].indexOf( '@' ) );
                        }
                        else
                        {
                            retVal[1] = retVal[0];
                        }
                    }
                }
                else
                {
                    // A bare address line with no quotes and no angle brackets, such as "j@h",
                    // gives {"j@h", "j"}. Lines that match neither form leave the earlier values
                    // unchanged.
                    if( headerLine.indexOf( '"' ) == -1 && headerLine.indexOf( '@' ) > -1 )
                    {
                        // falscherHeader: E-Mail-Adresse nicht in <> eingeschlossen, daher sicherheitsloese
                        // Erkennung
                        retVal[0] = headerLine.trim();
                        // bis zum @ als personal view
                        if( retVal[0].indexOf( '@' ) > -1 )
                        {
                            retVal[1] = retVal[0].substring( 0, retVal[0].indexOf( '@' ) );
                        }
                        else
                        {
                            retVal[1] = retVal[0];
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Abort reading the mail.
     *
     */
    public void abortReading()
    {
        // Only sets the flag; a blocking JavaMail call already running is not interrupted, and the
        // cancel happens at the next checkpoint in readRawMailData.
        connectionCut = true;
    }

    /**
     * Copies all headers of the part into the result's header map. X-Mailer is stored under
     * "X-Mailer", X-SendIdent under "foreign key" and X-SendReference under "local key". Every
     * other header goes under '#' plus its lowercased name, so "Subject" becomes "#subject". A
     * repeated header overwrites the earlier one, and an exception logs the error and keeps the
     * entries already stored.
     */
    private static void readValuesFromHeader( RawReadMailData result, Part part )
    {
        Map<String, String> headerMap = result.getHeaderValues();
        try
        {
            EmailReader_HDProcessing.LOGGER.debug( "PART: " + part.getClass().getName() );
            Enumeration<Header> allHeaders = part.getAllHeaders();
            while( allHeaders.hasMoreElements() )
            {
                Header header = allHeaders.nextElement();
                if( header != null )
                {
                    EmailReader_HDProcessing.LOGGER.debug( "HEADER: -" + header.getName() + "-" + header.getValue() );
                    if( "X-Mailer".equalsIgnoreCase( header.getName() ) )
                    {
                        headerMap.put("X-Mailer", header.getValue() );

                        // An exact match on this fixed X-Mailer value marks the mail so that no
                        // auto answer is sent.
                        if( "i-net HelpDesk".equals( header.getValue() ))
                            result.setResponseType( BlackListHandler.ResponseType.SUPPRESS_ANSWER );
                    }
                    else if( "X-SendIdent".equalsIgnoreCase( header.getName() ) )
                    {
                        headerMap.put("foreign key", header.getValue() );
                    }
                    else if( "X-SendReference" .equalsIgnoreCase(header.getName()) )
                    {
                        headerMap.put("local key", header.getValue() );
                    }
                    else
                    {
                        headerMap.put( '#' + header.getName().toLowerCase(), header.getValue() );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            EmailReader_HDProcessing.LOGGER.error( ex );
        }
    }

}
