package com.oracle.determinations.util;

/**
 * This class is used to represent a Version object. A Version object represents
 * a release and build of the source code.
 */
public final class Version
{
	// ****** Public static constants ******
	/**
	 * Specific component version (used as a minimum version for compatibility).
	 * <br>For example: 51.0.0.20220226070834-(changeset)
	 */
	public static final String COMPONENT_VERSION       = "51.0.0.20220819063951-78e172b";
	
	/**
	 * Component version for compatibility. <br>
	 * For example: 51.0.0
	 */
	public static final String COMPONENT_VERSION_COMPAT = "51.0.0";

	/**
	 * String form of version (used as a minimum version for compatibility). For example, "12.1.0.27198".
	 */
	public static final String RELEASE_VERSION = "12.2.27.347";

	/**
	 * For compatibility things when product versions are used (e.g. maxVersion="12.1")
	 */
	public static final String RELEASE_VERSION_COMPAT = "12.2.27";

	/**
	 * For compatibility things when product versions are used (e.g. minVersion="12.0.3")
	 */
	public static final String RELEASE_VERSION_PREVIOUS_COMPAT = "12.2.26";

	/**
	 * Release date for this version of Determinations server.
	 */
	public static final String RELEASE_DATE = "Friday, 19 August 2022 16:39";
	
	/**
	 * Release name from the release calendar.
	 */
    public static final String RELEASE_NAME = "22B";
    
    /**
     * A plain literal that is not derived from RELEASE_NAME, so both are updated by hand.
     */
    public static final String RELEASE_HELP_NAME = "cloud22b";
	
	/**
	 * This variable is used to enable IA debugging info in release builds. Set to false for official releases.
	 */
	public static final boolean DEV_MODE = false;

	/**
	 * Version elements
	 */
	public static final int			RELEASE_VERSION_MAJOR		= 12;
	public static final int			RELEASE_VERSION_MINOR		= 2;
	public static final int			RELEASE_VERSION_PATCH	= 27;
	public static final int			RELEASE_VERSION_BUILD	= 347;
	
	private Version()
	{
		/*
		 * Private constructor to prevent direct instantiation
		 */
	}
}
