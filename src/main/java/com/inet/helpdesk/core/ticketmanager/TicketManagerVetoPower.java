package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * The access point to await a ticket index that is up date to some degree for all ticket management operations.
 *
 */
public class TicketManagerVetoPower
{
  /**
   * The type telling that an operation is only save as soon as the index of tickets available on a helpdesk server is at least somehow up to date/filled
   */
  public static final VetoType TYPE = new VetoType( "ticketindex", 550 );

  private static final AtomicBoolean reindex = new AtomicBoolean( false );

  private final AtomicBoolean startedInitialization = new AtomicBoolean( false );
  private final Consumer<Boolean> indexInitializer;

  private VetoSemaphore veto;

  /**
   * @param indexInitializer the code to execute in the background to index all ticket texts.
   */
  public TicketManagerVetoPower( @Nonnull Consumer<Boolean> indexInitializer )
  {
    this.indexInitializer = indexInitializer;
    veto = new VetoSemaphore( Tickets.MSG );
  }

  /**
   * Methods that are checking this semaphore should call it, when they attempt to perform some operation regarding tickets
   *
   * @return the veto semaphore for the typed operation
   */
  public VetoSemaphore checkForVeto()
  {
    // getAndSet makes sure only the first caller starts the background indexing thread. Later
    // callers get the same semaphore, or null once the thread has finished successfully.
    if( !startedInitialization.getAndSet( true ) )
    {
      veto.setStatusPercentage( 0 );
      veto.setStatusMessage( "waitingForInitOfTicketIndex" );
      new Thread( () -> {
        veto.setStatusMessage( "executingInitOfTicketIndex" );
        try
        {
          // The reindex flag is read when the thread runs, not when the object is built. A
          // requestReIndexing call made before the first checkForVeto still takes effect.
          indexInitializer.accept( Boolean.valueOf( reindex.get() ) );
        }
        catch( Throwable t )
        {
          // On failure the old semaphore is completed with the error so its holders are released,
          // and the next caller gets a new semaphore and starts a new attempt.
          VetoSemaphore failed = veto;
          failed.setStatusMessage( "failedInitOfTicketIndex" );
          veto = new VetoSemaphore( Tickets.MSG );
          startedInitialization.set( false );
          failed.complete( t );
          throw t;
        }
        veto.setStatusPercentage( 100 );
        veto.setStatusMessage( "finishedInitOfTicketIndex" );
        veto.complete( null );
        // After the index is finished, checkForVeto returns null for good. veto is not volatile,
        // so other threads may briefly still see the old semaphore.
        veto = null;
      }, "Ticket Search Index Init" ).start();
    }
    return veto;
  }

  /**
   * Requests that the ticket index is rebuilt completely when it gets initialized
   */
  public static void requestReIndexing()
  {
    // This is static and one-way: nothing shown resets it to false, and it only has an effect if
    // it is set before initialization starts.
    reindex.set( true );
  }
}
