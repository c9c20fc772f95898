package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data class to create a JSON string response for a ticket by id
 *
 */
@JsonData
public class HelpDeskTicketIdResponseData
{

  private int ticketId;

  @JsonExcludeNull
  private GUID writeSessionUserGUID;

  @JsonExcludeNull
  private String writeSessionUserDisplayName;

  @JsonExcludeNull
  private Map<GUID, String> readSessions;

  private Map<String, Object> fields = new HashMap<>();

  private Map<String, Object> attributes = new HashMap<>();

  /**
   * Generates a response meta data object from a ticket value object and a list of fields to include.
   *
   * @param ticket {@link TicketVO} value object used in request
   * @param requestedFields {@link List} containing the keys of the fields or attributes to include
   * @return the created response meta data object
   */
  public static HelpDeskTicketIdResponseData from( TicketVO ticket, List<String> requestedFields )
  {
    HelpDeskTicketIdResponseData data = new HelpDeskTicketIdResponseData();

    data.ticketId = ticket.getID();

    TicketAccessInformationsProvider informationsProvider = ServerPluginManager.getInstance()
                                                                               .getSingleInstance( TicketAccessInformationsProvider.class );
    // The provider must be registered, because getSingleInstance is used without a null check; the
    // access info itself may be null.
    TicketAccessInfo ticketAccessInfo = informationsProvider.getTicketAccessInfo( ticket.getID() );
    if (ticketAccessInfo != null)
    {
      TicketAccessInfo.TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
      if (writeSession != null)
      {
        data.writeSessionUserGUID = writeSession.getUser();
        // The display name is read again through getWriteSession() and not taken from the local
        // writeSession variable.
        data.writeSessionUserDisplayName = ticketAccessInfo.getWriteSession()
                                                           .getUserDisplayName();
      }
      List<TicketAccessInfo.TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
      if (readSessions != null)
      {
        // distinct() keeps one accessor per user, as accessors are equal by user. A null display
        // name is stored as null.
        data.readSessions = readSessions.stream()
                                        .distinct()
                                        .collect( HashMap<GUID, String>::new,
                                                  ( map, accessor ) -> map.put( accessor.getUser(), accessor.getUserDisplayName() ),
                                                  HashMap::putAll );
      }
    }

    // add requested attribute values
    for ( TicketAttribute<Object> ticketAtribute : ticket.getIncludedAttributes() )
    {
      // Only requested keys are included, and the list is searched once for each attribute, so the
      // cost grows with the number of attributes times the number of requested keys.
      if (!requestedFields.contains( ticketAtribute.getKey() ))
      {
        continue;
      }

      Object value = HelpDeskWebAPIHelper.getValidAPIObject( ticket.getFieldOrAttributeValue( ticketAtribute ) );
      // Values that the helper turns into null are left out, so the key is absent instead of null.
      if (value != null)
      {
        data.attributes.put( ticketAtribute.getKey(), value );
      }
    }

    // add requested field values
    for ( TicketField<Object> ticketField : ticket.getIncludedFields() )
    {
      if (!requestedFields.contains( ticketField.getKey() ))
      {
        continue;
      }

      Object value = HelpDeskWebAPIHelper.getValidAPIObject( ticket.getFieldOrAttributeValue( ticketField ) );
      if (value != null)
      {
        data.fields.put( ticketField.getKey(), value );
      }
    }

    return data;
  }

}
