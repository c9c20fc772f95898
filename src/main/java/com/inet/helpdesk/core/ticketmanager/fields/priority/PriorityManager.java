package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.lib.util.StringFunctions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Priority manager.
 * 
 */
public class PriorityManager extends GenericFieldsManager<PriorityVO>
{
    private static PriorityManager manager = new PriorityManager();

    /**
     * Create priority manager.
     */
    private PriorityManager()
    {
        super( PriorityVO.class, "tblPrioritaeten" );
    }

    /**
     * Get singleton of the manager.
     * 
     * @return manager
     */
    public static PriorityManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        return getIcon( id, size, true );
    }

    /**
     * Get icon for a priority id, and generate an icon if enabled.
     * 
     * @param id of the priority
     * @param size of the icon
     * @param generate true if an icon should be generated
     * @return URL of the icon
     */
    public URL getIcon( int id, int size, boolean generate )
    {
        PriorityVO priority = get( id );
        if( priority == null )
        {
            return null;
        }
        URL iconURL = null;
        String imageName = priority.getImageName();
        // An empty image name skips lookup and falls through to generation.
        if( !StringFunctions.isEmpty( imageName ) )
        {
            iconURL = resolveImageURL( imageName, size );
        }
        // A generated icon is used only when no configured image resolved. With generate false,
        // the result can be null.
        if( iconURL == null && generate )
        {
            byte[] generatedPriorityImage = getGeneratedPriorityImage( priority, size );
            if( generatedPriorityImage != null )
            {
                try
                {
                    // The PNG is embedded as a data URL, so no file has to be written or served.
                    return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( generatedPriorityImage ) );
                }
                catch( MalformedURLException e )
                {
                    HDLogger.warn( e );
                }
            }
            // Generation failed or the URL could not be built, so there is no icon.
            return null;
        }
        return iconURL;
    }

    /**
     * Generate color depend on priority id.
     * 
     * @param priID of the priority
     * @param minPriID of lowest priority ID
     * @param maxPriID of highest priority ID
     * @return color of the priority
     */
    public static int getPrioColor( long priID, long minPriID, long maxPriID )
    {
        // Clamps priID into range so the ratio stays between 0 and 1.
        if( priID > maxPriID )
            priID = maxPriID;
        else if( priID < minPriID )
            priID = minPriID;

        // If min equals max, diff is 0 and the ratio becomes NaN (0/0), which gives an undefined
        // hue.
        long diff = maxPriID - minPriID;
        float ratio = (priID - minPriID) / (float)(diff);
        // red = 1.0/0.0/0.0 #FF0000
        // yellow = 1.0/0.5/0.0 #FF8000 
        // green = 0.0/1.0/0.0 #00FF00 
        // HSV cylinder, therefore just change hue to get this effect, with 0.666666 = 240) == blue / 0.0 == red
        return Color.HSBtoRGB( 1 / 3f - ratio / 3f, 0.45f, 0.98f );

    }

    /**
     * Get generated icon based on the priority VO.
     * 
     * @param priorityVO priority VO
     * @param size of the icon
     * @return generated icon
     */
    public static byte[] getGeneratedPriorityImage( final PriorityVO priorityVO, int size )
    {
        List<PriorityVO> allPriorities = getInstance().getAll( true );
        // Only non-deleted priorities set the colour range. If none exist, get() throws
        // NoSuchElementException, and this happens outside the try.
        long minPrio = allPriorities.stream().filter( p -> !p.isDeleted() ).min( Comparator.comparing( FieldVO::getId ) ).get().getId();
        long maxPrio = allPriorities.stream().filter( p -> !p.isDeleted() ).max( Comparator.comparing( FieldVO::getId ) ).get().getId();
        int color = getPrioColor( priorityVO.getId(), minPrio, maxPrio );

        try
        {

            BufferedImage target = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );

            final Graphics2D g = (Graphics2D)target.getGraphics();
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

            g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );

            final Color prioColor = new Color( color );
            // Deleted priorities get only an outline and no filled disc.
            if( !priorityVO.isDeleted() )
            {
                g.setColor( prioColor );
                // The circle takes the middle half of the image. For size 16 it is drawn at 4,4
                // with a width of 8.
                g.fillOval( size / 4, size / 4, size / 2, size / 2 );
            }
            float[] hsbvals = new float[3];
            Color.RGBtoHSB( prioColor.getRed(), prioColor.getGreen(), prioColor.getBlue(), hsbvals );
            // The outline uses the same hue at 90% brightness, so it is slightly darker than the
            // fill.
            hsbvals[2] = hsbvals[2] * 0.9F;

            g.setColor( new Color( Color.HSBtoRGB( hsbvals[0], hsbvals[1], hsbvals[2] ) ) );
            g.drawOval( size / 4, size / 4, size / 2, size / 2 );

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write( target, "PNG", baos );
            byte[] bytes = baos.toByteArray();
            return bytes;
        }
        catch( Throwable t )
        {
            HDLogger.error( t );
            return null;
        }
    }
}
