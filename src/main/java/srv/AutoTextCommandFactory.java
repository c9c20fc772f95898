/*
 * Returns a new AutoTextCommand on every prepare call and ignores the connection and result set
 * settings.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class AutoTextCommandFactory extends JavaCommandFactory {

	@Override
	public JavaCommand prepareCommand( Connection con ) throws SQLException {
		return new AutoTextCommand();
	}

	@Override
	public JavaCommand prepareCommand( Connection con, int rsType,
			int rsConcur ) throws SQLException {

		return new AutoTextCommand();
	}

}
