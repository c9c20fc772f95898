package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.id.GUID;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Bean which is used to return low level information about a ticket step / reastep.
 */
@JsonData
public class TicketStepEntryResponseData {

    /**
     * These four values are all that the list view exposes for a step; the detailed subclass adds
     * text, attributes and fields.
     */
    private int id;
    private int actionID;
    private GUID userGUID;
    private long lastModified;

    /**
     * @ignore Constructor for the json serialization
     */
    protected TicketStepEntryResponseData() {
        // default constructor for json
    }

    /**
     * Create a low level information of this reastep
     *
     * @param reaStep The base reastep where this information is pulled from
     */
    public TicketStepEntryResponseData(ReaStepVO reaStep) {
        this.id = reaStep.getID();
        this.actionID = reaStep.getActionID();
        this.userGUID = reaStep.getUserID();
        // The step's end date is reported as lastModified.
        this.lastModified = reaStep.getEndDate();
    }

    /**
     * This generates a List of all {@link TicketStepEntryResponseData}s from the given list of {@link ReaStepVO}s
     * @param reaSteps The list of reaSteps that should be transformed into the response list.
     * @return The list of {@link TicketStepEntryResponseData}.
     */
    public static List<TicketStepEntryResponseData> from(List<ReaStepVO> reaSteps) {
        // Order follows the input list; an empty list gives an empty result.
        return reaSteps.stream().map(TicketStepEntryResponseData::new).collect(Collectors.toList());
    }
}
