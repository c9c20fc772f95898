/*
 * Sorts the parts of an incoming mail into a body text and attachment files. checkParts first lets
 * every PartHandler check itself against the list, writes each part through MailFileMethods into a
 * file and appends it to the shared allFiles list, then decodes the text body part.
 * checkMessageContent reshapes that body: it compacts HTML, moves over-long text into an extra
 * file, and splits plain text that is itself a raw multipart body at its boundary with
 * splitMessage and splitHeaders, storing named parts as files. removeAttachmentsFromMailbody,
 * getAttachments and decode cut uuencoded blocks out of plain bodies into files. Results come back
 * through CheckPartsResult and through the one-element content array that the caller passes in.
 */
package srv.mail;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.MailEncodingUtilities;
import com.inet.helpdesk.core.utils.PartContent;
import com.inet.helpdesk.core.utils.PartHandler;
import com.inet.html.css.HTML;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;

/**
 * Kombination aus Checker und Writer der PartHandler
 */
public class MessagePartsChecker
{
  
  /** <code>int</code> Flag für Mail verhält sich nicht wie gedacht */
  private static final int ERROR_MAIL = -1;

  /** <code>int</code> Flag für Mail ist vom Typ HTML */
  private static final int HTML_MAIL = 1;

  /** <code>int</code> Flag für Mail ist vom Typ Plaintext */
  private static final int TEXT_MAIL = 0;

  /**
   * Subfolder of the attachment directory named in the acknowledge text when an attachment could
   * not be written and the mail did not come over IMAP.
   */
  private static final String ERROR_MAILS = "HD_Error_Messages";

  private static final String LEER_STRING = "";

  /**
   * Character limit for plain text bodies: text longer than 5/4 of it is moved to a file and cut
   * to this length.
   */
  private final int critical_plaintext_size;
  
  /**
   * Character limit for HTML bodies: longer HTML is written to a file and turned into plain text,
   * and HTML under four times this size is compacted first.
   */
  private final int critical_html_size;
  
  /**
   * Supplies the localized "AttachmentSee" text put before the name of a file that holds an
   * over-long body.
   */
  private ListResourceBundle emailsLangRess;
  
  /**
   * Passed to HtmlConverter.getCompactHtmlText when HTML bodies are compacted.
   */
  private Map<HTML.Tag, Boolean> ignoreMap;
  
  private MailFileMethods mailFileMethods;
  
  public MessagePartsChecker( MailFileMethods mailFileMethods, ListResourceBundle emailsLangRess, Map<HTML.Tag, Boolean> ignoreMap, int critical_plaintext_size, int critical_html_size )
  {
    this.mailFileMethods = mailFileMethods;
    this.emailsLangRess = emailsLangRess;
    this.ignoreMap = ignoreMap;
    this.critical_plaintext_size = critical_plaintext_size;
    this.critical_html_size = critical_html_size;
  }
  
  
  
  /**
   * Outcome of checkParts; its values are set only in the constructor, and mailType is one of
   * ERROR_MAIL, TEXT_MAIL or HTML_MAIL.
   */
  public class CheckPartsResult 
  {
    /**
     * Taken from the file name of an embedded message part or from writePartToFile; null if
     * neither gave one.
     */
    private String possibleId;
    
    private int mailType;
    
    /**
     * Note naming the first attachment that could not be written, or null if none failed.
     */
    private String acknowledge;
    
    private boolean errorInAttachment;

    CheckPartsResult( String possibleId, int mailType, String acknowledge, boolean errorInAttachment )
    {
      this.possibleId = possibleId;
      this.mailType = mailType;
      this.acknowledge = acknowledge;
      this.errorInAttachment = errorInAttachment;
    }

    /**
     * @return possibleId
     */
    public String getPossibleId()
    {
      return possibleId;
    }

    /**
     * @return mailType
     */
    public int getMailType()
    {
      return mailType;
    }

    /**
     * @return acknowledge
     */
    public String getAcknowledge()
    {
      return acknowledge;
    }

    /**
     * @return errorInAttachment
     */
    public boolean isErrorInAttachment()
    {
      return errorInAttachment;
    }
 
  }
  
