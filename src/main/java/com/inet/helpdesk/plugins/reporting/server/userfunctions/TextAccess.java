/*
 * Finds the newest non-empty text among a ticket's actions whose action type has UserInVis equal
 * to 0, turning HTML text into plain text before judging whether it is empty; an empty string is
 * returned when no row qualifies or the query fails.
 */
package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Searches for the last valid user visible text in the ticket.
 *
 */

public class TextAccess implements UserDefinedFunction
{
    
    public String getLastValidUserVisibleText( int ticketID )
    {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );

        try (Connection con = connectionFactory.getConnection();)
        {
            // Rows come newest first by ReaID, so the first acceptable row is the latest one;
            // filtering on OrgBunID keeps only actions originally recorded on this ticket.
            try (PreparedStatement pst = con.prepareStatement( "SELECT tblRealisierung.was, tblRealisierung.ishtml"
                + " FROM tblRealisierung INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID"
                + " WHERE  tblAktionen.UserInVis = 0 AND tblRealisierung.OrgBunID = ? ORDER BY ReaID DESC" ); )
            {
                pst.setInt( 1, ticketID );
                try (ResultSet rs = pst.executeQuery())
                {
                    while( rs.next() )
                    {
                        String text = rs.getString( "was" );
                        boolean ishtml = rs.getInt( "ishtml" ) != 0;
                        // The null check keeps html2text from receiving null.
                        if( ishtml && (text != null) )
                        {
                            text = HtmlConverter.html2text( text );
                        }
                        // Tested after conversion, so markup with no visible text is skipped and
                        // the search moves on to older rows.
                        if( !StringFunctions.isEmpty( text ) )
                        {
                            return text;
                        }
                    }
                }
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
        // Reached when every row was empty or an SQLException was logged.
        return "";
    }
}
