/*
 * Holds compile-time constants that identify this build: component and release versions with their
 * compatibility prefixes, the previous compatible release, release name and date, help package
 * name, and a development-mode flag.
 */
package com.oracle.determinations.util;

public final class Version
{
	public static final String COMPONENT_VERSION = "49.0.0.20220223130306-3940d17";
	public static final String COMPONENT_VERSION_COMPAT = "49.0.0";
	public static final String RELEASE_VERSION = "12.2.25.295";
	public static final String RELEASE_VERSION_COMPAT = "12.2.25";
	public static final String RELEASE_VERSION_PREVIOUS_COMPAT = "12.2.24";
	public static final String RELEASE_DATE = "Thursday, 24 February 2022 00:03";
	public static final String RELEASE_NAME = "21D";
	/** name of the help package */
	public static final String RELEASE_HELP_NAME = "cloud21d";
	public static final boolean DEV_MODE = false;
	/**
	 * These numeric parts repeat the dotted components of RELEASE_VERSION, so both must be changed
	 * together.
	 */
	public static final int RELEASE_VERSION_MAJOR = 12;
	public static final int RELEASE_VERSION_MINOR = 2;
	public static final int RELEASE_VERSION_PATCH = 25;
	public static final int RELEASE_VERSION_BUILD = 295;
	
	private Version() {}; // constants only, not instantiable
}
