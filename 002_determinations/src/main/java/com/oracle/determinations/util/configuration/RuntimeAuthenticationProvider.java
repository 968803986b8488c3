/*
 * Built only through fromJsonObject, which reads the name out but keeps the same JSON object, so
 * toJsonObject returns that very instance.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

/**
 * One named authentication provider of the runtime configuration. Its settings are kept as
 * received, so the JSON form round-trips unchanged.
 */
public class RuntimeAuthenticationProvider {
    public final String name;
    private final JSONObject settings;

    private RuntimeAuthenticationProvider(String name, JSONObject settings) {
        this.name = name;
        this.settings = settings;
    }

    /**
     * @param json the provider settings; "name" is required
     */
    public static RuntimeAuthenticationProvider fromJsonObject(JSONObject json) {
        return new RuntimeAuthenticationProvider(json.getString("name"), json);
    }

    public JSONObject toJsonObject() {
        // The object is not copied, so changes made to the returned value are seen by this
        // provider.
        return settings;
    }
}
