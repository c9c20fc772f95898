package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates PreparedStatements command wrapper. This preparedStatement implementation is only valid for use over the
 * stand alone client. The implementation here could not understand any calls over JDBC on any database.
 */
public class ChangeReaTimeCommandFactory extends JavaCommandFactory {

	/**
	 * Package-private, so only code in srv creates this factory.
	 */
	ChangeReaTimeCommandFactory(){}

	/**
	 * Each call returns a new command bound to the given connection; rsType and rsConcur are
	 * ignored.
	 */
	@Override
	public JavaCommand prepareCommand( Connection con ) throws SQLException{
		return new ChangeReaTimeCommand( con );
	}

	@Override
	public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException{
		return new ChangeReaTimeCommand( con );
	}
}
