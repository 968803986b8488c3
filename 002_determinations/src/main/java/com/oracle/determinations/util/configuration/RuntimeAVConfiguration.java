/*
 * Holds the virus scanner settings, whether clamd is enabled and where it runs, built through its
 * nested builder. fromJSONObject uses JSONSerialiser, which reads the keys clamdEnabled and
 * clamdLocation as derived from the setter names.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Configuration options for the Runtime virus scanner
 */
public class RuntimeAVConfiguration {

    private boolean clamdEnabled;
    private String clamdLocation;

    /**
     * Is clamd enabled
     * @return clamd is enabled
     */
    public boolean isClamdEnabled() {
        return clamdEnabled;
    }

    /**
     * Get the location of the clamd service
     * @return The clamd location
     */
    public String getClamdLocation() {
        return clamdLocation;
    }

   /**
    * Create a JSON representation of this object
    * @return The JSONObject
    */
    public JSONObject toJSONObject() {
        return new JSONObject(this);
    }     
 
    /**
     * Convert a JSONObject into a RuntimeAVConfiguration instance
     * 
     * @param obj Something that ought to represent a virus scanner configuration
     * @return a RuntimeAVConfiguration instance, or null if the provided parameter is null.
     */
    public static final RuntimeAVConfiguration fromJSONObject(JSONObject obj) {
        // A non-null object lacking either key leaves that field false or null.
        if (obj == null) {
            return null;
        }
        
        RuntimeAVConfigurationBuilder builder = builder();
        JSONSerialiser.deserialise(builder, obj);
        return builder.build();
    }

    public static class RuntimeAVConfigurationBuilder {
       
        /**
         * build returns this same instance, so later setter calls change an object already built.
         */
        private RuntimeAVConfiguration config = new RuntimeAVConfiguration();
        
        /**
         * Unlike the ACS builder, these setters store whatever is passed, including a null
         * location.
         */
        public RuntimeAVConfigurationBuilder setClamdEnabled(boolean clamdEnabled) {
            config.clamdEnabled = clamdEnabled;
            return this;
        }
        
        public RuntimeAVConfigurationBuilder setClamdLocation(String clamdLocation) {
            config.clamdLocation = clamdLocation;
            return this;
        }
        
        public RuntimeAVConfiguration build() {
            return config;
        }
    }

    public static RuntimeAVConfigurationBuilder builder() {
        return new RuntimeAVConfigurationBuilder();
    }

}
