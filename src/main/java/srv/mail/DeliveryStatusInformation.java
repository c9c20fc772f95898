/*
 * Holds the outcome of one mail delivery as an RFC 3463 style status code (class.subject.detail),
 * plus recipient, action and diagnostic text. Values come either from parsing a delivery status
 * file, from the three-int constructor, or from two factory methods that fill a blank instance
 * through the private constructor. The boolean checks then sort the stored code into failure
 * kinds; the address and content checks also look at the diagnostic text. Parsed values are
 * lowercased, which the text checks and the lowercased factory recipient rely on.
 */
package srv.mail;

import com.inet.helpdesk.core.HDLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DeliveryStatusInformation {

    /**
     * Kept lowercase because parsed values are lowercased first, so "RFC822;" in the file also
     * matches.
     */
    private static final String RFC822 = "rfc822;";

    /**
     * DSN status code classes and subjects
     *
     */
    private static int PERSISTENT_TRANSIENT_FFAILURE = 4;

    /**
     * Class digit 5; the class digit 4 constant above marks transient failures.
     */
    public static int PERMANENT_FFAILURE = 5;

    public static int ADDRESSING_STATUS = 1;

    private static int MAILBOX_STATUS = 2;

    private static int SYSTEM_STATUS = 3;

    /**
     * The code fields stay 0 when no Status line is parsed, giving 0.0.0, for which neither
     * isPermanentFailure nor isTemporaryFailure is true.
     */
    private int status_code_class = 0;

    private int status_code_subject = 0;

    private int status_code_detail = 0;

    private String recipient = "";

    private String action = "";

    /**
     * Sentinel that lets X-Supplementary-Info fill the diagnostic only until a diagnostic has been
     * stored, and that getDiagnosticCode replaces with a built status string.
     */
    private String diagnostic = "unknown";

    /**
     * Used only by the factory methods, which set every field directly.
     */
    private DeliveryStatusInformation()
    {
    }

    public DeliveryStatusInformation( int status_code_class, int status_code_subject, int status_code_detail )
    {
        this.status_code_class = status_code_class;
        this.status_code_subject = status_code_subject;
        this.status_code_detail = status_code_detail;
    }

    /**
     * Parse für DeliveryStatus-File
     * <p>
     * Final-Recipient: rfc822;user@domain.example<br>
     * Action: failed<br>
     * Status: 5.1.1<br>
     * Diagnostic-Code: smtp; 550 5.1.1 &lt;user@domain.example&gt;: Recipient address rejected:<br>
     * X-Supplementary-Info: 550 5.1.1 &lt;user@domain.example&gt;: Recipient address rejected:
     * </p>
     * 
     * @param file the status file
     */
    public DeliveryStatusInformation( File file )
    {
        // The whole file is read into memory with the platform default charset before any line is
        // parsed.
        StringBuffer strBuf = new StringBuffer();
        FileInputStream is = null;
        InputStreamReader isr = null;
        try
        {
            is = new FileInputStream( file );
            isr = new InputStreamReader( is );
            int iChar;
            while( ( iChar = isr.read() ) != -1 )
            {
                strBuf.append( (char)iChar );
            }
            String content = strBuf.toString();
            // Using CR and LF as delimiters drops empty lines. A line without a colon, such as a
            // folded continuation, is ignored below.
            StringTokenizer tokens = new StringTokenizer( content, "\r\n" );
            while( tokens.hasMoreTokens() )
            {
                String token = tokens.nextToken();
                int splitPos = token.indexOf( ':' );
                if( splitPos > -1 )
                {
                    // The key is not trimmed, so a line with leading blanks before the key matches
                    // none of the branches.
                    String key = token.substring( 0, splitPos );
                    String value = token.substring( splitPos + 1 ).trim().toLowerCase();
                    if( "Status".equalsIgnoreCase( key ) )
                    {
                        // Drops trailing text after the code. For example, "5.1.1 (user unknown)"
                        // becomes "5.1.1", firstDot is 1 and secondDot is 3, which gives class 5,
                        // subject 1, detail 1.
                        int blankPos = value.indexOf( ' ' );
                        if( blankPos > -1 )
                        {
                            value = value.substring( 0, blankPos );
                        }
                        int firstDot = value.indexOf( '.' );
                        int secondDot = value.lastIndexOf( '.' );
                        // A value with fewer than two dots or non-numeric parts throws here. The
                        // outer catch logs it and stops parsing, so only the fields set before
                        // that line are kept.
                        status_code_class = Integer.parseInt( value.substring( 0, firstDot ) );
                        status_code_subject = Integer.parseInt( value.substring( firstDot + 1, secondDot ) );
                        status_code_detail = Integer.parseInt( value.substring( secondDot + 1 ) );
                    }
                    else if( "Final-Recipient".equalsIgnoreCase( key ) )
                    {
                        if( value.startsWith( RFC822 ) )
                        {
                            value = value.substring( RFC822.length() ).trim();
                        }
                        recipient = value;
                    }
                    else if( "Action".equalsIgnoreCase( key ) )
                    {
                        action = value;
                    }
                    else if( "Diagnostic-Code".equalsIgnoreCase( key )
                             || ( diagnostic.equals( "unknown" ) && "X-Supplementary-Info".equalsIgnoreCase( key ) ) )
                    {
                        diagnostic = value;
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            HDLogger.error( ex );
        }
        finally
        {
            // Each close sits in its own try, so a failure on the reader does not skip closing the
            // stream.
            try
            {
                isr.close();
            }
            catch( Throwable ex )
            {
                // ignore exception
            }
            try
            {
                is.close();
            }
            catch( Throwable ex )
            {
                // ignore exception
            }
        }
    }

    public boolean isPermanentFailure()
    {
        return status_code_class == PERMANENT_FFAILURE;
    }

    public boolean isTemporaryFailure()
    {
        return status_code_class == PERSISTENT_TRANSIENT_FFAILURE;
    }

    public void setRecipient( String recipient )
    {
        this.recipient = recipient;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getAction()
    {
        return action;
    }

    /**
     * @return info about error
     */
    public String getDiagnosticCode()
    {
        // This is true for the default "unknown" and also for any suffix of it, such as an empty
        // Diagnostic-Code value. For example, 5.1.1 with action "failed" yields "5.1.1 failed".
        if( "unknown".endsWith( diagnostic ) )
        {
            return status_code_class + "." + status_code_subject + "." + status_code_detail + " " + action;
        }
        return diagnostic;
    }

    /**
     * @return true, if problem is server related (full, storage quota, ...)
     */
    public boolean isServerStorageProblem()
    {
        // The class digit is ignored, so 4.2.2 and 5.2.2 both count. This holds for mailbox
        // details 1 and 2 and for system detail 1.
        return ( ( status_code_subject == MAILBOX_STATUS && ( status_code_detail == 1 || status_code_detail == 2 ) ) || // MailboxFull
                                                                                                                        // or
                                                                                                                        // MailboxDisabled
               ( status_code_subject == SYSTEM_STATUS && status_code_detail == 1 ) );
    }

    /**
     * @return true, if problem is size-related
     */
    public boolean isSizeProblem()
    {
        // Also independent of the class digit. It matches x.2.3, x.2.11, x.2.12 and x.3.4.
        return status_code_subject == MAILBOX_STATUS && status_code_detail == 3 ||
               status_code_subject == MAILBOX_STATUS && status_code_detail == 11 ||
               status_code_subject == MAILBOX_STATUS && status_code_detail == 12 ||
               status_code_subject == SYSTEM_STATUS && status_code_detail == 4;
    }

    /**
     * @return true, if problem is problem caused by the address of the recipient
     */
    public boolean isAddressProblem()
    {
        // Any addressing code counts except detail 5, in any class. For example, 5.1.1 gives true
        // and 2.1.5 gives false.
        if( status_code_subject == ADDRESSING_STATUS )
        {
            return status_code_detail != 5; // Valid Recipient
        }
        else if( isPermanentFailure() &&
                 ( status_code_subject == 0 || status_code_subject == 3 || status_code_subject == 5 ) &&
                 status_code_detail == 0 )
        {
            return true; // Status 5.0.0 / 5.3.0 / 5.5.0
        }
        else if( isPermanentFailure() && status_code_subject == 4 && ( status_code_detail == 4 ) )
        {
            return true;// Status 5.4.4
        }
        else if( isPermanentFailure() && status_code_subject == 7 && ( status_code_detail == 1 ) &&
                 diagnostic.contains( "relay" ) )
        {
            return true; // Status 5.7.1
        }
        return false;
    }

    /**
     * @return true, if problem is problem caused by the content
     */
    public boolean isContentProblem()
    {
        // 5.7.0 or 5.7.1 without "relay" in the diagnostic. Instances built with the three-int
        // constructor keep the "unknown" diagnostic, so 5.7.x always counts as content there.
        return isPermanentFailure() && status_code_subject == 7 && ( status_code_detail == 1 || status_code_detail == 0 ) &&
               !diagnostic.contains( "relay" );
    }

    public static DeliveryStatusInformation getInvalidAddressInfo( String address )
    {
        // Yields 5.1.1, so isPermanentFailure and isAddressProblem are true. The address is
        // lowercased to match the lowercased recipients parsed from files.
        DeliveryStatusInformation dsi = new DeliveryStatusInformation();
        dsi.status_code_class = PERMANENT_FFAILURE;
        dsi.status_code_subject = ADDRESSING_STATUS;
        dsi.status_code_detail = 1;
        dsi.recipient = address.toLowerCase();
        dsi.action = "suppress";
        dsi.diagnostic = "Suppressed account!";
        return dsi;
    }

    /**
     * DeliveryStatusInfo that will signal the sender to stop tries to send this email. Simple success message would not work because the sender would have success and try
     * again.
     *
     * @return A mail count blocker.
     */
    protected static DeliveryStatusInformation getAutoMailCountBlocker()
    {
        // Yields 4.0.0, so isTemporaryFailure is true while none of the problem checks match.
        // getDiagnosticCode returns the fixed text, because it is not a suffix of "unknown".
        DeliveryStatusInformation dsi = new DeliveryStatusInformation();
        dsi.status_code_class = PERSISTENT_TRANSIENT_FFAILURE;
        dsi.status_code_subject = 0;
        dsi.status_code_detail = 0;
        dsi.recipient = "";
        dsi.action = "block";
        dsi.diagnostic = "To many mails for this ticket!";
        return dsi;
    }
}
