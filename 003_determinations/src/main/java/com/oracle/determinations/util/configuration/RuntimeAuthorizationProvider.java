/*
 * Wraps one provider's JSON settings with the name pulled out. fromJsonObject reads "name" and
 * keeps the very object it was given, and toJsonObject returns that same object, so a change made
 * through either reference shows in both.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

/**
 * One named authorization provider of the runtime configuration. Its settings are kept as
 * received, so the JSON form round-trips unchanged.
 */
public class RuntimeAuthorizationProvider {
    public final String name;
    private final JSONObject settings;

    private RuntimeAuthorizationProvider(String name, JSONObject settings) {
        this.name = name;
        this.settings = settings;
    }

    /**
     * @param json the provider settings; "name" is required
     */
    public static RuntimeAuthorizationProvider fromJsonObject(JSONObject json) {
        return new RuntimeAuthorizationProvider(json.getString("name"), json);
    }

    public JSONObject toJsonObject() {
        return this.settings;
    }
}
