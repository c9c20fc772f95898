/*
 * Serves icon and picture images over HTTP under /images, choosing the source from the first
 * segment of the path info: data, device type and mime type icons and the splash screen each have
 * their own handler, and any other path is resolved as a named image by the ImagesConnector. Each
 * handler turns its request into a URL and hands it to serveStaticContent, which answers a
 * matching If-Modified-Since with 304, refuses non-image content types and sets an Expires header.
 * When a lookup yields no URL, a cached transparent PNG is sent instead. The size query parameter,
 * 16 by default, is passed through to the connector lookups.
 */
package com.inet.helpdesk.servlets;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Help Desk Server Images
 */
public class ImagesServlet extends HttpServlet implements PluginServlet {

    /**
     * Config value naming the splash image file, resolved against the client image location in
     * serveSplashImage.
     */
    private static final ConfigValue<String> SPLASHSCREEN = new ConfigValue<String>( HDConfigKeys.SPLASH_FILE );


    /**
     * Path prefixes recognised by service after the leading slash is stripped; each handler cuts
     * its prefix off again before looking up the image.
     */
    private static final String PATH_SPLASH = "splash/";

    private static final String PATH_DATA = "data/";

    private static final String PATH_DEVICETYPE = "devicetype/";

    private static final String PATH_MIMETYPE = "mimetype/";

    /**
     * Tested after PATH_MIMETYPE, which cannot shadow it because the character after "mimetype"
     * differs ('/' versus 'b').
     */
    private static final String PATH_MIMETYPE_BY_NAME = "mimetypebyname/";

    /**
     * Encoded transparent PNGs keyed by "widthxheight", e.g. "16x16", filled lazily by
     * serveEmptyImage; being static, it is shared by all instances.
     */
    private static HashMap<String, byte[]> EMPTY_IMAGES = new HashMap<String, byte[]>();

    /**
     * Connector cached by getImagesConnector; the data, device type and splash handlers fetch
     * their own instance from the plugin manager instead.
     */
    private ImagesConnector imagesConnector;

    /**
     * @return "/images"
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/images";
    }

    /**
     * Process the request
     * 
     * @param req the {@link HttpServletRequest}
     * @param resp the {@link HttpServletResponse}
     * @throws ServletException if something go wrong
     * @throws IOException if something go wrong
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // Status 200 is set first; serveStaticContent may later override it with 304.
        resp.setStatus( HttpServletResponse.SC_OK );
        String path = req.getPathInfo();
        // The leading '/' of the path info is dropped so the prefixes match directly, e.g.
        // "/devicetype/4" becomes "devicetype/4".
        if( path.startsWith( "/" ) ) {
            path = path.substring( 1 );
        }
        // A missing, empty or non-numeric size parameter keeps the default, e.g. size=abc still
        // yields 16.
        int size = 16;
        String sizeParameter = req.getParameter( "size" );
        if( !StringFunctions.isEmpty( sizeParameter ) ) {
            try {
                size = Integer.parseInt( sizeParameter );
            } catch( NumberFormatException e ) {
                // use the default size
            }
        }

        if( path.startsWith( PATH_DATA ) ) {
            serveDataImage( path, req, resp, size );
        } else if( path.startsWith( PATH_SPLASH ) ) {
            serveSplashImage( req, resp, size );
        } else if( path.startsWith( PATH_DEVICETYPE ) ) {
            serveDeviceTypeImage( path, req, resp, size );
        } else if( path.startsWith( PATH_MIMETYPE ) ) {
            serveMimetypeImage( path, req, resp, false, size );
        } else if( path.startsWith( PATH_MIMETYPE_BY_NAME ) ) {
            serveMimetypeImage( path, req, resp, true, size );
        } else {
            // Paths without a known prefix are treated as image names and resolved by the
            // connector at the requested size; a null URL ends in sendFileNotExist inside
            // serveStaticContent.
            URL imageUrl = getImagesConnector().resolveImageURL( path, size );
            serveStaticContent( imageUrl, path, req, resp, true );
        }
    }

    /**
     * Looks the connector up from the plugin manager on first use and keeps it in the field for
     * later requests.
     */
    private ImagesConnector getImagesConnector() {
        if( imagesConnector == null ) {
            imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
        }
        return imagesConnector;
    }

