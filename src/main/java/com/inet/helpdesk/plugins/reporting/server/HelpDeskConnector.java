package com.inet.helpdesk.plugins.reporting.server;

import com.inet.report.formula.UserDefinedFunction;

/**
 * Define special connectors for executing reports
 * 
 *
 */
public class HelpDeskConnector implements UserDefinedFunction
{

    /**
     * Get the base string for urls to an attachment file.
     * 
     * @return the prefix is "attachment:"
     */
    public static String getUrlPrefixString()
    {
        // Links to attachment files start with this fixed prefix.
        return "attachment:";
    }
}