  /**
   * Teilt einem Ticket mit, ob es weiter bearbeitet werden soll oder nicht und ob eine Quittung zum Verschicken besteht
   * 
   * @throws Exception wenn das Encoding nicht unterstützt wird und es sich nicht um UTF-7 handelt
   */
  public CheckPartsResult checkParts(ArrayList<PartHandler> list, String[] content, List<AttachedFile> allFiles, boolean imapProtokoll, String firstId) throws Exception
  {
    // Stays TEXT_MAIL unless a text body part is found and is HTML; ERROR_MAIL comes only from the
    // early return for blocked extensions.
    int mailType = TEXT_MAIL;
    boolean errorInAttachment = false;
    String acknowledge = null;
    String possibleId = null;

    // Each part is checked against the whole list and its predecessor's index, so the first part
    // gets -1; this finishes before the text body part is picked.
    for( int i = 0; i < list.size(); i++ )
    {
      ( list.get( i ) ).checkPart( list, i - 1 );
    }
    // Picked before the loop below, which still writes every part, the text body included, to a
    // file.
    PartHandler textPart = PartHandler.getTextBodyPart( list );
    for( PartHandler part : list )
    {
      // A new file entry per part; it joins allFiles only after its content has been written.
      AttachedFile anlage = new AttachedFile( null );
      anlage.setLocation( part.getContentLocation() );
      anlage.setContentID( part.getContentID() );
      String end = part.getFileExtention();
      String fileN = part.getFileName();
      // One .pif or .scr part ends the whole check with ERROR_MAIL; parts written before it stay
      // in allFiles, and the other values go back as collected so far.
      if( ".pif".equalsIgnoreCase( end ) || ".scr".equalsIgnoreCase( end ) )
      {
        return new CheckPartsResult(possibleId, ERROR_MAIL, acknowledge, errorInAttachment);
      }
      else
      {
        // Makes the name unique against the files already collected.
        anlage.setFileName(MailAttachmentUtilities.getFileName( fileN, end, allFiles ));
        anlage.setFile( mailFileMethods.getFile( anlage.getFileName() ) );

        // An embedded message named anything but "Message" offers its name as the ID; a later part
        // can overwrite it.
        if( part.isMessage() && !"Message".equals( fileN ) )
        {
          possibleId = fileN;
        }

        // Content is written one of three ways: decoded PartContent with its own transfer
        // encoding, a ready string as bytes in the platform default charset, or the raw part
        // through writePartToFile.
        if( part.getPart() instanceof PartContent )
        {
          PartContent innerPart = (PartContent)part.getPart();
          mailFileMethods.writeToFile( anlage.getFile(), innerPart.getContent().toString(), innerPart.getTransferEncoding() );
          allFiles.add( anlage );
        }
        else if( part.getPartContentString() != null )
        {
          mailFileMethods.writeToFile( anlage.getFile(), part.getPartContentString().getBytes() );
          allFiles.add( anlage );
        }
        else
        {
          MailFileMethods.WritePartToFileResult result = mailFileMethods.writePartToFile( anlage.getFile(), part.getPart(), part.isMessage(), possibleId, firstId );
          // The ID from writePartToFile always replaces possibleId.
          possibleId = result.getPossibleId();
          if(result.isSuccess())
          {
            allFiles.add( anlage );
            anlage.setDeliveryStatusPart( part.isDeliveryStatusPart() );
          }
          else
          {
            // Only the first failing attachment is named; later failures just keep
            // errorInAttachment set. Over IMAP a fixed label takes the place of the folder path on
            // disk.
            if(acknowledge == null)
            {
              acknowledge = "Attachment " + fileN;
              if( imapProtokoll )
              {
                acknowledge += "! Check: HD Error Messages";
              }
              else
              {
                acknowledge += "! Check: " + AppDataLocation.getAttachmentDirectory().resolve( ERROR_MAILS )
                    .getPath();
              }
            }
            errorInAttachment = true;
          }
        }
      }
    }

    if( textPart != null )
    {
      mailType = textPart.isHtmlPart() ? HTML_MAIL : TEXT_MAIL;
      // A non-empty X-Failed-Recipients header on the body part marks a bounce, recorded as a
      // dummy entry in allFiles.
      String gmailInternalBounceInfo = textPart.getPartHeader( "X-Failed-Recipients" );
      if (gmailInternalBounceInfo != null && gmailInternalBounceInfo.length() > 0)
      {
        allFiles.add(AttachedFile.GMAIL_RFC_BOUNCE_DUMMY);
      }
      try
      {
        String theMessage = textPart.getContentAsString();

        // For quoted-printable HTML, a meta-tag charset that differs from the part charset wins:
        // the text is turned back into bytes as ISO-8859-1, one byte per char, and decoded again
        // with the meta charset. Example: part charset iso-8859-1 with meta charset utf-8 re-reads
        // the text as UTF-8. An unknown charset is only logged and the text is kept as read.
        if( mailType == HTML_MAIL && "quoted-printable".equalsIgnoreCase( textPart.getPartHeader( "content-transfer-encoding" ) ) )
        {
          String innerEncoding = getEncoding( theMessage );
          String mainEncoding = textPart.getCharset();
          if( !"unicode".equalsIgnoreCase( innerEncoding ) && innerEncoding.length() > 0 && mainEncoding.length() > 0 && !innerEncoding.equalsIgnoreCase( mainEncoding ) )
          {
            try
            {
              theMessage = new String( theMessage.getBytes( StandardCharsets.ISO_8859_1 ), innerEncoding.toUpperCase() );
            }
            catch( Exception ex )
            {
              HDLogger.debug( "Encoding " + innerEncoding );
              HDLogger.error( ex );
            }
          }
        }
        // The caller reads the body from content[0]; checkMessageContent rewrites it there.
        content[0] = theMessage;

        // A body read without error is shaped further and may change the mail type.
        mailType = checkMessageContent(content, mailType, allFiles);
      }
      catch( UnsupportedEncodingException ex )
      {
        HDLogger.error( ex );
        String ct = textPart.getContentTyp();
        if( ct.indexOf( "utf-7" ) > -1 )
        {
          ByteArrayOutputStream bao = new ByteArrayOutputStream();
          textPart.getPart().writeTo( bao );
          content[0] = MailEncodingUtilities.decodeUTF7( bao.toByteArray(), mailType == HTML_MAIL );
          content[0] = removeAttachmentsFromMailbody( content[0], mailType, allFiles );
        }
        else
        {
          throw ex;
        }
      }
    }
    return new CheckPartsResult(possibleId, mailType, acknowledge, errorInAttachment);
  }
  
