package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 *  the field of the escalation resource
 *
 */
public class ResourceFieldEscalationResourceID extends UserGroupField<Integer> {


  /**
   * key in the table
   */
  public static final String KEY = "resourceescalationresourceid";


  /**
   * Create the ResourceFieldEscalationResourceID for the table
   */
  public ResourceFieldEscalationResourceID()
  {
    // No default is passed here, and null is accepted by validate as "no escalation resource".
    super( KEY );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    // Only non-null values are range checked, so null remains a legal value.
    if(value != null )
    {
      BasicFieldValidation.throwIfNegative( value );
    }
  }

}
