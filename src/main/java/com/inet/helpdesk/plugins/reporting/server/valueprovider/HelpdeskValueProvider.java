/*
 * Base for prompt value providers; each names the prompt it fills via getPromptName.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.report.DynamicValueProvider;

public abstract class HelpdeskValueProvider implements DynamicValueProvider {

    /**
     * Get the Prompt name
     */
    public abstract String getPromptName();
}
