/*
 * Creates one TicketStateCommand per connection; the overload taking a result set type and
 * concurrency ignores both values.
 */
package srv;

import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory für das TicketStateCommand.
 */
public class TicketStateCommandFactory extends JavaCommandFactory
{

    /** {@inheritDoc} */
    @Override
    public TicketStateCommand prepareCommand( Connection con ) throws SQLException
    {
        return new TicketStateCommand( con );
    }

    /** {@inheritDoc} */
    @Override
    public TicketStateCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        return new TicketStateCommand( con );
    }
}
