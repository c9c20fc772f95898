package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import srv.automatic.StringIntHashMap;

/**
 * Counting names as the data import does for its field statistics.
 */
public class DataImportConnectorImplTest
{
    @Test
    public void importStatisticsAreSortedByName()
    {
        StringIntHashMap map = new StringIntHashMap();
        for( String name : new String[] { "sn", "Mail", "cn", "sn", "sn", "Mail" } )
        {
            map.putCounter( name );
        }
        Vector<String> names = new Vector<>();
        Vector<String> counts = new Vector<>();
        DataImportConnectorImpl.sortElements( map, names, counts );
        assertEquals( Arrays.asList( "cn", "Mail", "sn" ), names );
        assertEquals( Arrays.asList( "1", "2", "3" ), counts );
    }
}
