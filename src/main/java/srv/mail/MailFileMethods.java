/*
 * Saves mail data to disk and reads the text body back from a saved message. Parts are copied in
 * 4096-byte blocks to a file or a persistence entry, and each block can be scanned for a ticket-id
 * prefix; strings and byte arrays go to files in the attachment buffer directory named by getFile.
 * A whole message can be written and then parsed again: moveDownTheHeader reads the top header,
 * fetchPartHeader and fetchPartContent read the first part, and decodePrintable or UTF-7
 * replacement decodes it. Each method that opens a stream keeps it in the shared os field and sets
 * it back to null when done, which is what isOutputStreamUsed and closeOutputStream see.
 */
package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.MailEncodingUtilities;
import com.inet.helpdesk.core.utils.SecurityUtils;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistenceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * EMails in Dateien speichern
 *
 */
public class MailFileMethods {
    private static final String LEER_STRING = "";
    /**
     * Stream of the write in progress; null when no write is running, because every method that
     * assigns it resets it in its finally block.
     */
    private OutputStream os;

    /**
     * Ein Outputstream zur Email aktiv
     * 
     * @return true ein Outputstream wurde genutzt
     */
    public boolean isOutputStreamUsed() {
        return os != null;
    }

    /**
     * Schliesst einen noch offenen Stream zu eine Email
     * 
     * @throws IOException Fehler beim Schlißen
     */
    public void closeOutputStream() throws IOException {
        // os is not set to null here, so isOutputStreamUsed keeps returning true until a write
        // method resets the field.
        if (isOutputStreamUsed()) {
            os.close();
        }
    }
    
    /**
     * Result für die write Methode
     *
     */
    class WritePartToFileResult {
        /**
         * Id text returned by searchForID, or the value passed in, unchanged, when nothing
         * matched; may be null.
         */
        private final String possibleId;
        private final boolean success;
        
        /**
         * Constructor
         * @param possibleId evtl Id des Ticket 
         * @param success true wenn das schreiben erfolgreich war
         */
        WritePartToFileResult(String possibleId, boolean success) {
            this.possibleId = possibleId;
            this.success = success;
        }
        
        /**
         * @return Id des Ticket zum split GET
         */
        String getPossibleId() {
            return possibleId;
        }
        
        /**
         * @return true wenn das schreiben erfolgreich war
         */
        boolean isSuccess() {
           return  success;
        }
    }

    /**
     * Speicherung der reinen Daten
     * 
     * @param file Ausgabefile
     * @param part Quelle
     * @param checkForID true es soll eine ID im Text nach der Ticket-Vorgabe geprueft werden
     * @param possibleId mögliche ID zu Split
     * @param firstId gesuchter Anfang der Ticket-ID
     * @return IDs und Datensatze um diese zusammen zu fuehren
     * @throws MessagingException Fehler bei der Auswertung
     */
    WritePartToFileResult writePartToFile(File file, Part part, boolean checkForID, String possibleId, String firstId) throws MessagingException {
        boolean erfolg = true;
        InputStream is = null;
        // Starts at 4096 only so that the loop is entered. After that it holds the count from the
        // last read, and -1 at end of stream ends the loop.
        int anzahlZeichen = 4096;
        try {
            byte[] in_outtext = new byte[anzahlZeichen];
            // Kept in the shared field so that closeOutputStream can reach it while the copy runs.
            os = new FileOutputStream(file);
            is = part.getInputStream();
            while (anzahlZeichen > 0) {
                anzahlZeichen = is.read(in_outtext, 0, 4096);
                // searchForID returns the incoming possibleId when it finds nothing, so a non-null
                // possibleId stops the scan after the first block. Otherwise the scan stops at the
                // first block with a match, and that match is kept.
                if (checkForID) {
                    possibleId = searchForID(firstId, anzahlZeichen, in_outtext, possibleId);
                    if (possibleId != null) {
                        checkForID = false;
                    }
                }
                // The final read returns -1, which is only an end marker, so nothing is written
                // for it.
                if (anzahlZeichen > -1) {
                    os.write(in_outtext, 0, anzahlZeichen);
                }
            }
        } catch (Throwable e) {
            // Every Throwable ends up here rather than reaching the caller, so a failure shows
            // only as isSuccess false. The partly written file is deleted, and the count from the
            // last read is logged.
            erfolg = false;
            try {
                file.delete();
            } catch (Throwable e1) {
            }
            HDLogger.debug("Fehler bei " + file.getName() + " " + anzahlZeichen);
            HDLogger.error(e);
        } finally {
            try {
                // Close errors are ignored, including the one raised when the stream was never
                // opened.
                os.close();
            } catch (Throwable e) {
            }
            os = null;
            try {
                // is is still null if part.getInputStream failed; the resulting exception is
                // swallowed.
                is.close();
            } catch (Throwable e) {
            }
        }
        return new WritePartToFileResult(possibleId, erfolg);
    }

