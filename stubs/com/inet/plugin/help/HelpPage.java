// Stand-in for the platform's com.inet.plugin.help.HelpPage, written from its callers in this tree.
package com.inet.plugin.help;

/**
 * A page of the online help.
 */
public class HelpPage
{
    private final String key;

    /**
     * @param key the key of the page
     */
    public HelpPage( String key )
    {
        this.key = key;
    }

    /**
     * @return the key of the page
     */
    public String getKey()
    {
        return key;
    }
}
