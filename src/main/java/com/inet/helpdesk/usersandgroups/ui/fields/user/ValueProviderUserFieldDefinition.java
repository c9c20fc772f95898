package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * ValueProvider based field
 *
 */
public class ValueProviderUserFieldDefinition extends SelectUserFieldDefinition<String> {

  private final UserField<String> userField;

  private final ServerValuesConnector.ValueProvider valueProvider;

  private final int settingId;

  /**
   * Construct a ValueProviderUserFieldDefinition to show the {@link UserField} in the UI.
   *
   * @param groupKey the group to show the field in
   * @param userField the user field to show
   * @param prio the priority to use
   * @param valueProvider the {@link ServerValuesConnector.ValueProvider} to load values from
   * @param settingId field option id
   */
  public ValueProviderUserFieldDefinition(String groupKey, UserField<String> userField, int prio, ServerValuesConnector.ValueProvider valueProvider, int settingId) {
    super(groupKey, userField.getKey(), prio);
    this.userField = userField;
    this.valueProvider = valueProvider;
    this.settingId = settingId;
  }

  @Override
  public SelectOption getValue(UserAccount userAccount) {
    String value = null;
    if(userAccount != null) {
      value = (String)userAccount.getValue(userField);
    }
    if(value == null) {
      value = (String)userField.getDefaultValue();
    }
    // Value and label are the same string; no lookup map is used.
    return new SelectOption(value, value);
  }

  @Override
  public SelectOptionResult getOptions(UserAccount userAccount, String searchTerm, int currentSize, int chunkSize) {
    ArrayList<SelectOption> options = new ArrayList<>();
    try {
      boolean hasFilter = !StringFunctions.isEmpty(searchTerm);
      // The second argument is true only when there is no search term.
      ArrayList<Entry> data = valueProvider.getData(userAccount, !hasFilter);
      if(data != null && !data.isEmpty()) {
        Stream<Entry> stream = data.stream();
        if(hasFilter) {
          String lowerSearchTerm = searchTerm.toLowerCase();
          // The typed term is offered as a custom value at the head of the list, so later chunks
          // skip past it together with the entries already shown and do not repeat it.
          if( allowsCustomValue() ) {
            // This consumes the stream, so a new one is built from data after the insert.
            boolean anyMatch = stream.anyMatch( e -> e.getDisplayName().equalsIgnoreCase( lowerSearchTerm ) );
            if( !anyMatch ) {
              Entry firstEntry = data.get( 0 );
              // The synthetic entry takes the first entry's type id and id -1, and is placed first
              // so it heads the list; it also mutates the list from the provider.
              data.add( 0, new Entry( firstEntry.getTypeId(), -1, searchTerm, searchTerm ) );
            }
            stream = data.stream();
          }
          // Matching is a case-insensitive substring test on the display name.
          stream = stream.filter(e -> e.getDisplayName().toLowerCase().contains(lowerSearchTerm));
        }
        // Paging happens after filtering; for example currentSize 20 and chunkSize 10 return
        // matches 21 to 30.
        stream.skip( currentSize ).limit( chunkSize ).forEach(e -> {
          String name = e.getDisplayName();
          options.add(new SelectOption(name, name));
        });
      }
      // The reported total is only this chunk's size, not the full match count.
      return new SelectOptionResult(options.size(), options);
    } catch(ServerDataException ex) {
      // Data errors are rethrown; the return below is reached only if throwAny returns normally.
      ErrorCode.throwAny(ex);
    }
    return null;
  }

  @Override
  public String convertFromString(String value) {
    if(!StringFunctions.isEmpty(value)) {
      SelectOption sf = (SelectOption)new Json().fromJson(value, SelectOption.class);
      return (String)sf.getValue();
    }
    // Empty input is stored as an empty string, not the field default.
    return "";
  }

  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getDisplayNameForCustomField(userField);
  }

  @Override
  public boolean isAvailable(UserAccount userAccount) {
    // Supporters always see the field, whatever the option flags say.
    if( HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) ) {
      return true;
    }
    // option flag 32: field is hidden
    return !HDUsersAndGroups.isFieldOptionSet( settingId, 32 );
  }

  @Override
  public SelectFieldValue getFieldValue( UserAccount userAccount ) {
    SelectFieldValue result = super.getFieldValue( userAccount );
    // option flag 4: field is read only
    if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) && HDUsersAndGroups.isFieldOptionSet( settingId, 4 ) ) {
      result.setEnabled( false );
    }
    return result;
  }

  @Override
  public boolean allowsCustomValue() {
    return valueProvider.allowCustomValues();
  }

  @Override
  public boolean allowsMultipleValues() {
    return valueProvider.allowMultipleValues();
  }
}
