package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request data to create a ticket.
 * Contains message and TicketFields given by creation user.
 * Also contains optional fields and extension arguments to fill possible parameters of the action.
 * Additional possible parameter is ownerGUID to create the ticket as another user.
 */
@JsonData
public class HelpDeskTicketCreateRequestData
{

  /**
   * The fields keep their initial values when the JSON leaves them out: plain text, no owner GUID,
   * and empty maps and list.
   */
  private String text;

  private boolean htmlContent = false;

  /**
   * A null value means the ticket is created as the requesting user.
   */
  private GUID ownerGUID = null;

  private Map<String, String> fields = new HashMap<>();

  private Map<String, String> extensionArguments = new HashMap<>();

  private List<AttachmentDescription> attachments = new ArrayList<>();

  /**
   * Private constructor for json deserialization
   */
  private HelpDeskTicketCreateRequestData()
  {
    // for json deserialization
  }

  /**
   * @return text content of the request
   */
  public String getText()
  {
    return text;
  }

  /**
   * @return true, if the text content is in html format; else false
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * @return GUID of the user, as which the ticket is created
   */
  public GUID getOwnerGUID()
  {
    return ownerGUID;
  }

  /**
   * @return fields of the ticket to create
   */
  public Map<String, String> getFields()
  {
    return fields;
  }

  /**
   * @return extension arguments for the action execution
   */
  public Map<String, String> getExtensionArguments()
  {
    return extensionArguments;
  }

  /**
   * @return list with {@link AttachmentDescription} for files, that are send in the {@link HttpServletRequest}
   */
  public List<AttachmentDescription> getAttachments()
  {
    return attachments;
  }
}
