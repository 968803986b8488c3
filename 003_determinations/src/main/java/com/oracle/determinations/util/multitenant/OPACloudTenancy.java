/*
 * Keeps one tenancy provider for the whole process in a static field: setTenancyProvider replaces
 * it, and getTenancyProvider fails until one has been set.
 */
package com.oracle.determinations.util.multitenant;

/**
 * Holds the tenancy provider of the runtime. The host installs it at start-up, for example a
 * {@link SingleTenancyProvider} over its configuration provider.
 */
public final class OPACloudTenancy {

	/**
	 * Volatile so a provider set by one thread is seen by all others.
	 */
	private static volatile TenancyProvider tenancyProvider;

	private OPACloudTenancy() {
		// static methods only
	}

	public static void setTenancyProvider(TenancyProvider provider) {
		tenancyProvider = provider;
	}

	/**
	 * @throws IllegalStateException if no provider has been installed
	 */
	public static TenancyProvider getTenancyProvider() {
		// Read once so the null check and the return use the same value.
		TenancyProvider provider = tenancyProvider;
		if (provider == null) {
			throw new IllegalStateException("No tenancy provider has been set");
		}
		return provider;
	}
}
