/*
 * Serves a single-tenant setup: every request maps to Tenant.SINGLE_TENANT and every tenant name
 * maps to the one configuration provider supplied at construction, which requireNonNull rejects if
 * null.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class SingleTenancyProvider implements TenancyProvider {
	
	private RuntimeConfigurationProvider configProvider;
	
	public SingleTenancyProvider(RuntimeConfigurationProvider configProvider) {
		this.configProvider = Objects.requireNonNull(configProvider);
	}

	/**
	 * Nothing needs discovering with a single tenant, so the request is ignored.
	 */
	@Override
	public void autoDiscoverHub(HttpServletRequest request) {
	}

	@Override
	public Tenant getTenantForRequest(HttpServletRequest request) {
		return Tenant.SINGLE_TENANT;
	}

	@Override
	public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant) {
		// The tenant name is ignored; every name gets the same provider.
		return this.configProvider;
	}

	@Override
	public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request) {
		return getRuntimeConfigurationForTenant(getTenantForRequest(request).getName());
	}

}
