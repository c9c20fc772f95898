package com.inet.helpdesk.webapi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketCreateHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketIdHandler;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The {@link WebAPIExtension} for the ticket part of the API.
 * 
 *
 */
@InternalApi
public class HelpDeskTicketWebAPIExtension extends WebAPIExtension<Integer>
{

  /** I18N-LANG */
  public static final I18nMessages LANG = new I18nMessages( "com.inet.helpdesk.webapi.i18n.Language", HelpDeskTicketWebAPIExtension.class ); //$NON-NLS-1$

  /** the name of the extension */
  public static final String EXTENSION_NAME = "ticket";

  /**
   * Create a new {@link HelpDeskTicketWebAPIExtension}.
   */
  public HelpDeskTicketWebAPIExtension()
  {
    // the requests with an specific id
    setGenericRequestHandler( new HelpDeskTicketIdHandler() );

    // the requests without specific ticket id (e.g. for creation of tickets)
    registerRequestHandler( new HelpDeskTicketCreateHandler() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName()
  {
    return EXTENSION_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens )
  {
    // No extension-wide permission is required here; any access checks are left to the handlers.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String extensionDisplayName()
  {
    return LANG.getMsg( "webapi.extension.name" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String extensionDescription()
  {
    return LANG.getMsg( "webapi.extension.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "webapi.ticket";
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public URL getIconURL()
  {
    // This returns null if the image is not on the classpath.
    return HelpDeskTicketWebAPIExtension.class.getResource( "/com/inet/helpdesk/images/user/helpdesk_64.png" );
  }

  /**
   * Register this {@link HelpDeskTicketWebAPIExtension} and the optional {@link RequestHandlerBase}s to the
   * {@link ServerPluginManager}.
   *
   * @param spm {@link ServerPluginManager} used
   * @param additionalExtensions {@link RequestHandlerBase}s to add
   */
  public static void registerExtension( ServerPluginManager spm, RequestHandlerBase<?, ?>... additionalExtensions )
  {
    HelpDeskTicketWebAPIExtension webAPIExtension = new HelpDeskTicketWebAPIExtension();
    // A null array or an empty array only registers the default handlers.
    if (additionalExtensions != null && additionalExtensions.length > 0)
    {
      // Extra handlers are registered after the ones the constructor adds, and before the
      // extension is handed to the plugin manager.
      Arrays.asList( additionalExtensions ).forEach( e -> webAPIExtension.registerRequestHandler( e ) );
    }
    // The extension is complete once all handlers are registered, and only then is it made known.
    spm.register( WebAPIExtension.class, webAPIExtension );
  }
}
