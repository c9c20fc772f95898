/*
 * Returns one user's auto texts as a six-column result set. setInt records the user id, and
 * executeQuery reads all of that user's auto texts through the AutoTextManager plugin instance and
 * copies each one into a row. execute is refused with an SQLException.
 */
package srv;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Supports the call to the server-sided method to read the auto text values
 */
public class AutoTextCommand extends JavaCommand {

	private int userId;

	@Override
	public void setInt( int intIndex, int x ) {
		// The index is ignored, so whichever setInt call comes last sets the user.
		this.userId = x;
	}

	@Override
	public boolean execute() throws SQLException {
		throw new SQLException( "not supported" );
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The account scope covers the whole lookup and is closed once the result is returned.
		try (UserAccountScope scope = UserAccountScope.create( HDUsersAndGroups.getUserAccount( userId ).getID())){
			ListResultSet result = new ListResultSet();
			result.setColumns( new String[] {
					"KurzText", "LangText", "F3Text", "Typ", "UsrID", "GruppeName"
			} );
			result.setColumnTypes( new int[] {
					Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR
			} );
			// The second argument is passed as true. An empty list still yields the six columns,
			// just with no rows.
			List<AutoTextVO> autoTexts = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class).getAllAutoTextsForUser(HDUsersAndGroups.getUserAccount(userId).getID(),true);
			ArrayList<Object[]> data = new ArrayList<>(autoTexts.size());
			for(AutoTextVO vo : autoTexts) {
				data.add(new Object[] {
						vo.getLabel(),
						vo.getContentText(),
						vo.getShortcut(),
						vo.getTyp(),
						vo.getUserId(),
						vo.getGroupLabel()
				});
			}
			// The row order is the order of the list returned by the manager.
			result.setValues( data );
			return result;
		}
	}
}
