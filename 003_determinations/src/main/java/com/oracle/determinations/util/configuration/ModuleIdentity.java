package com.oracle.determinations.util.configuration;

import java.util.Objects;

/**
 * Names one version of a deployed module.
 */
public final class ModuleIdentity {
    private final String name;
    private final int version;

    public ModuleIdentity(String name, int version) {
        this.name = Objects.requireNonNull(name);
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModuleIdentity && this.name.equals(((ModuleIdentity) obj).name)
                && this.version == ((ModuleIdentity) obj).version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.version);
    }

    @Override
    public String toString() {
        return this.name + " v" + this.version;
    }
}