    /**
     * Speicherung der reinen Daten
     * 
     * @param file PersitstenceEntry
     * @param part Quelle
     * @param checkForID true es soll eine ID im Text nach der Ticket-Vorgabe geprueft werden
     * @param possibleId mögliche ID zu Split
     * @param firstId gesuchter Anfang der Ticket-ID
     * @return IDs und Datensatze um diese zusammen zu fuehren
     * @throws MessagingException Fehler bei der Auswertung
     */
    public WritePartToFileResult writePartToFile(PersistenceEntry file, Part part, boolean checkForID, String possibleId, String firstId) throws MessagingException {
        // Same copy and id scan as the File variant, but the output is the entry's stream. On
        // failure the entry's value is removed with deleteValue.
        boolean erfolg = true;
        InputStream is = null;
        int anzahlZeichen = 4096;
        try {
            byte[] in_outtext = new byte[anzahlZeichen];
            os = file.getOutputStream();
            is = part.getInputStream();
            while (anzahlZeichen > 0) {
                anzahlZeichen = is.read(in_outtext, 0, 4096);
                if (checkForID) {
                    possibleId = searchForID(firstId, anzahlZeichen, in_outtext, possibleId);
                    if (possibleId != null) {
                        checkForID = false;
                    }
                }
                if (anzahlZeichen > -1) {
                    os.write(in_outtext, 0, anzahlZeichen);
                }
            }
        } catch (Throwable e) {
            erfolg = false;
            try {
                file.deleteValue();
            } catch (Throwable e1) {
            }
            HDLogger.debug("Fehler bei " + file.getName() + " " + anzahlZeichen);
            HDLogger.error(e);
        } finally {
            try {
                os.close();
            } catch (Throwable e) {
            }
            os = null;
            try {
                is.close();
            } catch (Throwable e) {
            }
        }
        return new WritePartToFileResult(possibleId, erfolg);
    }

    private String searchForID(String firstId, int signs, byte[] dataBytes, String posibleIdString) {
        char startChar = firstId.charAt(0);
        // A match must start at least firstId.length()+15 bytes before the end of the valid data.
        // With 4096 bytes and a 4-character prefix, the last start index tried is 4076. Bytes are
        // compared as signed values with chars, so only ASCII prefix characters can match, and an
        // empty firstId throws at charAt(0).
        for (int i = 0; i < signs - (firstId.length() + 15); i++) {
            if (dataBytes[i] == startChar) {
                int n;
                for (n = 1; n < firstId.length(); n++) {
                    if (dataBytes[i + n] != firstId.charAt(n)) {
                        break;
                    }
                }
                // n reaches the prefix length only when every following byte matched as well.
                if (n == firstId.length()) {
                    // The result runs from the prefix start, capped at 30 bytes and ending at
                    // least 10 bytes before the block end. A match at i=100 in 4096 bytes gives 30
                    // bytes; a match at i=4070 gives 4096-4080=16 bytes. The text includes the
                    // prefix and is built with the platform default charset.
                    int len = signs - (i + 10);
                    if (len > 30) {
                        len = 30;
                    }
                    if (len > 0) {
                        return new String(dataBytes, i, len);
                    }
                    return posibleIdString;
                }
            }
        }
        return posibleIdString;
    }
    
