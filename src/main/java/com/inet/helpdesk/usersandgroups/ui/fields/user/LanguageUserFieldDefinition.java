package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.SelectFieldDefinitionUtils;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * {@link SelectFieldDefinition} implementation for the standard field {@link HDUsersAndGroups#FIELD_LANGUAGE}. This
 * implementation uses the {@link SearchTag} of the field to find all available languages.
 *
 */
public class LanguageUserFieldDefinition extends SelectUserFieldDefinition<String> {

  /**
   * Creates an instance of {@link LanguageUserFieldDefinition}
   *
   * @param prio
   *          which should be used.
   */
  public LanguageUserFieldDefinition( int prio ) {
    super( "user.masterdata", HDUsersAndGroups.FIELD_LANGUAGE.getKey(), prio );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.inet.usersandgroups.api.ui.fields.SelectFieldDefinition#getValue(com.inet.usersandgroups.api.user.
   * UserAccount)
   */
  @Override
  public SelectOption getValue( final UserAccount userAccount ) {
    String value = null;
    if( userAccount != null ) {
      value = (String)userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
    }
    if( value == null ) {
      // A missing stored language falls back to the field's default value.
      value = (String)HDUsersAndGroups.FIELD_LANGUAGE.getDefaultValue();
    }
    Map<?, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
    // The display name is null when the value is absent from the search tag's map.
    return new SelectOption( value, languages.get( value ) );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.inet.usersandgroups.api.ui.fields.SelectFieldDefinition#getOptions(com.inet.usersandgroups.api.user.
   * UserAccount, java.lang.String, int, int)
   */
  @Override
  public SelectOptionResult getOptions( final UserAccount userAccount,
                                        final String searchTerm,
                                        final int currentSize,
                                        final int chunkSize ) {
    final Map<String, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
    return SelectFieldDefinitionUtils.getOptions( searchTerm, currentSize, chunkSize, languages );
  }

  @Override
  public String convertFromString( String value ) {
    if( !StringFunctions.isEmpty( value ) ) {
      SelectOption sf = (SelectOption)new Json().fromJson( value, SelectOption.class );
      try {
        // A parsed value that is not a String throws a ClassCastException, which this catch does
        // not handle.
        return (String)sf.getValue();
      } catch( NumberFormatException e ) {
        // value was invalid, use default
      }
    }
    // Empty input returns "xx" instead of the field default.
    return "xx"; // use default language as fallback
  }

  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getDisplayNameForField( HDUsersAndGroups.FIELD_LANGUAGE.getKey() );
  }

}
