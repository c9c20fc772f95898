package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.user.User;

import java.util.List;

/**
 * Used to add some additional default receivers to an email.
 */
public interface EmailReceiverAdder
{

  /** This message goes to the Sender/Enduser */
  public static final int RECEIVER_TO   = 0;

  /** This message goes to the resource owner  */
  public static final int RECEIVER_CC   = 1;

  /** The message goes to both. */
  public static final int RECEIVER_ALL  = 2;

  /**
   * Add some additional receivers to the given list.
   *
   * @param receiver A list of again receiver as User.
   * @param ticket the Ticket.
   * @param recipients added this recipients. {@link #RECEIVER_TO}, {@link #RECEIVER_CC} or {@link #RECEIVER_ALL}
   * @param announcementMail true if this is a anouncment mail.
   */
  void addReceivers( List<User> receiver, Ticket ticket, int recipients, boolean announcementMail );

}
