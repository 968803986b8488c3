/*
 * Declares one lookup that returns the RuntimeConfigurationProvider for a given Tenant.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.multitenant.Tenant;

public interface TenantRuntimeConfigurationProvider {

	RuntimeConfigurationProvider getRuntimeConfigurationForTenant(Tenant tenant);

}
