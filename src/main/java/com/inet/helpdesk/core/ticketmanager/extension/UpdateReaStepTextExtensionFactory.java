/*
 * Supplies an action extension that edits the text of an existing reaStep. createIfApplicable
 * returns an UpdateReaStepTextExtension only when the action ID is -22 and the "attachments"
 * plugin is not loaded, and null otherwise. The extension reads the step ID and the new content
 * from EXTARG_CHANGED_REA_STEP when it is built, so a missing argument fails before any work is
 * done. extendTicketAction later hands both values to the operation's changeReaStep.
 */
package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.plugin.ServerPluginManager;

public class UpdateReaStepTextExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket changedTicket, int actionID,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // The plugin check comes first, so while the "attachments" plugin is loaded no extension is
    // returned, even for action -22.
    if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
    {
      return null;
    }

    // -22 is the action for editing the text of a reaStep
    if( actionID == -22 )
    {
      return new UpdateReaStepTextExtension( arguments );
    }
    return null;
  }


  public static class UpdateReaStepTextExtension implements TicketActionExtension
  {

    protected final int stepId;
    protected final MutableReaStepText newText;

    public UpdateReaStepTextExtension(ExtensionArguments arguments)
    {
      ExtensionArguments.EditReastepTextActionExtensionData editReastepTextActionExtensionData = arguments.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
      // The constructor throws IllegalArgumentException when the argument is absent, so the caller
      // of createIfApplicable sees a failure rather than a null extension.
      if (editReastepTextActionExtensionData == null)
      {
        throw new IllegalArgumentException( "When editing a reaStep, " +
                                            "the extension argument ExtensionArguments.EXTARG_CHANGED_REA_STEP must be specified." );
      }
      this.stepId = editReastepTextActionExtensionData.getChangedReaStepID();
      // The content is wrapped once at construction, and extendTicketAction passes this same
      // object on every call.
      this.newText = MutableReaStepText.of( editReastepTextActionExtensionData.getChangeReaStepContent() );
    }

    /**
     * Passes the new text to the {@link OperationChangedTicket}
     * @param action          not used
     * @param operation       adds the new text to this operation
     * @param reaStep         not used
     * @param subOperations   not used
     */
    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket operation,
                                    OperationNewReaStep reaStep, TicketSubOperations subOperations )
    {
      operation.changeReaStep( stepId, newText );
    }
  }


}
