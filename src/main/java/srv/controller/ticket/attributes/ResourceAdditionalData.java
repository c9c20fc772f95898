/*
 * Wraps a ResourceVO with two version counters. setBufferVersion only ever raises the buffered
 * version, and realizeChanges moves it into the applied version and passes it to the controller
 * only when it is ahead.
 */
package srv.controller.ticket.attributes;

import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;

import javax.annotation.Nonnull;

import srv.controller.OpenOrderController;

/**
 * Holds additional information about a ResourceVO, such as a buffered version that is applied on demand.
 *
 */
public class ResourceAdditionalData
{
  private int bufferVersion;

  private int version;

  private ResourceVO resource;

  public ResourceAdditionalData(@Nonnull ResourceVO resource)
  {
    this.resource = resource;
  }

  @Nonnull
  public ResourceVO getResource()
  {
    return resource;
  }

  public void setBufferVersion(int version)
  {
    if (version > bufferVersion)
    {
      bufferVersion = version;
    }
  }

  /**
   * Example: buffer 5 and version 3 make version 5 and call setVersion(5) once; a second call
   * without a higher buffer does nothing.
   */
  public void realizeChanges(OpenOrderController ooc)
  {
    if (bufferVersion > version)
    {
      version = bufferVersion;
      ooc.setVersion(version);
    }
  }

  public int getVersion()
  {
    return version;
  }

}
