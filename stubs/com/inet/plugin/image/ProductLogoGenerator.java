// Stand-in for the platform's com.inet.plugin.image.ProductLogoGenerator, written from its callers in this tree.
package com.inet.plugin.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * Draws the logo of the product: the application logo and, if wanted, the application name beside or below it.
 */
public class ProductLogoGenerator
{
    /**
     * @param logo the logo image, null for the logo of the registered application description
     * @param name the name, null for the name of the registered application description
     * @param height the height of the logo in pixels
     * @param vertical true: the name below the logo; false: beside it
     * @param withName true to draw the name
     * @param inverted true: white text for dark backgrounds
     * @param transparent true: no background; false: white background
     * @param antialiasing true to smooth the text and edges
     * @return the PNG data or null if it can not be drawn
     */
    public static byte[] getLogo( URL logo, String name, int height, boolean vertical, boolean withName, boolean inverted, boolean transparent,
                                  boolean antialiasing )
    {
        List<ApplicationDescription> descriptions = ServerPluginManager.getInstance().get( ApplicationDescription.class );
        ApplicationDescription app = descriptions.isEmpty() ? null : descriptions.get( 0 );
        if( logo == null && app != null ) {
            logo = app.getLogoURL( height );
        }
        if( name == null && app != null ) {
            name = app.getApplicationName();
        }
        try {
            BufferedImage icon = null;
            if( logo != null ) {
                try( InputStream in = logo.openStream() ) {
                    icon = ImageIO.read( in );
                }
            }
            int iconSize = icon == null ? 0 : height;
            Font font = new Font( Font.SANS_SERIF, Font.BOLD, Math.max( 8, height / 3 ) );
            BufferedImage probe = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
            FontMetrics fm = probe.createGraphics().getFontMetrics( font );
            boolean drawName = withName && name != null;
            int textW = drawName ? fm.stringWidth( name ) : 0;
            int textH = drawName ? fm.getHeight() : 0;
            int w = vertical ? Math.max( iconSize, textW ) : iconSize + (drawName ? textW + height / 8 : 0);
            int h = vertical ? iconSize + textH : Math.max( iconSize, textH );
            if( w <= 0 || h <= 0 ) {
                return null;
            }
            BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = img.createGraphics();
            if( antialiasing ) {
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            }
            if( !transparent ) {
                g.setColor( inverted ? Color.DARK_GRAY : Color.WHITE );
                g.fillRect( 0, 0, w, h );
            }
            if( icon != null ) {
                int x = vertical ? (w - iconSize) / 2 : 0;
                g.drawImage( icon, x, 0, iconSize, iconSize, null );
            }
            if( drawName ) {
                g.setFont( font );
                g.setColor( inverted ? Color.WHITE : Color.DARK_GRAY );
                int x = vertical ? (w - textW) / 2 : iconSize + (iconSize > 0 ? height / 8 : 0);
                int y = vertical ? iconSize + fm.getAscent() : (h - textH) / 2 + fm.getAscent();
                g.drawString( name, x, y );
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write( img, "png", out );
            return out.toByteArray();
        } catch( IOException e ) {
            return null;
        }
    }
}
