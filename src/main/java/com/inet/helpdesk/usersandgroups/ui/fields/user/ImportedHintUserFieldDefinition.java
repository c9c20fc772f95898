package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Empty user field that gives a hint on top of the user registration panels about fields imported by the data import.
 */
public class ImportedHintUserFieldDefinition extends HintUserFieldDefinition {

  /**
   * Creates a new instance of this field.
   *
   * @param groupKey the group key
   * @param prio the priority
   */
  public ImportedHintUserFieldDefinition(String groupKey, int prio) {
    super(groupKey, prio);
  }

  @Override
  public String getHint() {
    return HDFieldDisplayNameProvider.MSG.getMsg("field.masterdata.import.hint");
  }

  @Override
  public boolean isAvailable( UserAccount userAccount ) {
    return isFromAutomatedImport( userAccount );
  }

  /**
   * Whether the given user account was imported by an automated data import.
   *
   * @param userAccount the user to test
   * @return whether the user account was imported by an automated data import
   */
  static boolean isFromAutomatedImport( UserAccount userAccount ) {
    // A null account is never treated as imported.
    if( userAccount == null ) {
      return false;
    }
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Without the data import plugin, no account counts as imported.
    if( spm.isPluginLoaded( "dataimport" ) ) {
      String importName = (String)userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
      if( !StringFunctions.isEmpty( importName ) ) {
        DataImportConnector dic = spm.getSingleInstance( DataImportConnector.class );
        UserImportConfigInfoMap userImports = dic.getUserImports();
        for( String key : userImports.keySet() ) {
          UserImportConfigInfo userImportConfigInfo = userImports.get( key );
          // The account's stored import name is compared with each import's uid.
          if( userImportConfigInfo.getUid().equals( importName ) ) {
            DataImportSchedule schedule = userImportConfigInfo.getSchedule();
            // An import counts as automated only if it is not scheduled manually and has at least
            // one selection column; a manual or column-less import returns false.
            if( !schedule.getMainOption().equals( DataImportSchedule.MainTimeOption.MANUAL ) ) {
              List<String> selectionColumns = userImportConfigInfo.getSelectionColumns();
              if( !selectionColumns.isEmpty() ) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }
}
