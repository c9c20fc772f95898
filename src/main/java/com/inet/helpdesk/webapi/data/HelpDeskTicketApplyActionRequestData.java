package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request data to apply an action to a ticket.
 * Contains message and actionId of the applying action.
 * Also contains optional fields and extension arguments to fill possible parameters of the action.
 * Additional possible parameter is userGUID to apply the action as another user.
 */
@JsonData
public class HelpDeskTicketApplyActionRequestData
{

  /**
   * The fields keep their initial values when the JSON leaves them out: no HTML, no user GUID, and
   * empty maps and list.
   */
  private String text;

  private boolean htmlContent = false;

  /**
   * If the JSON leaves the action id out, it stays at 0.
   */
  private int actionId;

  /**
   * A null value means the action is applied as the requesting user.
   */
  private GUID userGUID = null;

  private Map<String, String> fields = new HashMap<>();

  private Map<String, String> extensionArguments = new HashMap<>();

  private List<AttachmentDescription> attachments = new ArrayList<>();

  /**
   * Private constructor for Json deserialization
   */
  private HelpDeskTicketApplyActionRequestData()
  {
    // for json
  }

  /**
   * @return text content of the request, the new message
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
   * @return id of the applying action
   */
  public int getActionId()
  {
    return actionId;
  }

  /**
   * @return GUID of the user, which applies the action as
   */
  public GUID getUserGUID()
  {
    return userGUID;
  }

   /**
   * @return fields of the ticket to update with action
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
