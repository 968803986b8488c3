/*
 * Bundles the runtime's configuration sections into one object whose fields cannot be reassigned:
 * properties, deployments, projects, data services, ACS settings, virus scanner, file store, auth
 * providers, etags and a users timestamp. Only the nested builder can create it. withExisting
 * seeds the builder from a prior configuration, so a refresh can replace just the sections that
 * changed. The trust store, private key stores and log level are not kept on the object; build()
 * pushes them into tenant-wide caches and the log4j root level before constructing, so build has
 * effects beyond the returned value.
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

public class RuntimeConfiguration {
    public final RuntimeConfigurationProperties configurationProperties;
    public final RuntimeDeployments deployments;
    public final RuntimeDataServices dataservices;
    public final List<RuntimeProject> projects;
    public final RuntimeACSConfiguration acsconfig;
    /**
     * Etag values keyed by string, merged in by withExisting and added to by withEtag.
     */
    public final Map<String, String> etags;
    public final long lastUpdatedUsers;
    public final VirusScanner virusScanner;
    public final FileStore fileStore;
    public final RuntimeAuthenticationProviders authProviders;

    /**
     * Private, so the builder is the only way to create a configuration.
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
            long lastUpdatedUsers,
            RuntimeAuthenticationProviders authProviders
    ){
        this.configurationProperties = configurationProperties;
        this.deployments = deployments;
        this.projects = projects;
        this.dataservices = dataservices;
        this.acsconfig = acsconfig;
        this.virusScanner = virusScanner;
        this.etags = etags;
        this.lastUpdatedUsers = lastUpdatedUsers;
        this.fileStore = fileStore;
        this.authProviders = authProviders;
    }

    public static class RuntimeConfigurationBuilder {
        private RuntimeConfigurationProperties configurationProperties;
        private RuntimeDeployments deployments;
        private List<RuntimeProject> projects;
        private RuntimeDataServices dataservices;
        private RuntimeACSConfiguration acsconfig;
        private VirusScanner virusScanner;
        private FileStore fileStore;
        private RuntimeAuthenticationProviders authProviders;
        /**
         * Each builder starts with its own empty map, so putAll in withExisting and later withEtag
         * calls never write into the previous configuration's map.
         */
        private Map<String, String> etags = new HashMap<>(0);
        /**
         * Zero until it is copied from an existing configuration or set by withLastUpdatedUsers.
         */
        private long lastUpdatedUsers = 0;
        /**
         * These three are held only until build applies them. withExisting does not copy them and
         * the built configuration does not carry them, so a rebuild from an existing configuration
         * leaves the tenant caches and log level as they were unless these are set again.
         */
        private KeyStore trustStore = null;
        private Map<String, KeyStore.Builder> pvtKeyStores = null;
        private Level logLevel = null;

        /**
         * Copies every section reference from the given configuration and overwrites any section
         * already set on this builder, so it must come before the with calls meant to take effect.
         * A null configuration throws NullPointerException.
         */
        public RuntimeConfigurationBuilder withExisting(RuntimeConfiguration configuration) {
            Objects.requireNonNull(configuration);
            this.configurationProperties = configuration.configurationProperties;
            this.deployments = configuration.deployments;
            this.projects = configuration.projects;
            this.dataservices = configuration.dataservices;
            this.acsconfig = configuration.acsconfig;
            // Merges rather than replaces: etags added earlier with withEtag remain unless the
            // existing configuration has the same key.
            this.etags.putAll(configuration.etags);
            this.lastUpdatedUsers = configuration.lastUpdatedUsers;
            this.virusScanner = configuration.virusScanner;
            this.fileStore = configuration.fileStore;
            this.authProviders = configuration.authProviders;

            return this;
        }

        public RuntimeConfigurationBuilder withConfigurationProperties(RuntimeConfigurationProperties configurationProperties) {
            this.configurationProperties = configurationProperties;
            return this;
        }

        public RuntimeConfigurationBuilder withDeployments(RuntimeDeployments deployments) {
            this.deployments = deployments;
            return this;
        }

        public RuntimeConfigurationBuilder withProjects(List<RuntimeProject> projects) {
            this.projects = projects;
            return this;
        }

        public RuntimeConfigurationBuilder withDataservices(RuntimeDataServices dataservices) {
            this.dataservices = dataservices;
            return this;
        }

        public RuntimeConfigurationBuilder withAcsConfig(RuntimeACSConfiguration acsconfig) {
            this.acsconfig = acsconfig;
            return this;
        }

        public RuntimeConfigurationBuilder withFileStore(FileStore fileStore) {
            this.fileStore = fileStore;
            return this;
        }
        public RuntimeConfigurationBuilder withVirusScanner(VirusScanner virusScanner) {
            this.virusScanner = virusScanner;
            return this;
        }

        public RuntimeConfigurationBuilder withEtag(String key, String string) {
            etags.put(key, string);
            return this;
        }

        public RuntimeConfigurationBuilder withTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public RuntimeConfigurationBuilder withPvtKeyStores(Map<String, KeyStore.Builder> pvtKeyStores) {
            this.pvtKeyStores = pvtKeyStores;
            return this;
        }

        public RuntimeConfigurationBuilder withLastUpdatedUsers(long lastUpdatedUsers) {
            this.lastUpdatedUsers = lastUpdatedUsers;
            return this;
        }

        public RuntimeConfigurationBuilder withAuthenticationProviders(RuntimeAuthenticationProviders authProviders) {
            this.authProviders = authProviders;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained and must be called as a
         * separate statement.
         */
        public void withLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }

        /**
         * Applies the side effects first and then creates the configuration, so calling it twice
         * applies them twice. The builder's etags map is passed in as is, so later withEtag calls
         * on this builder also show up in the configuration already built.
         */
        public RuntimeConfiguration build() {
            if (trustStore != null) {
                // Sets the trust store on the current tenant's TrustStoreCache singleton.
                TenantSingletons.getTenantSingleton(TrustStoreCache.class).setTrustStore(trustStore);
            }
            if (pvtKeyStores != null) {
                TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class).setEntries(pvtKeyStores);
            }
            if (logLevel != null) {
                // Changes the log4j root logger level for the current logging context, not just
                // for this configuration.
                Configurator.setRootLevel(logLevel);
            }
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
                    authProviders
            );
        }
    }
}
