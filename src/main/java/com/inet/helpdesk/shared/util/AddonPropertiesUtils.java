package com.inet.helpdesk.shared.util;

import com.inet.helpdesk.config.AddonConfig;
import com.inet.helpdesk.config.AddonConfigList;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Utility class which provides common functionality for handling addon
 * configuration.
 *
 */
public class AddonPropertiesUtils
{

    /**
     * Each suffix is appended to a top-level addon key, e.g. "addons1" + ".class" reads
     * "addons1.class"; the leading dot is what keeps these sub-keys out of fetchAddonKeys.
     */
    public static final String SUB_KEY_CLASS = ".class";
    public static final String SUB_KEY_EXECUTE = ".execute";
    public static final String SUB_KEY_IMAGE = ".image";
    public static final String SUB_KEY_POS = ".pos";
    public static final String SUB_KEY_RECHTE = ".rechte";
    public static final String SUB_KEY_TITEL = ".titel";
    public static final String SUB_KEY_TYP = ".typ";

    /**
     * Searches for the key strings of all configured addons provided by the
     * given property instance and returns them as <code>Vector</code>.
     * <p>
     * An addon key is a property name without a dot that starts with "addons".
     * </p>
     *
     * @param addonProperties the properties containing the addon configuration
     * @return list of key strings, defining configured addons; if no addons are
     *         configured the returned list is empty.
     */
    public static Vector<String> fetchAddonKeys(Properties addonProperties)
    {
        Vector<String> addonkeys = new Vector<String>();
        if (addonProperties == null)
        {
            return addonkeys;
        }

        Enumeration<?> names = addonProperties.propertyNames();
        String name;
        while (names.hasMoreElements())
        {
            // propertyNames() also yields keys of the defaults table; String.valueOf turns any
            // non-string key into text, so the checks below never fail on it.
            name = String.valueOf(names.nextElement());
            // A dot marks a sub-key such as "addons1.class", so only the bare top-level names are
            // kept; "addons" itself also matches.
            if ((name.indexOf('.') < 0) && name.startsWith("addons"))
            {
                addonkeys.addElement(name);
            }
        }

        return addonkeys;
    }

    /**
     * Generates an {@link AddonConfigList} instance containing all
     * {@link AddonConfig} instances that could be initialized from the given
     * <code>Properties</code> instance.
     *
     * @param addonProperties properties instance, as described in
     *        {@link #fetchAddonKeys(Properties)}.
     * @return List of initialized {@link AddonConfig} instances; or an empty list
     *         if no valid properties are found.
     */
    public static AddonConfigList createAddonConfigurationFrom(Properties addonProperties)
    {
        AddonConfigList addonConfigurations = new AddonConfigList();
        if (addonProperties == null)
        {
            return addonConfigurations;
        }
        Vector<String> addonKeys = fetchAddonKeys(addonProperties);

        for (String key : addonKeys)
        {
            AddonConfig addonCfg = createConfigurationForSingleAddon(key, addonProperties);
            // Keys without a ".class" entry are skipped silently, so the list may hold fewer
            // entries than fetchAddonKeys returned.
            if (addonCfg == null)
            {
                continue;
            }
            addonConfigurations.add(addonCfg);
        }

        return addonConfigurations;
    }

    /**
     * Returns null when the class sub-key is missing; every other sub-key may be absent and is
     * passed on as null.
     */
    private static AddonConfig createConfigurationForSingleAddon(String addonKey, Properties addonProperties)
    {
        String className = addonProperties.getProperty(addonKey + SUB_KEY_CLASS);
        if (className == null)
        {
            return null;
        }

        String dialogKey = addonProperties.getProperty(addonKey);
        String executionParameter = addonProperties.getProperty(addonKey + SUB_KEY_EXECUTE);
        String imageFileName = addonProperties.getProperty(addonKey + SUB_KEY_IMAGE);
        String position = addonProperties.getProperty(addonKey + SUB_KEY_POS);
        String requiredRights = addonProperties.getProperty(addonKey + SUB_KEY_RECHTE);
        String title = addonProperties.getProperty(addonKey + SUB_KEY_TITEL);
        String type = addonProperties.getProperty(addonKey + SUB_KEY_TYP);

        // map class names with the "atts." prefix to the "addons." package
        if (className.startsWith("atts."))
        {
            // replace() rewrites every occurrence, not only the prefix: "atts.x.atts.y" becomes
            // "addons.x.addons.y".
            className = className.replace("atts.", "addons.");
        }

        AddonConfig addonCfg = new AddonConfig();
        addonCfg.setClassName(className);
        addonCfg.setDialogKey(dialogKey);
        addonCfg.setExecutionParameter(executionParameter);
        addonCfg.setImageFileName(imageFileName);
        addonCfg.setPosition(position);
        addonCfg.setRequiredRights(requiredRights);
        addonCfg.setTitle(title);
        addonCfg.setType(type);

        return addonCfg;
    }
}
