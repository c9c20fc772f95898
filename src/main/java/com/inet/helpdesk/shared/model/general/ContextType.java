package com.inet.helpdesk.shared.model.general;

/**
 * All possible context types in the helpdesk
 */
public enum ContextType
{
    /**
     * Supporter, Used to identify objects of this context
     */
    supporter,

    /**
     * Endusers, Used to identify objects of this context
     */
    enduser
}
