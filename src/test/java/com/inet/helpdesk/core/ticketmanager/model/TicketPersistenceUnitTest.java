package com.inet.helpdesk.core.ticketmanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.lib.json.Json;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The details of a ticket are written again only if they differ from the stored ones: a stored unit
 * read back from its JSON equals the unit, and a missing unit equals one without fields.
 */
public class TicketPersistenceUnitTest
{
    @Test
    public void equalityAndJson()
    {
        TicketPersistenceUnit replacement = TicketPersistenceUnit.createReplacementForCorruptedData();
        assertTrue( replacement.getFields().isEmpty() );
        assertEquals( replacement, new TicketPersistenceUnit( replacement.getProperties(), new HashMap<>() ) );

        HashMap<String, String> fields = new HashMap<>();
        fields.put( "customfield1", "\"blue\"" );
        TicketPersistenceUnit unit = new TicketPersistenceUnit( new HashMap<>(), fields );
        assertNotEquals( replacement, unit );

        TicketPersistenceUnit read = new Json().fromJson( new Json().toJson( unit ), TicketPersistenceUnit.class );
        assertEquals( unit, read );
        assertEquals( "\"blue\"", read.getFields().get( "customfield1" ) );
    }
}
