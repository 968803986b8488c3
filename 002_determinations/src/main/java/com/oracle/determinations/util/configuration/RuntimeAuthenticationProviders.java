/*
 * Keeps authentication providers in a map keyed by provider name and converts them to and from a
 * JSON array, one object per provider, through each provider's toJsonObject and fromJsonObject.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;

import java.util.HashMap;

public class RuntimeAuthenticationProviders {
    HashMap<String, RuntimeAuthenticationProvider> providersByName = new HashMap<>();

    public void addProvider(RuntimeAuthenticationProvider provider) {
        // A provider whose name is already present replaces the earlier one, so each name maps to
        // one provider.
        providersByName.put(provider.name, provider);
    }

    public RuntimeAuthenticationProvider getProvider(String name) {
        return providersByName.get(name);
    }

    public JSONArray toJsonArray() {
        JSONArray jArr = new JSONArray();
        // The output order follows HashMap iteration, not the order in which providers were added.
        for (RuntimeAuthenticationProvider provider: providersByName.values()) {
            jArr.put(provider.toJsonObject());
        }
        return jArr;
    }

    public static RuntimeAuthenticationProviders fromJSONArray(JSONArray jArr) {
        RuntimeAuthenticationProviders providers = new RuntimeAuthenticationProviders();
        // A null array yields an empty registry rather than an error.
        if (jArr != null) {
            int j = jArr.length();
            for (int i = 0; i < j; i++) {
                providers.addProvider(RuntimeAuthenticationProvider.fromJsonObject(jArr.getJSONObject(i)));
            }
        }
        return providers;
    }
}
