package com.inet.helpdesk.core.data;

import java.net.URL;

/**
 * Connector that gives information about all symbols and images that are commonly used by the helpdesk. They are not
 * intended to modify. For this reason setters are not exposed.
 *
 */
public interface ImagesConnector
{

    /**
     * Returns the URL to the image, represening the given filename. The URL could contain parameters to specify the size
     * of the image. This parameter is part of the URL, so no specific convention for this parameter is needed.
     *
     * @param filename the filename to get the corresponding image for, must not be <code>null</code>
     * @param size the size of the image to get
     * @return the image url, never <code>null</code>
     */
    public URL getMimetypeImageByFileName( String filename, int size );

    /**
     * Returns the URL to the image, represening the given mimetype. The URL could contain parameters to specify the
     * size of the image. This parameter is part of the URL, so no specific convention for this parameter is needed.
     *
     * @param mimetype the mimetype to get the corresponding image for, must not be <code>null</code>
     * @param size the size of the image to get
     * @return the image url, never <code>null</code>
     */
    public URL getMimetypeImage( String mimetype, int size );

    /**
     * Returns the URL to the requested data.
     *
     * @param dataid the id of the data
     * @param version the version of the data as a md5 hashvalue
     * @param size the size of the image to get
     * @return the URL t the requested data
     */
    public URL getDataImage( int dataid, String version, int size );

    /**
     * Returns the URL to the given symbolic url. The URL could contain parameters to specify the size of the image.
     * This parameter is part of the URL, so no specific convention for this parameter is needed.
     *
     * @param imageURL the symbolic URL, must not be <code>null</code>
     * @param size the size of the image to get
     * @return The URL, never <code>null</code> if the symbolic URL is not <code>null</code>
     * @throws NullPointerException if imageURL is <code>null</code>
     */
    public URL resolveImageURL( String imageURL, int size );

    /**
     * Returns the URL to an image that represents the given device type.
     *
     * @param deviceTypeId the id of the device type to get the image for
     * @param size the size to scale the image to
     * @return the URL to the image of the requested device type, may be <code>null</code>
     */
    public URL getDeviceTypeImage( int deviceTypeId, int size );

}
