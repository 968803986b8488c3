/*
 * Caches one instance per class for each tenant in a static two-level map, keyed first by tenant,
 * then by class. The tenant comes from a thread-local that setCurrentTenant sets and clears;
 * getTenantSingleton looks up the pair and builds a missing instance reflectively before storing
 * it.
 */
package com.oracle.determinations.util.multitenant;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of a class per tenant. The current tenant is bound to the thread; a thread
 * with none bound works for {@link Tenant#SINGLE_TENANT}.
 */
public final class TenantSingletons {

	private static final ThreadLocal<Tenant> CURRENT_TENANT = new ThreadLocal<>();

	/**
	 * Only touched inside the synchronized getTenantSingleton, which guards it; the shown code
	 * never removes entries.
	 */
	private static final Map<Tenant, Map<Class<?>, Object>> SINGLETONS = new HashMap<>();

	private TenantSingletons() {
		// static methods only
	}

	public static Tenant currentTenant() {
		Tenant tenant = CURRENT_TENANT.get();
		return tenant != null ? tenant : Tenant.SINGLE_TENANT;
	}

	/**
	 * Binds the tenant to the current thread, for example for the duration of a request; null
	 * unbinds it.
	 */
	public static void setCurrentTenant(Tenant tenant) {
		if (tenant == null) {
			// Either way currentTenant then answers SINGLE_TENANT.
			CURRENT_TENANT.remove();
		} else {
			CURRENT_TENANT.set(tenant);
		}
	}

	/**
	 * Returns the current tenant's instance of the class, creating it on first use through a
	 * public constructor taking the {@link Tenant}, or else a public no-argument constructor.
	 */
	public static synchronized <T> T getTenantSingleton(Class<T> cls) {
		Tenant tenant = currentTenant();
		Map<Class<?>, Object> instances = SINGLETONS.get(tenant);
		if (instances == null) {
			instances = new HashMap<>();
			SINGLETONS.put(tenant, instances);
		}
		Object instance = instances.get(cls);
		if (instance == null) {
			// If create throws, nothing is stored, so the next call tries again.
			instance = create(cls, tenant);
			instances.put(cls, instance);
		}
		return cls.cast(instance);
	}

	private static <T> T create(Class<T> cls, Tenant tenant) {
		try {
			Constructor<T> ctor;
			try {
				// The tenant-taking constructor wins when both exist; the no-argument one is tried
				// only when it is missing.
				ctor = cls.getConstructor(Tenant.class);
				return ctor.newInstance(tenant);
			} catch (NoSuchMethodException e) {
				ctor = cls.getConstructor();
				return ctor.newInstance();
			}
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own exception as the cause.
			throw new IllegalStateException("Cannot create " + cls.getName() + " for " + tenant, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + cls.getName() + " for " + tenant, e);
		}
	}
}
