package com.inet.helpdesk.core.ticketmanager;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overall object to provide access to ticket management functions and definitions of ticket field types.
 */
public class TicketManager
{
  /**
   * globally accessible single instance
   */
  private static volatile TicketManagerComponents INSTANCE;

  /**
   * All actually registered ticket field implementations
   */
  private static List<TicketField<Object>> ticketFields;

  /**
   * Get the veto power form the available components
   * @return the {@link TicketManagerVetoPower}
   */
  public static TicketManagerVetoPower getVetoPower()
  {
    return getInstance().getVetoPower();
  }

  /**
   * Get the manipulator form the available components
   * @return the {@link TicketManipulator}
   */
  public static TicketManipulator getManipulator()
  {
    return getInstance().getManipulator();
  }

  /**
   * Get the reader form the available components
   * @return the {@link TicketReader}
   */
  public static TicketReader getReader()
  {
    return getInstance().getReader();
  }

  /**
   * Get the system reader form the available components
   * @return the {@link TicketReaderForSystem}
   */
  public static TicketReaderForSystem getReaderForSystem()
  {
    return getInstance().getReaderForSystem();
  }

  /**
   * Get the action checker form the available components
   * @return the {@link TicketActionChecker}
   */
  public static TicketActionChecker getTicketActionChecker()
  {
    return getInstance().getActionChecker();
  }

  /**
   * Get the permission checker form the available components
   * @return the {@link TicketPermissionChecker}
   */
  public static TicketPermissionChecker getTicketPermissionChecker()
  {
    return getInstance().getTicketPermissionChecker();
  }

  /**
   * Get the maintenance instance form the available components. Do not use this from any module except the core.
   * @return the {@link TicketMaintenance}
   */
  public static TicketMaintenance getMaintenance()
  {
    return getInstance().getMaintenance();
  }

  /**
   * Access to components that are only intended to be used from modules extending the ticket definition.
   * @return an object to access the components
   */
  public static ExtendingTicketManager extending()
  {
    // A new lightweight wrapper is made on every call. It holds no state of its own and reads
    // through getInstance().
    return new ExtendingTicketManager();
  }

  /**
   * Lazily creates the shared components with double-checked locking. INSTANCE is volatile and is
   * set only after ticketFields, so another thread that sees it set also sees ticketFields. Every public accessor
   * routes through here, so the first call in any thread triggers plugin lookup and factory
   * creation.
   */
  private static TicketManagerComponents getInstance()
  {
    if( INSTANCE == null )
    {
      synchronized( TicketManager.class )
      {
        if( INSTANCE == null )
        {
          try
          {
            // Both the factory and the field list come from the plugin manager. Calling this
            // before plugins are registered fails here, and ErrorCode.throwAny rethrows that
            // failure to the caller.
            ServerPluginManager spm = ServerPluginManager.getInstance();
            TicketManagerFactory factory = spm.getSingleInstance( TicketManagerFactory.class );
            TicketManagerComponents components = factory.create();

            List<TicketField> fields = spm.get( TicketField.class );
            // The raw List<TicketField> is cast through List<?> to match the field type. It is
            // copied and wrapped so that callers of getField can never change the registered set.
            ticketFields = Collections.unmodifiableList( new ArrayList<>( (List<TicketField<Object>>)(List<?>)fields ) );
            INSTANCE = components;
          }
          catch( Throwable ex )
          {
            // Any failure leaves INSTANCE null, so the next call retries creation instead of
            // caching a broken state.
            ErrorCode.throwAny( ex );
          }
        }
      }
    }
    return INSTANCE;
  }

  /**
   * There are no instances; all access is static.
   */
  private TicketManager()
  {
  }

  /**
   * Provide access to extending methods, but grant these methods only, when it is claimed
   *
   */
  public static class ExtendingTicketManager
  {

    /**
     * Access to all available {@link TicketField}.
     *
     * @param fieldName the name of the requested ticket field
     * @return the {@link TicketField} with that name
     */
    @SuppressWarnings("unchecked")
    public TicketField<Object> getField( String fieldName )
    {
      // Called only for its side effect, so that ticketFields is filled before the loop. Its
      // return value is ignored.
      getInstance();
      for( TicketField<Object> ticketField : ticketFields )
      {
        // Names match case-insensitively, and the first match wins. For example, "Subject" finds a
        // field keyed "subject". An unknown name returns null. A null fieldName also returns null,
        // since equalsIgnoreCase(null) is false.
        if( ticketField.getKey().equalsIgnoreCase( fieldName ) )
        {
          return ticketField;
        }
      }
      return null;
    }

    /**
     * Access to the inner workings of the ticket definition
     * @return an object to use ticket components that are intended to be used for built-in modules, but not for more regular modules or an API.
     */
    public TicketSubOperations getTicketInnerOperations()
    {
      return getInstance().getTicketInnerOperations();
    }

    /**
     *
     * @return the element to fire events that some field was changed
     */
    public GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender()
    {
      return getInstance().getGeneratedAttributeEventSender();
    }
  }
}
