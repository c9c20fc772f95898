/*
 * Defines the user field that holds a user's group as an integer ID, with 0 as the default. Its
 * search tag is an integer map whose display names come from the UserGroupDataAccess plugin
 * instance, looked up on each getMapData call. Validation rejects null and negative IDs.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * the UserField to read or write the groupid
 */
public class FieldGroupID extends UserField<Integer> {
  public static final String KEY = "groupid";

  private static final int DEFAULT_GROUP_ID = 0;

  public FieldGroupID() {
    super( createSearchTag(), DEFAULT_GROUP_ID );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, SearchDataType.IntegerMap, false, 850, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_GROUP_ID );
      }

      @Override
      public Map<Integer, String> getMapData() {
        // The plugin instance is fetched on every call, so no names are cached here.
        UserGroupDataAccess userGroupDataAccess = (UserGroupDataAccess)ServerPluginManager
            .getInstance()
            .getSingleInstance( UserGroupDataAccess.class);
        try {
          return userGroupDataAccess.getAllDisplayNames( false );
        } catch( IOException e ) {
          // An IOException yields an empty immutable map instead of propagating, so search shows
          // no group names rather than failing.
          return Collections.emptyMap();
        }
      }
    };
  }

  @Override
  public void validate( Integer value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // intValue is reached only after the null check, so unboxing cannot throw here.
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }

}
