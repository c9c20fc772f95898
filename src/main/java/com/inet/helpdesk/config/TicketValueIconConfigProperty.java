package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.AbstractIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Config property for the icons of ticket values.
 */
@JsonData
public class TicketValueIconConfigProperty extends AbstractIconConfigProperty
{
    public static final int[] ICON_SIZES = new int[]{16, 24, 32, 48, 64};

    private static final String ICON_LOADER_METHOD_NAME = "getScaledTicketValueIcon";

    private static final String VALUE_MAP_KEY = "TicketValueIcons";

    @SuppressWarnings("unused")// this is used in the frontend
    private List<String> additionalRequestedProperties = Arrays.asList( "id", "typeId" );

    private int typeId;

    /**
     * Creates a configuration for ticket value icons.
     * @param sortid the order of the config
     * @param label the title for the config
     * @param typeId the type the field belongs to to which the icon is bound.
     */
    public TicketValueIconConfigProperty( int sortid, String label, int typeId )
    {
        super( sortid, VALUE_MAP_KEY, label, ICON_LOADER_METHOD_NAME, ICON_SIZES );
        this.typeId = typeId;
    }

    /**
     * Takes the uploaded/ edited icons and stores them.
     *
     * @param serializedImageData The serialized images of the {@link UploadedIconDescription}, one for each field.
     * @param typeId id of the ticket type
     * @param id the id of the ticket value
     * @param oldRelativePath the relative path that is stored in the database
     * @return the new valuesystemimagepath or null. Null is returned if no icon was uploaded or the path does not need to be updated.
     *         "" is returned if no icon is left and an old path was set.
     *         relative path is returned if icons are available and the path has changed.
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The path is relative and we've already made sure it can contain no traversals" )
    public static String storeIcons( List<String> serializedImageData, int typeId, int id, String oldRelativePath )
    {
        // A null list means nothing was sent at all, so the stored path is left as it is.
        if( serializedImageData == null)
        {
            return null;
        }
        // This consumes the head of the list, so each call handles the next ticket value's entry
        // in the same order in which getSerializedImageData collected them. The list must be
        // mutable, and an empty list throws IndexOutOfBoundsException.
        String imageData = serializedImageData.remove( 0 );

        if( imageData == null )
        {
            return null;
        }
        @SuppressWarnings({ "unchecked", "rawtypes" })
        HashMap<Integer, UploadedIconDescription> iconMap = new Json().fromJson( imageData, HashMap.class, new Type[]{ Integer.class, UploadedIconDescription.class } );
        if(iconMap == null || iconMap.isEmpty())
        {
           return null;
        }
        // The storage path is built from type and id, for example type 3 and id 12 give
        // "data/3/12".
        String relativePath = "data/" + typeId + "/" + id;

        boolean pathHasChanged = !relativePath.equals( oldRelativePath );

        // This runs only when the path has changed, an old path is set, and no 16 pixel icon was
        // uploaded. The current 16 pixel image is then read back and stored under the new
        // path before the uploaded sizes are written.
        if( pathHasChanged && !StringFunctions.isEmpty( oldRelativePath ) && iconMap.get( 16 ) == null)
        {
            // if oldRelativePath is set the previous default icon needs to be stored
            // with urlPath for new size = 16
            // and new size 16 is calculated using old existing == default icon
            ImagesConnector imagesConnector =
                ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );

            URL imageURL = imagesConnector.resolveImageURL( oldRelativePath, 16 );
            if( imageURL != null )
            {
                // a default icon exists
                try( InputStream in = imageURL.openStream() )
                {
                    // The image is rescaled to 16 pixels and re-encoded as a PNG data URL, the
                    // same form the uploaded icon data is stored in.
                    ImageScaler.ImageScalerResult result = ImageScaler.scale( in, 16 );
                    // base 64 encode image data
                    String imgData = "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() );
                    TicketValuesImageResolver.getInstance().storeIcon( relativePath, imgData, 16 );
                }
                catch( Throwable t )
                {
                    // Any failure here is only logged, so the uploaded sizes below are still
                    // stored.
                    HDLogger.error( t );
                }
            }

        }

        for( Map.Entry<Integer, UploadedIconDescription> iconEntry : iconMap.entrySet() )
        {
            // An entry with empty data removes the icon of that size. An entry with data stores or
            // replaces it.
            if( !StringFunctions.isEmpty( iconEntry.getValue().getData() ) )
            {
                TicketValuesImageResolver.getInstance().storeIcon( relativePath, iconEntry.getValue().getData(),
                                                                   iconEntry.getKey() );
            }
            else
            {
                TicketValuesImageResolver.getInstance().removeIcon( relativePath, iconEntry.getKey() );
            }
        }

        List<Integer> availableSizes = TicketValuesImageResolver.getInstance().getAvailableSizes( relativePath );
        // No sizes left means no icon remains. "" clears an existing path, while null leaves an
        // empty path untouched.
        if( availableSizes.isEmpty() )
        {
            return StringFunctions.isEmpty( oldRelativePath ) ? null : "";
        }
        // When icons remain, the new path is returned only if it differs from the stored one.
        return pathHasChanged ? relativePath : null;
    }

    private static String getSerializedImageProperty( Map<String, String> element )
    {
        if( element == null )
        {
            return null;
        }
        // The entry is removed from the client map, so the serialized icon data is not stored with
        // the other values.
        return element.remove( VALUE_MAP_KEY );
    }

    /**
     * Prepare the valueMap store in the ticket value.
     * @param valueMap the valueMap
     */
    public static void prepareConfigValueMapForIcons( Map<String, String> valueMap )
    {
        // The map gets the icon property's entry value under the key that
        // getSerializedImageProperty later removes.
        valueMap.put( VALUE_MAP_KEY, getEntryValue() );
    }

    /**
     * Converts the given List of valueMapFromClient to a list of serialized images
     * @param valueMapsFromClient the list of valueMapFromClient
     * @return List of serialized images
     */
    public static List<String> getSerializedImageData( List<Map<String, String>> valueMapsFromClient )
    {
        // Any element whose map is null adds a null entry. The list keeps one entry per client
        // map, in the same order, which storeIcons relies on when it removes entries from the
        // head.
        List<String> serializedImageData = new LinkedList<>();
        valueMapsFromClient.forEach( element -> serializedImageData.add( getSerializedImageProperty( element ) ) );
        return serializedImageData;
    }
}
