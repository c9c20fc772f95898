/*
 * Builds the default add-on configuration and registers its string form as the default of the
 * add-ons config key. initializeAddons calls getDefaultAddonConfig, which fills two AddonConfig
 * entries and stores the list's toString output.
 */
package srv;

import com.inet.helpdesk.config.AddonConfig;
import com.inet.helpdesk.config.AddonConfigList;
import com.inet.helpdesk.config.HDConfigKeys;

public class AddonsInitializer {

    public void initializeAddons() {
        // Sets the default of the key, not a configured value.
        HDConfigKeys.ADDON_CONFIGS.setDefault( getDefaultAddonConfig().toString() );
    }

    public AddonConfigList getDefaultAddonConfig() {
        AddonConfig firstAddon = new AddonConfig();
        firstAddon.setClassName( "addons.UserDevices" );
        firstAddon.setDialogKey( "101" );
        firstAddon.setExecutionParameter( "" );
        firstAddon.setImageFileName( "" );
        firstAddon.setPosition( "4" );
        firstAddon.setRequiredRights( "0" );
        firstAddon.setTitle( "Inventar" );
        firstAddon.setType( "4" );

        // Same settings as the first entry except the dialog key, so a change to any shared field
        // has to be made in both entries.
        AddonConfig secondAddon = new AddonConfig();
        secondAddon.setClassName( "addons.UserDevices" );
        secondAddon.setDialogKey( "100" );
        secondAddon.setExecutionParameter( "" );
        secondAddon.setImageFileName( "" );
        secondAddon.setPosition( "4" );
        secondAddon.setRequiredRights( "0" );
        secondAddon.setTitle( "Inventar" );
        secondAddon.setType( "4" );

        AddonConfigList addonConfiguration = new AddonConfigList();
        addonConfiguration.add( firstAddon );
        addonConfiguration.add( secondAddon );

        return addonConfiguration;
    }

}
