// Stand-in for the platform's com.inet.plugin.image.ProductLogoGenerator, written from its callers in this tree.
package com.inet.plugin.image;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * Not a logo renderer: gives the logo image as it is, without the name and the other options drawn.
 */
public class ProductLogoGenerator
{
    /**
     * @param logo the logo image, null for the logo of the registered application description
     * @param name the name to draw, not drawn here
     * @param height the height of the logo in pixels, for the logo of the application description
     * @param vertical not used here
     * @param withName not used here
     * @param inverted not used here
     * @param transparent not used here
     * @param antialiasing not used here
     * @return the image data of the logo, null if there is none
     */
    public static byte[] getLogo( URL logo, String name, int height, boolean vertical, boolean withName, boolean inverted, boolean transparent,
                                  boolean antialiasing )
    {
        List<ApplicationDescription> descriptions = ServerPluginManager.getInstance().get( ApplicationDescription.class );
        if( logo == null && !descriptions.isEmpty() ) {
            logo = descriptions.get( 0 ).getLogoURL( height );
        }
        if( logo == null ) {
            return null;
        }
        try( InputStream in = logo.openStream() ) {
            return in.readAllBytes();
        } catch( IOException e ) {
            return null;
        }
    }
}
