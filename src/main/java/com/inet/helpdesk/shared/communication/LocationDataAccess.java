package com.inet.helpdesk.shared.communication;

import com.inet.helpdesk.shared.model.LocationDataSet;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for Locations read access.<p>
 * The user needs to be aware of the server-side caching of location data sets and types.
 * {@link HelpDeskObjectCache#updateCache()}
 */
public interface LocationDataAccess {

  /** Method for update a department.
   *
   * @param changeData SharedDatensatzGebData
   * @return changed SharedDatensatzGebData or null if any error occur
   * @throws IOException error occur in the method
   */
  LocationDataSet updateCustomerData( LocationDataSet changeData ) throws IOException;

  /**
   * Method for create and insert a department.
   *
   * @param newData DatensatzGebData
   * @return changed SharedDatensatzGebData or null if any error occur
   * @throws IOException error occur in the method
   */
  LocationDataSet insertCustomerData( LocationDataSet newData ) throws IOException;

  /**
   * Returns all displayNames mapped to there client id in a map
   * 
   * @param onlyActive true, will return only the active ids
   * @return all displayNames mapped to there client id in a map
   * @throws IOException If an error occurs during reading of the client ids
   */
  Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException;
}
