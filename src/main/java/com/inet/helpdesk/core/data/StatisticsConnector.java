package com.inet.helpdesk.core.data;

import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * Interface for accessing logged in Supporters/Enduser and Dispatcher for statistics purpose
 */
public interface StatisticsConnector
{

    /**
     * Returns all supporters that are currently logged in
     *
     * @return logged in supporters
     * @throws ServerDataException
     */
    ArrayList<User> getLoggedInSupporters() throws ServerDataException;

    /**
     * Returns all enduser that are currently logged in
     *
     * @return logged in enduser
     * @throws ServerDataException
     */
    ArrayList<User> getLoggedInEnduser() throws ServerDataException;

    /**
     * Returns all dispatcher that are currently logged in
     *
     * @return logged in dispatcher
     * @throws ServerDataException
     */
    ArrayList<User> getLoggedInDispatcher() throws ServerDataException;
}
