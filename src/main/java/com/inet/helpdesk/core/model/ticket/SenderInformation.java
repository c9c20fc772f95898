package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Encapsulates the information about possible senders for a given ticket.
 */
@JsonData
public class SenderInformation
{

  private ArrayList<User> senders       = new ArrayList<User>();

  private User            preferredSender;

  /**
   * Creates a new SenderInformation-Object around the given senderDetails.
   *
   * @param senderDetails Detailed information about the possible senders for this ticket.
   */
  public SenderInformation( @Nonnull List<TicketEmailSenderInformation> senderDetails )
  {
    // Each detail becomes a minimal User holding only name, display name and a single e-mail
    // address in a one-element array.
    senderDetails.forEach( s -> {
      User u = new User();
      u.addData( Field.USERDATA_USERNAME, s.getUserName() );
      u.addData( Field.USERDATA_DISPLAYNAME, s.getDisplayName() );
      u.addData( Field.USERDATA_EMAIL, new String[]{ s.getEmail() } );

      senders.add( u );
    } );

    // The first sender is preferred. With an empty list preferredSender stays null. A null list
    // throws despite the annotation.
    if( senders.size() > 0 )
    {
      preferredSender = senders.get( 0 );
    }
  }

  /**
   * Set possible senders.
   *
   * @param newsenders array of senders.
   */
  public void setSenders( ArrayList<User> newsenders )
  {
    // Does not update preferredSender, which may then refer to a user no longer in the list.
    this.senders = newsenders;
  }

  /**
   * Get possible senders.
   *
   * @return the senders as array.
   */
  public ArrayList<User> getSenders()
  {
    return this.senders;
  }

  /**
   * Set a preferred sender.
   *
   * @param newpreferredSender the preferred user.
   */
  public void setPreferredSender( User newpreferredSender )
  {
    this.preferredSender = newpreferredSender;
  }

  /**
   * Get a preferred sender.
   *
   * @return the preferred sender.
   */
  public User getPreferredSender()
  {
    return this.preferredSender;
  }

}
