/*
 * Tenancy provider for a single tenant: every request maps to Tenant.SINGLE_TENANT, and every
 * tenant name, whatever its value, maps to the one configuration provider given to the
 * constructor.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class SingleTenancyProvider implements TenancyProvider {

	private RuntimeConfigurationProvider configProvider;

	public SingleTenancyProvider(RuntimeConfigurationProvider configProvider) {
		// A null provider is rejected here, so later lookups never return null.
		this.configProvider = Objects.requireNonNull(configProvider);
	}

	@Override
	public void autoDiscoverHub(HttpServletRequest request) {
		// no-op
	}

	@Override
	public Tenant getTenantForRequest(HttpServletRequest request) {
		return Tenant.SINGLE_TENANT;
	}

	@Override
	public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant) {
		return configProvider;
	}

	@Override
	public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request) {
		// Goes through the tenant lookup so that this overload returns the same provider as the
		// one taking a name.
		return getRuntimeConfigurationForTenant(getTenantForRequest(request).getName());
	}

}
