package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link FieldValueModifier} to disable user fields that are assigned to data import columns in a HelpDesk user
 * import.<br>
 * Fields that are filled by a regularly executed import cannot be changed by the user interface.
 */
public class HDUserImportFieldValueModifier implements FieldValueModifier
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void modifyUserFieldValues( UserAccount user, Map<String, FieldValue> values )
  {
    if( user == null )
    {
      return;
    }

    // Without the data import plugin loaded, no fields are disabled.
    if( ServerPluginManager.getInstance().isPluginLoaded( "dataimport" ) )
    {
      String userImportName = (String)user.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
      // Users with no import name were not created by an import and stay fully editable.
      if( !StringFunctions.isEmpty( userImportName ) )
      {
        DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        UserImportConfigInfoMap userImports = dataImportConnector.getUserImports();
        for( String key : userImports.keySet() )
        {
          UserImportConfigInfo userImportConfigInfo = userImports.get( key );
          // All configured imports are scanned, and every import whose uid equals the user's
          // import name is applied.
          if( userImportConfigInfo.getUid().equals( userImportName ) )
          {
            DataImportSchedule schedule = userImportConfigInfo.getSchedule();
            // Manually run imports do not lock fields, since they do not overwrite values on a
            // schedule.
            if( !schedule.getMainOption().equals( DataImportSchedule.MainTimeOption.MANUAL ) )
            {
              // this user is part of a user import which is executed regularly
              List<String> selectionColumns = userImportConfigInfo.getSelectionColumns();
              if( !selectionColumns.isEmpty() )
              {
                // every assigned selection column (from index 1 on) maps to the user import field at the previous
                // index; these fields are overwritten by the import and must not be edited

                ArrayList<String> toBeDisabled = new ArrayList<>();
                // Index 0 is skipped; column i corresponds to USER_IMPORT_USERFIELDS[i - 1]. For
                // example, a non-empty column at index 3 disables the field at position 2. Having
                // more columns than that array has entries throws ArrayIndexOutOfBoundsException.
                for( int i = 1; i < selectionColumns.size(); i++ )
                {
                  String column = selectionColumns.get( i );
                  // An empty or null column means the field is not filled by the import and stays
                  // editable.
                  if( column == null || column.length() == 0 )
                  {
                    // no import column is assigned to this field
                    continue;
                  }
                  UserField<?> currentField = DataImportConnector.USER_IMPORT_USERFIELDS[i - 1];
                  toBeDisabled.add( currentField.getKey() );
                }

                for( Map.Entry<String, FieldValue> entry : values.entrySet() )
                {
                  // Only field values whose map key equals a locked field's key are disabled;
                  // other entries are left unchanged.
                  if( toBeDisabled.contains( entry.getKey() ) )
                  {
                    entry.getValue().setEnabled( false );
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> values )
  {
    // unused for HelpDesk
  }

}
