package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * Interface for the HDServerConnector that is used to decouple the ServerDataProvider part
 */
public interface ServerDataConnector
{

    /**
     * Converted a name of a DataField to a field information
     *
     * @param name the name of the DataField
     * @return the field information which holds title and other information for the displayed GUI for this field
     * @throws ServerDataException
     */
    FieldInformation getFieldInformation( String name ) throws ServerDataException;

    /**
     * Get all actions including disabled
     *
     * @return the actions
     * @throws ServerDataException
     */
    ArrayList<Action> getAllActions() throws ServerDataException;

    /**
     * Get the action by the ID
     *
     * @param actionID the action ID
     * @return the action
     * @throws ServerDataException
     */
    Action getAction( int actionID ) throws ServerDataException;

    /**
     * Check and invalidate registered but invalid sessions.
     */
    void checkForInvalidatedSessions();

    /**
     * Get a Map with {@link FieldSetting}s. The key is the ID.
     *
     * @return the map with IDs an their {@link FieldSetting}s
     * @throws ServerDataException
     */
    Map<Integer, FieldSetting> getFieldSettings() throws ServerDataException;

    /**
     * Get all DeviceTypes
     *
     * @return A list of all DeviceTypes
     * @throws ServerDataException
     */
    ArrayList<DeviceType> getDeviceTypes() throws ServerDataException;

    /**
     * Get view properties as {@link Properties}.
     * If the views temporarily are not accessible, then <code>null</code> could be returned.
     *
     * @return the properties
     * @throws ServerDataException
     */
    Properties getDefaultUserViewProperties() throws ServerDataException;

    /**
     * Save view properties as {@link Properties}.
     * If the views temporarily are not accessible, then this call could be ignored.
     *
     * @param properties the properties
     * @throws ServerDataException
     */
    void saveDefaultUserViewProperties( Properties properties ) throws ServerDataException;

    /**
     * Saves the properties of the given matching user as default.
     *
     * @param userId the id of the user who's properties should become the default
     * @throws ServerDataException in case the provider is not available
     */
    void saveUserPropertiesAsDefault( int userId ) throws ServerDataException;
}
