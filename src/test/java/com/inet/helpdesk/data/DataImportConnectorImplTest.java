/*
 * Checks two parts of the data import. sortElements turns a StringIntHashMap of name counters into
 * parallel name and count vectors ordered by name. The user import's getExamples, run on the test
 * server over the HDS connection, is expected to fill both the user name and the last name from
 * the last selected column.
 */
package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.host.TestServer;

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
        // Counts sn three times, Mail twice and cn once.
        for( String name : new String[] { "sn", "Mail", "cn", "sn", "sn", "Mail" } )
        {
            map.putCounter( name );
        }
        Vector<String> names = new Vector<>();
        Vector<String> counts = new Vector<>();
        DataImportConnectorImpl.sortElements( map, names, counts );
        // The order ignores case, cn, Mail, sn, where a case-sensitive order would put Mail first;
        // the counts follow as strings in the same order.
        assertEquals( Arrays.asList( "cn", "Mail", "sn" ), names );
        assertEquals( Arrays.asList( "1", "2", "3" ), counts );
    }

    @Test
    public void userImportReadsTheLastSelectedColumn() throws Exception
    {
        // Called only to have the server running before the plugin manager is asked for the
        // connector.
        TestServer.get();
        UserImportConfigInfo userImport = new UserImportConfigInfo();
        userImport.setConnectionName( "HDS" );
        userImport.setTable( "tblStatus" );
        // the user name and, last of the selected columns, the last name
        userImport.setSelektionList( "StatusBezeichnung<>StatusBezeichnung" );
        List<Map<String, String>> samples = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class ).getExamples( userImport );
        assertFalse( samples.isEmpty() );
        for( Map<String, String> sample : samples )
        {
            // Both fields come from StatusBezeichnung, so they must be equal in every sample.
            assertEquals( sample.get( "Username" ), sample.get( "Nachname" ), sample.toString() );
        }
    }
}
