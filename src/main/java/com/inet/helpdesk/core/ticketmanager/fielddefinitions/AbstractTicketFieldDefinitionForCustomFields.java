/*
 * Builds the display, sort and edit behavior of a ticket custom field. getEditDefinition looks up
 * the field's setting for the current user and picks a free text input or a select (single,
 * editable or multi). Each choice is an anonymous definition that reads the field into a form
 * value map and writes the map back to ticket data. Both kinds use the same availability rule,
 * based on supporter status and the mandatory-field settings. The select kind filters its options
 * by a case-insensitive label match and returns them in pages.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldType;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract field definition for custom fields. Depending on the custom field setting a text input or a select edit definition is used.
 * The select options are filtered by labels containing the search text.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionForCustomFields extends AbstractTicketFieldDefinitionWithField<String>
{

  /**
   * The same custom field passed to super, kept with its own type so getDisplayValue and the edit
   * definitions can read and write it directly.
   */
  private TicketFieldCustomField fieldInstance;

  public AbstractTicketFieldDefinitionForCustomFields( TicketFieldCustomField field )
  {
    super( field, true, false );
    fieldInstance = field;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // The value comes from the field or attribute; a non-null value is shown through toString, and
    // a missing one as null.
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );

    if( value == null )
    {
      return null;
    }
    return value.toString();
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    // The comparator reads values by getKey() through getForKey, not through getDisplayValue. Null
    // values sort before all others and strings compare ignoring case, so "abc" and "ABC" are
    // equal.
    Comparator comp = String.CASE_INSENSITIVE_ORDER;
    Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
    return ( a, b ) -> nullsFirst.compare( a.getForKey( getKey() ), b.getForKey( getKey() ) );
  }

  /**
   * Get the edit-data of the field {@link #fieldInstance}. Depending on the information of {@link FreifeldSetting} the input type is
   * selected.
   *
   * @return the edit definition to be created depending on {@link FreifeldSetting#getFreifeldType()}
   */
  @Override
  public FieldEditDefinition getEditDefinition()
  {
    // The setting depends on the current user account, so the returned definition can differ
    // between users.
    FreifeldSetting freifeldSetting = CustomFieldDefinitionEditInformations.getEditInformation( UserManager.getInstance().getCurrentUserAccount(), fieldInstance );
    // No setting gives a plain text input. Otherwise Multi gives a multi-select, Editable gives a
    // single select that accepts custom values, and any other type gives a fixed single select.
    if (freifeldSetting == null)
    {
      return getTextInputEditDefinition( fieldInstance );
    }
    else if( freifeldSetting.getFreifeldType() == FreifeldType.Multi )
    {
      return getSelectEditDefinition( fieldInstance, true, false );
    }
    else if( freifeldSetting.getFreifeldType() == FreifeldType.Editable )
    {
      return getSelectEditDefinition( fieldInstance, false, true );
    }
    else
    {
      return getSelectEditDefinition( fieldInstance, false, false );
    }
  }

  protected FieldEditDefinition getTextInputEditDefinition( TicketFieldCustomField field )
  {
    return new FieldEditDefinition()
    {
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        // No logged-in user means the field is not editable. Non-supporters get true exactly when
        // a mandatory-field setting exists for this field and is not HIDDEN, without consulting
        // super; only supporters reach super.isAvailable.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null)
        {
          return false;
        }
        if (!HDUsersAndGroups.isSupporter( currentUserAccount ))
        {
          MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
          List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
          MandatoryFieldVO<?> mandatoryField = mandatoryFieldSettings.stream()
                                                                     .filter( f -> f.getTicketField().equals( field ) )
                                                                     .findFirst()
                                                                     .orElse( null );
          if (mandatoryField == null || mandatoryField.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.HIDDEN)
          {
            return false;
          }
          else
          {
            return true;
          }
        }
        return super.isAvailable( tickets );
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // A missing key stores null, while an empty string is stored as it is, unlike the select
        // definition, which turns empty input into null.
        String custom = values.get( getFieldKey() );
        if( custom != null )
        {
          ticketData.put( field, custom );
        }
        else
        {
          ticketData.put( field, null );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        // Without a ticket the key still gets an empty string, so after this call the map always
        // holds this field's key.
        if( ticket != null )
        {
          String custom = ticket.getValue( field );
          // A null value is shown as an empty string.
          values.put( getFieldKey(), custom != null ? custom : "" );
        }
        else
        {
          values.put( getFieldKey(), "" );
        }
      }

      @Override
      public String getFieldKey()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        return TEXTINPUT;
      }

      @Override
      public String getDisplayName()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getDisplayName();
      }
    };
  }

  /**
   * multi and customValues decide the display type, and multi takes precedence. multi also
   * switches value handling between a raw string and a JSON-encoded SelectOption.
   */
  protected SelectEditDefinition getSelectEditDefinition( TicketFieldCustomField field, boolean multi, boolean customValues )
  {
    return new SelectEditDefinition()
    {
      /**
       * Users who are not supporters may only edit the field if it is not hidden for users in the settings of the
       * {@link MandatoryFieldsManager}.
       */
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        // No logged-in user makes the field unavailable; supporters skip the mandatory-field check
        // and get the result of super.isAvailable.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null)
        {
          return false;
        }
        if (!HDUsersAndGroups.isSupporter( currentUserAccount ))
        {
          MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
          List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
          MandatoryFieldVO<?> mandatoryField = mandatoryFieldSettings.stream()
                                                                     .filter( f -> f.getTicketField().equals( field ) )
                                                                     .findFirst()
                                                                     .orElse( null );
          if (mandatoryField == null || mandatoryField.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.HIDDEN)
          {
            return false;
          }
          else
          {
            return true;
          }
        }
        return super.isAvailable( tickets );
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        String value = values.get( getFieldKey() );
        // Null or empty input clears the field by storing null.
        if( !StringFunctions.isEmpty( value ) )
        {
          if( multi )
          {
            // In multi mode the submitted string is stored unchanged, with no JSON parsing.
            ticketData.put( field, value );
          }
          else
          {
            // Single mode expects the JSON of a SelectOption and stores only its value. An option
            // with an empty value, such as the empty option written by updateCurrentValue, clears
            // the field.
            SelectOption selectOption = (SelectOption)( new Json() ).fromJson( value, SelectOption.class );
            String valueString = selectOption.getValue();
            if( !StringFunctions.isEmpty( valueString ) )
            {
              ticketData.put( field, valueString );
            }
            else
            {
              ticketData.put( field, null );
            }
          }
        }
        else
        {
          ticketData.put( field, null );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        if( multi )
        {
          if( ticket != null )
          {
            String custom = ticket.getValue( field );
            values.put( getFieldKey(), custom != null ? custom : "" );
          }
          else
          {
            values.put( getFieldKey(), "" );
          }
        }
        else
        {
          String custom = null;
          // Single mode always writes JSON. With no ticket or no value, the empty option ("", "")
          // is sent, which updateTicketData later turns back into null; a value "x" becomes an
          // option built from "x" for both arguments.
          SelectOption option = new SelectOption( "", "" );
          if( ticket != null )
          {
            custom = ticket.getValue( field );
            if( custom != null )
            {
              option = new SelectOption( custom, custom );
            }
          }
          values.put( getFieldKey(), ( new Json() ).toJson( option ) );
        }
      }

      @Override
      public String getFieldKey()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        if( multi )
        {
          return SELECT_MULTI;
        }
        else if( customValues )
        {
          return SELECT_EDITABLE;
        }
        else
        {
          return SELECT;
        }
      }

      @Override
      public String getDisplayName()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getDisplayName();
      }

      @Override
      public SelectOptions getSelectOptions( List<TicketVO> tickets, String searchTerm, int pageSize, int offset )
      {
        List<SelectOption> list = new ArrayList<SelectOption>();
        // Options come from the current user's custom-field data; when none is returned, the
        // result is an empty page with total 0.
        SelectOptions data = CustomFieldDefinitionEditInformations.getData( UserManager.getInstance().getCurrentUserAccount(), field, true );
        if( data != null )
        {
          List<SelectOption> allOptions = data.getOptions();
          for( SelectOption option : allOptions )
          {
            String label = option.getLabel();
            // A null label is matched as empty, so it matches only an empty search term.
            if( label == null )
            {
              label = "";
            }
            // The match is a case-insensitive substring test; searchTerm must not be null, or
            // toLowerCase throws NullPointerException.
            if( label.toLowerCase().contains( searchTerm.toLowerCase() ) )
            {
              list.add( option );
            }
          }
        }
        // Only an offset past the end gives total 0. With 5 matches, offset 5 falls through and
        // returns an empty page with total 5, while offset 6 returns an empty page with total 0.
        if( list.size() < offset )
        {
          return new SelectOptions( new ArrayList<SelectOption>(), 0 );
        }
        // cap upper bound based on actual number of elements, otherwise subList throws IndexOutOfBoundException
        List<SelectOption> subList = list.subList( offset, Math.min( list.size(), offset + pageSize ) );
        // The total counts all matches, not just the page: 25 matches, offset 20 and pageSize 10
        // give subList(20, 25), with 5 options and total 25.
        return new SelectOptions( subList, list.size() );
      }
    };
  }

}
