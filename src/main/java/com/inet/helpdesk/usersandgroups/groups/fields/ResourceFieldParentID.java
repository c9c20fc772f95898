package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The field to determine the parent ID of a resource in the resources table.
 */
public class ResourceFieldParentID extends UserGroupField<Integer> {

  /**
   * Create the parent ID field for the resource
   */
  public ResourceFieldParentID()
  {
    // NO_PARENT_ID (0) is used as default, so null never stands for "no parent".
    super( KEY, NO_PARENT_ID );
  }

  /**
   * key in the table
   */
  public static final String KEY = "resourceparentid";

  /**
   * This value represents, that a resource has no parent. Using this is
   * prefer to null.
   */
  public static final int NO_PARENT_ID = 0;

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    // Null is rejected; a root resource must carry 0 instead.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value );
  }

}
