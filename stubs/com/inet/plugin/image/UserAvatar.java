// Stand-in for the platform's com.inet.plugin.image.UserAvatar, written from its callers in this tree.
package com.inet.plugin.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.inet.id.GUID;

/**
 * Draws round avatars of users: a circle in a colour that follows from the user id, grey for no user.
 */
public class UserAvatar
{
    private static final int DEFAULT_SIZE = 64;

    /**
     * @param userId the user or null
     * @return the PNG data of the avatar in the default size
     */
    public static byte[] getCircleAvatar( GUID userId )
    {
        return getCircleAvatar( userId, DEFAULT_SIZE );
    }

    /**
     * @param userId the user or null
     * @param size the size in pixels
     * @return the PNG data of the avatar
     */
    public static byte[] getCircleAvatar( GUID userId, int size )
    {
        size = Math.max( 1, size );
        Color color = userId == null ? Color.LIGHT_GRAY : Color.getHSBColor( (userId.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.8f );
        BufferedImage img = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setColor( color );
        g.fillOval( 0, 0, size, size );
        g.setColor( Color.WHITE );
        g.fillOval( size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5 );
        g.fillArc( size / 6, size * 3 / 5, size * 2 / 3, size * 2 / 3, 0, 180 );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( img, "png", out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }
}
