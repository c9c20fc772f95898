package com.inet.helpdesk.core.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Time;

import org.junit.jupiter.api.Test;

/**
 * The getters that AbstractResultSet converts from getObject, read through a ListResultSet.
 */
public class AbstractResultSetTest
{
    @Test
    public void timeFromText() throws Exception
    {
        ListResultSet rs = new ListResultSet().setSingleValue( "12:30:45", true );
        assertEquals( Time.valueOf( "12:30:45" ), rs.getTime( 1 ) );
    }
}
