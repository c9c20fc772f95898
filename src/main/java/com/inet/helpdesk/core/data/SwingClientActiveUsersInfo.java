package com.inet.helpdesk.core.data;

import com.inet.id.GUID;

import java.util.Set;

/**
 * Provides means to determine active Swing Client user sessions by their {@link GUID id}.
 */
public interface SwingClientActiveUsersInfo
{
    /**
     * @return all ids of currently logged in Swing Client users
     */
    public Set<GUID> getGUIDsOfCurrentlyActiveSwingClientUsers();
}
