/*
 * Describes the ticket's subject as a String field whose default is the empty string.
 * getValidOrDefaultValue turns null into that empty default before the inherited handling runs,
 * and validate rejects null and values longer than 255 characters. The search tag indexes the
 * subject as text and takes its label from Tickets under "subject". End users viewing a slave
 * ticket see the slave's own subject.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;

/**
 * Specifies the title of the ticket.
 */
public class TicketFieldSubject extends TicketField<String>
{
    /**
     * The key for the title field
     */
    public static final String KEY = "subject";

    /**
     * The default value of an empty subject
     */
    public static final String DEFAULT_EMPTY_SUBJECT = "";

    /**
     * Initialize a new empty field description for the subject
     */
    public TicketFieldSubject()
    {
        super( createSearchTag(), DEFAULT_EMPTY_SUBJECT );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return Tickets.getFieldDisplayName( "subject" );
            }
        };
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        return -31;
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID userId )
    {
        if( value == null )
        {
            // A missing subject becomes empty text here instead of being passed on to the
            // inherited handling.
            return DEFAULT_EMPTY_SUBJECT;
        }
        return super.getValidOrDefaultValue( value, userId );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        // The limit of 255 characters applies to every subject, including one loaded from a slave
        // ticket.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // A slave ticket keeps its own subject for end users rather than showing the master's.
        return slave;
    }

    @Override
    public String valueToString( String fieldValue )
    {
        // The subject is already display text, so it is returned unchanged.
        return fieldValue;
    }

    @Override
    public String getFieldDisplayName( Locale locale )
    {
        return Tickets.getFieldDisplayName( getKey(), locale );
    }
}
