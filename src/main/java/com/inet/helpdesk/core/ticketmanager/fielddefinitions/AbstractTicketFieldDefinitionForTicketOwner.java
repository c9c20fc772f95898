/*
 * Shows a user-account field of the ticket's owner as a ticket column. The display value resolves
 * the owner GUID through UserManager and reads the field from that account. The comparator and the
 * first-letter sort grouping both build on that value, so tickets with no owner or no account sort
 * as null, ahead of the others.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Abstract field definition for user fields when used for the ticket owner.
 * The table column is defined as "ticketowner." followed by the field key.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionForTicketOwner extends TicketFieldDefinition
{

  private UserField<?> fieldInstance;

  public AbstractTicketFieldDefinitionForTicketOwner( UserField<?> field )
  {
    // The key is "ticketowner." plus the user field key; a field keyed "email" yields
    // "ticketowner.email".
    super( FIELD_GROUPING.TICKET_OWNER, "ticketowner." + field.getKey(), true, false );
    fieldInstance = field;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    GUID ownerID = ticket.getOwnerID();
    if( ownerID == null )
    {
      return null;
    }
    UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
    // The cast assumes the user field holds a String value.
    return userAccount != null ? (String)userAccount.getValue( fieldInstance ) : null;
  }

  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.getFieldDisplayName( fieldInstance.getKey() );
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByFirstLetterSortGroupInformation( this );
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    Comparator comp = String.CASE_INSENSITIVE_ORDER;
    Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
    // Each comparison calls getDisplayValue twice, so every compare performs two account lookups.
    return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
  }
}
