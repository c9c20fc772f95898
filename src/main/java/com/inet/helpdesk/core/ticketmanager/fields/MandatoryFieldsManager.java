package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Map;

/**
 * Manager to check the registered mandatory fields
 */
public interface MandatoryFieldsManager
{

  /**
   * returns the mandatory fields settings save in configuration
   * 
   * @return list with settings
   */
  List<MandatoryFieldVO> getMandatoryFieldSettings();

  /**
   * Checks if there are any fields which needs to be changed in order to perform the given action
   * 
   * @param ticketVO to check
   * @param action the action to be executed
   * @return map of {@link TicketField}, which need to be changed and corresponding error messages
   */
  Map<TicketField, String> getInfoAboutFieldsToChangeBeforeAction( TicketVO ticketVO, ActionVO action );

}
