/*
 * Describes the help desk application to the plugin framework: its version, name, default port,
 * logo, favicon and the module order shown in the remote GUI. It also turns license properties
 * into a display name and error. The favicon and authentication icon URLs are resolved on first
 * use by getRemoteGuiInformation and reused afterwards. The default job count is capped by the
 * number of available processors.
 */
package com.inet.helpdesk.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This application description show the meta information of the HelpDesk
 */
public class HelpdeskApplicationDescription implements ApplicationDescription {

    private static final I18nMessages I18N = new I18nMessages( "com.inet.helpdesk.plugin.i18n.Application",
                                                               HelpdeskApplicationDescription.class );

    /**
     * Default port of the helpdesk
     */
    public final static int DEFAULT_PORT = 8002;

    @Nonnull
    private final Version version = new Version( "21.10.280 (2022-01-20)" );

    private URL favicon;

    private URL authenticationIcon;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Version getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getApplicationName() {
        return "i-net HelpDesk";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @SuppressWarnings( "deprecation" )
    @Override
    public LicenseInfo validate( Map<String, String> licenseProperties ) {
        // The "error" property is passed through unchanged unless the old license check below
        // replaces it.
        String error = licenseProperties.get( "error" );
        String displayname;
        // Licenses issued for this application build their display name from a message key. The
        // prefix depends on expiry and rental, and the suffix on user count, named users or
        // neither.
        if( getApplicationName().equals( licenseProperties.get( "app" ) ) ) {
            String expires = licenseProperties.get( "expires" );
            if( expires != null ) {
                // Date.valueOf expects yyyy-mm-dd and throws IllegalArgumentException for any
                // other form. The parsed date is reformatted in the default locale's date style.
                expires = DateFormat.getDateInstance().format( Date.valueOf( expires ) );
            }
            String usercount = licenseProperties.get( "usercount" );
            String namedusers = licenseProperties.get( "namedusers" );
            boolean rent = Boolean.parseBoolean( licenseProperties.get( "rent" ) );
            String baseKey;
            // A rent flag only matters when an expiry date exists. For example, expires set with
            // rent "true", plus usercount "10", selects "License_Type_Rent_X_Users".
            if( expires != null ) {
                if( rent ) {
                    baseKey = "License_Type_Rent_";
                } else {
                    baseKey = "License_Type_Expires_";
                }
            } else {
                baseKey = "License_Type_";
            }
            if( usercount != null ) {
                displayname = I18N.getMsg( baseKey + "X_Users", usercount, expires );
            } else if( namedusers != null ) {
                displayname = I18N.getMsg( baseKey + "Named_Users", namedusers, expires );
            } else {
                displayname = I18N.getMsg( baseKey + "Unlimited", expires );
            }
        } else {
            // For other applications the supplied display name is used. Only when it is missing
            // and an error exists is the key checked for an older license format.
            displayname = licenseProperties.get( "displayname" );
            if( displayname == null && error != null ) {
                String key = licenseProperties.get( "key" );
                if( key != null ) {
                    String[] parts = key.split( "-" );
                    // A key of exactly three dash-separated integers, such as "123-456-789",
                    // counts as an old license and replaces the error text. "12-AB-3" fails the
                    // parse and keeps the original error.
                    if( parts.length == 3 ) {
                        boolean oldLicense = true;
                        for( String part : parts ) {
                            try {
                                Integer.parseInt( part );
                            } catch( Exception e ) {
                                oldLicense = false;
                                break;
                            }
                        }
                        if( oldLicense ) {
                            error = I18N.getMsg( "License_old_helpdesk" );
                        }
                    }
                }
            }
        }
        String licensee = licenseProperties.get( "licensee" );
        return new LicenseInfo( displayname, licensee, error, licenseProperties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTrialLicenseParameters( @Nonnull StringBuilder licenseURL, @Nonnull ConfigStructureSettings settings ) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSupportAddress() {
        return "helpdesk@company.example";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RemoteGuiInformation getRemoteGuiInformation() {
        // Recovery mode lists administration modules first and adds an empty entry to the other
        // modules. Normal mode lists the ticket, client, knowledge base, user and store modules
        // first.
        ModulePriority modulepriority = new ModulePriority();
        ArrayList<String> priorityModules = new ArrayList<>();
        ArrayList<String> otherModules = new ArrayList<>();
        if( ConfigurationManager.isRecoveryMode() ) {
            priorityModules.add( "/usersandgroups" );
            priorityModules.add( "/configmanager" );
            priorityModules.add( "/store" );
            priorityModules.add( "/maintenance" );
            priorityModules.add( "/dataimport" );
            otherModules.add( "" );
        } else {
            priorityModules.add( "/ticketlist" );
            priorityModules.add( "/swingclient" );
            priorityModules.add( "/knowledgebase" );
            priorityModules.add( "/usersandgroups" );
            priorityModules.add( "/store" );
            otherModules.add( "/configmanager" );
            otherModules.add( "/dataimport" );
            otherModules.add( "/maintenance" );
            otherModules.add( "/taskplanner" );
        }
        modulepriority.setPriorityModules( priorityModules );
        modulepriority.setOtherModules( otherModules );
        RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation( modulepriority );
        remoteGuiInformation.setLogoURL( getLogoURL( 96 ) );
        // Resolved on the first call and kept in the field for later calls.
        if( authenticationIcon == null ) {
            authenticationIcon = getClass().getResource( "/com/inet/helpdesk/images/user/helpdeskauthentication.png" );
        }
        remoteGuiInformation.setAuthenticationIconURL( authenticationIcon );
        // The default HTML editor font is skipped in help center mode. Any failure fetching it is
        // logged and the information is returned without a font.
        if( !ConfigurationManager.isHelpCenterMode() ) {
            try {
                com.inet.helpdesk.core.data.ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance( com.inet.helpdesk.core.data.ServerValuesConnector.class );
                remoteGuiInformation.setDefaultHtmlEditorFont( serverValuesConnector.getDefaultFont() );
            } catch( Throwable t ) {
                HDLogger.error( t );
            }
        }
        // The favicon is resolved once through the images connector at 16 pixels and then cached
        // in the field.
        if( favicon == null ) {
            ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
            favicon = imagesConnector.resolveImageURL( "favicon.ico", 16 );
        }
        remoteGuiInformation.setFaviconURL( favicon );
        return remoteGuiInformation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getLogoURL( int size ) {
        // Picks the smallest bundled logo that is at least the requested size, capped at 128: size
        // 64 gives the 64 image, 96 gives the 96 image, and 100 or more gives the 128 image.
        if( size <= 64 ) {
            return getClass().getResource( "/com/inet/helpdesk/images/user/helpdesk_64.png" );
        } else if( size <= 96 ) {
            return getClass().getResource( "/com/inet/helpdesk/images/user/helpdesk_96.png" );
        } else {
            return getClass().getResource( "/com/inet/helpdesk/images/user/helpdesk_128.png" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultNumberOfJobs() {
        // Uses the processor count, capped at 4. Eight processors give 4 and two give 2.
        int numOfJobs = Runtime.getRuntime().availableProcessors();
        return Math.min( 4, numOfJobs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public URL getHelpPrintReport() {
        // Resolved relative to this class's package. It returns null when the report is not
        // bundled.
        return HelpdeskApplicationDescription.class.getResource( "print/help.rpt" );
    }

}
