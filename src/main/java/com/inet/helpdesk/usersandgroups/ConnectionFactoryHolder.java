package com.inet.helpdesk.usersandgroups;

import com.inet.error.ServiceUnavailableException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.thread.ThreadUtils;

/**
 * Bean which encapsulates the access to a ConnectionFactory. Only one ConnectionFactory can be registered at a time.
 *
 * @see #setConnectionFactory(ConnectionFactory).
 */
public class ConnectionFactoryHolder
{

  /** Object used for synchronization. */
  private final Object syncObject = new Object();

  /** Factory which is used for data transfer. */
  private ConnectionFactory factory;

  /**
   * Register the connection factory.
   *
   * @param factory factory object. must not be null.
   */
  public void setConnectionFactory( ConnectionFactory factory )
  {
    // A null factory is rejected because isConnectionEstablished treats null as "not set";
    // accepting it would leave waiting threads blocked after the notify.
    if( factory == null )
    {
      throw new IllegalArgumentException( "connection factory must not be null" );
    }
    this.factory = factory;
    // The field is assigned before taking the lock, and waiters re-check it under the same lock,
    // so a thread that checks after this notify sees the factory and does not wait.
    synchronized( syncObject )
    {
      syncObject.notifyAll();
    }
  }

  /**
   * This method will block the current Thread until the connection factory has be set with
   * {@link #setConnectionFactory(ConnectionFactory)}.
   */
  public void waitOnConnectionEstablished()
  {
    synchronized( syncObject )
    {
      // Checked once, not in a loop: a spurious wakeup or an interrupt lets the method return
      // while no factory is registered yet.
      if( !isConnectionEstablished() )
      {
        try
        {
          // A GUI thread must never block here, so it gets ServiceUnavailableException instead of
          // waiting.
          if( ThreadUtils.isGuiThread() )
          {
            throw new ServiceUnavailableException();
          }
          syncObject.wait();
        }
        catch( InterruptedException ex )
        {
          // The interrupt is only logged and the interrupt flag is not restored; the caller
          // continues as if the wait had ended.
          HDLogger.debug( ex );
        }
      }
    }
  }

  /**
   * @return the connection factory which has been set with {@link #setConnectionFactory(ConnectionFactory)}
   */
  public ConnectionFactory getFactory()
  {
    return factory;
  }

  /**
   * Throws an exception if we don't have a database connection
   */
  public void throwIfNoConnection()
  {
    if( !isConnectionEstablished() )
    {
      if( ThreadUtils.isGuiThread() )
      {
        throw new ServiceUnavailableException();
      }
      throw new IllegalStateException( "Connection to the database has not been established yet." );
    }
    // Two checks: a factory that was never set, and a set factory whose database connection is
    // currently invalid. GUI threads get ServiceUnavailableException, others
    // IllegalStateException.
    if( isConnectionEstablished() && !factory.isHelpDeskDatabaseConnectionValid() )
    {
      if( ThreadUtils.isGuiThread() )
      {
        throw new ServiceUnavailableException( "Connection to the database temporarily unavailable." );
      }
      throw new IllegalStateException( "Connection to the database temporarily unavailable." );
    }
  }

  /**
   * @return true, if the connection factory has been set.
   * @see #setConnectionFactory(ConnectionFactory)
   */
  public boolean isConnectionEstablished()
  {
    return factory != null;
  }
}
