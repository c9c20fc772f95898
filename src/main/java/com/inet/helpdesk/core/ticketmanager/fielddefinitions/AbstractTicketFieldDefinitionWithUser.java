/*
 * Turns a ticket field or attribute whose value is a user GUID into what the ticket list shows:
 * the user's display name looked up through UserManager, a circular avatar as a base64 PNG data
 * URL, grouping by first letter and a case-insensitive sort. getValueAsStringForIcon writes the
 * GUID as text, and getIconForValue parses that same text back, so the two must stay paired.
 * Subclasses only pick the field through one of the two constructors.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;

/**
 * Field definition for properties referencing a user.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithUser extends TicketFieldDefinition
{

    /**
     * The field instance for which this field definition is created for
     */
    private Field<?> fieldInstance;

    /**
     * Creates the field definition for the given field(instance) <code>attribute</code>.
     *
     * @param attribute the field instance passed to users and groups
     */
    public AbstractTicketFieldDefinitionWithUser( TicketAttribute<?> attribute )
    {
        super( attribute, true, true );
        this.fieldInstance = attribute;
    }

    /**
     * Creates the field definition for the given field <code>field</code>.
     *
     * @param field the ticket field
     */
    public AbstractTicketFieldDefinitionWithUser( TicketField<?> field )
    {
        super( field, true, true );
        this.fieldInstance = field;
    }

    @Override
    public URL getColumnIcon( Integer size )
    {
        // A missing size falls back to 128 before the avatar is requested.
        if( size == null )
        {
            size = 128;
        }
        // The avatar is requested with a null GUID, so the column icon does not depend on any
        // ticket's user.
        byte[] avatar = UserAvatar.getCircleAvatar( (GUID)null, size );

        if( avatar != null )
        {
            try
            {
                // The PNG bytes are embedded in a data URL, so no separate image request is
                // needed; a malformed URL is only logged and the method falls through to null.
                return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( avatar ) );
            }
            catch( MalformedURLException e )
            {
                HDLogger.warn( e );
            }
        }

        return null;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The stored value must be a GUID, since any other type fails this cast. An unknown user
        // yields null, just like an empty field.
        GUID userGuid = (GUID)ticket.getFieldOrAttributeValue( fieldInstance );
        if( userGuid == null )
        {
            return null;
        }

        UserAccount user = UserManager.getInstance().getUserAccount( userGuid );
        return user == null ? null : user.getDisplayName();
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        Object value = ticket.getFieldOrAttributeValue( fieldInstance );
        if( value == null )
        {
            return null;
        }

        // This GUID string form is what getIconForValue later parses back with GUID.valueOf.
        return value.toString();
    }

    @Override
    public URL getIconForValue( String guidString, int size )
    {
        if( StringFunctions.isEmpty( guidString ) )
        {
            return null;
        }

        GUID guid = GUID.valueOf( guidString );
        // The avatar is requested at eight times the given size, so 16 becomes 128.
        byte[] avatar = UserAvatar.getCircleAvatar( guid, size * 8 );

        if( avatar != null )
        {
            try
            {
                return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( avatar ) );
            }
            catch( MalformedURLException e )
            {
                HDLogger.warn( e );
            }
        }

        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Groups are built from the first letter of this definition's display values.
        return new ByFirstLetterSortGroupInformation( this );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Sorting compares the resolved display names, not the GUIDs. Nulls from an empty field or
        // an unknown user come first, and case is ignored, so "anna" and "Anna" compare equal.
        // Each comparison resolves both users again.
        Comparator<String> defaultComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( a, b ) -> defaultComparator.compare( getDisplayValue( a ), getDisplayValue( b ) );
    }

}
