package srv.controller;

import com.inet.usersandgroups.api.user.UserAccount;

import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClientSession {

    /**
     * One generator shared by all sessions, so new IDs need no new seeding.
     */
    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    private final int sessionId;
    @Nonnull
    private UserAccount owner;
    @Nullable
    private String clientID;
    private int countOfOpenOrders = 0;

    /**
     * Creates a new session for the given owner and the ClientID of the requester.
     *
     * @param owner    the owner of this session
     * @param clientID the clientID at which this session arises
     * @return a new session
     */
    public static ClientSession create(@Nonnull UserAccount owner, String clientID) {
        if (owner == null) {
            throw new IllegalArgumentException("Owner cannot be null!");
        }
        // create() needs a client ID, while the protected constructor leaves clientID null until
        // set here.
        if (clientID == null) {
            throw new IllegalArgumentException("ClientID cannot be null here!");
        }
        ClientSession clientSession = new ClientSession(owner, generateNewSessionID(owner, clientID));
        // Set after construction because the constructor takes only owner and ID.
        clientSession.clientID = clientID;
        return clientSession;
    }

    /**
     * Use the <code>create</code> Method for a new instance instead!
     */
    protected ClientSession(@Nonnull UserAccount owner, int sessionId) {
        if (owner == null) {
            throw new IllegalArgumentException("Owner cannot be null!");
        }
        this.owner = owner;
        this.sessionId = sessionId;
    }

    /**
     * Generates a new random sessionID for the <code>clientID</code> and the owner.
     *
     * @return a new sessionID
     */
    private static int generateNewSessionID(UserAccount owner, String clientID) {
        // Masking the sign bit keeps the ID in 0..Integer.MAX_VALUE, e.g. -5 (0xFFFFFFFB) becomes
        // 2147483643; owner and clientID do not affect the value.
        return SESSION_ID_RANDOM.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Amount of open orders for this session at this client.
     *
     * @return amount of open orders for this session at this client
     */
    public int getCountOfOpenOrders() {
        return countOfOpenOrders;
    }

    protected void setCountOfOpenOrders(int countOfOpenOrders) {
        this.countOfOpenOrders = countOfOpenOrders;
    }

    /**
     * Specifies whether this session is closed or not
     *
     * @return <b>true</b> if this session is closed, <b>false</b> if this session is open
     */
    public boolean isClosed() {
        // Sessions of this class always report open.
        return false;
    }

    /**
     * ID of this session.
     *
     * @return sessionID
     */
    public int getSessionID() {
        return sessionId;
    }

    /**
     * returns the owner of this session.
     *
     * @return owner of this session
     */
    @Nonnull
    public UserAccount getOwner() {
        return owner;
    }

    public String getClientID() {
        return clientID;
    }
}
