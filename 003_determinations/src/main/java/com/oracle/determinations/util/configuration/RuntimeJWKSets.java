/*
 * Stores the caller's map of JWK set texts by name and returns that same reference from
 * getJWKSets, so changes through either side are shared.
 */
package com.oracle.determinations.util.configuration;

import java.util.Map;

/**
 * The JSON Web Key sets of the runtime configuration, by name.
 */
public class RuntimeJWKSets {

    /**
     * Set name to JWK set JSON text. The map passed in is kept as given.
     */
    private final Map<String, String> jwkSets;

    public RuntimeJWKSets(Map<String, String> jwkSets) {
        this.jwkSets = jwkSets;
    }

    public Map<String, String> getJWKSets() {
        return this.jwkSets;
    }
}