    /**
     * Dateinamen ueberpruefen
     *
     * @param name file Name
     * @return File
     */
    public File getFile(String name) {
        Path verzPath = TempDirectory.ATTACHMENTS_PUFFER;
        File file = verzPath.toFile();
        if (!file.exists()) {
            file.mkdirs();
        }

        // Keeps only the text after the last backslash, so "a\b\c.txt" becomes "c.txt". A name
        // whose only backslash is at index 0 is left as it is.
        if (name.indexOf('\\') > 0) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        name = FilePersistenceFactory.normalizeName(name, false);
        // Keeps the last 100 characters so that the extension survives. A 130-character name loses
        // its first 30.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // Only builds the path in the buffer directory; the file itself is not created here.
        File result = verzPath.resolve(name).toFile();
        return result;
    }
    
    /**
     * Datei als byte mit der Kodierung abspeichern
     * 
     * @param file Ausgabedatei
     * @param content Inhalt
     * @param encoding Kodierung
     */
    void writeToFile(File file, String content, String encoding) {
        // The comparison is case-sensitive. Any other value, including null, writes the text as
        // platform-default bytes, so the encoding never selects a charset.
        if ("base64".equals(encoding)) {
            StringBuilder build = new StringBuilder();
            for (int i = 0; i < content.length(); i++) {
                // Drops spaces, line breaks and other control characters so that wrapped base64
                // lines decode as one string.
                if (content.charAt(i) > ' ') {
                    build.append(content.charAt(i));
                }
            }
            String str = build.toString();
            writeToFile(file, SecurityUtils.decodeBase64(str.getBytes()));
        } else {
            writeToFile(file, content.getBytes());
        }
    }

