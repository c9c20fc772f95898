package com.inet.helpdesk.core.utils;

import java.io.File;

/**
 * Datenobjekt fuer empfangene Anlagen
 */
public class AttachedFile
{

    private File attFile;

    private String fileName;

    private String originalFileName = null;

    private String bufferedContent;

    private String[] location, contentID;

    private boolean deliveryStatusPart = false;

    /**
     * Shared marker instance with every other field unset; only its delivery status flag is
     * meaningful, so toString on it would fail because no file is set.
     */
    public static final AttachedFile GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile();

    /**
     * Creates a placeholder attachment that is marked as delivery status part.
     */
    private AttachedFile()
    {
        // The only way to get an instance that starts out flagged as a delivery status part.
        deliveryStatusPart = true;
    }

    /**
     * Konstruktor
     * 
     * @param fileName String
     */
    public AttachedFile( String fileName )
    {
        this.fileName = fileName;
    }

    public void setFileName( String fileName )
    {
        // Each rename moves the previous name into originalFileName, so after two renames the very
        // first name is lost.
        this.originalFileName = this.fileName;
        this.fileName = fileName;
    }

    public String getBufferedContent()
    {
        return this.bufferedContent;
    }

    public void setBufferedContent( String bufferedContent )
    {
        this.bufferedContent = bufferedContent;
    }

    /**
     * returns the original filename
     * 
     * @return
     */
    public String getOriginalFileName()
    {
        return originalFileName;
    }

    /**
     * returns the real filename
     * 
     * @return
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @param file File
     */
    public void setFile( File file )
    {
        attFile = file;
    }

    /**
     * Gibt die File-Componente zurueck
     * 
     * @return File
     */
    public File getFile()
    {
        return attFile;
    }

    /**
     * retuns the location of the file
     * 
     * @return
     */
    public String[] getLocation()
    {
        return location;
    }

    /**
     * set the location of the file
     * 
     * @param location
     */
    public void setLocation( String[] location )
    {
        this.location = location;
    }

    /**
     * return the content id
     * 
     * @return
     */
    public String[] getContentID()
    {
        return contentID;
    }

    /**
     * sets the content id
     * 
     * @param contentID
     */
    public void setContentID( String[] contentID )
    {
        this.contentID = contentID;
    }

    /**
     * Gibt die File-Komponente als String zurueck
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // Needs a file set through setFile first, otherwise attFile is null and this throws.
        return "/" + fileName + "|" + originalFileName + "|" + String.valueOf( attFile.length() );
    }

    /**
     * Tells whether this attachment is part of a delivery status.
     * 
     * @return <t>true</t> if it does, <t>false</t> otherwise.
     */
    public boolean isDeliveryStatusPart()
    {
        return deliveryStatusPart;
    }

    /**
     * Set status of incoming message whether it is a delivery report of not.
     * 
     * @param deliveryStatus <t>true</t> if it is a delivery status message, <t>false</t> otherwise.
     */
    public void setDeliveryStatusPart( boolean deliveryStatus )
    {
        this.deliveryStatusPart = deliveryStatus;
    }
}
