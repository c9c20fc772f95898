/*
 * Checked exception that wraps the cause of a failed device import.
 */
package srv.automatic.deviceimport;

public class DeviceImportingException extends Exception
{
  public DeviceImportingException(Throwable exc)
  {
    super(exc);
  }
}
