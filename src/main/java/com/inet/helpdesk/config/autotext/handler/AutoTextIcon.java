/*
 * Serves the AutoText icon as a static PNG chosen by the request's "size" parameter; invoke reads
 * and parses that parameter, picks the smallest image variant that fits, then writes it with
 * AngularContentService.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Method that serves the AutoText icons
 */
public class AutoTextIcon extends ServiceMethod<Void, Void>
{

  /**
   * @param req       the Request
   * @param resp      the Response
   * @param voidParam null
   * @throws IOException Error when serving the Icon
   */
  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, Void voidParam ) throws IOException
  {
    // Default used when "size" is missing, empty or not an integer, giving the 48 image.
    int size = 48;
    String sizeStr = req.getParameter( "size" );
    if( !StringFunctions.isEmpty( sizeStr ) )
    {
      try
      {
        size = Integer.parseInt( sizeStr );
      }
      catch( NumberFormatException ignore )
      {
      }
    }
    URL resource = null;
    // Thresholds pick the image: size 20 gives the 24 image, 30 gives 32, 40 or more gives 48;
    // zero or negative values also fall into the 24 branch.
    if( size <= 24 )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_24.png" );
    }
    else if( size <= 32 )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_32.png" );
    }
    // Also covers a small image missing from the classpath.
    if( resource == null )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_48.png" );
    }
    AngularContentService.serveStaticContent( req, resp, resource, "", true );
    // The response is already written, so nothing is returned.
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "getautotexticon";
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }
}
