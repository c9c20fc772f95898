package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * You can use this interface to customize the FormFields object at the execution of a FormVariable.
 */
public interface FormFieldsProvider
{

  /**
   * Modify the provided formFields list
   * 
   * @param formFields the formFields which will processed (should be modified if needed)
   * @param actionType the currently processed action
   * @param context the client which is used
   * @param loggedInUser the current loggedInUser
   * @param reportUser the basic of the formfields: The Requestor or resource owner...
   * @param currentValues the current (readonly) value of the ticket. Could also be a new ticket.
   */
  public void customizeFormFields( ArrayList<FormField> formFields,
                                   ActionType actionType,
                                   ContextType context,
                                   UserAccount loggedInUser,
                                   UserAccount reportUser,
                                   List<DataField> currentValues );

}
