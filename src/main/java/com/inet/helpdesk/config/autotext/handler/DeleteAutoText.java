/*
 * Deletes one auto text and its attachments, turning any failure into a message the client can
 * show.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.DeleteAutoTextRequest;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servicemethod deletes the autotext with the given id together with its attachments.
 *
 */
public class DeleteAutoText extends ServiceMethod<DeleteAutoTextRequest, Void>
{
  @Override
  public String getMethodName()
  {
    return "autotext.deleteautotext";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp,
                                DeleteAutoTextRequest payload ) throws IOException
  {
    AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
    try
    {
      int autoTextId = payload.getId();
      // Attachments are removed before the auto text itself is removed.
      AutoTextAttachmentHelper.deleteAllAutoTextAttachments( autoTextId );
      man.remove( autoTextId );
    }
    catch( Throwable e )
    {
      throw new ClientMessageException( e.getLocalizedMessage() );
    }
    return null;
  }

}
