/*
 * Defines the user location field as an integer ID with 0 as the default. Its search tag maps IDs
 * to names supplied by the LocationDataAccess plugin instance. Stored values and any new default
 * both pass the same check, which rejects null and negative IDs.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * the UserField to read or write the location
 */
public class FieldLocationID extends UserField<Integer> {
  public static final String KEY = "location";

  public FieldLocationID() {
    super( createSearchTag(), 0 );
  }

  @Override
  public void setDefaultValue(@Nonnull Integer value) {
    // Validation runs before storing, so a null or negative default is refused and the previous
    // default stays.
    validate( value );
    super.setDefaultValue( value );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, SearchDataType.IntegerMap, false, 900, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_LOCATION_ID );
      }

      @Override
      public Map<Integer, String> getMapData() {
        LocationDataAccess locationDataAccess = (LocationDataAccess)ServerPluginManager.getInstance()
            .getSingleInstance( LocationDataAccess.class );
        try {
          // An IOException gives an empty mutable map instead of an exception, so location IDs
          // simply have no display names.
          return locationDataAccess.getAllDisplayNames( false );
        } catch( IOException e ) {
          return new HashMap<Integer, String>();
        }
      }
    };
  }

  @Override
  public void validate( Integer value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Unboxing cannot throw here because null was already rejected above.
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }

}
