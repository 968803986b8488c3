/*
 * Carries deployment-statistics settings, a logging interval and a batch-case count per session,
 * built through a builder whose setters ignore null.
 */
package com.oracle.determinations.util.configuration;

public class RuntimeDeploymentStatsConfiguration
{
    /**
     * Both settings stay 0 until a builder sets them.
     */
    int logging_interval;
    int batch_cases_per_session;

    public static RuntimeDeploymentStatsConfigurationBuilder builder()
    {
        return new RuntimeDeploymentStatsConfigurationBuilder();
    }

    public int getLoggingInterval()
    {
        return logging_interval;
    }

    public int getBatchCasesPerSession()
    {
        return batch_cases_per_session;
    }

    public static class RuntimeDeploymentStatsConfigurationBuilder
    {
        RuntimeDeploymentStatsConfiguration result = new RuntimeDeploymentStatsConfiguration();

        /**
         * A null argument leaves the current value, so setLoggingInterval(5) followed by
         * setLoggingInterval(null) keeps 5. The Integer is unboxed only after the null check.
         */
        public RuntimeDeploymentStatsConfigurationBuilder setLoggingInterval(Integer logging_interval)
        {
            if (logging_interval != null)
                result.logging_interval = logging_interval;
            return this;
        }

        public RuntimeDeploymentStatsConfigurationBuilder setBatchCasesPerSession(Integer batch_cases_per_session)
        {
            if (batch_cases_per_session != null)
                result.batch_cases_per_session = batch_cases_per_session;
            return this;
        }

        public RuntimeDeploymentStatsConfiguration build()
        {
            // Returns the object the setters write into, not a copy.
            return result;
        }
    }
}
