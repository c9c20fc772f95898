package com.inet.helpdesk.shared.communication;

import com.inet.helpdesk.shared.model.UserGroupDataSet;

import java.io.IOException;
import java.util.Map;

/** Interface for read and write access to user groups.<p>
 * The user needs to be aware of the client-side caching of user groups.
 * {@link WidgetConfiguration#getUserGroupDatenDataSet(int)}
 * {@link WidgetConfiguration#empty()}
 */
public interface UserGroupDataAccess {

  /** Method for returns a UserGroupData identified by the specified userGroupId.
   * @param userGroupId the ID of the collection
   * @return the UserGroupDataSet
   * @throws IOException error occur in the method
   */
  UserGroupDataSet getUserGroupData( int userGroupId ) throws IOException;

  /** Method for update a userGroup.
   * @param changedUserGroupData changeUserGroupData
   * @return the new UserGroupDataSet or null
   * @throws IOException error occur in the method
   */
  UserGroupDataSet updateUserGroupData( UserGroupDataSet changedUserGroupData ) throws IOException;

  /**
   * Updates the internal cache of usergroupdata. This update needs to be done after changing usergroup data since the number <br>
   * of groups may change.
   */
  void updateCache() throws IOException;

  /**
   * Returns all displayNames mapped to there client id in a map
   * 
   * @param onlyActive true, will return only the active ids
   * @return all displayNames mapped to there client id in a map
   * @throws IOException If an error occurs during reading of the client ids
   */
  Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException;
}
