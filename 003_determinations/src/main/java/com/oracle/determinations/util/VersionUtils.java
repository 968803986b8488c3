package com.oracle.determinations.util;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Objects;

/**
 * This class contains some simple utility methods for version comparisons and supporting utils.
 */
public final class VersionUtils
{
	// *** PUBLIC CONSTANTS ***
	
	/**
	 * The maximum size a version string can be.
	 */
	public static final int MAX_VERSION_STR_LEN = 8*3-1;

	//*** PRIVATE CONSTANTS ***
	
	/**
	 * Parser states: expecting a digit (start or after a dot), or inside a numeric component.
	 */
	private static final int DOT_STATE = 1;
	/**
	 * The two state values only need to differ.
	 */
	private static final int DIGIT_STATE =2;

	// Always private constructor to prevent instantiation
	private VersionUtils()
	{

	}
	
	/**
	 * Compares two version strings for equality, component by component.
	 * @param actualVersion the left hand side
	 * @param requiredVersion the right hand side
	 * @return true if both versions compare as equal
	 */
	public static boolean isVersion(final String actualVersion, final String requiredVersion) {
		return compare(actualVersion,requiredVersion) == 0;
	}
	
	/**
	 * Compares two version strings. If the actualVersion is the same or higher,
	 * then this method will return 'true'.  If the actualVersion is lower, it will
	 * return 'false'.
	 * @param actualVersion
	 * @param requiredVersion
	 * @return <code>actualVersion >= requiredVersion</code>
	 */
	public static boolean isVersionOrHigher(final String actualVersion, final String requiredVersion) {
		return compare(actualVersion,requiredVersion) >= 0;
	}
	
	/**
	 * Compares two version strings. If the actualVersion is the same or lower,
	 * then this method will return 'true'.  If the actualVersion is higher, it will
	 * return 'false'.
	 * @param actualVersion
	 * @param requiredVersion
	 * @return <code>actualVersion <= requiredVersion</code>
	 */
	public static boolean isVersionOrLower(final String actualVersion, final String requiredVersion) {
		return compare(actualVersion,requiredVersion) <= 0;
	}
	
	/**
	 * Compares two version strings. If the actualVersion is lower than the minimumVersion,
	 * then this method will return 'true'.  If the actualVersion is equal or higher, it will
	 * return 'false'.
	 * @param actualVersion
	 * @param minimumVersion
	 * @return <code>actualVersion < minimumVersion</code>
	 */
	public static boolean isLowerVersion(final String actualVersion, final String minimumVersion) {
		return compare(actualVersion,minimumVersion) < 0;
	}
	
	/**
	 * Compares two version strings. If the actualVersion is higher than the minimumVersion,
	 * then this method will return 'true'.  If the actualVersion is equal or lower, it will
	 * return 'false'.
	 * @param actualVersion
	 * @param minimumVersion
	 * @return <code>actualVersion > minimumVersion</code>
	 */
	public static boolean isHigherVersion(final String actualVersion, final String minimumVersion) {
		return compare(actualVersion,minimumVersion) > 0;
	}
	
	
    /**
     * Compares two dotted numeric version strings over the components of <code>requiredVersion</code>;
     * missing components of <code>actualVersion</code> count as 0.
     * @param actualVersion
     * @param requiredVersion
     * @return -1, 0 or 1 if <code>actualVersion</code> is lower, equal or higher
     */
    public static int compare(final String actualVersion, final String requiredVersion)
    {
		String[] expected_version_components = StringUtils.split(requiredVersion,".");
		String[] actual_version_components = StringUtils.split(actualVersion,".",expected_version_components.length+1);
		
		for (int i=0; i<expected_version_components.length; i++) {
			// Integer.parseInt throws NumberFormatException on a non-numeric or out-of-int-range
			// component, so inputs should pass isValidVersionNum first.
			int actual = (i >= actual_version_components.length) ? 0 : Integer.parseInt(actual_version_components[i]);

			int version_comp = Integer.parseInt(expected_version_components[i]);
			if (actual < version_comp) {
				return -1;
			} else if (actual > version_comp) {
				return +1;
			}	
		}

		return 0;
    }
    
	/**
	 * Method to get the version up to patch level (at most the first three components)
	 * @param releaseVersion the version string, e.g. Version.RELEASE_VERSION
	 * @return the first three dot separated components of releaseVersion
	 */
	public static String getVersionToPatchLevel(final String releaseVersion)
	{
		Objects.requireNonNull(releaseVersion);
		StringBuffer b = new StringBuffer();
		String[] version_components = releaseVersion.split("\\.",4);
		int length = (version_components.length < 3) ? version_components.length : 3;
		for (int i=0; i<length; i++) {
			b.append(".").append(version_components[i]);
		}
		// substring(1) drops the '.' written before the first component.
		return b.substring(1);
	}
	
	/**
	 * This is a fast state-based check to ensure that a version
	 * string is of a valid format (numeric components separated by single dots).
	 *
	 * @param versionStr to check
	 * @return true if versionStr can be parsed, false if not
	 */
	public static boolean isValidVersionNum(final String versionStr)
	{
		// versionStr must be non-null. Strings longer than MAX_VERSION_STR_LEN (23) are rejected
		// before scanning.
		final int len = versionStr.length();
		if (len > MAX_VERSION_STR_LEN) {
			return false;
		}

		// Starting in DOT_STATE makes an empty string, a leading '.', "1..2" and a trailing '.'
		// all fail, since only DIGIT_STATE is accepted at the end.
		int state = DOT_STATE;
		// Loop through all chars until we reach a point of failure, or end of the string
		int i = 0;
		for (; i < len; i++)
		{
			char c = versionStr.charAt(i);
			// A continue moves to the next character. Any break from this switch falls through to
			// the return false below and ends the scan.
			switch(state) {
			case(DOT_STATE):
				// if its a digit, move to the next state
				if (c >= '0' && c <= '9') {
					state = DIGIT_STATE;
					continue;
				}
				// if its not a digit, invalid char so break and test
				break;
			case(DIGIT_STATE):
				// if its a digit, keep going
				if (c >= '0' && c <= '9') {
					continue;
				}
				// if its a period, back to the dot state
				if (c == '.') {
					state = DOT_STATE;
					continue;
				}
				// otherwise its not a . nor a #, so break and test
				break;
			// Unreachable while state only ever holds DOT_STATE or DIGIT_STATE.
			default:
				// just a sanity check to ensure the states are complete
				break;
			} // switch(state):
			// failure condition is not i==len
			return false;	
		}
		// i equals len whenever the loop finishes, so the result rests on ending inside a digit
		// run.
		return (i == len) && (state == DIGIT_STATE) ;
	}
}
