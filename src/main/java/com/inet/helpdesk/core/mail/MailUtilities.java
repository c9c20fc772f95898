package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.api.BaseEmail;
import com.inet.persistence.PersistenceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Mail utilities for the outgoing mails.
 */
@InternalApi
public class MailUtilities
{

    /**
     * The argument name to specify the boundary of the mail.
     */
    public final static String BOUNDARY = "boundary=";
    /**
     * The encoding of mail.
     */
    public final static String BASE64 = "base64";
    /**
     * The char set UTF-8.
     */
    public final static String CHAR_SET = "UTF-8";


    /**
     * Add an file to the attachments
     * @param attachment the attachment to add
     * @param targetName the name of the attachment which should be send
     * @param inline true if should be send as inlined attachment
     * @param toAttach list of attachments on which the file should be added
     * @return the name of the file on the list or "Missing Image" if the attachment does not exist.
     */
    public static String addToList( PersistenceEntry attachment, String targetName, boolean inline, List<MailAttachment> toAttach )
    {
        // A missing entry adds nothing and returns the placeholder text instead of a name.
        if( !attachment.exists())
        {
            return "Missing Image";
        }

        FileContainer fc = new FileContainer( attachment );
        return internalAddToList( fc, targetName, inline, toAttach );
    }

    /**
     * Add an file to the attachments
     * @param attachmentPath the path of the attachment which should be send
     * @param targetName the name of the attachment which should be send
     * @param inline true if should be send as inlined attachment
     * @param toAttach list of attachments on which the file should be added
     * @return the name of the file on the list or "Missing Image" if the file does not exist.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no traversal because we pass in an actually existing file path")
    public static String addToList( final String attachmentPath, String targetName, boolean inline, List<MailAttachment> toAttach )
    {
        if( !new File(attachmentPath).exists())
        {
            return "Missing Image";
        }

        // Takes the text after the last '/', or the whole path if there is none. Backslash
        // separators are not split.
        String attName = attachmentPath.substring( attachmentPath.lastIndexOf( '/' ) + 1 );
        FileContainer.InputStreamProvider inputStreamProvider = new FileContainer.InputStreamProvider() {

            @Override
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no traversal because we pass in an actually existing file path")
            public InputStream getInputStream() throws IOException
            {
                return new FileInputStream( new File(attachmentPath) );
            }
        };
        FileContainer fc = new FileContainer( attName, attachmentPath, inputStreamProvider );
        return internalAddToList( fc, targetName, inline, toAttach );
    }

    private static String internalAddToList( FileContainer attFile, String targetName, boolean inline, List<MailAttachment> toAttach )
    {
        // An attachment with the same path is reused rather than added twice. A later inline
        // request turns it inline, but a non-inline request never turns it back.
        for( int i = 0; i < toAttach.size(); i++ )
        {
            if( toAttach.get( i ).getPath().equals(attFile.getPath()) )
            {
                if( inline )
                {
                    toAttach.get( i ).setInLineDeklaration( true );
                }
                return toAttach.get( i ).getFileName();
            }
        }

        // Without a target name, the stored prefix is cut off. For example, 12_report.pdf becomes
        // report.pdf.
        if( targetName == null )
        { // the stored file names may have a prefix
            /*
             * Strip the prefix:
             * 1. If the file name contains "_ReaID", the name starts behind the next underscore after it.
             * 2. Otherwise the name starts behind the first underscore.
             */
            targetName = attFile.getName();
            int startIndexBehindPrefix = targetName.indexOf( "_ReaID" );
            if( startIndexBehindPrefix > -1 )
            { // it could be in the prefix
                startIndexBehindPrefix = targetName.indexOf( '_', startIndexBehindPrefix+5 );
            }
            else
            {
                startIndexBehindPrefix = targetName.indexOf( '_' );
            }
            if( startIndexBehindPrefix > -1 && startIndexBehindPrefix > -1 )
            {
                targetName = targetName.substring( startIndexBehindPrefix+1 );
            }
        }

        String extension;
        int index = targetName.lastIndexOf( '.' );
        // Using index > 0 keeps a leading dot as part of the name, so .profile has no extension.
        if( index > 0 )
        {
            extension = targetName.substring( index + 1 );
            targetName = targetName.substring( 0, index );
        }
        else
        {
            extension = "";
        }


        // The counter goes before the extension. If a.png is taken, the next file becomes a1.png,
        // then a2.png.
        if( nameExists( targetName, extension, toAttach ) )
        { // the name is already taken, append a counter
            int counter = 1;
            String newName;
            while( nameExists( newName = targetName + counter, extension, toAttach ) )
            {
                counter++;
            }
            targetName = newName;
        }
        String name = extension.isEmpty() ? targetName : targetName + '.' + extension;

        // Only the name changes; the original path is kept, so the path match above still finds
        // this attachment later.
        FileContainer fileWithChangedName = new FileContainer( name, attFile.getPath(), () -> attFile.getInputStream());

        toAttach.add( new MailAttachment(fileWithChangedName, inline) );
        return name;
    }

    protected static boolean nameExists( String name, String extension, List<MailAttachment> toAttach )
    {
        String fullName = extension.isEmpty() ? name : name + '.' + extension;
        for( int i = 0; i < toAttach.size(); i++ )
        {
            if( fullName.equals( toAttach.get( i ).getFileName() ) )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Encodes the subject and file name for use in a mail.
     * @param string the data that should be encoded
     * @deprecated use {@link BaseEmail#encodeMIMEText(String)} instead
     * @return the encoded string
     */
    @Deprecated
    public static String encodeMIMEText( String string )
    {
        return BaseEmail.encodeMIMEText(string);
    }

}
