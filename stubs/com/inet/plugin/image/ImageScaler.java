// Stand-in for the platform's com.inet.plugin.image.ImageScaler, written from its callers in this tree.
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scales images to a square size and encodes them as PNG.
 */
public class ImageScaler
{
    /**
     * The result of scaling.
     */
    public interface ImageScalerResult
    {
        /**
         * @return the PNG data
         */
        byte[] getImageData();

        /**
         * @return true if the image was resized
         */
        boolean isScaled();
    }

    /**
     * Reads an image and scales it so that its larger side has the given size, keeping the aspect ratio.
     * @param in the image data
     * @param size the target size in pixels
     * @return the result
     * @throws IOException if the data can not be read or is no image
     */
    public static ImageScalerResult scale( InputStream in, int size ) throws IOException
    {
        BufferedImage src = ImageIO.read( in );
        if( src == null ) {
            throw new IOException( "Unsupported image data" );
        }
        int w = src.getWidth();
        int h = src.getHeight();
        boolean scaled = size > 0 && Math.max( w, h ) != size;
        BufferedImage target = src;
        if( scaled ) {
            double factor = (double)size / Math.max( w, h );
            int tw = Math.max( 1, (int)Math.round( w * factor ) );
            int th = Math.max( 1, (int)Math.round( h * factor ) );
            target = new BufferedImage( tw, th, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = target.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g.drawImage( src, 0, 0, tw, th, null );
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( target, "png", out );
        byte[] data = out.toByteArray();
        return new ImageScalerResult() {
            @Override
            public byte[] getImageData()
            {
                return data;
            }

            @Override
            public boolean isScaled()
            {
                return scaled;
            }
        };
    }
}
