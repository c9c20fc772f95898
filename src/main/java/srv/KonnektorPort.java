package srv;

import com.inet.shared.servlet.PortChecker;

/**
 * The Konnektor port is the first available port starting at the GUI port plus 1005.
 */
public class KonnektorPort
{
  private static int konnektorPort = -1;

  public static int get()
  {
    // The port is picked once and cached; later changes to the GUI port or port availability are
    // not seen.
    if( konnektorPort == -1 )
    {
      int listenerPort = ServerUtilities.GUI_PORT.get();
      int guiPort = listenerPort + 1005;
      PortChecker portChecker = new PortChecker();

      // Scans upward from GUI port + 1005, e.g. 8080 gives 9085, skipping busy ports and the GUI
      // port itself.
      while( !portChecker.isAvailable( guiPort ) || guiPort == listenerPort )
      {
        guiPort++;
      }
      konnektorPort = guiPort;
    }
    return konnektorPort;
  }
}
