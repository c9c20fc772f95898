package srv.commands;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;

/**
 * The {@link BGAddUserCommand} is used to add a user to a user group. The user
 * group is identified by its ID.
 * 
 * This command expects two parameters, in the following order:
 * <ol>
 * <li>An integer with the ID of the group to which the user shall be added.</li>
 * <li>An integer with the ID of the user that shall be added to the group.</li>
 * </ol>
 * 
 *
 */
public class BGAddUserCommand extends JavaCommand {

    /**
     * The key under which this command shall be available.
     */
    public static final String KEY     = "BGAddUser";

    /**
     * The group ID, initialized on evaluating the first parameter.
     */
    private Integer            groupID;

    /**
     * The user ID, initialized on evaluating the second parameter.
     */
    private Integer            userID;

    /**
     * Parameter indexes start at 1, as with JDBC: 1 is the group ID, 2 is the user ID, anything
     * else is rejected.
     */
    @Override
    public void setInt(int paramIndex, int value) throws SQLException {
        if (paramIndex == 1) {
            groupID = value;
        } else if (paramIndex == 2) {
            userID = value;
        } else {
            throw new SQLException("Parameter index out of range: " + paramIndex + " (Number of parameters is 2).");
        }
    }

    /**
     * Adds the user, whose ID was specified by the second parameter, to the
     * group with the ID of the first parameter.
     * 
     * @return Always true.
     */
    @Override
    public boolean execute() throws SQLException {
        // Both parameters must be set before running; missing ones are reported with their JDBC
        // style index.
        if (groupID == null) {
            throw new SQLException("No value specified for parameter 1");
        }
        if (userID == null) {
            throw new SQLException("No value specified for parameter 2");
        }
        // Only the group ID field is filled, so the update changes that field alone.
        MutableUserData userData = new MutableUserData();
        userData.put(HDUsersAndGroups.FIELD_GROUP_ID, groupID);
        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
        if (userAccount == null) {
            String errorMsg = String.format("Could not add user with ID %d to group with ID %d because account for specified user does not exist.", userID, groupID);
            HDLogger.error(errorMsg);
            // An unknown user is only logged; the command still reports success so the caller goes
            // on.
            return true;
        }
        try {
            // Errors from the user manager that are IllegalArgumentException are logged and not
            // rethrown, so execute always returns true.
            UserManager.getInstance().updateUserData(userAccount.getID(), userData);
        } catch (IllegalArgumentException ex) {
            String errorMsg = String.format("Could not add user with ID %d to group with ID %d because of following error:", userID, groupID);
            HDLogger.error(errorMsg);
            HDLogger.error(ex);
        }
        return true;
    }

}
