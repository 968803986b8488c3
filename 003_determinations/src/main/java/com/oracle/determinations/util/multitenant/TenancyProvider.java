/*
 * Declares how the runtime finds a tenant and its runtime configuration, from a tenant name or
 * straight from a servlet request, and lets the provider learn the hub's location from a request.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps requests to tenants and tenants to their runtime configuration.
 */
public interface TenancyProvider {

	/**
	 * Lets the provider learn the configuration hub's location from an incoming request.
	 */
	void autoDiscoverHub(HttpServletRequest request);

	Tenant getTenantForRequest(HttpServletRequest request);

	RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant);

	RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request);
}
