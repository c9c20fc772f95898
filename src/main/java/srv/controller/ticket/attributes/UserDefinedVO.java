package srv.controller.ticket.attributes;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * a simple user defined field holder.
 *
 * Use UserDefinedVO.getFromResultSet(ResultSet rs, String nameColumn) to get holder from database
 */
public class UserDefinedVO extends FieldVO {

  /**
   *
   * displayname of the field value
   */
  private String displayName;

  /**
   *
   * Constructor
   *
   * @param key
   * @param displayName
   */
  public UserDefinedVO( int key, String displayName ) {
    super( key );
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
   * Creates the holder from the given name column of the current row; a null name becomes an empty one.
   */
  public static UserDefinedVO getFromResultSet(ResultSet rs, String nameColumn) throws SQLException {
    // A NULL column becomes the empty string; the key is the name's hash, so equal names share a
    // key.
    String name = rs.getString( nameColumn );
    if( name == null ) {
      name = "";
    }
    return new UserDefinedVO( name.hashCode(), name );
  }

}
