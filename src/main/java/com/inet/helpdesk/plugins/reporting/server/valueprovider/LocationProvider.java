/*
 * Supplies the choices for the {?GebID} prompt: every location from getAll(true), ordered by
 * display value without regard to case. Each choice uses the location's ID as value and its
 * display value as label.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.report.DefaultValue;

import java.util.List;
import java.util.function.Function;

public class LocationProvider extends HelpdeskValueProvider {

    private static final String PROMPT_FIELD_NAME = "{?GebID}";

    @Override
    public String getPromptName() {
        return PROMPT_FIELD_NAME;
    }


    @Override
    public void getDefaultValues(Function<DefaultValue, Boolean> func) {
        List<LocationVO> locations = LocationManager.getInstance().getAll(true);
        // Unlike CategoryProvider, the value here is the numeric ID rather than the text shown, so
        // only the label depends on the display value.
        locations.stream().sorted((a, b) -> a.getDisplayValue().compareToIgnoreCase(b.getDisplayValue()))
                .forEach((location) ->
                        func.apply(new DefaultValue(location.getId(), location.getDisplayValue(), 6)));
    }


}
