package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Ticket field holding a free-text identifier; null input falls back to the empty string and
 * stored values are limited to 255 characters.
 */
public class TicketFieldIdentifier extends TicketField<String>
{

    /**
     * The key of the identifier field. Currently is the one user for searching identifier. This needs to be equal to
     * the searchname ({@link TicketFieldIdentifier#getSearchTag})
     */
    public static final String KEY = "identifier";

    /**
     * The default value of an empty identifier
     */
    public static final String DEFAULT_EMPTY_IDENTIFIER = "";

    /**
     * Initialize a new empty field description for Identifiers
     */
    public TicketFieldIdentifier()
    {
        super( createSearchTag(), DEFAULT_EMPTY_IDENTIFIER );
    }

    private static SearchTag createSearchTag()
    {
        // The search tag name is KEY, so searching by identifier uses the same name as the field
        // key; both must stay equal.
        return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_IDENTIFIER );
            }
        };
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        // Negative action id tags the history step written when this field changes; it must stay
        // distinct from the other fields' ids.
        return -27;
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID userId )
    {
        // Null is mapped to the empty default before the base class sees it, so validate never
        // receives null from this path.
        if( value == null )
        {
            return DEFAULT_EMPTY_IDENTIFIER;
        }
        return super.getValidOrDefaultValue( value, userId );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        // Runs after the base check; null and strings longer than 255 characters are rejected with
        // an exception.
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
    }

    /**
     * The identifier of a slave ticket is taken from the slave itself.
     * 
     * @param master the master ticket
     * @param slave the slave ticket
     * @return the slave ticket
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Slave tickets keep their own identifier instead of inheriting the master's.
        return slave;
    }

    @Override
    public String valueToString( String fieldValue )
    {
        return fieldValue;
    }

}
