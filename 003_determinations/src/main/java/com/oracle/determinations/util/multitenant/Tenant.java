/*
 * Value object naming a tenant, usable as a map key since equality and hash code both come from
 * the name alone.
 */
package com.oracle.determinations.util.multitenant;

import java.util.Objects;

/**
 * A tenant of the runtime, identified by name. Tenants with the same name are equal.
 */
public final class Tenant {

	/** The only tenant of a single-tenant runtime. */
	public static final Tenant SINGLE_TENANT = new Tenant("default");

	private final String name;

	public Tenant(String name) {
		// A null name is rejected here, so equals and hashCode never meet one.
		this.name = Objects.requireNonNull(name);
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tenant && this.name.equals(((Tenant) obj).name);
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public String toString() {
		return "Tenant {" + this.name + '}';
	}
}
