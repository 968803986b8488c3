/*
 * Carries hub settings for the CORS whitelist, the clamd location and the deployment size limit in
 * megabytes, filled in through a builder.
 */
package com.oracle.determinations.util.configuration;

public class RuntimeHubConfiguration
{
    String cors_whitelist;
    String clamd_location;
    /**
     * Stays 0 unless setDeploymentMaxMB is called with a non-null value.
     */
    int deployment_max_mb;

    public static RuntimeHubConfigurationBuilder builder()
    {
        return new RuntimeHubConfigurationBuilder();
    }

    public static class RuntimeHubConfigurationBuilder
    {
        RuntimeHubConfiguration result = new RuntimeHubConfiguration();

        /**
         * Each setter ignores null and keeps the earlier value; for the two strings that value
         * starts as null.
         */
        public RuntimeHubConfigurationBuilder setCORSWhitelist (String whiteList)
        {
            if (whiteList != null)
                result.cors_whitelist = whiteList;
            return this;
        }

        public RuntimeHubConfigurationBuilder setClamdLocation (String location)
        {
            if (location != null)
                result.clamd_location = location;
            return this;
        }

        public RuntimeHubConfigurationBuilder setDeploymentMaxMB (Integer maxmb)
        {
            if (maxmb != null)
                result.deployment_max_mb = maxmb;
            return this;
        }

        public RuntimeHubConfiguration build()
        {
            return result;
        }
    }
}
