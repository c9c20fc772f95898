// Stand-in for the platform's com.inet.plugin.ApplicationDescription, written from its callers in this tree.
package com.inet.plugin;

import java.net.URL;
import java.util.Map;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

/**
 * The meta information of the application that the core plug-in provides.
 */
public interface ApplicationDescription
{
    Version getVersion();

    String getApplicationName();

    LicenseInfo validate( Map<String, String> licenseProperties );

    void appendTrialLicenseParameters( StringBuilder licenseURL, ConfigStructureSettings settings );

    String getDefaultSupportAddress();

    int getDefaultPort();

    RemoteGuiInformation getRemoteGuiInformation();

    URL getLogoURL( int size );

    int getDefaultNumberOfJobs();

    URL getHelpPrintReport();
}
