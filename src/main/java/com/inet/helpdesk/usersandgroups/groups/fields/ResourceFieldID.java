package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The field to determine the resource ID of the resources table.
 */
public class ResourceFieldID extends UserGroupField<Integer> {
  /**
   * key in the table
   */
  public static final String KEY = "resourceid";

  /**
   * Create the ID field for resources.
   */
  public ResourceFieldID()
  {
    // Null is allowed, since the ID may not yet be assigned before the resource is stored.
    super( KEY );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    if(value != null )
    {
      BasicFieldValidation.throwIfNegative( value );
    }
  }

}