    /**
     * Strips the prefix that matches fileNameIsPassed, then asks the connector for an icon either
     * by file name (e.g. "mimetypebyname/report.pdf" gives "report.pdf") or by mime type string.
     */
    private void serveMimetypeImage( String path, HttpServletRequest req, HttpServletResponse resp,
            boolean fileNameIsPassed, int size ) {
        if( fileNameIsPassed ) {
            path = path.substring( PATH_MIMETYPE_BY_NAME.length() );
        } else {
            path = path.substring( PATH_MIMETYPE.length() );
        }

        ImagesConnector pImagesConnector = getImagesConnector();
        URL imgResourceUrl;
        if( fileNameIsPassed ) {
            imgResourceUrl = pImagesConnector.getMimetypeImageByFileName( path, size );
        } else {
            imgResourceUrl = pImagesConnector.getMimetypeImage( path, size );
        }
        if( imgResourceUrl == null ) {
            // URL can be null if the passed mime-type have no image and no default image is defined
            serveEmptyImage( req, resp );
        } else {
            serveStaticContent( imgResourceUrl, imgResourceUrl.getFile(), req, resp, true );
        }

    }

    /**
     * Requires a logged-in user; if forceLogin returns false the method returns without writing an
     * image.
     */
    private void serveDataImage( String path, HttpServletRequest req, HttpServletResponse resp, int size ) {
        if( !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = pluginManager.getSingleInstance( ImagesConnector.class );
        path = path.substring( PATH_DATA.length() );

        // The rest after "data/" is split into a numeric type ID and a key made of the remaining
        // segments rejoined with '/', e.g. "data/3/a/b" gives typeID 3 and key "a/b", while
        // "data//x" gives typeID -1 and key "x".
        String[] elements = path.split( "/" );
        int typeID = -1;
        if( !StringFunctions.isEmpty( elements[0] ) ) {
            typeID = Integer.parseInt( elements[0] );
        }
        StringBuilder b = new StringBuilder();
        if( elements.length > 1 ) {
            for( int i = 1; i < elements.length; i++ ) {
                if( i > 1 ) {
                    b.append( '/' );
                }
                b.append( elements[i] );
            }
        }
        String key = b.toString();
        URL res = imagesConnector.getDataImage( typeID, key, size );
        if( res == null ) {
            // URL can be null if the passed data type have no image and no default image is defined
            serveEmptyImage( req, resp );
        } else {
            serveStaticContent( res, res.getFile(), req, resp, true );
        }
    }

    /**
     * Requires a login like serveDataImage; the remainder must be a whole device type ID, e.g.
     * "devicetype/7", and anything non-numeric falls through to the empty image.
     */
    private void serveDeviceTypeImage( String path, HttpServletRequest req, HttpServletResponse resp, int size ) {
        if( !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = pluginManager.getSingleInstance( ImagesConnector.class );
        path = path.substring( PATH_DEVICETYPE.length() );
        URL res = null;
        try {
            int deviceTypeID = Integer.parseInt( path );
            res = imagesConnector.getDeviceTypeImage( deviceTypeID, size );
        } catch( NumberFormatException e ) {
            // not a number
        }
        if( res == null ) {
            // URL can be null if the passed device type have no image and no default image is defined
            serveEmptyImage( req, resp );
        } else {
            serveStaticContent( res, res.getFile(), req, resp, true );
        }
    }

    /**
     * Prefers the configured splash file when it exists as a regular file, otherwise falls back to
     * "hd_start.jpg" from the connector at the requested size; caching is off, so a changed splash
     * expires within 30 seconds.
     */
    private void serveSplashImage( HttpServletRequest req, HttpServletResponse resp, int size ) {
        String splash = SPLASHSCREEN.get();

        Path p = AppDataLocation.getClientImageFilePath( splash );
        try {
            URL imgResourceUrl;
            File f = p.toFile();
            if( f.isFile() ) {
                imgResourceUrl = f.toURI().toURL();
            } else {
                ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                ImagesConnector imagesConnector = pluginManager.getSingleInstance( ImagesConnector.class );
                imgResourceUrl = imagesConnector.resolveImageURL( "hd_start.jpg", size );
            }
            serveStaticContent( imgResourceUrl, imgResourceUrl.getFile(), req, resp, false );
        } catch( MalformedURLException e ) {
            // should not happened because the URL is local existent file
        }
    }

    /**
     * serves a empty, transparent image.
     *
     * @param req the {@link HttpServletRequest}
     * @param resp the {@link HttpServletResponse}
     */
    private void serveEmptyImage( HttpServletRequest req, HttpServletResponse resp ) {
        // The default empty image is 16 by 16 pixels, whatever size the request asked for.
        serveEmptyImage( req, resp, 16, 16 );
    }

    /**
     * serves a empty, transparent image.
     *
     * @param req the {@link HttpServletRequest}
     * @param resp the {@link HttpServletResponse}
     */
    private void serveEmptyImage( HttpServletRequest req, HttpServletResponse resp, int width, int height ) {
        byte[] data = new byte[0];

        // Guards the check-and-put on the cache so concurrent requests on this servlet do not
        // encode the same size twice; if encoding fails, an empty byte array is cached and sent
        // for that size from then on.
        synchronized( this ) {
            String key = width + "x" + height;
            data = EMPTY_IMAGES.get( key );
            if( data == null ) {
                data = new byte[0];
                // A new TYPE_INT_ARGB image has all pixels zero, i.e. fully transparent, so
                // encoding it needs no drawing.
                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                // create a image in memory, so write it in a file and read it
                // afterwards should be slower
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write( image, "png", baos );
                    baos.flush();
                    data = baos.toByteArray();
                } catch( IOException ioe ) {
                    HDLogger.error( ioe );
                }
                EMPTY_IMAGES.put( key, data );
            }
        }

        resp.setContentType( "image/png" );
        // set expires 24 hours
        resp.setHeader( "Expires", getFormatter().format( new Date( System.currentTimeMillis() + 86400000L ) ) );
        try {
            ServletUtils.sendBinaryData( new ByteArrayInputStream( data ), resp.getOutputStream() );
        } catch( IOException e ) {
            HDLogger.error( e );
            ServletErrorHandler.sendErrorPage( req, resp, e );
        }
    }

    /**
     * Send a image to the client
     * 
     * @param imageUrl the url that represented the image. can be null.
     * @param imageName the name of the image
     * @param req the {@link HttpServletRequest}
     * @param resp the {@link HttpServletResponse}
     * @param allowCaching allow caching of image
     */
    @SuppressFBWarnings(
                        value = "URLCONNECTION_SSRF_FD",
                        justification = "It's the porpose of this methode to deliver an image from and URL that is generated internally.")
    private void serveStaticContent( URL imageUrl, String imageName, HttpServletRequest req, HttpServletResponse resp,
            boolean allowCaching ) {
        // Declared outside the try so the finally block can close the stream on every exit after
        // it has been opened.
        InputStream is = null;
        try {
            if( imageUrl == null ) {
                ServletUtils.sendFileNotExist( req, resp );
                return;
            }
            URLConnection connection = imageUrl.openConnection();
            // Last-modified time in milliseconds, used for the 304 check and passed on to
            // sendStaticContent.
            long lastModified = connection.getLastModified();
            // check if the file is modified
            String ifModifiedSince = req.getHeader( "If-Modified-Since" );
            // HTTP dates carry whole seconds, so both sides are truncated before comparing, e.g. a
            // file modified at 5123 ms matches a header parsed as 5000 ms since both give 5; a
            // header that fails to parse skips the check and the image is sent in full.
            if( ifModifiedSince != null ) {
                try {
                    Date date = getFormatter().parse( ifModifiedSince );
                    // compare only the seconds
                    if( (date.getTime() / 1000) == (lastModified / 1000) ) {
                        try {
                            resp.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                        } catch( IllegalStateException ex ) {
                            // ignore
                        }
                        resp.setContentLength( 0 );
                        return;
                    }
                } catch( Throwable ignore ) {
                    // ignore invalid date
                }
            }
            is = connection.getInputStream();

            // The connection's content type wins; only when it is null is the type guessed from
            // the URL's file part.
            String mimeType = connection.getContentType();
            if( mimeType == null ) {
                mimeType = MimeTypes.getMimeType( imageUrl.getFile() );
            }
            // Anything that is not an image/ type, compared case-insensitively, is reported as a
            // missing file instead of being sent.
            if( mimeType == null || !mimeType.toLowerCase().startsWith( "image/" ) ) {
                ServletUtils.sendFileNotExist( req, resp );
                return;
            }
            resp.setContentType( mimeType );
            // Cacheable images expire after 12 hours (43,200,000 ms), others after 30 seconds.
            resp.setHeader( "Expires", getFormatter().format( new Date( System.currentTimeMillis()
                    + (allowCaching ? 12 * 60 * 60 * 1000 : 30 * 1000) ) ) );
            ServletUtils.sendStaticContent( mimeType, lastModified, connection.getContentLength(), is, req, resp );
        } catch( Throwable e ) {
            // Any failure, runtime errors included, is logged and turned into an error page.
            HDLogger.error( e );
            ServletErrorHandler.sendErrorPage( req, resp, e );
        } finally {
            if( is != null ) {
                try {
                    is.close();
                } catch( IOException e ) {
                    // ignore 
                }
            }
        }
    }

    /**
     * The formatter follows the HTTP date format in GMT with an English locale. SimpleDateFormat
     * is not thread-safe, so each call returns a new instance.
     */
    private static SimpleDateFormat getFormatter() {
        SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return format;
    }

}
