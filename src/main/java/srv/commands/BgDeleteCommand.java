package srv.commands;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.fields.FieldGroupID;
import com.inet.id.GUID;
import com.inet.jj.srv.JavaCommand;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

/**
 * The {@link BgDeleteCommand} deletes all references to a group. It will simply
 * update every user which is a member of the group and updates the user so it
 * has the default group ID of the group field.
 * 
 * The only parameter of this command is the ID of the group that shall be
 * deleted. This value needs to be an Integer (int in routines and DB).
 * 
 *
 */
public class BgDeleteCommand extends JavaCommand {

    /** The key for this command in the routines and DB. */
    public static final String KEY     = "BgDelete";

    /**
     * The ID of the group, which shall be deleted.
     */
    private Integer            groupID;

    /**
     * Only index 1, the group ID, is accepted.
     */
    @Override
    public void setInt(int paramIndex, int value) throws SQLException {
        if (paramIndex == 1) {
            groupID = value;
        } else {
            throw new SQLException("Parameter index out of range: " + paramIndex + " (Number of parameters is 1).");
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if (groupID == null) {
            throw new SQLException("No value specified for parameter 1");
        }
        final FieldGroupID field = HDUsersAndGroups.FIELD_GROUP_ID;
        final UserManager userManager = UserManager.getInstance();
        // Finds every account whose group ID field equals the group being deleted;
        // Integer.MAX_VALUE means no limit on the number of results.
        final SearchExpression searchCondition = new SearchCondition(field.getKey(), SearchCondition.SearchTermOperator.Equals, groupID);
        final SearchResult<GUID> searchResult = userManager.search("", Arrays.asList(searchCondition), Collections.emptyList(), Integer.MAX_VALUE, null);
        for (final SearchResultEntry<GUID> entry : searchResult.getEntries()) {
            final GUID accountID = entry.getId();
            final MutableUserData userData = new MutableUserData();
            // Members are moved to the field's default group rather than having the field removed;
            // the cast assumes that default is an Integer.
            userData.put(field, (Integer)field.getDefaultValue());
            // Each user is updated on its own, so an exception partway leaves earlier users
            // already moved.
            userManager.updateUserData(accountID, userData);
        }
        return true;
    }

}
