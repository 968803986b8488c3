package com.oracle.determinations.util.configuration;

/**
 * Names one version of a deployed module.
 */
public final class ModuleIdentity {
}
