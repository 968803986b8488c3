/*
 * Carries the FAS settings: an enable flag, host name, site name and site key. Values are set
 * through a builder whose setters write into one shared instance. fromJSONObject fills that
 * builder from JSON via JSONSerialiser and returns null when given null.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeFASConfiguration
{
    private boolean fasEnabled;
    private String fasHostName;
    private String siteName;

    private String siteKey;

    public boolean isFasEnabled()
    {
        return fasEnabled;
    }

    public String getFasHostName()
    {
        return fasHostName;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public String getSiteKey()
    {
        return siteKey;
    }

    public JSONObject toJSONObject()
    {
        return new JSONObject(this);
    }

    public static class Builder
    {
        /**
         * build() returns this same object, so setter calls made after build() still change it.
         */
        RuntimeFASConfiguration config = new RuntimeFASConfiguration();

        public Builder setFasEnabled(boolean setFasEnabled)
        {
            this.config.fasEnabled = setFasEnabled;
            return this;
        }

        public Builder setFasHostName(String setFasHostName)
        {
            this.config.fasHostName = setFasHostName;
            return this;
        }

        public Builder setSiteName(String setSiteName)
        {
            this.config.siteName = setSiteName;
            return this;
        }

        public Builder setSiteKey(String setSiteKey)
        {
            this.config.siteKey = setSiteKey;
            return this;
        }

        public RuntimeFASConfiguration build()
        {
            return config;
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static RuntimeFASConfiguration fromJSONObject(JSONObject obj)
    {
        // A missing configuration maps to null rather than to a default object, so callers must
        // check the result for null.
        if (obj == null)
        {
            return null;
        }

        Builder b = builder();
        JSONSerialiser.deserialise(b, obj);
        return b.build();
    }
}
