package com.inet.helpdesk.plugin.extensionpoint.filter;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A predicate for choosing which extensions to use. Implementations decide acceptance from the
 * extension object alone.
 */
public interface ExtensionFilter<T extends AbstractExtension>
{

    /**
     * will return true, if the extension is valid
     * 
     * @param t the particular extension
     * @return true, if the extension is to be added
     */
    boolean accept( T t );
}
