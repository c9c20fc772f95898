package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.report.DynamicValueProvider;

import java.util.HashMap;
import java.util.Map;

public class ProviderManager {
    /**
     * Eagerly built at class load, so every provider is registered before first use.
     */
    private static ProviderManager manager = new ProviderManager();
    private Map<String, HelpdeskValueProvider> providerMap;

    /**
     * Later registrations with the same prompt name overwrite earlier ones in the map.
     */
    private ProviderManager() {
        providerMap = new HashMap<>();
        addProvider(new ResourceProvider());
        addProvider(new CategoryProvider());
        addProvider(new LocationProvider());
        addProvider(new CurrentUserIdValueProvider());
        addProvider(new CurrentUserLocationIdValueProvider());
    }

    private void addProvider(HelpdeskValueProvider hvp) {
        providerMap.put(hvp.getPromptName(), hvp);
    }

    public static ProviderManager getInstance() {
        return manager;
    }

    /**
     * Get the registered DynamicValueProvider for the given Prompt name
     *
     * @param name The name of the Prompt field.
     * @return the registered DynamicValueProvider or null.
     */
    public DynamicValueProvider getProviderInstanceForName(String name) {
        // Returns null for any prompt name that has no registered provider; the name must match
        // exactly, including the braces.
        return providerMap.get(name);
    }

}
