package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines all options for a field in a specific context.
 */
@JsonData
public class FieldSetting {
    
    /**
     * USER_ACCESS_FILTER is read at each call, so configuration changes apply without rebuilding
     * settings.
     */
    private static final ConfigValue<Integer> CONFIG_MANDANTEN = new ConfigValue<>( HDConfigKeys.USER_ACCESS_FILTER );

    private int id;

    private List<String> description;

    private int setting;
    private boolean mandatoryInquiry;
    private boolean mandatoryEdit;

    /**
     * Creates a field setting.
     *
     * @param id id
     * @param description description
     * @param setting setting
     * @param required bit 1 for mandatory on inquiries, bit 2 for mandatory on edit
     */
    public FieldSetting(int id, String description, int setting, int required) {
        this.id = id;
        if( description != null ) {
            this.description = new ArrayList<>();
            // Only description lines starting with "*" or "#" are kept, trimmed; e.g. "* a\nb\n#
            // c" keeps "* a" and "# c". A null description stays null.
            for (String d : description.split("\\n")) {
                if (d.startsWith("*") || d.startsWith("#")) {
                    this.description.add(d.trim());
                }
            }
        }
        
        this.setting = setting;
        // Bit 1 marks mandatory on inquiries, bit 2 mandatory on edit; required 3 sets both.
        this.mandatoryInquiry = (required & 1) == 1;
        this.mandatoryEdit = (required & 2) == 2;
    }

    /**
     * Provide an option value based on an {@link ActionType}, the {@link ContextType} and the permission of a user.
     *
     * @param action the action
     * @param context the context
     * @param user the user account
     * @return the option value
     */
    public int getOptionValue( ActionType action, ContextType context, UserAccount user )
    {
        // Field 16 ignores action and context. Users-and-groups managers always get 0; filter
        // value 2 gives 4 to everyone else; resource members and dispatchers need setting 1 or
        // more, others setting 2 or more.
        if( id == 16 ) { // access for this field depends on the role of the user
            if( SystemPermissionChecker.hasAnyPermission( user, new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER } ) ) {
                return 0;
            }
            if( CONFIG_MANDANTEN.get().intValue() == 2 ) {
                return 4;
            }
            if( HDUsersAndGroups.isResourceMember( user ) || SystemPermissionChecker.hasAnyPermission( user, new Permission[] { HdPermissions.DISPATCHER } ) ) {
                return (setting >= 1 ? 0 : 4);
            }
            return (setting >= 2 ? 0 : 4);
        }
        // Field 1 only has this rule when the filter is 1; otherwise it falls through to the
        // general switch below.
        if( id == 1 && CONFIG_MANDANTEN.get().intValue() == 1 ) {
            if( SystemPermissionChecker.hasAnyPermission( user, new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER } ) ) {
                return 0;
            }
            if( context == ContextType.supporter ) {
                return 4;
            }
            if( setting == 2 ) {
                return 32;
            }
            return 4;
        }
        switch (context) {
            case supporter:
                if( action == ActionType.createInquiry || action == ActionType.editInquiry ) {
                    // Priority and ITIL fields give 9 when mandatory, other fields 3; creating and
                    // editing inquiries use the inquiry flag, other actions the edit flag.
                    return (id == Field.TICKETDATA_PRIORITYID.getLanguageSetID() || id == Field.TICKETDATA_ITILID.getLanguageSetID()) ? (mandatoryInquiry ? 9 : 0) : (mandatoryInquiry ? 3 : 0);
                }
                return (id == Field.TICKETDATA_PRIORITYID.getLanguageSetID() || id == Field.TICKETDATA_ITILID.getLanguageSetID()) ? (mandatoryEdit ? 9 : 0) : (mandatoryEdit ? 3 : 0);

            case enduser:
                // Unlisted setting values for these ids fall through to the later checks and end
                // at 0.
                if( id <= 0x7 ) {
                    switch (setting) {
                        case 0:
                            return 0;
                        case 1:
                            return 4;
                        case 2:
                            return 32;
                    }
                }
                if( id == 14 ) {
                    switch (setting) {
                        case 0:
                            return 0;
                        case 1:
                            return 32;
                    }
                }
                if( id == 15 ) {
                    switch (setting) {
                        case 0:
                            return 0;
                        case 1:
                            return 3;
                        case 2:
                            return 32;
                    }
                }
                // Ids 17 to 20 and 25 invert the usual order: setting 0 gives 32 and setting 1
                // gives 0.
                if( (id > 0x10 && id <= 0x14) || id == 0x19 ) {
                    switch (setting) {
                        case 0:
                            return 32;
                        case 1:
                            return 0;
                        case 2:
                            return 3;
                        default:
                            break;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * @return the setting
     */
    public int getSetting() {
        return setting;
    }

    /**
     * Gets the lines of the description that start with "*" or "#", trimmed.
     *
     * @return the description lines or null if no description was given
     */
    public List<String> getDescription() {
        return description;
    }

    public boolean isMandatoryInquiry()
    {
        return mandatoryInquiry;
    }

    public boolean isMandatoryEdit()
    {
        return mandatoryEdit;
    }
}
