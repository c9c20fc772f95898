package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory only used by the server application. This method
 * only returns a new AktualisierungCommand object for a requested command type.
 * The command to update the repairmen of a ticket and the command to
 * change the ordering preferences can be chosen.
 */
public class AktualisierungCommandFactory extends JavaCommandFactory {
    private int command;

    /**
     * Create a new factory that can prepare commands for a requested command
     * type. 
     * @param fixCommand the type command to execute. 
     * Supported are
     * <ul>
     * <li> {@link AktualisierungCommand#ANFRAGEN_AKTUALISIERUNG}
     * <li> {@link AktualisierungCommand#CHANGE_PRIO_SETTINGS}
     * </ul>
     */
    AktualisierungCommandFactory( int fixCommand ) {
        // The type is stored unchecked, so an unsupported type only surfaces when the command is
        // used.
        this.command = fixCommand;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        // A failure while creating the command is logged and null is returned, so callers must
        // handle null.
        try {
            return new AktualisierungCommand( this.command, con );
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return null;
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType,
            int rsConcur ) throws SQLException {
        // The result set type and concurrency are ignored; every overload builds the same command.
        try {
            return new AktualisierungCommand( this.command, con );
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return null;
    }

    @Override
    public JavaCommand prepareCallCommand( Connection con ) {
        // Call commands are built like plain commands and get the same null-on-failure handling.
        try {
            return new AktualisierungCommand( this.command, con );
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return null;
    }

    public JavaCommand prepareCallCommand( Connection con, int rsType,
            int rsConcur ) throws SQLException {
        try {
            return new AktualisierungCommand( this.command, con );
        } catch( Throwable e ) {
            HDLogger.error( e );
        }
        return null;
    }
}
