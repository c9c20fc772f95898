package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.utils.AttachedFile;

import java.util.List;

/**
 * An additional argument that may be passed if the corresponding interface is implemented.
 * It provides the attachments that belong to an incoming email.
 */
public interface EmailReceivedArgument
{

  /**
   * @return attachments from incoming email
   */
  List<AttachedFile> getAttachments();

}
