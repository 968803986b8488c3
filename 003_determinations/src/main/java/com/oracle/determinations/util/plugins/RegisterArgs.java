package com.oracle.determinations.util.plugins;

/**
 * Marker for the arguments a plugin is given when an instance is made for a host object, such as
 * a session. Each kind of plugin has its own arguments class.
 */
public interface RegisterArgs {
}
