/*
 * Service method that returns a ticket value icon as a data URL. When the client sends a data URL,
 * it is read through URL.openStream, rescaled with ImageScaler to the requested size and returned
 * as PNG. Otherwise the additional values "typeId" and "id" choose a priority, classification or
 * status icon from its manager, and its bytes are returned unchanged with a detected content type.
 * Any failure is logged and yields a response with a null image and scaled false.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.ImageScaler;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Method for get icon image.
 *
 */
public class ScaledTicketValueIcon extends ServiceMethod<ScaledTicketValueIconRequestData, ScaledTicketValueIconResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // Name under which clients call this service.
        return "getScaledTicketValueIcon";
    }

    /**
     * Every path returns a non-null response object, either with the image or with a null image
     * and false.
     */
    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only hard coded URLs are opened." )
    public ScaledTicketValueIconResponseData invoke( HttpServletRequest req,
                                                     HttpServletResponse res,
                                                     ScaledTicketValueIconRequestData input )
    {
        try
        {
            // regionMatches with ignoreCase true also accepts "DATA:"; any other value skips to
            // the manager lookup below.
            String base64Image = input.getBase64Image();
            // only data URLs are accepted from the client, no other protocols are opened
            if( !StringFunctions.isEmpty( base64Image ) && base64Image.regionMatches( true, 0, "data:", 0, 5 ) )
            {
                // if a base64Image is given, that is used.

                // this might sound weird, but it actually lets us convert base64 to image data (as we already have that in java)
                URL imgUrl = new URL( input.getBase64Image() );
                try( InputStream in = imgUrl.openStream() )
                {
                    // The whole image is read into memory before scaling, and isScaled reports
                    // whether ImageScaler changed it.
                    ImageScaler.ImageScalerResult result = ImageScaler.scale( new FastByteArrayInputStream( IOFunctions.readBytes( in ) ), input.getSize() );
                    String base64string = "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() );
                    return new ScaledTicketValueIconResponseData( base64string, result.isScaled() );
                }
            }
            // A missing or non-numeric typeId or id makes parseInt throw, which the outer catch
            // turns into the empty response.
            int typeId = Integer.parseInt( input.getAdditionalValues().get( "typeId" ) );
            int id = Integer.parseInt( input.getAdditionalValues().get( "id" ) );

            // icon types: 2 = priority, 3 = classification, 0 = status
            URL icon = null;
            // Any other type id leaves icon null and so gives the empty response; only the
            // priority lookup passes an extra false argument.
            if( typeId == 2 )
            {
                icon = PriorityManager.getInstance().getIcon( id, input.getSize(), false );
            }
            if( typeId == 3 )
            {
                icon = ClassificationManager.getInstance().getIcon( id, input.getSize() );
            }
            if( typeId == 0 )
            {
                icon = StatusManager.getInstance().getIcon( id, input.getSize() );
            }
            if( icon != null )
            {
                // The connection is used only for its content type; the bytes come from a separate
                // openStream call.
                URLConnection connection = icon.openConnection();
                try( InputStream in = icon.openStream() )
                {
                    byte[] bytes = IOFunctions.readBytes( in );
                    String contentType = connection.getContentType();
                    // Falls back to a MIME type derived from the file name, then to
                    // "image/unknown".
                    if( contentType == null && icon.getFile() != null )
                    {
                        contentType = MimeTypes.getMimeType( icon.getFile() );
                    }
                    if( contentType == null )
                    {
                        contentType = "image/unknown";
                    }

                    String base64string = "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString( bytes );
                    // Scaled is true only when the manager's URL carries the fragment "scaled".
                    return new ScaledTicketValueIconResponseData( base64string, "scaled".equals( icon.getRef() ) );
                }
            }
        }
        catch( Throwable t )
        {
            // Catching Throwable covers parse, lookup and I/O errors alike, all ending in the
            // empty response below.
            HDLogger.error( t );
        }
        return new ScaledTicketValueIconResponseData( null, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }
}
