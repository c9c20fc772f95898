/*
 * Builds the extra detail entries shown for a user or group in the users and groups UI. For a
 * user, it first checks that the data import plugin is loaded and reads the user's import ID
 * field. It then scans the import configurations from the DataImportConnector, and each one whose
 * uid matches adds a localized "imported" label with a link to that import's page. Groups get no
 * details, and null is returned for them.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetail;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HDUserOrGroupAdditionalDetailProvider implements UserOrGroupAdditionalDetailProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount user )
    {
        // The list is returned empty, not null, when the plugin is absent or the user was not
        // imported.
        List<UserOrGroupAdditionalDetail> result = new ArrayList<UserOrGroupAdditionalDetail>();
        // find information about imported users
        if( ServerPluginManager.getInstance().isPluginLoaded( "dataimport" ) )
        {
            String importID = (String)user.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
            // A null or empty import ID means the user did not come from an import, so no detail
            // is added.
            if( importID != null && importID.length() > 0 )
            {
                DataImportConnector dataImportConnector =
                    (DataImportConnector)ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
                UserImportConfigInfoMap userImports = dataImportConnector.getUserImports();
                Set<Map.Entry<String, UserImportConfigInfo>> entrySet = userImports.entrySet();
                for( Map.Entry<String, UserImportConfigInfo> entry : entrySet )
                {
                    UserImportConfigInfo uici = entry.getValue();
                    // Matching uses the configuration's uid, not the map key; several
                    // configurations with the same uid would each add an entry.
                    if( importID.equals( uici.getUid() ) )
                    {
                        // The link is relative and built from the import ID, for example "abc"
                        // gives "../dataimport/import/abc".
                        result.add( new UserOrGroupAdditionalDetail( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.userdetails.imported",
                                                                                 uici.getName() ), "../dataimport/import/" + importID ) );
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo usergroup )
    {
        // we have no further group additional information
        return null;
    }

}
