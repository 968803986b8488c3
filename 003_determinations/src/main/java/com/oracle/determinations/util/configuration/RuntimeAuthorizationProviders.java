/*
 * Keeps authorization providers in a map keyed by each provider's name and converts the whole set
 * to and from a JSON array holding one JSON object per provider.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;

import java.util.HashMap;

public class RuntimeAuthorizationProviders {
    HashMap<String, RuntimeAuthorizationProvider> providersByName = new HashMap<>();

    public RuntimeAuthorizationProviders() {
    }
    
    public void addProvider(RuntimeAuthorizationProvider provider) {
        // A later provider with the same name replaces the earlier one, so each name appears at
        // most once in the map and in toJsonArray's output.
        this.providersByName.put(provider.name, provider);
    }
    
    public RuntimeAuthorizationProvider getProvider(String name) {
        return this.providersByName.get(name);
    }
    
    public JSONArray toJsonArray() {
        JSONArray jArr = new JSONArray();
        // Iteration follows HashMap order, so the array order need not match the order in which
        // providers were added.
        for (RuntimeAuthorizationProvider provider : providersByName.values()) {
            jArr.put(provider.toJsonObject());
        }
        return jArr;
    }
    
    public static RuntimeAuthorizationProviders fromJSONArray(JSONArray jArr) {
        RuntimeAuthorizationProviders providers = new RuntimeAuthorizationProviders();
        if (jArr != null) { //a missing array yields no providers
            for (int i  = 0, j = jArr.length(); i < j; i++) {
                providers.addProvider(RuntimeAuthorizationProvider.fromJsonObject(jArr.getJSONObject(i)));
            }
        }
        return providers;
    }
}
