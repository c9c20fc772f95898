/*
 * Locks the parent field of a group when there is no real choice of parent. It collects the parent
 * options from every registered field definition that is a SelectGroupFieldDefinition with the key
 * "resource.parent". If at most one option is found, the field is disabled and its value is
 * replaced by the JSON of a placeholder option that carries a localized message. Users are left
 * unchanged.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Modifies the field values of groups: the parent field is disabled if there is no other parent to choose.
 */
public class UnchangeableParentFieldValueModifier implements FieldValueModifier
{

  @Override
  public void modifyUserFieldValues( UserAccount userAccount, Map<String, FieldValue> fieldValues )
  {
    // there is currently nothing to do for users.
  }

  @Override
  public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues )
  {
    FieldValue fieldValue = fieldValues.get( "resource.parent" );
    List<SelectOption> options = new ArrayList<>();

    List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
    for( FieldDefinition fieldDefinition : fieldDefinitions )
    {
      if( fieldDefinition instanceof SelectGroupFieldDefinition
          && fieldDefinition.getFieldKey().equals( "resource.parent" ) )
      {
        SelectGroupFieldDefinition<?> selectGroupFieldDefinition =
            ( (SelectGroupFieldDefinition<?>)fieldDefinition );
        // Asks for the options of this group with an empty search text, starting at 0 and limited
        // to 10; only the count is used afterwards.
        SelectOptionResult optionsResult = selectGroupFieldDefinition.getOptions( group, "", 0, 10 );
        options.addAll( optionsResult.getOptions() );
      }
    }
    // Zero or one option means there is nothing to choose, so the field is locked.
    if( options.size() <= 1 )
    {
      fieldValue.setEnabled( false );
      SelectOption option = new SelectOption( "", HDFieldDisplayNameProvider.MSG.getMsg( "unchangeableparent.message" ) );
      // The value becomes the JSON form of an option with an empty key and the message text as its
      // label.
      fieldValue.setValue( new Json().toJson( option ) );
    }
  }
}
