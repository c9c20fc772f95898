// Stand-in for the product's srv.jtapi.JTAPIinterface: the telephone system (JTAPI peer) is not here, so it knows no calls and no terminals.
package srv.jtapi;

/**
 * Link to a telephone system. The server loads an implementation by class name when a JTAPI peer is
 * configured; the defaults here describe a system without calls and without terminals.
 */
public interface JTAPIinterface
{
  /**
   * Starts the observation of the telephone system.
   *
   * @param peer the JTAPI peer
   * @param provider the JTAPI provider
   */
  default void init( String peer, String provider )
  {
  }

  /**
   * Stops the observation.
   */
  default void closeObservation()
  {
  }

  /**
   * Called by the timer to look after calls on hold.
   */
  default void checkCallHolders()
  {
  }

  /**
   * @param id the user id
   * @return the information about the current call of the user's terminal, empty if there is none
   */
  default String getCallInformation( int id )
  {
    // An empty string, not null, stands for no current call, so callers can use the result without
    // a null check.
    return "";
  }

  /**
   * @param id the user id
   * @return the number of terminals of the user
   */
  default int getTerminalCount( int id )
  {
    // Zero for every user; with the other defaults this describes a system without terminals.
    return 0;
  }
}
