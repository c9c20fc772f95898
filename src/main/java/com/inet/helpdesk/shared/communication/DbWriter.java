package com.inet.helpdesk.shared.communication;

import com.inet.helpdesk.shared.model.user.UserDataSet;

import java.io.IOException;

/**
 * Interface for all methods, which write data to the database.
 */
public interface DbWriter {

  /**
   * Updates the {@link UserDataSet user} with the new data.
   *
   * @param data The new data with the {@link DataChangeMode mode}
   * @param userID The id of the user who called the method
   * @param ticketID The id of the {@link TicketDataSet ticket}
   * @return The actual UserDataSet, null if an error occurs
   * @throws IOException if an I/O error occur while the method is executed.
   */
  UserDataSet writeUserData( UserDataSet data, String userID, Integer ticketID ) throws IOException;

  /**
   * Update a field for the given users with the new value.
   *
   * @param field name of the field in {@link UserDataSet}
   * @param value the new value
   * @param usrId array with all user ids
   * @param da userid who will do the change
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void changeUsersData( String field, String value, int[] usrId, Integer da ) throws IOException;

  /**
   * Deletes all users with the given IDs from the database or deactivate them.
   *
   * @param ids The database row ids of the users. Only the userIDs will be used from the DataSet
   * @param da user id who will do the deletion
   * @return id of all deleted (deactivated) users
   * @throws IOException if an I/O error occur while the method is executed.
   */
  int[] deactivateUsers( int[] ids, Integer da ) throws IOException;

  /**
   * Updates a ALG_EINSTELLUNGEN row.
   *
   * @param dataID The database row id of the row to change
   * @param name The column NAME will be set to this value
   * @param value The column VALUE will be set to this value
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void updateLabelSettings( int dataID, String name, String value ) throws IOException;

  /**
   * Updates the update state cache
   *
   * @param id id of the updated setting
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void updateSetting( int id ) throws IOException;

}
