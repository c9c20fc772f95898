package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Container for two ticket access data sets (write and read).
 *
 */
public class TicketAccessInfo
{

    /**
     * Accessors are compared by user only, so two sessions of the same user count as equal in sets
     * and lists.
     */
    @JsonData
    public static class TicketAccessor
    {
        private GUID user;

        private int sessionId;

        /**
         * Null when the session has no known client. getClientID may therefore return null.
         */
        @Nullable
        private String clientID;

        private String userDisplayName;

        public TicketAccessor( GUID user, int sessionId, String userDisplayName, @Nullable String clientID )
        {
            this.user = user;
            this.sessionId = sessionId;
            this.userDisplayName = userDisplayName;
            this.clientID = clientID;
        }

        public GUID getUser()
        {
            return user;
        }

        public void setUser( GUID user )
        {
            this.user = user;
        }

        public int getSessionId()
        {
            return sessionId;
        }

        public void setSessionId( int sessionId )
        {
            this.sessionId = sessionId;
        }

        public String getUserDisplayName()
        {
            return userDisplayName;
        }

        public void setUserDisplayName( String userDisplayName )
        {
            this.userDisplayName = userDisplayName;
        }

        /**
         * Get the client ID of the client that is using the session
         *
         * @return the client id
         */
        public String getClientID()
        {
            return clientID;
        }

        @Override
        public boolean equals( Object obj )
        {
            // Session id, client id and display name are ignored, so a lookup finds any session of
            // that user. getUser must not be null, or equals and hashCode throw.
            return obj instanceof TicketAccessor && getUser().equals( ( (TicketAccessor)obj ).getUser() );
        }

        @Override
        public int hashCode()
        {
            // Matches equals, which compares only the user.
            return getUser().hashCode();
        }

    }

    /**
     * Only one writer is held per ticket, while there may be any number of readers.
     */
    private TicketAccessor writeSession;

    private List<TicketAccessor> readSessions;

    /**
     * Creates a new container for the given ticket access sessions.
     *
     * @param writeSession the write session of the ticket
     * @param readSessions read sessions of the ticket
     */
    public TicketAccessInfo( TicketAccessor writeSession, List<TicketAccessor> readSessions )
    {
        this.writeSession = writeSession;
        // The list is kept as passed, so changes the caller makes to it later show here too.
        this.readSessions = readSessions;
    }

    /**
     * Returns which session (if any) is currently writing/editing this ticket, i.e. which user.
     * <p>
     * A ticket may only be edited in one session/by one user at a time.
     *
     * @return the write session of the ticket
     */
    public TicketAccessor getWriteSession()
    {
        return writeSession;
    }

    /**
     * Returns which sessions currently have read access to this ticket.
     * <p>
     * A ticket may be read by many sessions.
     *
     * @return the read session of the ticket
     */
    public List<TicketAccessor> getReadSessions()
    {
        return readSessions;
    }
}
