/*
 * Holds one deployment's runtime settings as a plain value object that implements
 * MetricsTagProvider. The nested builder fills it: each setter writes straight into a single
 * RuntimeActiveDeployment and returns the builder for chaining, and build() returns that same
 * object. Setting the identifier also derives the etag, a SHA-256 hex digest of a fixed prefix
 * plus the identifier. Static helpers read a version number out of an identifier and compute the
 * etag. Debug logging is reported as on only for non-live deployments whose end date has not
 * passed.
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
     * Defaults to an empty string rather than null, so callers that never set a namespace still
     * get a non-null value.
     */
    private String namespace = "";
    private String identifier;
    /**
     * Never set on its own; setIdentifier computes it from the identifier through
     * getETagForIdentifier.
     */
    private String etag;
    private String sha256;
    private String schemeSha256;
    private String schemeRuntime;
    private String releaseVersionCompat;
    private boolean isLiveProject;
    /**
     * Defaults to true, so a deployment built without calling setRequiresAuthentication is treated
     * as requiring authentication.
     */
    private boolean requiresAuthentication = true;
    private EnumSet<DeploymentService> services;
    private List<String> collections;
    private Date debugLoggingEndDate;
    private String authProviderName;
    private String metricsTag;

    public static RuntimeActiveDeploymentBuilder builder() {
        return new RuntimeActiveDeploymentBuilder();
    }

    /**
     * Reads the version from an identifier of the form name:version, or from a four-part form
     * whose third part is dv, taking the second part in both cases. For example, a:7 gives 7 and
     * a:7:dv:x gives 7, while a:7:xx:y and a:b:c give null. A second part that is not an integer
     * throws NumberFormatException, and a null identifier throws NullPointerException.
     */
    public static Integer tryGetVersionFromIdentifier(String identifier) {
        String[] parts = identifier.split(":");

        // String.split drops trailing empty parts, so an identifier such as name: has one part and
        // returns null.
        if (parts.length == 2) {
            // Format is "name:version"
            return Integer.valueOf(parts[1]);
        } else if (parts.length != 4) {
            // Invalid identifier
            return null;
        }
        if (!parts[2].equals("dv")) {
            // Invalid identifier
            return null;
        }
        return Integer.valueOf(parts[1]);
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

    public boolean isDebugLoggingEnabled() {
        // True only when the project is not live, an end date is set, and that end date is now or
        // later. An end time equal to the current millisecond still counts as on; one millisecond
        // earlier counts as off.
        return !isLiveProject && debugLoggingEndDate != null && (debugLoggingEndDate.getTime() >= System.currentTimeMillis());
    }

    @Override
    public String getMetricsTag() {
        return metricsTag;
    }

    /**
     * Hashes with SHA-256 and returns the digest as hex text from Hex.bytesToHex, so the same
     * identifier always yields the same etag.
     */
    public static String getETagForIdentifier(String identifier) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The fixed prefix is fed in before the identifier, so the digest depends on both, and
            // changing the prefix changes every etag produced.
            md.update("RuntimeActiveDeployment".getBytes());
            md.update(identifier.getBytes(StandardCharsets.UTF_8));
            return Hex.bytesToHex(md.digest());
        } catch (Exception ex) {
            // Checked failures, such as a missing SHA-256 algorithm, and the NullPointerException
            // from a null identifier are caught and rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    public String getAuthenticationProvider() {
        return authProviderName;
    }

    public static class RuntimeActiveDeploymentBuilder {
        /**
         * The single instance that every setter mutates in place.
         */
        RuntimeActiveDeployment result = new RuntimeActiveDeployment();

        public RuntimeActiveDeploymentBuilder setName(String name) {
            result.name = name;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setVersion(int version) {
            result.version = version;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setIdentifier(String identifier) {
            result.identifier = identifier;
            // Keeps the etag in step with the identifier; this is the only place the etag is
            // assigned.
            result.etag = getETagForIdentifier(identifier);
            return this;
        }

        public RuntimeActiveDeploymentBuilder setNamespace(String namespace) {
            result.namespace = namespace;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setReleaseVersionCompat(String releaseVersionCompat) {
            result.releaseVersionCompat = releaseVersionCompat;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setServices(EnumSet<DeploymentService> channels) {
            result.services = channels;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setCollections(List<String> collections) {
            result.collections = collections;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setLiveProject(boolean liveProject) {
            result.isLiveProject = liveProject;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setRequiresAuthentication(boolean requiresAuthentication) {
            result.requiresAuthentication = requiresAuthentication;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setDebugLoggingEndDate(Date endDate) {
            result.debugLoggingEndDate = endDate;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setAuthenticationProvider(String authProviderName) {
            result.authProviderName = authProviderName;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setSha256(String sha256) {
            result.sha256 = sha256;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setFlowSchemeSha256(String schemeSha256) {
            result.schemeSha256 = schemeSha256;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setFlowSchemeRuntime(String schemeRuntime) {
            result.schemeRuntime = schemeRuntime;
            return this;
        }

        public RuntimeActiveDeploymentBuilder setMetricsTag(String metricsTag) {
            result.metricsTag = metricsTag;
            return this;
        }

        /**
         * Returns the same object the setters wrote into, without copying it, so later setter
         * calls on this builder still change it.
         */
        public RuntimeActiveDeployment build() {
            return result;
        }
    }
}
