package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.api.MailDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class represent an attachment of an email.
 */
@InternalApi
public class MailAttachment implements MailDataSource
{

    /**
     * When true, getContentId returns the file name, which is what marks the attachment as
     * inlined.
     */
    private boolean         inLineDeklaration;
    private FileContainer   file;


    /**
     * @param file the file which should be used as a data source
     * @param inLineDeklaration true if the attachment should be used in an inlined image tag
     */
    public MailAttachment( FileContainer file, boolean inLineDeklaration )
    {
        this.file = file;
        this.inLineDeklaration = inLineDeklaration;
    }

    /**
     * @param inLine true if the attachment should be used in an inlined image tag
     */
    public void setInLineDeklaration( boolean inLine )
    {
        this.inLineDeklaration = inLine;
    }

    @Override
    public String getFileName()
    {
        return file.getName();
    }

    @Override
    public String getPath()
    {
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "ist nur ein probecontenttype, außerdem wird weiter oben schon auf path traversal gecheckt")
    public String getContentType()
    {
        try
        {
            // Only the file name is passed, not the stored path, so the type is guessed from the
            // name.
            String probeContentType = Files.probeContentType( new File(file.getName()).toPath() );
            // Falls back to the generic binary type when no type can be determined, so the content
            // type is never null.
            return probeContentType == null ? "application/octet-stream" : probeContentType;
        }
        catch( IOException e )
        {
            return "application/octet-stream";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        return file.getInputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    { // we cannot write to a file if it is an email attachment
        // Attachments are read-only data sources, so any attempt to write fails.
        throw new IOException( "You cannot write the file which is to be send by Email!" );
    }

    @Override
    public String getContentId()
    {
        // The content id equals the file name, so inline references in HTML must use the name
        // assigned by MailUtilities.
        if( inLineDeklaration )
        {
            return file.getName();
        }
        return null;
    }

    @Override
    public boolean isInlined()
    {
        // Inlined status follows the content id, so it changes whenever setInLineDeklaration is
        // called.
        return getContentId() != null;
    }

}
