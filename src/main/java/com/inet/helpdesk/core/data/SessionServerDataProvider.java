package com.inet.helpdesk.core.data;

import java.nio.file.Path;

/**
 * Stores the needed session data.
 */
public interface SessionServerDataProvider
{
    /**
     * Sets the directory to store temporary session data
     *
     * @param sessionID the session ID which needs a directory
     * @param tempDir the directory to get the session directory file
     */
    void setSessionTempDirectory( int sessionID, Path tempDir );
}