  /**
   * Entfernt uuencodierte Anhänge aus dem Mailtext und speichert sie als Dateien
   */
  private String removeAttachmentsFromMailbody( String content, int textTyp, List<AttachedFile> allFiles )
  {
    // A uuencoded block follows a blank line and starts with "begin 6"; the offset 14 skips the
    // four line-break chars and the ten chars of, say, "begin 644 " to reach the file name.
    int pos = content.indexOf( "\r\n\r\nbegin 6" );
    if( pos > -1 )
    {
      // The body is cut at the block only if the block was decoded, so a block without an end line
      // stays in the text.
      if( getAttachments( content.substring( pos + 14 ), allFiles ) )
      {
        content = content.substring( 0, pos );
      }
    }

    // A NUL char in plain text drops everything up to and including it; HTML keeps it and the
    // position is only logged.
    if( ( pos = content.indexOf( 0 ) ) > -1 )
    {
      HDLogger.debug( "Conntent has 0 character at Position: " + pos );
      if( textTyp == TEXT_MAIL )
      {
        content = content.substring( pos + 1 );
      }
    }
    return content;
  }

  /**
   * Dekodiert einen uuencodierten Anhang und alle folgenden und fügt sie der Dateiliste hinzu
   */
  private boolean getAttachments( String cont, List<AttachedFile> allFiles )
  {
    // cont starts with the file name line: startpos is the first char after its CRLF, endpos lies
    // just before the CRLF of the "end" line. A missing end line gives a negative endpos, and the
    // block is left alone.
    int startpos = cont.indexOf( '\r' ) + 2;
    int endpos = cont.indexOf( "\r\nend\r\n" ) - 1;

    if( endpos < 0 )
    {
      HDLogger.debug( "Fehler bei Attachment!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
      return false;
    }

    // Example: "report.tar.gz" splits at the first dot into "report" and ".tar.gz"; a name without
    // a dot gets ".txt", and an empty one becomes "Content" with ".txt".
    String fileName = cont.substring( 0, startpos - 2 );
    int dot = fileName.indexOf( '.' );
    String fn, ext;
    if( dot > -1 )
    {
      fn = fileName.substring( 0, dot );
      ext = fileName.substring( dot );
    }
    else
    {
      fn = fileName.length() > 0 ? fileName : "Content";
      ext = ".txt";
    }
    
    fileName = MailAttachmentUtilities.getFileName( fn, ext, allFiles );
    AttachedFile anl = new AttachedFile( fileName );
    anl.setFile( mailFileMethods.getFile( anl.getFileName() ) );
    mailFileMethods.writeToFile( anl.getFile(), decode( cont.substring( startpos, endpos ).getBytes() ) );
    allFiles.add( anl );

    // Later blocks are decoded recursively; 12 skips "\r\nbegin 6" plus three chars, the 14 used
    // for the first block minus its extra CRLF.
    if( ( startpos = cont.indexOf( "\r\nbegin 6", endpos ) ) > 0 )
    {
      getAttachments( cont.substring( startpos + 12 ), allFiles );
    }
    // True once the first block is written, whatever happens to later ones.
    return true;
  }

  /**
   * Ermittelt aus einem HTML-String, wenn möglich, das verwendete Encoding zurück
   */
  private static String getEncoding( String content )
  {
    // Scans from the second char, remembering the last '<'; at each '>' the tag text in between is
    // checked. Reaching "/head" or "body", or the end of the text, gives an empty string. Example:
    // a meta tag holding "charset=utf-8" is handed to extractCharset with the index of "charset=".
    if( content != null )
    {
      int start = 0;
      for( int i = 1; i < content.length(); i++ )
      {
        if( content.charAt( i ) == '<' )
        {
          start = i;
        }
        else if( content.charAt( i ) == '>' )
        {
          String meta = content.substring( start + 1, i );
          if( meta.equalsIgnoreCase( "/head" ) || meta.equalsIgnoreCase( "body" ) )
          {
            return LEER_STRING;
          }
          int charsetIndex;
          if( ( charsetIndex = meta.indexOf( "charset=" ) ) > -1 )
          {
            return MailAttachmentUtilities.extractCharset( meta, charsetIndex );
          }
        }
      }
    }
    return LEER_STRING;
  }

  /**
   * Bereitet den Mailtext auf, lagert zu große Texte und eingebettete Anhänge in Dateien aus und liefert den Mailtyp
   */
  private int checkMessageContent( String[] messageData, int textTyp, List<AttachedFile> allFiles )
  {
    String message = messageData[0];
    
    // Example: with a limit of 1000, HTML of 4000 chars or more is not compacted and then surely
    // exceeds the limit below.
    if( textTyp == HTML_MAIL && message.length() < critical_html_size * 4 )
    {
      message = HtmlConverter.getCompactHtmlText( message, null, ignoreMap );
    }

    String messageToAdd = "";

    // Over-long HTML is saved in full as an .html file whose name follows the AttachmentSee text,
    // and the body becomes plain text, cut to the plain limit if over 5/4 of it. Example: a limit
    // of 2000 keeps 2500 chars but cuts 2501 to 2000.
    if( textTyp == HTML_MAIL && message.length() > critical_html_size )
    {
      messageToAdd = "...\n" + emailsLangRess.getString( "AttachmentSee" ) + mailFileMethods.writeToFile( "all", ".html", message, allFiles, true );
      message = HtmlConverter.html2text( message );
      if( message.length() > critical_plaintext_size * 5 / 4 )
      {
        message = message.substring( 0, critical_plaintext_size );
      }
      // The caller learns through the returned type that the body is now text.
      textTyp = TEXT_MAIL;
    }
    else if( textTyp != HTML_MAIL )
    {
      // Trimmed plain text that starts and ends with a boundary line is a multipart body not
      // parsed as MIME, and is split here.
      message = preparePartString( message );
      String boundary = testForBoundaries( message );
      if( boundary != null )
      {
        ArrayList<String> stringParts = new ArrayList<>(), stringPartHeaders = new ArrayList<>();

        splitMessage( message, boundary, stringParts, stringPartHeaders );

        // Runs backwards so removing index i keeps lower indexes valid; a multipart/related part
        // is replaced by its sub-parts, appended at the end of the lists, which this loop does not
        // visit again.
        for( int i = stringPartHeaders.size() - 1; i > -1; i-- )
        {
          String h = stringPartHeaders.get( i );
          String header = h.toLowerCase();
          if( header.indexOf( "content-type: multipart/related;" ) > -1 )
          {
            // bound + 10 skips boundary=" to reach the value; the new boundary gets the two
            // leading dashes it has in the body.
            int bound = header.indexOf( "boundary=\"" );
            int boundEnd = header.indexOf( '"', bound + 11 );
            if( bound > -1 && boundEnd > -1 )
            {
              boundary = "--" + h.substring( bound + 10, header.indexOf( '"', boundEnd ) );
              String multi = stringParts.get( i );
              stringParts.remove( i );
              stringPartHeaders.remove( i );
              splitMessage( multi, boundary, stringParts, stringPartHeaders );
            }
          }
        }
        // Each part with a quoted filename is written to a file, decoded with its own transfer
        // encoding if given, and removed, so only body candidates remain.
        for( int i = stringPartHeaders.size() - 1; i > -1; i-- )
        {
          String h = stringPartHeaders.get( i );
          String header = h.toLowerCase();

          // Dateiname herausfinden falls vorhanden
          int filnamePos = header.indexOf( "filename=\"" );
          if( filnamePos > -1 )
          {
            // filnamePos + 10 is the first char of the name after filename=".
            String name = h.substring( filnamePos + 10, header.indexOf( '"', filnamePos + 12 ) );
            int dot = name.indexOf( '.' );
            String fn, ext;
            if( dot > -1 )
            {
              fn = name.substring( 0, dot );
              ext = name.substring( dot );
            }
            else
            {
              fn = name.length() > 0 ? name : "Content";
              ext = ".txt";
            }

            // wenn encoding Encoding vorhanden, dann setzen
            String encoding = null;
            int index = header.indexOf( "content-transfer-encoding:" );
            if( index > -1 )
            {
              // 27 is the length of "content-transfer-encoding:" plus one space; the lower-cased
              // value runs to the end of its line or of the header.
              int end = header.indexOf( "\r\n", index + 27 );
              encoding = header.substring( index + 27, end > -1 ? end : header.length() );
            }

            AttachedFile anlage = new AttachedFile( MailAttachmentUtilities.getFileName( fn, ext, allFiles ) );
            anlage.setFile( mailFileMethods.getFile( anlage.getFileName() ) );
            mailFileMethods.writeToFile( anlage.getFile(), stringParts.get( i ), encoding );
            allFiles.add( anlage );
            stringParts.remove( i );
            stringPartHeaders.remove( i );
          }
        }
        // The first remaining part becomes the body; soft line breaks and the =3D and =5F
        // quoted-printable escapes are undone, other escapes stay.
        message = stringParts.get( 0 ).replaceAll( "=\r\n", "" );
        message = message.replaceAll( "=3D", "=" );
        message = message.replaceAll( "=5F", "_" );

        // A body starting with <html> switches the returned type to HTML; other bodies are
        // searched for uuencoded blocks.
        if( message.startsWith( "<html>" ) )
        {
          textTyp = HTML_MAIL;
        }
        else
        {
          message = removeAttachmentsFromMailbody( message, textTyp, allFiles );
        }
      }

      // Bodies over 5/4 of the limit are saved in full as a .txt file and cut to the limit, as in
      // the HTML case.
      if( message.length() > critical_plaintext_size * 5 / 4 )
      {
        messageToAdd = "...\n" + emailsLangRess.getString( "AttachmentSee" ) + mailFileMethods.writeToFile( "all", ".txt", message, allFiles, true );
        message = message.substring( 0, critical_plaintext_size );
      }
    }

    // The file reference is added after any cut, so the final text can exceed the limit by its
    // length.
    if( messageToAdd.length() > 0 )
    {
      message += messageToAdd;
    }
    messageData[0] = message;
    return textTyp;
  }

  /**
   * Entfernt Steuer- und Leerzeichen am Anfang und Ende des Strings
   */
  private static String preparePartString( String in )
  {
    // Trims only if the first or last char is below '!'; every char up to ' ', controls included,
    // counts as blank, and an all-blank string gives "".
    if( in != null && in.length() > 0 && ( in.charAt( 0 ) < '!' || in.charAt( in.length() - 1 ) < '!' ) )
    {
      int firstSign;
      for( firstSign = 0; firstSign < in.length(); firstSign++ )
      {
        if( in.charAt( firstSign ) > ' ' )
        {
          break;
        }
      };

      int lastSign;
      for( lastSign = in.length() - 1; lastSign > -1; lastSign-- )
      {
        if( in.charAt( lastSign ) > ' ' )
        {
          break;
        }
      }
      if( firstSign > lastSign )
      {
        return "";
      }
      return in.substring( firstSign, lastSign + 1 );
    }
    return in;
  }

  /**
   * Liefert die erste Zeile als Boundary, wenn der Text ein Multipart-Text ist, sonst null
   */
  private static String testForBoundaries( String in )
  {
    // Counts as multipart only if the first line is over 30 chars and holds '=', and the text ends
    // with that line plus "--". Example: a line "--=_Part_0123456789abcdefghijklmn" (33 chars)
    // qualifies when the text ends with it and "--".
    if( in != null && in.indexOf( "\r\n" ) > 30 && in.startsWith( "--" ) && in.endsWith( "--" ) )
    {
      String firstLine = in.substring( 0, in.indexOf( "\r\n" ) );
      if( in.endsWith( firstLine + "--" ) && firstLine.indexOf( "=" ) > -1 )
      {
        return firstLine;
      }
    }
    return null;
  }

  /**
   * Zerlegt den Text an der Boundary in Teile und deren Header
   */
  private static void splitMessage( String in, String boundary, ArrayList<String> parts, ArrayList<String> headers )
  {
    // Assumes the text opens with the boundary; starts one char past it and takes the text up to
    // each next occurrence as a part, skipping blank chars on both sides. The closing boundary
    // with "--" also matches, which ends the last part.
    int start = boundary.length() + 1;
    int end;
    while( ( end = in.indexOf( boundary, start ) ) > -1 )
    {
      for( ; in.charAt( start ) < '!'; start++ )
      {

      }
      int stringEnd;
      for( stringEnd = end; in.charAt( stringEnd - 1 ) < '!'; stringEnd-- )
      {

      }
      splitHeaders( in, start, stringEnd, parts, headers );
      start = end + boundary.length() + 1;
    }
  }

  /**
   * Trennt einen Teil an der ersten Leerzeile in Header und Inhalt
   */
  private static void splitHeaders( String in, int start, int ende, ArrayList<String> parts, ArrayList<String> headers )
  {
    // Headers run from start to the first blank line; content begins after any further blank chars
    // and ends at ende.
    int posLeerZeile = in.indexOf( "\r\n\r\n", start );
    headers.add( in.substring( start, posLeerZeile ) );
    posLeerZeile += 4;
    for( ; in.charAt( posLeerZeile ) < '!'; posLeerZeile++ )
    {

    }
    parts.add( in.substring( posLeerZeile, ende ) );
  }

  /**
   * Dekodiert uuencodierte Daten
   */
  private static byte[] decode( byte src[] )
  {
    // A full uuencoded line is 63 chars (length char, 60 data chars, CRLF) carrying 45 bytes; a
    // last partial line adds the count in its length char. Example: 'M' (0x4D) gives 32 + 13 = 45,
    // '*' (0x2A) gives 10.
    int kor = src.length % 63 == 0 ? src.length / 63 * 45 : src.length / 63 * 45 + ( ( ( src[(src.length / 63 * 63)] & 0x40 ) >> 1 ) + ( src[(src.length / 63 * 63)] & 0x1F ) );
    byte[] dest = new byte[kor];
    int i = 0;
    int j = 1;
    while( j + 3 < src.length )
    {
      // Four chars yield three bytes; each char's six-bit value (char minus 32, backtick as 0) is
      // its low five bits plus its inverted 0x20 bit as bit five.
      dest[i] = (byte)( ( ( ~src[j] & 0x20 ) << 2 ) + ( ( src[j] & 0x1F ) << 2 ) + ( ( ~src[j + 1] & 0x20 ) >> 4 ) + ( ( src[j + 1] & 0x10 ) >> 4 ) );
      // These checks let the last group fill only the bytes counted in kor.
      if( i + 1 < dest.length )
      {
        dest[i + 1] = (byte)( ( ( src[j + 1] & 0xF ) << 4 ) + ( ( ~src[j + 2] & 0x20 ) >> 2 ) + ( ( src[j + 2] & 0x1C ) >> 2 ) );
      }
      if( i + 2 < dest.length )
      {
        dest[i + 2] = (byte)( ( ( src[j + 2] & 0x3 ) << 6 ) + ( ~src[j + 3] & 0x20 ) + ( src[j + 3] & 0x1F ) );
      }
      i += 3;
      j += 4;
      // j starts at 1 past the first length char; after 15 groups j is 61, so (61 + 2) % 63 == 0
      // and j jumps over CRLF and the next length char to 64.
      if( ( j + 2 ) % 63 == 0 )
      {
        j += 3;
      }
    }
    return dest;
  }

}
