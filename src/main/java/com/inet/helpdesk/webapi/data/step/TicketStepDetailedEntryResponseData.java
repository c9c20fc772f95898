package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class contains the response for a detailed ticket entry
 *
 * @see com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepsHandler
 */
@JsonData
public class TicketStepDetailedEntryResponseData extends TicketStepEntryResponseData {

    private String text;
    private boolean htmlContent;
    private String actionDisplayName;
    private Map<String, Object> attributes = new HashMap<>();
    private Map<String, Object> fields = new HashMap<>();

    /**
     * @ignore Constructor for the json serialization
     */
    protected TicketStepDetailedEntryResponseData() {
        // default constructor for json
    }

    /**
     * @param reaStep The base reastep where this information is pulled from.
     *                <b>Attention, only the action name, the actionId, the user id, the lastModified and the id
     *                will be filled with this constructor</b>
     *                For creating the suggested response objects, it is preferred to use the static function
     *                {@link #from(ReaStepVO, ReaStepTextVO, boolean, List, List)}
     */
    public TicketStepDetailedEntryResponseData(ReaStepVO reaStep) {
        super(reaStep);
        // If the step's action ID is not known to the ActionManager (e.g. a deleted action),
        // the display name stays null.
        this.actionDisplayName = Optional.ofNullable( ActionManager.getInstance().get( reaStep.getActionID() ) ).map( action -> action.getDisplayValue() ).orElse( null );
    }

    /**
     * This method retrieves the data that is filled for the json from a given step
     *
     * @param reaStep          the reaStep that will be returned
     * @param text             the optional textual content for this step. May be null
     * @param includeImagesAsBase64 If true any embedded attachment images in the html content will be converted
     *                              to base64 and added to the html
     * @param filteredFields A list of Fields or Attribute keys that shall be returned
     * @param attachments A list of attachments of this step or an empty list if none should be returned
     * @return The TicketStepDetailedEntryResponseData filled with all data for the json
     */
    public static TicketStepDetailedEntryResponseData from(ReaStepVO reaStep, ReaStepTextVO text, boolean includeImagesAsBase64, List<String> filteredFields, List<AttachmentResponseData> attachments) {
        TicketStepDetailedEntryResponseData responseObject = new TicketStepDetailedEntryResponseData(reaStep);
        if (text != null) {
            responseObject.htmlContent = text.hasHtmlContent();
            responseObject.text = text.getText();

            // Inlining only applies to HTML text; plain text has no image references to replace.
            if (responseObject.htmlContent && includeImagesAsBase64) {
                try {
                    // If the base URL cannot be built, the text keeps its original attachment
                    // references instead of inlined images.
                    responseObject.text = HtmlConverter.html2inlinedHtml(responseObject.text, true, new URL("attachment://"));
                } catch (MalformedURLException e) {
                    // simply use the initial text
                }
            }
        }
        // Only keys listed in filteredFields are output; a null list throws, and an empty list
        // yields no attributes or fields.
        for (ReaStepAttribute<Object> att : reaStep.getIncludedAttributes()) {
            if(!filteredFields.contains(att.getKey())) {
                continue;
            }
            Object value = HelpDeskWebAPIHelper.getValidAPIObject(reaStep.getAttribute(att));
            // add this object if value is got successfull
            if(value != null) {
                responseObject.attributes.put(att.getKey(), value);
            }
        }
        for (ReaStepField<Object> att : reaStep.getIncludedFields()) {
            if(!filteredFields.contains(att.getKey())) {
                continue;
            }
            Object value = HelpDeskWebAPIHelper.getValidAPIObject(reaStep.getValue(att));
            // add this object if value is got successfull
            if(value != null) {
                responseObject.fields.put(att.getKey(), value);
            }
        }
        // Attachments go into the fields map under the key "attachments", so a step field with
        // that key would be overwritten. An empty list leaves the key out, and a null list throws.
        if(attachments.size() > 0) {
            // add the attachments
            // reaStepId not needed here, it has no use for the user
            responseObject.fields.put("attachments", attachments);
        }
        return responseObject;
    }

}
