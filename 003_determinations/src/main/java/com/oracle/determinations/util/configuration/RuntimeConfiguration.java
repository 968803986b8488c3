/*
 * Holds one snapshot of the runtime's configuration in final public fields: properties,
 * deployments, projects, data services, ACS configuration, virus scanner, file store, etags, a
 * users' last-update value, authorization providers and JWK sets. The constructor is private, so
 * the nested builder is the only way to create one. The builder can start from an existing
 * snapshot and replace single parts. Its build method also pushes any trust store, private key
 * stores and log level it was given into tenant singleton caches and the root logger, none of
 * which are kept in the snapshot.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Represents a snapshot of information about deployments, projects and datasources needed by the runtime.
 */
public class RuntimeConfiguration {
        
    public final RuntimeConfigurationProperties configurationProperties;
    
    public final RuntimeDeployments deployments;
    
    public final RuntimeDataServices dataservices;
    
    public final List<RuntimeProject> projects;
    
    public final RuntimeACSConfiguration acsconfig;
    
    public final Map<String, String> etags;
    
    /**
     * Defaults to 0 in the builder when neither a value nor an existing snapshot supplies one.
     */
    public final long lastUpdatedUsers;
    
    public final VirusScanner virusScanner;
    
    public final FileStore fileStore;
    
    public final RuntimeAuthorizationProviders authProviders;
    
    public final RuntimeJWKSets jwkSets;

    /**
     * The parameter order differs from the field order (projects before dataservices, etags before
     * lastUpdated), so build must pass its arguments in exactly this order.
     */
    private RuntimeConfiguration(
        RuntimeConfigurationProperties configurationProperties,
        RuntimeDeployments deployments,
        List<RuntimeProject> projects,
        RuntimeDataServices dataservices,
        RuntimeACSConfiguration acsconfig,
        VirusScanner virusScanner,
        FileStore fileStore,
        Map<String, String> etags,
        long lastUpdated,
        RuntimeAuthorizationProviders authProviders,
        RuntimeJWKSets jwkSets
    ) {
        this.configurationProperties = configurationProperties;
        this.deployments = deployments;
        this.projects = projects;
        this.dataservices = dataservices;
        this.acsconfig = acsconfig;
        this.virusScanner = virusScanner;
        this.etags = etags;
        this.lastUpdatedUsers = lastUpdated;
        this.fileStore = fileStore;
        this.authProviders = authProviders;
        this.jwkSets = jwkSets;
    }
    
    public static class RuntimeConfigurationBuilder {
        private RuntimeConfigurationProperties configurationProperties;
        private RuntimeDeployments deployments;
        private List<RuntimeProject> projects;
        private RuntimeDataServices dataservices;
        private RuntimeACSConfiguration acsconfig;
        private VirusScanner virusScanner;
        private FileStore fileStore;
        private RuntimeAuthorizationProviders authProviders;
        private RuntimeJWKSets jwkSets;
        private Map<String, String> etags = new HashMap<>(0);
        private long lastUpdatedUsers = 0;
        
        /**
         * These three are applied as side effects in build rather than stored in the snapshot, so
         * withExisting cannot carry them over. Each stays null, and is skipped, unless its setter
         * is called.
         */
        private KeyStore trustStore = null;
        private Map<String, KeyStore.Builder> pvtKeyStores = null;
        private Level logLevel = null;
        
        /**
         * Copies every snapshot field into the builder, overwriting values set before this call,
         * while etags are merged and the snapshot wins on equal keys. For example,
         * withEtag("a","1") followed by a snapshot mapping a to 2 leaves a mapped to 2. Call it
         * first and then use the other with methods to replace single parts; a null configuration
         * throws NullPointerException.
         */
        public RuntimeConfigurationBuilder withExisting(RuntimeConfiguration configuration) {
            Objects.requireNonNull(configuration);
            this.configurationProperties = configuration.configurationProperties;
            this.deployments = configuration.deployments;
            this.projects = configuration.projects;
            this.dataservices = configuration.dataservices;
            this.acsconfig = configuration.acsconfig;
            this.etags.putAll(configuration.etags);
            this.lastUpdatedUsers = configuration.lastUpdatedUsers;
            this.virusScanner = configuration.virusScanner;
            this.fileStore = configuration.fileStore;
            this.authProviders = configuration.authProviders;
            this.jwkSets = configuration.jwkSets;
            return this;
        };
        
        public RuntimeConfigurationBuilder withConfigurationProperties(RuntimeConfigurationProperties configurationProperties) {
            this.configurationProperties = configurationProperties;
            return this;
        };
        
        public RuntimeConfigurationBuilder withDeployments(RuntimeDeployments deployments) {
            this.deployments = deployments;
            return this;
        };
        
        public RuntimeConfigurationBuilder withProjects(List<RuntimeProject> projects) {
            this.projects = projects;
            return this;
        };
        
        public RuntimeConfigurationBuilder withDataservices(RuntimeDataServices dataservices) {
            this.dataservices = dataservices;
            return this;
        };
        
        public RuntimeConfigurationBuilder withAcsConfig(RuntimeACSConfiguration acsconfig) {
            this.acsconfig = acsconfig;
            return this;
        };
        
        public RuntimeConfigurationBuilder withFileStore(FileStore fileStore) {
            this.fileStore = fileStore;
            return this;
        };
        
        public RuntimeConfigurationBuilder withVirusScanner(VirusScanner virusScanner) {
            this.virusScanner = virusScanner;
            return this;
        };
        
        public RuntimeConfigurationBuilder withEtag(String key, String value) {
            this.etags.put(key, value);
            return this;
        };
        
        public RuntimeConfigurationBuilder withTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
        };
        
        public RuntimeConfigurationBuilder withPvtKeyStores(Map<String, KeyStore.Builder> pvtKeyStores) {
            this.pvtKeyStores = pvtKeyStores;
            return this;
        };
        
        public RuntimeConfigurationBuilder withLastUpdatedUsers(long lastUpdatedUsers) {
            this.lastUpdatedUsers = lastUpdatedUsers;
            return this;
        };
        
        public RuntimeConfigurationBuilder withAuthenticationProviders(RuntimeAuthorizationProviders authProviders) {
            this.authProviders = authProviders;
            return this;
        }
        
        public RuntimeConfigurationBuilder withJWKSets(RuntimeJWKSets jwkSets) {
            this.jwkSets = jwkSets;
            return this;
        }
        
        /**
         * Returns void, unlike the other with methods, so it cannot appear inside a chain and must
         * be called as its own statement.
         */
        public void withLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }
        
        /**
         * Each call reapplies any trust store, private key stores and log level to the
         * TrustStoreCache and PrivateKeyStoreCache singletons from TenantSingletons and to the
         * root logger before creating the snapshot. These effects reach beyond the returned object
         * and repeat on every build.
         */
        public RuntimeConfiguration build() {
            if(this.trustStore != null) {
                TenantSingletons.getTenantSingleton(TrustStoreCache.class).setTrustStore(this.trustStore);
            }
            if(pvtKeyStores != null) {
                TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class).setEntries(pvtKeyStores);
            }
            if(logLevel != null) {
                Configurator.setRootLevel(logLevel);
            }
            // The etags map handed over is the builder's own, not a copy, so withEtag calls made
            // after build also change the etags of the snapshot already built.
            return new RuntimeConfiguration(
                configurationProperties,
                deployments,
                projects,
                dataservices,
                acsconfig,
                virusScanner,
                fileStore,
                etags,
                lastUpdatedUsers,
                authProviders,
                jwkSets
            );
        };
    }
}
