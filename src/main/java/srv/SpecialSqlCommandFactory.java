package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory für spezielle SQL-Kommandos.
 */
public class SpecialSqlCommandFactory extends JavaCommandFactory
{
    /** SQL Fragment */
    String query;

    /** Kommandname. */
    String commandName;

    /** Ist es ein Suchkommando. */
    boolean isSearchCmd;

    /** Anzahl der Parametrr. */
    int paramCount;

    /** Mapped die Benutzernanem in Pseudobenutzernamen. */
    boolean usernameMapping;

    /**
     * Konstruktor.
     * 
     * @param name Kommandoname
     * @param sql SQL Fragment
     * @param isSearchCommand Handelt es sich um ein Suchkommnando.
     * @param parCount Anzahl der Parameter
     */
    SpecialSqlCommandFactory( String name, String sql, boolean isSearchCommand, int parCount )
    {
        // Without the extra flag, user names are not mapped.
        this( name, sql, isSearchCommand, parCount, false );
    }

    /**
     * Konstruktor.
     * 
     * @param name Kommandoname
     * @param sql SQL Fragment
     * @param isSearchCommand Handelt es sich um ein Suchkommnando.
     * @param parCount Anzahl der Parameter
     * @param usernameMapping mapped der Benutzernanem in Pseudobenutzernamen.
     */
    SpecialSqlCommandFactory( String name, String sql, boolean isSearchCommand, int parCount, boolean usernameMapping )
    {
        // These values are kept for the factory's lifetime. Every command prepared later gets the
        // same settings.
        this.usernameMapping = usernameMapping;
        query = sql;
        isSearchCmd = isSearchCommand;
        paramCount = parCount;
        commandName = name;
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        // Each call builds a new SpecialSqlCommand from the stored settings.
        return new SpecialSqlCommand( con, commandName, query, isSearchCmd, paramCount, usernameMapping );
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        // Same as above, with the result set type and concurrency added. In this constructor they
        // come right after the query and before the search flag.
        return new SpecialSqlCommand( con, commandName, query, rsType, rsConcur, isSearchCmd, paramCount,
                                      usernameMapping );
    }
}
