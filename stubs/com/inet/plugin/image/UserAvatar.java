// Stand-in for the platform's com.inet.plugin.image.UserAvatar, written from its callers in this tree.
package com.inet.plugin.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.inet.id.GUID;

/**
 * Not an avatar renderer: the avatar of every user is an empty (transparent) square PNG of the asked size.
 */
public class UserAvatar
{
    /**
     * @param userId the user or null
     * @return the PNG data of the avatar in the default size
     */
    public static byte[] getCircleAvatar( GUID userId )
    {
        return getCircleAvatar( userId, 64 );
    }

    /**
     * @param userId the user or null
     * @param size the size in pixels
     * @return the PNG data of the avatar
     */
    public static byte[] getCircleAvatar( GUID userId, int size )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( new BufferedImage( Math.max( 1, size ), Math.max( 1, size ), BufferedImage.TYPE_INT_ARGB ), "png", out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }
}
