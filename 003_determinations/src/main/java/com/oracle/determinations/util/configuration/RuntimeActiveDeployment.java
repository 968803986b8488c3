/*
 * Holds the settings of one deployment as a read-only value: identifiers, hashes, enabled
 * services, collections, authentication and debug-logging settings, and a metrics tag. Instances
 * are filled in through the nested builder, which writes straight into a single object and derives
 * the etag whenever the identifier is set. Two static helpers read a version number out of a
 * colon-separated identifier and hash an identifier into a hex etag. The getters only read fields,
 * except isDebugLoggingEnabled, which combines the live flag with the end date and the current
 * clock.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.metrics.MetricsTagProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class RuntimeActiveDeployment implements MetricsTagProvider {
    
    private String name;
    private int version;
    /**
     * Defaults to an empty string, so getNamespace returns "" rather than null when the builder
     * never sets a namespace.
     */
    private String namespace = "";
    private String identifier;
    /**
     * Never set directly: setIdentifier fills it from getETagForIdentifier, so it stays null while
     * no identifier has been given.
     */
    private String etag;
    private String sha256;
    private String schemeSha256;
    private String schemeRuntime;
    private String releaseVersionCompat;
    private boolean isLiveProject;
    /**
     * Defaults to true, so a deployment requires authentication unless the builder explicitly
     * passes false.
     */
    private boolean requiresAuthentication = true;
    private EnumSet<DeploymentService> services;
    private List<String> collections;
    private Date debugLoggingEndDate;
    private String authProviderName;
    private String metricsTag;
    private Integer dataServiceId;

    public RuntimeActiveDeployment() {}
    
    public static RuntimeActiveDeploymentBuilder builder() {
        return new RuntimeActiveDeploymentBuilder();
    }
    
    /**
     * Splits on ':' and reads the second part as the version only for two-part identifiers, or for
     * four-part identifiers whose third part is exactly "dv". For example, "x:7" and "x:7:dv:y"
     * both give 7, while "x:7:z:y" and "x:7:dv" give null. A non-numeric second part makes
     * Integer.valueOf throw NumberFormatException, and a null identifier throws
     * NullPointerException.
     */
    public static Integer tryGetVersionFromIdentifier(String identifier) {
        String[] parts = identifier.split(":");
        if (parts.length == 2) {
            return Integer.valueOf(parts[1]);
        } else if (parts.length == 4) {
            if (!parts[2].equals("dv")) {
                return null;
            }
            return Integer.valueOf(parts[1]);
        } else {
            return null;
        }
    }
    
    public String getName() {
        return name;
    }
    
    public int getVersion() {
        return version;
    }
    
    public String getNamespace() {
        return namespace;
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
    public String getETag() {
        return etag;
    }
    
    public String getSHA256() {
        return sha256;
    }
    
    public String getFlowSchemeSha256() {
        return schemeSha256;
    }
    
    public String getFlowSchemeRuntime() {
        return schemeRuntime;
    }
    
    public String getReleaseVersionCompat() {
        return releaseVersionCompat;
    }
    
    public EnumSet<DeploymentService> getServices() {
        return services;
    }
    
    public List<String> getCollections() {
        return collections;
    }
    
    public boolean isLiveProject() {
        return isLiveProject;
    }
    
    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }
    
    public Date getDebugLoggingEndDate() {
        return debugLoggingEndDate;
    }
    
    /**
     * True only for a non-live project whose end date is at or after the current time. For
     * example, an end date one hour ahead on a non-live project gives true, while a live project
     * or a null date gives false. The result can change between calls once the clock passes the
     * end date.
     */
    public boolean isDebugLoggingEnabled() {
        return !isLiveProject && debugLoggingEndDate != null && debugLoggingEndDate.getTime() >= System.currentTimeMillis();
    }
    
    public Integer getDataServiceId() {
        return dataServiceId;
    }
    
    @Override
    public String getMetricsTag() {
        return metricsTag;
    }
    
    /**
     * Feeds SHA-256 a fixed class-name prefix followed by the UTF-8 bytes of the identifier, then
     * returns the digest converted by Hex.bytesToHex, so equal identifiers map to equal etags. Any
     * failure, including the NullPointerException from a null identifier, is rethrown wrapped in a
     * RuntimeException.
     */
    public static String getETagForIdentifier(String identifier) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("RuntimeActiveDeployment".getBytes());
            md.update(identifier.getBytes(StandardCharsets.UTF_8));
            return Hex.bytesToHex(md.digest());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Every setter writes into the one RuntimeActiveDeployment created with the builder and
     * returns the builder for chaining. build hands back that same object, so setters called after
     * build still change it, and calling build twice returns the same instance.
     */
    public static class RuntimeActiveDeploymentBuilder {
        RuntimeActiveDeployment result = new RuntimeActiveDeployment();
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setName(String name) {
            result.name = name;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setVersion(int version) {
            result.version = version;
            return this;
        }
        
        /**
         * Also recomputes the etag so that identifier and etag stay in step; a null identifier
         * fails here with the RuntimeException from getETagForIdentifier.
         */
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setIdentifier(String identifier) {
            result.identifier = identifier;
            result.etag = getETagForIdentifier(identifier);
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setNamespace(String namespace) {
            result.namespace = namespace;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setReleaseVersionCompat(String releaseVersionCompat) {
            result.releaseVersionCompat = releaseVersionCompat;
            return this;
        }
        
        /**
         * The set is stored as given, not copied, and getServices returns that same reference, so
         * later changes to it show through the deployment; setCollections treats its list the same
         * way.
         */
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setServices(EnumSet<DeploymentService> services) {
            result.services = services;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setCollections(List<String> collections) {
            result.collections = collections;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setLiveProject(boolean liveProject) {
            result.isLiveProject = liveProject;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setRequiresAuthentication(boolean requiresAuthentication) {
            result.requiresAuthentication = requiresAuthentication;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setDebugLoggingEndDate(Date endDate) {
            result.debugLoggingEndDate = endDate;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setAuthenticationProvider(String authProviderName) {
            result.authProviderName = authProviderName;
            return this;
        }
               
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setSha256(String sha256) {
            result.sha256 = sha256;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setFlowSchemeSha256(String schemeSha256) {
            result.schemeSha256 = schemeSha256;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setFlowSchemeRuntime(String schemeRuntime) {
            result.schemeRuntime = schemeRuntime;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setMetricsTag(String metricsTag) {
            result.metricsTag = metricsTag;
            return this;
        }
        
        public RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder setDataServiceId(Integer dataServiceId) {
            result.dataServiceId = dataServiceId;
            return this;
        }
                
        public RuntimeActiveDeployment build() {
            return result;
        }
    }
    
    public String getAuthenticationProvider() {
        return authProviderName;
    }
}
