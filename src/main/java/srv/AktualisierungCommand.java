/*
 * Server-side command whose behaviour is fixed by the type code given to the constructor. Callers
 * fill int parameters through setInt, then call the execute method that matches the type.
 * CHECK_TICKET_ACCESS is served by executeQuery, CHANGE_PRIO_SETTINGS and request updates by
 * executeUpdate, and POST_USER_ORDER_CHANGES by execute. Parameters are kept in a values array
 * whose size depends on the type.
 */
package srv;

import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import srv.controller.TicketAccessController;

/**
 * Command executed on the server for the supported command types: updating a request,
 * changing the priority settings, checking the ticket access and marking user order changes.
 */
public class AktualisierungCommand extends JavaCommand {

    static final int ANFRAGEN_AKTUALISIERUNG = 1;
    /**
     * changes the priorities to order the requests.
     */
    public static final int CHANGE_PRIO_SETTINGS = 2;

    /**
     * checks if the logged-in agent may access the ticket
     */
    public static final int CHECK_TICKET_ACCESS = 4;

    static final int POST_USER_ORDER_CHANGES = 7;

    private Connection con;

    private Statement st;

    private HashMap<String, Object> questions = new HashMap<>();

    private int typ;

    private int[] values;

    /**
     * For a type other than the four constants, values stays null, so a later setInt throws a
     * NullPointerException.
     */
    public AktualisierungCommand( int typ, Connection con ) {
        this.con = con;
        this.typ = typ;
        if( typ == ANFRAGEN_AKTUALISIERUNG ) {
            this.values = new int[5];
        } else if( typ == CHANGE_PRIO_SETTINGS ) {
            this.values = new int[2];
        } else if( typ == CHECK_TICKET_ACCESS ) {
            this.values = new int[2];
        } else if( typ == POST_USER_ORDER_CHANGES ) {
            this.values = new int[1];
        }
    }

    @Override
    public void setInt( int intIndex, int x ) {
        // Indexes are 1-based as in JDBC: setInt(1, x) fills values[0]. Index 3 for
        // CHANGE_PRIO_SETTINGS is past the two-slot array and throws
        // ArrayIndexOutOfBoundsException.
        values[intIndex - 1] = x;
    }

    @Override
    public void setObject( String paramName, Object value )
        throws SQLException {
        questions.put( paramName, value );
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if( this.typ == CHECK_TICKET_ACCESS ) {
            int b = 3;
            // The check runs in the account scope of user values[1] and asks the controller about
            // ticket values[0]. The scope closes when the result is returned.
            try (UserAccountScope scope = UserAccountScope.create( HDUsersAndGroups.getUserAccount( values[1] ).getID() )){
                TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
                return accessController.getBuendelOccupant( values[0] );
            }
        } else {
            throw new SQLException( "unknown command type" );
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        if( this.typ == CHANGE_PRIO_SETTINGS ) {
            st = con.createStatement();
            // No WHERE clause, so every row of the options table gets values[0] and values[1].
            int result = st.executeUpdate( String.format( "UPDATE tblOptionen SET PriID = %d, PrioSelection = %d", values[0],
                    values[1] ) );
            try {
                st.close();
            } catch( Throwable e ) {
                // nothing can do here
            }
            // Re-initialises the default value manager from the same connection once the options
            // row has changed.
            DefaultValueManagerImpl.getInstance().init( this.con );
            return result;
        } else { // this.typ == ANFRAGEN_AKTUALISIERUNG
            // Every type except CHANGE_PRIO_SETTINGS reaches this branch, which reads all five
            // values.
            return ServerUtilities.conti.changeInRequest( values[0], values[1], values[2], values[3], values[4] );
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if( this.typ == POST_USER_ORDER_CHANGES ) {
            ServerUtilities.conti.markUserOrderChange( values[0] );
        }
        // Returns true for every type.
        return true;
    }

    /**
     * Does nothing; the connection is not closed here.
     */
    @Override
    public void close() throws SQLException {
        // Should nothing do
    }
}
