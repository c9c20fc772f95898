package srv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A command from tblQueries whose results give the user name instead of the user id in the column
 * {@link PseudoUsernameCommandFactory#ID_COLUMN}, for the old client (see
 * {@link UserNameMappingResultSet}).
 */
public class PseudoUserNameCommand extends NotifyOnExecuteSQLCommand
{
    /**
     * @param statement the prepared statement of the command's SQL
     */
    public PseudoUserNameCommand( PreparedStatement statement )
    {
        // No callback, so execute and executeUpdate never notify here.
        super( "PseudoUserName", statement, null );
    }

    @Override
    protected ResultSet wrap( ResultSet rs )
    {
        // Ignores the callback and always maps the user column. A null result set stays null.
        return rs == null ? null : new UserNameMappingResultSet( rs, PseudoUsernameCommandFactory.ID_COLUMN );
    }
}
