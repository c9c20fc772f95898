package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * With this extension the factory can add custom behavior to ticket actions. The factory may check preconditions of actions,
 * provide additional actions for a ticket and transform an action request into a different action with different arguments.
 */
public interface TicketActionExtensionFactory
{

  /**
   * Returns null when the factory does not handle this action ID for this ticket, so no extension
   * is created.
   */
  @Nullable
  TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket changedTicket, int actionID,
                                            @Nonnull ExtensionArguments arguments, @Nonnull MutableReaStepData reaStepData );

  /**
   * Checks the preconditions of the given action for the given ticket. Returns null if there is nothing to report.
   */
  default String checkActionPreconditions( TicketVO current, ActionVO action, TicketPermissionContext ticketPermissionInfo )
  {
    // Null means no objection. A non-null string is the message reporting the failed precondition.
    return null;
  }

  /**
   * For a given ticket, provide a list of actions that may not be defined in {@link com.inet.helpdesk.core.ticketmanager.fields.action.ActionCollection}
   *
   * @param ticket  a ticket
   * @return actions that should be available for the given ticket. May not be null, return empty list instead.
   */
  default List<ActionVO> additionalActionsForTicket( TicketVO ticket )
  {
    // Returns a new empty list on every call, so a caller that adds to the result does not share
    // state with other calls.
    return new ArrayList<>();
  }

  /**
   * When the action is about to be triggered, this function may be used to transform the combination of action and arguments into a new action type and arguments.
   * Transformation can happen by checking specific arguments, for example, if they contain a declaration to a specific value. Then, the
   * original action can be replaced with a different action type and it can pass-through some values via arguments to the subsequently
   * created TicketActionExtension.
   *
   * @param changedTicket the ticket that may be applied on the given action with the given arguments.
   * @param action        the action as it was defined when asking if the extension can be created
   * @param arguments     the arguments as they were defined when asking if the extension can be created
   * @return a new action / ArgumentMap combination or null. Null means, the original action and arguments are used instead. Must not
   * contain the same action type than the original action.
   */
  default ActionTransformation transformActionRequest( OperationChangedTicket changedTicket,
                                                       ActionVO action,
                                                       ExtensionArguments arguments )
  {
    // Null keeps the original action and arguments unchanged.
    return null;
  }

  /**
   * The default priority is 0, shared by every factory that does not override this method.
   */
  default int getExecutionPriority()
  {
    return 0;
  }

  /**
   * The result of an transformation request.
   */
  class ActionTransformation
  {

    private ActionVO action;

    private ExtensionArguments arguments;

    private ActionTransformation( ActionVO action, ExtensionArguments arguments )
    {
      this.action = action;
      // The arguments are copied, so later changes to the caller's map do not affect this
      // transformation.
      this.arguments = ExtensionArguments.copyOf( arguments );
    }

    /**
     * Creates an action transformation with the new action and a copy of the new arguments. The action and the arguments should not be null.
     *
     * @param action the new action
     * @param arguments the new arguments
     * @return - an instance of this class
     */
    public static ActionTransformation of( ActionVO action, ExtensionArguments arguments )
    {
      return new ActionTransformation( action, arguments );
    }

    public ActionVO getAction()
    {
      return action;
    }

    public ExtensionArguments getArguments()
    {
      return arguments;
    }
  }
}
