package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An additional argument that may be passed if the corresponding interface is implemented.
 * It provides the data of an incoming email.
 */
public interface EmailReceivedArgument
{

  /**
   * @return attachments from incoming email
   */
  List<AttachedFile> getAttachments();

  /**
   * @return the status a trigger set for the ticket while the email was read, null if none
   */
  @Nullable
  Integer getTicketStatusChangedByTrigger();

  /**
   * @return the time the email was received, in milliseconds
   */
  long getReceivedDate();

  /**
   * @return the email address of the sender
   */
  String getSenderMail();

  /**
   * @return the name of the sender, null if the email has none
   */
  @Nullable
  String getSenderName();

  /**
   * @return the receivers of the email
   */
  String getReceiverMail();

  /**
   * @return the CC receivers of the email
   */
  String getReceiverCCMail();

  /**
   * @return the text of the email
   */
  MutableReaStepText getContentText();

  /**
   * @return the ticket fields that the email changes
   */
  MutableTicketData getChangedTicketFields();

  /**
   * @return the description of the rea step made from the email, mostly its subject
   */
  String getReaStepDescriptionString();

  /**
   * @return the account of the sender, null if the sender has none
   */
  @Nullable
  UserAccount getSenderAccount();

}
