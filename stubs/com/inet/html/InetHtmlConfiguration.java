// Stand-in for the platform's com.inet.html.InetHtmlConfiguration, written from its callers in this tree.
package com.inet.html;

/**
 * A configuration of how HTML documents are handled, set on a document as property
 * {@link InetHtmlDocument#PROPERTY_CONFIGURATION}.
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration MAIL_EDITOR = new InetHtmlConfiguration();

    /**
     * @return the configuration for the HTML of mails and ticket texts
     */
    public static InetHtmlConfiguration getMailEditorConfig() {
        return MAIL_EDITOR;
    }
}
