/*
 * Holds ACS connection settings in an object filled only through its nested builder.
 * fromJSONObject runs JSONSerialiser over a fresh builder, so each setter name also fixes the JSON
 * key it reads. toJSONObject hands the finished object to the JSONObject constructor.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Stores the configuration for the connection to the ACS service.
 */
public class RuntimeACSConfiguration {

    /**
     * Each setter skips null, so unset or null values leave the fields at their defaults: null for
     * strings, 0 for the integers and false for the flag.
     */
    public static class RuntimeACSConfigurationBuilder {

        /**
         * build returns this same instance rather than a copy, so setter calls after build also
         * change the object already returned.
         */
        RuntimeACSConfiguration result = new RuntimeACSConfiguration();
        
        public RuntimeACSConfigurationBuilder setProductFamily(String productFamily) {
            if (productFamily != null) {
                this.result.productFamily = productFamily;
            }
            return this;
        }
        
        public RuntimeACSConfigurationBuilder setInstanceId(String instanceId) {
            if (instanceId != null) {
                this.result.instanceId = instanceId;
            }
            return this;
        }
        
        /**
         * Takes a boxed Integer so a null argument can be skipped; a non-null value is unboxed
         * into the int field.
         */
        public RuntimeACSConfigurationBuilder setOutputRecordsPerFile(Integer outputRecordsPerFile) {
            if (outputRecordsPerFile != null) {
                this.result.outputRecordsPerFile = outputRecordsPerFile;
            }
            return this;
        }
        
        public RuntimeACSConfigurationBuilder setOutputRolloverInterval(Integer outputRolloverInterval) {
            if (outputRolloverInterval != null) {
                this.result.outputRolloverInterval = outputRolloverInterval;
            }
            return this;
        }
        
        public RuntimeACSConfigurationBuilder setOutputDirectory(String outputDirectory) {
            if (outputDirectory != null) {
                this.result.outputDirectory = outputDirectory;
            }
            return this;
        }
        
        public RuntimeACSConfigurationBuilder setBillingId(String billingId) {
            if (billingId != null) {
                this.result.billingId = billingId;
            }
            return this;
        }

        /**
         * Through JSONSerialiser this setter reads the key IPForwarderPropertyFile, because its
         * name has two capitals after set; the next setter likewise reads IPForwarderPropertyKey.
         */
        public RuntimeACSConfigurationBuilder setIPForwarderPropertyFile(String ip_forwarder_property_file) {
            if (ip_forwarder_property_file != null) {
                this.result.ip_forwarder_property_file = ip_forwarder_property_file;
            }
            return this;
        }

        public RuntimeACSConfigurationBuilder setIPForwarderPropertyKey(String ip_forwarder_property_key) {
            if (ip_forwarder_property_key != null) {
                this.result.ip_forwarder_property_key = ip_forwarder_property_key;
            }
            return this;
        }

        public RuntimeACSConfigurationBuilder setTrackingHost(String trackingHost) {
            if (trackingHost != null) {
                this.result.trackingHost = trackingHost;
            }
            return this;
        }
        

        /**
         * Read from the JSON key engagementRequestSecure once the leading set is stripped.
         */
        public RuntimeACSConfigurationBuilder setEngagementRequestSecure(Boolean isEngagementRequestSecure) {
            if (isEngagementRequestSecure != null) {
                this.result.isEngagementRequestSecure = isEngagementRequestSecure;
            }
            return this;
        }

        public RuntimeACSConfiguration build() {
            return this.result;
        }
    }
    
    /**
     * Each call gives a new builder that owns its own configuration instance.
     */
    public static RuntimeACSConfigurationBuilder builder() {
        return new RuntimeACSConfigurationBuilder();
    }
    
    /**
     * Written only by the builder; the class offers no setters of its own.
     */
    private String productFamily;
    private String instanceId;
    private int outputRecordsPerFile;
    private int outputRolloverInterval;
    private String outputDirectory;
    private String billingId;
    private String ip_forwarder_property_file;
    private String ip_forwarder_property_key;
    private String trackingHost;
    private boolean isEngagementRequestSecure;

    /**
     * Return the configured product family identifier.
     * 
     * @return the product family
     */
    public String getProductFamily() {
        return productFamily;
    }
    
    /**
     * Return the configured ACS instance identifier.
     * 
     * @return the instance identifier
     */
    public String getInstanceId() {
        return instanceId;
    }
    
    /**
     * Return the configured records per file output file threshold.
     * 
     * @return the output file rollover threshold
     */
    public int getOutputRecordsPerFile() {
        return outputRecordsPerFile;
    }
    
    /**
     * Return the configured rollover time threshold.
     * 
     * @return the rollover interval
     */
    public int getOutputRolloverInterval() {
        return outputRolloverInterval;
    }
    
    /**
     * Return the configured output directory.
     * 
     * @return the output directory
     */
    public String getOutputDirectory() {
        return outputDirectory;
    }
    
    /**
     * Return the configured billing identifier.
     * 
     * @return the billing identifier
     */
    public String getBillingId() {
        return billingId;
    }
    
    /**
     * Return the IP forwarder property file.
     * 
     * @return The IP forwarder property file
     */
    public String getIPForwarderPropertyFile() {
        return ip_forwarder_property_file;
    }

    /**
     * Return the IP forwarder property key.
     * 
     * @return The IP forwarder property key
     */
    public String getIPForwarderPropertyKey() {
        return ip_forwarder_property_key;
    }

    /**
     * Return the tracking host.
     * 
     * @return The tracking host
     */
    public String getTrackingHost() {
        return trackingHost;
    }

    /**
     * Return whether engagement requests shall be secured
     * @return True if engagement requests shall be secured
     */
    public boolean isEngagementRequestSecure() {
        return isEngagementRequestSecure;
    }
    
    /**
     * Returns null for a null argument; otherwise missing or unusable keys leave the defaults
     * described on the builder.
     */
    public static RuntimeACSConfiguration fromJSONObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        RuntimeACSConfigurationBuilder builder = new RuntimeACSConfigurationBuilder();
        JSONSerialiser.deserialise(builder, obj);

        return builder.build();
    }

    public JSONObject toJSONObject() {
        return new JSONObject(this);
    }
}
