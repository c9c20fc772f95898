// Stand-in for the platform's com.inet.plugin.RemoteGuiInformation, written from its callers in this tree.
package com.inet.plugin;

import java.awt.Font;
import java.net.URL;

import com.inet.config.ModulePriority;

/**
 * What the web interface shows of the application.
 */
public class RemoteGuiInformation
{
    private final ModulePriority modulePriority;

    private URL                  logoURL;

    private URL                  authenticationIconURL;

    private URL                  faviconURL;

    private Font                 defaultHtmlEditorFont;

    /**
     * @param modulePriority the order of the modules
     */
    public RemoteGuiInformation( ModulePriority modulePriority )
    {
        this.modulePriority = modulePriority;
    }

    public void setLogoURL( URL logoURL )
    {
        this.logoURL = logoURL;
    }

    public void setAuthenticationIconURL( URL authenticationIconURL )
    {
        this.authenticationIconURL = authenticationIconURL;
    }

    public void setFaviconURL( URL faviconURL )
    {
        this.faviconURL = faviconURL;
    }

    public void setDefaultHtmlEditorFont( Font defaultHtmlEditorFont )
    {
        this.defaultHtmlEditorFont = defaultHtmlEditorFont;
    }
}
