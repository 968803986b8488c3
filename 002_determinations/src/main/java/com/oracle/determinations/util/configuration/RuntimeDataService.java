/*
 * Holds one configured data-service connection: its address and type, SOAP and WS-Security
 * settings, credentials and shared secrets, trust-store and cookie settings, collection names,
 * anonymous access and IDCS client details. Only the nested builder can fill the private fields,
 * because the class has no setters of its own. Each builder setter writes straight into the single
 * object that build() hands out. fromJSONObject drives that builder from JSON through
 * JSONSerialiser and then fills the collections set itself. toJSONObject goes the other way by
 * handing the whole object to the JSONObject constructor.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class RuntimeDataService
{
    private Integer id;
    private String name;
    private String url;
    private String type;
    private String cxSiteName;
    private String version;

    private String bearerTokenParam;
    /**
     * Holds the WS-Security mode as a number, and isUseWSSecurity treats only the value 1 as
     * enabled.
     */
    private Integer wssUseType;
    private boolean useWSSTimestamp;
    private String soapActionPattern;

    /*
     * Note: serviceUser and servicePassword default to the empty string.
     */
    private String serviceUser = "";
    private String servicePassword = "";

    private String sharedSecret;
    private String rnSharedSecret;
    private boolean useTrustStore;
    private String sslPrivateKeyName;
    private String cookieParameterName;
    /**
     * setCollections stores the given set without copying it, so the caller and this object share
     * one set.
     */
    private Set<String> collections;

    private boolean anonymousEnabled;
    private String idcsUrl;
    private String idcsScope;
    private String idcsClientId;
    private String idcsSecret;

    public static RuntimeDataServiceBuilder builder()
    {
        return new RuntimeDataServiceBuilder();
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getType()
    {
        return type;
    }

    public String getCXSiteName()
    {
        return cxSiteName;
    }

    public String getServiceUser()
    {
        return serviceUser;
    }

    public String getVersion()
    {
        return version;
    }

    public String getBearerTokenParam()
    {
        return bearerTokenParam;
    }

    public Integer getWssUseType()
    {
        return wssUseType;
    }

    /**
     * The comparison unboxes wssUseType, so it needs a non-null value: null throws
     * NullPointerException, 1 gives true, and 0 or 2 give false.
     */
    public boolean isUseWSSecurity()
    {
        return wssUseType == 1;
    }

    public boolean isUseWSSTimestamp()
    {
        return useWSSTimestamp;
    }

    public String getSOAPActionPattern()
    {
        return soapActionPattern;
    }

    public String getServicePassword()
    {
        return servicePassword;
    }

    public String getSharedSecret()
    {
        return sharedSecret;
    }

    public String getRNSharedSecret()
    {
        return rnSharedSecret;
    }

    public String getSSLPrivateKeyName()
    {
        return sslPrivateKeyName;
    }

    public boolean isUseTrustStore() 
    {
    	return useTrustStore;
    }
    
    public String getCookieParameterName()
    {
        return cookieParameterName;
    }

    public Set<String> getCollections()
    {
        return collections;
    }

    public boolean isAnonymousEnabled()
    {
        return anonymousEnabled;
    }

    public String getIdcsUrl()
    {
        return idcsUrl;
    }

    public String getIdcsScope()
    {
        return idcsScope;
    }
    
    public String getIdcsClientId() 
    {
    	return idcsClientId;
    }

    public String getIdcsSecret()
    {
        return idcsSecret;
    }

    /**
     * Each setter writes into the one result object and returns the builder for chaining. Setters
     * may be called in any order, and a repeated call overwrites the earlier value, so the last
     * value wins.
     */
    public static class RuntimeDataServiceBuilder
    {
        /**
         * This object is created together with the builder, so a builder yields exactly one
         * instance however often build() is called.
         */
        RuntimeDataService result = new RuntimeDataService();

        public RuntimeDataServiceBuilder setId(Integer id)
        {
            result.id = id;
            return this;
        }

        public RuntimeDataServiceBuilder setName(String name)
        {
            result.name = name;
            return this;
        }

        public RuntimeDataServiceBuilder setUrl(String url)
        {
            result.url = url;
            return this;
        }

        public RuntimeDataServiceBuilder setType(String type)
        {
            result.type = type;
            return this;
        }

        public RuntimeDataServiceBuilder setCXSiteName(String cxSiteName)
        {
            result.cxSiteName = cxSiteName;
            return this;
        }

        public RuntimeDataServiceBuilder setVersion(String version)
        {
            result.version = version;
            return this;
        }

        public RuntimeDataServiceBuilder setBearerTokenParam(String bearerTokenParam)
        {
            result.bearerTokenParam = bearerTokenParam;
            return this;
        }

        public RuntimeDataServiceBuilder setWssUseType(Integer type)
        {
            result.wssUseType = type;
            return this;
        }

        public RuntimeDataServiceBuilder setUseWSSTimestamp(boolean useTimestamp)
        {
            result.useWSSTimestamp = useTimestamp;
            return this;
        }

        public RuntimeDataServiceBuilder setSOAPActionPattern(String pattern)
        {
            result.soapActionPattern = pattern;
            return this;
        }

        /**
         * Passing null here replaces the empty-string default with null.
         */
        public RuntimeDataServiceBuilder setServiceUser(String serviceUser)
        {
            result.serviceUser = serviceUser;
            return this;
        }

        public RuntimeDataServiceBuilder setServicePassword(String servicePassword)
        {
            result.servicePassword = servicePassword;
            return this;
        }

        public RuntimeDataServiceBuilder setRNSharedSecret(String rnSharedSecret)
        {
            result.rnSharedSecret = rnSharedSecret;
            return this;
        }

        public RuntimeDataServiceBuilder setSharedSecret(String sharedSecret)
        {
            result.sharedSecret = sharedSecret;
            return this;
        }

        public RuntimeDataServiceBuilder setUseTrustStore(boolean useTrustStore) 
        {
        	result.useTrustStore = useTrustStore;
        	return this;
        }
        
        public RuntimeDataServiceBuilder setCookieParameterName(String cookieParameterName)
        {
            result.cookieParameterName = cookieParameterName;
            return this;
        }

        /**
         * Returns the same object the setters write into, not a copy, so setter calls made after
         * build() still change it.
         */
        public RuntimeDataService build()
        {
            return result;
        }

        public RuntimeDataServiceBuilder setSSLPrivateKeyName(String sslPrivateKeyName)
        {
            result.sslPrivateKeyName = sslPrivateKeyName;
            return this;
        }

        /**
         * Keeps the reference it is given, so later changes to that set show through
         * getCollections.
         */
        public RuntimeDataServiceBuilder setCollections(Set<String> collections)
        {
            result.collections = collections;
            return this;
        }

        public RuntimeDataServiceBuilder setAnonymousEnabled(boolean anonymousEnabled)
        {
            result.anonymousEnabled = anonymousEnabled;
            return this;
        }

        public RuntimeDataServiceBuilder setIdcsUrl(String idcsUrl)
        {
            result.idcsUrl = idcsUrl;
            return this;
        }

        public RuntimeDataServiceBuilder setIdcsScope(String idcsScope)
        {
            result.idcsScope = idcsScope;
            return this;
        }

        public RuntimeDataServiceBuilder setIdcsClientId(String idcsClientId)
        {
            result.idcsClientId = idcsClientId;
            return this;
        }

        public RuntimeDataServiceBuilder setIdcsSecret(String idcsSecret)
        {
            result.idcsSecret = idcsSecret;
            return this;
        }
    }

    /**
     * Passes this object to the JSONObject constructor instead of listing fields here, so the JSON
     * output follows whatever that constructor reads from the object.
     */
    public JSONObject toJSONObject()
    {
        return new JSONObject(this);
    }

    public static RuntimeDataService fromJSONObject(JSONObject json)
    {
        RuntimeDataServiceBuilder builder = builder();

        // JSONSerialiser.deserialise is given the builder, not the finished object, so matching
        // JSON values reach the fields through the builder's setters.
        JSONSerialiser.deserialise(builder, json);

        // Collections are handled after the generic pass and override whatever that pass set. The
        // JSON string array becomes a HashSet, so duplicate names collapse and order is lost.
        // Without the key, the set is left as the generic pass left it.
        if (json.has("collections"))
        {
            builder.setCollections(new HashSet<>(JSONSerialiser.parseJSONStringArray(json.getJSONArray("collections"))));
        }

        return builder.build();
    }
}
