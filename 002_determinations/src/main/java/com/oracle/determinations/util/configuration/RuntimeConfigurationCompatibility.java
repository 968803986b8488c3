package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;

/**
 * Holds version compatibility of serialised versions of configuration
 */
public class RuntimeConfigurationCompatibility {
    /**
     *
     * @param data Serialised data
     * @param key The type of object
     * @param targetVersion The runtime version
     * @return A version of the data that is compatible with the runtime version
     */
    public static Object getCompatibleSerialisedConfiguration(Object data, String key, String targetVersion) {
        // Only dataservices needs per-version conversion, and its data must be a JSONArray. Every
        // other key is returned unchanged. A null key throws.
        switch (key) {
            case RuntimeBackplaneClient.DATASERVICES_KEY:
                return RuntimeDataServices.getCompatibleSerialisedVersion((JSONArray) data, targetVersion);
            default:
                return data;
        }
    }
}
