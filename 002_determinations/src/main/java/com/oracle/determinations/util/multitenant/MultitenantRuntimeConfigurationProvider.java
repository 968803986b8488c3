/*
 * Implements the runtime configuration interface by forwarding every call to the configuration
 * provider of the tenant current when the call is made. getCurrentProvider asks the
 * OPACloudTenancy tenancy provider for the configuration of TenantSingletons.currentTenant() by
 * name. No provider is kept here, so one instance of this class serves every tenant, and
 * consecutive calls can reach different providers if the current tenant changes between them.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeAuthenticationProviders;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeProject;

import java.util.List;

public class MultitenantRuntimeConfigurationProvider implements RuntimeConfigurationProvider {

    /**
     * Looked up on every call rather than stored, so the result always reflects the tenant current
     * at that moment.
     */
    private RuntimeConfigurationProvider getCurrentProvider() {
    	RuntimeConfigurationProvider provider = OPACloudTenancy.getTenancyProvider()
				.getRuntimeConfigurationForTenant(TenantSingletons.currentTenant().getName());

    	return provider;
    }

	@Override
	public void refresh() {
		// Refreshes only the current tenant's configuration, not that of every tenant.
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
    public RuntimeAuthenticationProviders getAuthenticationProviders() {
        return getCurrentProvider().getAuthenticationProviders();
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
        // The listener is added to the current tenant's provider only, so removeListener must run
        // under the same tenant to reach it.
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
