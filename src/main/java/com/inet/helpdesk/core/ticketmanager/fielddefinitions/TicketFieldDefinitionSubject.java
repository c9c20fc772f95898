/*
 * Defines the ticket column for the subject text. For supporters, the display value adds workflow
 * information to tickets in a workflow. The editor is offered only when an action check passes for
 * every selected ticket, and it reads and writes the plain subject string under the column key.
 * Sorting groups tickets by first letter and compares display values, so any workflow text takes
 * part in the order.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This is a column definition for the subject field.
 */
@SuppressWarnings("deprecation")
public class TicketFieldDefinitionSubject extends AbstractTicketFieldDefinitionWithField<String>
{

  /**
   * This is a column definition for the subject field.
   */
  public TicketFieldDefinitionSubject()
  {
    super( Tickets.FIELD_SUBJECT, true, false );
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    String displayValue = ticket.getSubject();

    // Permission info is fetched on every call, and the comparator below calls this method twice
    // per comparison. Tickets outside a workflow, or without supporter access, show the raw
    // subject.
    TicketPermissionContext permissionContext = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket.getID() );
    if( ticket.getWorkflowID() != null && permissionContext.hasSupporterAccessToTicket() )
    {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      LocalizationBundle localizationBundle = spm.getSingleInstance( LocalizationBundle.class );
      Localization localization = localizationBundle.getInstance( ClientLocale.getThreadLocale() );
      // Sub-tickets are formatted with "WFNr" from the workflow ID and the subject. Other workflow
      // tickets are formatted with "WFHaupt", whose first argument is null.
      if( ticket.isSubTicketInWorkflow() )
      {
        displayValue = localization.getTranslation( "WFNr", new Object[] { ticket.getWorkflowID(), displayValue }, null );
      }
      else
      {
        displayValue = localization.getTranslation( "WFHaupt", new Object[] { null, displayValue }, null );
      }
    }

    return displayValue;
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    return new FieldEditDefinition()
    {
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        if( tickets != null )
        {
          // the subject is editable only if this action is allowed for every ticket
          ActionVO action = ActionManager.getInstance().get( -31 );
          for( TicketVO ticket : tickets )
          {
            // A non-null result from checkAction counts as a refusal, so one refused ticket
            // disables editing. A null list is always editable.
            if( TicketManager.getTicketActionChecker()
                             .checkAction( action, ticket,
                                           TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
            {
              return false;
            }
          }
        }
        return true;
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // An absent key leaves the subject unchanged, while an empty string is written as it is.
        String subject = values.get( getFieldKey() );
        if( subject != null )
        {
          ticketData.put( Tickets.FIELD_SUBJECT, subject );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        if( ticket != null )
        {
          String subject = ticket.getSubject();
          // String.valueOf turns a null subject into the text "null".
          values.put( getFieldKey(), String.valueOf( subject ) );
        }
        else
        {
          // Without a ticket, the editor starts with an empty field.
          values.put( getFieldKey(), "" );
        }
      }

      @Override
      public String getFieldKey()
      {
        return TicketFieldDefinitionSubject.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        return TEXTINPUT;
      }

      @Override
      public String getDisplayName()
      {
        return TicketFieldDefinitionSubject.this.getDisplayName();
      }

    };
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByFirstLetterSortGroupInformation( this );
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    // Nulls sort first, and other values are compared without regard to case, using the display
    // value including any workflow text.
    Comparator<String> comp = String.CASE_INSENSITIVE_ORDER;
    Comparator<String> nullsFirst = Comparator.nullsFirst( comp );
    return ( fisrt, second ) -> {
      return nullsFirst.compare( getDisplayValue( fisrt ), getDisplayValue( second ) );
    };
  }

}
