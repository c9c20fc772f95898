package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.SessionServerDataProvider;

import java.nio.file.Path;

import srv.ServerUtilities;
import srv.controller.UserSession;

/**
 * The server side implementation for setting the temporary attachment directory of a session.
 */
public class SessionServerDataProviderImpl implements SessionServerDataProvider {

    @Override
    public void setSessionTempDirectory(int sessionId, Path tempDirectory) {
        // Unknown or expired session ids are ignored silently, so the directory is not stored.
        UserSession session = ServerUtilities.conti.getUserSession(sessionId);
        if (session != null) {
            session.setTempAttachmentsDir(tempDirectory);
        }
    }

}
