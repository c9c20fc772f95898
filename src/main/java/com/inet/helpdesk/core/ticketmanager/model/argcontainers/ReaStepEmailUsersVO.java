/*
 * Carries the sender and the To and CC recipients of a rea step's email. The constructor rejects
 * null lists and stores unmodifiable copies, so later changes to the caller's lists do not show
 * here and the getters' lists refuse modification. Only the sender may be null.
 */
package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Container for data of email users in a rea step
 * 
 */
public class ReaStepEmailUsersVO
{
    private final EmailUserVO sender;

    private final List<EmailUserVO> to;

    private final List<EmailUserVO> cc;

    public ReaStepEmailUsersVO( @Nullable EmailUserVO sender, List<EmailUserVO> to, List<EmailUserVO> cc )
    {
        if( to == null )
        {
            throw new IllegalArgumentException( "list with data of email receivers must not be null" );
        }
        if( cc == null )
        {
            throw new IllegalArgumentException( "list with data of email CC receivers must not be null" );
        }
        this.sender = sender;
        // Copying first detaches the stored list from the caller's list, and the wrapper blocks
        // changes through getTo; the EmailUserVO elements themselves are shared.
        this.to = Collections.unmodifiableList( new ArrayList<>( to ) );
        this.cc = Collections.unmodifiableList( new ArrayList<>( cc ) );
    }

    @Nullable
    public EmailUserVO getSender()
    {
        return sender;
    }

    public List<EmailUserVO> getTo()
    {
        return to;
    }

    public List<EmailUserVO> getCc()
    {
        return cc;
    }

}