    /**
     * Datei abspeichern
     *
     * @param fileName - Name der Datei
     * @param fileExtention - Datei Endung
     * @param content - Dateiinhalt
     * @param allFiles vorhandene Dateien
     * @param setBufferedContent true Inhalt bleibt gepuffert
     * @return referenziert Namen
     */
     String writeToFile(String fileName, String fileExtention, String content, List<AttachedFile> allFiles, boolean setBufferedContent) {
        // MailAttachmentUtilities chooses the name with the already collected files in view.
        AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName(fileName, fileExtention, allFiles));
        anlage.setFile(getFile(anlage.getFileName()));
        writeToFile(anlage.getFile(), content.getBytes());
        if (setBufferedContent) {
            anlage.setBufferedContent(content);
        }
        // Adding the new attachment to allFiles lets later calls in the same list see this name.
        allFiles.add(anlage);
        return anlage.getFileName();
    }
    
    /**
     * Ausgabe auf der Datei
     * 
     * @param file Datei
     * @param content Inhalt
     */
    void writeToFile(File file, byte[] content) {
        // Errors are only logged, so the caller cannot tell a failed write from a successful one.
        try {
            os = new FileOutputStream(file);
            os.write(content);
        } catch (Throwable e) {
            HDLogger.debug("Fehler bei byte " + file.getName());
            HDLogger.error(e);
        } finally {
            try {
                os.close();
            } catch (Throwable e) {
            }
            os = null;
        }
        content = null;
    }

    /**
     * Datei abspeichern
     *
     * @param file Datei
     * @param m Message
     * @param fetchContent true Content wird ausgelesen
     * @return Inhalt
     */
    public String writeToFile(File file, Message m, boolean fetchContent) {
        String contentStr = LEER_STRING;
        try {
            os = new FileOutputStream(file);
            // writeTo writes the complete message, headers included.
            m.writeTo(os);
            try {
                // The stream is closed before fetchMessage reopens the file, so that every byte is
                // on disk when it is read.
                os.close();
            } catch (Throwable e) {
            }
            if (fetchContent) {
                contentStr = fetchMessage(file);
            }
        } catch (Throwable e) {
            HDLogger.error(e);
            try {
                os.close();
            } catch (Throwable e1) {
            }
        } finally {
            os = null;
        }
        // Stays empty when fetchContent is false or when writing or parsing failed.
        return contentStr;
    }

    /**
     * Auslesen des Inhaltes einer Email
     *
     * @param targ Email
     * @return Nachrichten-Inhalt
     */
    private String fetchMessage(File targ) {
        // Slots: [0] Content-Type value, [1] boundary line with its leading "--", [2] transfer
        // encoding or charset, whichever was read last.
        String[] metaDaten = new String[3];
        String string = LEER_STRING;
        StringBuffer contentBuf = new StringBuffer();

        try {
            FileInputStream is = new FileInputStream(targ);
            // ISO-8859-1 maps every byte to one char, so no byte can fail to decode.
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "8859_1"));

            moveDownTheHeader(in, metaDaten);

            // Evaluated as (no type and no boundary) or type equal to "text/plain;". A value with
            // parameters on the same line, such as "text/plain; charset=...", matches no branch,
            // so a warning is logged and an empty string is returned.
            if (metaDaten[0].length() == 0 && metaDaten[1].length() == 0 || metaDaten[0].equals("text/plain;")) {
                fetchPartContent(in, contentBuf, metaDaten[1]);
                if (metaDaten[2].equals("quoted-printable")) {
                    string = decodePrintable(contentBuf.toString());
                } else if (metaDaten[2].equals("utf-7")) {
                    string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
                } else {
                    string = contentBuf.toString();
                }
            } else if (metaDaten[0].startsWith("multipart/alternative;")) {
                // moveDownTheHeader stopped on the first boundary line, so the lines that follow
                // are the first part's header. Only that part is read, and its encoding is found
                // by substring search in that header.
                String headerInfo = fetchPartHeader(in);
                fetchPartContent(in, contentBuf, metaDaten[1]);
                if (headerInfo.indexOf("Content-Transfer-Encoding: quoted-printable") > -1) {
                    string = decodePrintable(contentBuf.toString());
                } else if (headerInfo.indexOf("charset=\"utf-7\"") > -1) {
                    string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
                } else {
                    string = contentBuf.toString();
                }
            } else if (metaDaten[0].indexOf("multipart/") > -1) {
                String headerInfo = fetchPartHeader(in);
                fetchPartContent(in, contentBuf, metaDaten[1]);
                if (headerInfo.indexOf("Content-Transfer-Encoding: quoted-printable") > -1) {
                    string = decodePrintable(contentBuf.toString());
                } else if (headerInfo.indexOf("charset=\"utf-7\"") > -1) {
                    string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
                } else {
                    string = contentBuf.toString();
                }
            } else {
                HDLogger.debug("Can not handle Part structure from file!");
                HDLogger.warn("EmailReader: Can not handle Part structure from file!");
            }
            in.close();
            is.close();
        } catch (Throwable e) {
            HDLogger.error(e);
        }
        return string;
    }

    private static String decodePrintable(String inString) {
        // Each "=XY" with two hex digits becomes the char with that value, so "caf=E9" gives
        // "café". An "=" followed by a newline is dropped together with the newline, which joins
        // soft-broken lines. Any other "=", and one in the last two positions, stays literal.
        if (inString.indexOf('=') != -1) {
            char[] chars = new char[inString.length()];
            int writePos = 0;
            for (int i = 0; i < inString.length(); i++) {
                char ch = inString.charAt(i);
                if (ch == '=' && i < inString.length() - 2) {
                    int result = parseInt(inString.charAt(i + 1), inString.charAt(i + 2));
                    if (result == -1) {
                        // Together with the loop increment this skips the "=" and the '\n' that
                        // fetchPartContent appended.
                        i++;
                    } else if (result != 0) {
                        chars[writePos++] = (char)result;
                        i += 2;
                    } else {
                        // A result of 0, for example from a non-hex character or "=00", keeps the
                        // "=" and goes on with the next character as plain text.
                        chars[writePos++] = ch;
                    }
                } else {
                    chars[writePos++] = ch;
                }
            }
            return new String(chars, 0, writePos);
        }
        return inString;
    }

    /**
     * Returns -1 for a newline, 0 when the pair is not two hex digits or starts with '-', and
     * otherwise 16*first+second, which is in the range 1 to 255. For 'E','9': -14, then -224, then
     * -233, negated to 233.
     */
    private static int parseInt(char charEins, char charZwei) {
        int result = 0;
        if (charEins == '-') {
            return 0;
        } else if (charEins == '\n') {
            return -1;
        }
        int digit = Character.digit(charEins, 16);
        if (digit < 0) {
            return 0;
        }
        result = -digit;
        final int multmin = -134217727;
        digit = Character.digit(charZwei, 16);
        if (digit < 0) {
            return 0;
        }
        if (result < multmin) {
            return 0;
        }
        result *= 16;
        if (result < -2147483647 + digit) {
            return 0;
        }
        result -= digit;
        return -result;
    }

    /**
     * Stops at end of stream, at the first empty line while no boundary is known (the end of a
     * simple header), or at the first boundary line. A multipart preamble is therefore skipped as
     * well.
     */
    private void moveDownTheHeader(BufferedReader reader, String[] metaDaten) throws IOException {
        metaDaten[0] = LEER_STRING;
        metaDaten[1] = "";
        metaDaten[2] = LEER_STRING;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // Once a boundary is known, empty lines no longer end the header scan; only the
            // boundary line does.
            if (line.length() == 0 && metaDaten[1].length() == 0) {
                break;
            }
            if (line.length() > 0 && metaDaten[1].equals(line)) {
                break;
            }
            if (line.startsWith("Content-Type: ")) {
                metaDaten[0] = line.substring(14);
                int pos;
                if (metaDaten[0].indexOf("boundary=\"") > 0) {
                    // Takes everything after boundary=" up to the last character, which drops the
                    // closing quote.
                    metaDaten[1] = "--" + metaDaten[0].substring(metaDaten[0].indexOf("boundary=\"") + 10, metaDaten[0].length() - 1);
                } else {
                    // The parameters are expected on the next, folded line. That line is consumed
                    // here and is not checked for other headers, and a null at end of stream
                    // throws; fetchMessage catches and logs that.
                    line = reader.readLine();
                    // Index 1 means one leading whitespace character. For "\tboundary=\"abc\"",
                    // substring(11, length-1) gives "abc", stored as "--abc".
                    if (line.indexOf("boundary=\"") == 1) {
                        metaDaten[1] = "--" + line.substring(11, line.length() - 1);
                    } else if ((pos = line.indexOf("charset=\"")) > -1) {
                        int pos2 = line.indexOf('"', pos + 10);
                        if (pos2 > -1) {
                            // For " charset=\"utf-7\"", pos is 1, so the value starts at index 10
                            // and ends before the closing quote, giving "utf-7".
                            metaDaten[2] = line.substring(pos + 9, pos2);
                        }
                    }
                }
            } else if (line.startsWith("Content-Transfer-Encoding: ")) {
                // 27 is the length of "Content-Transfer-Encoding: ". A later charset line
                // overwrites this value, and this value overwrites an earlier charset.
                metaDaten[2] = line.substring(27);
            }
        }
    }

    /**
     * Collects the part header lines, each ended with '\n', until a blank line or end of stream.
     */
    private String fetchPartHeader(BufferedReader reader) throws IOException {
        StringBuffer buf = new StringBuffer();

        while (true) {
            String line = reader.readLine();
            if (line == null || line.length() == 0) {
                break;
            }
            buf.append(line).append('\n');
        }
        return buf.toString();
    }

    /**
     * Returns false on the exact boundary line and true on end of stream or on the boundary
     * followed by one or two more characters. With "--abc", the line "--abc--" (7 < 8) ends the
     * content, while "--abcdef" is kept as content. An empty boundary reads to the end.
     */
    private boolean fetchPartContent(BufferedReader reader, StringBuffer buf, String boundary) throws IOException {
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return true;
            } else if (boundary.length() > 0 && line.startsWith(boundary) && line.length() < boundary.length() + 3) {
                if (line.length() == boundary.length()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                buf.append(line).append('\n');
            }
        }
    }
}
