package com.inet.helpdesk.core.model.ticket;

import java.util.List;

/**
 * You can use this interface to customize the FormFields object while creating a new inquiry.
 */
public interface HtmlClientFormFieldsProvider
{

  /**
   * Modify the provided formFields
   * 
   * @param addons the fields of the new inquiry.
   * Index 0 is Field name, index 1 is field text, index 2 is type 
   */
  public void customizeFormFieldsForNewInquiry( List<String[]> addons );

}
