/*
 * Forwards every configuration call to the provider of whichever tenant is current when the call
 * is made. Each method first resolves that provider, using the name from
 * TenantSingletons.currentTenant() and the tenancy provider from OPACloudTenancy, and then passes
 * its arguments through and returns the result unchanged. The class keeps no state of its own, so
 * two calls made under different current tenants reach different providers.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeAuthorizationProviders;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeJWKSets;
import com.oracle.determinations.util.configuration.RuntimeProject;

import java.util.List;

/**
 * A runtime configuration provider for multitenancy.
 *
 * Each call is delegated to the runtime configuration provider of the current tenant,
 * as supplied by the tenancy provider.
 */
public class MultitenantRuntimeConfigurationProvider implements RuntimeConfigurationProvider {

	/**
	 * Resolve and return the current configuration provider.
	 *
	 * <p>The provider is resolved for the current tenant.</p>
	 */
	private RuntimeConfigurationProvider getCurrentProvider() {
		// The lookup runs on every call and nothing is cached, so a change of current tenant
		// between calls takes effect on the next call.
		RuntimeConfigurationProvider provider = OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(TenantSingletons.currentTenant().getName());
		return provider;
	}

	@Override
	public void refresh() {
		// Only the current tenant's provider is refreshed; other tenants' providers are not
		// touched.
		getCurrentProvider().refresh();
	}

	@Override
	public RuntimeConfigurationProperties getRuntimeConfiguration() {
		return getCurrentProvider().getRuntimeConfiguration();
	}

	@Override
	public RuntimeDeployments getDeployments() {
		return getCurrentProvider().getDeployments();
	}

	@Override
	public RuntimeAuthorizationProviders getAuthorizationProviders() {
		return getCurrentProvider().getAuthorizationProviders();
	}

	@Override
	public RuntimeJWKSets getJWKSets() {
		return getCurrentProvider().getJWKSets();
	}

	@Override
	public RuntimeDataServices getDataServices() {
		return getCurrentProvider().getDataServices();
	}

	@Override
	public List<RuntimeProject> getProjects() {
		return getCurrentProvider().getProjects();
	}

	@Override
	public RuntimeACSConfiguration getACSConfiguration() {
		return getCurrentProvider().getACSConfiguration();
	}

	@Override
	public void addListener(String configKey, Runnable listener) {
		// The listener is registered with the current tenant's provider only, so removeListener
		// must be called while the same tenant is current to reach the provider that holds it.
		getCurrentProvider().addListener(configKey, listener);
	}

	@Override
	public void removeListener(String configKey, Runnable listener) {
		getCurrentProvider().removeListener(configKey, listener);
	}

	@Override
	public VirusScanner getVirusScanner() {
		return getCurrentProvider().getVirusScanner();
	}

	@Override
	public FileStore getFileStore() {
		return getCurrentProvider().getFileStore();
	}

	@Override
	public RuntimeBackplaneClient getBackplaneClient() {
		return getCurrentProvider().getBackplaneClient();
	}

}
