package srv.controller.ticket.attributes;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * A simple holder for the display name of the last editor.
 */
public class LastEditorVO extends FieldVO {

  /**
   *
   * displayname of user
   */
  private String displayName;

  /**
   *
   * Constructor
   *
   * @param key
   * @param displayName
   */
  public LastEditorVO(int key, String displayName) {
    super(key);
    this.displayName = displayName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue() {
    return displayName;
  }

  /**
   * Creates the holder from the column "LastEditorID" of the current row, or null if there is no matching user.
   */
  public static LastEditorVO getFromResultSet(ResultSet rs) throws SQLException {
    // wasNull must be checked right after getInt, since a SQL NULL reads as 0 and would otherwise
    // look up user 0.
    final int userID = rs.getInt("LastEditorID");
    if (rs.wasNull()) {
      return null;
    }
    final UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
    if (userAccount == null) {
      return null;
    }
    String name = userAccount.getDisplayName();
    if (name == null) {
      name = "";
    }
    // The key is the hash of the display name, so two editors with the same name get the same key;
    // a missing name gives the empty string and its hash.
    return new LastEditorVO(name.hashCode(), name);
  }


}
