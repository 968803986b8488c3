package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class APIVersion {
	// Enumeration of the Connect versions, in ascending order
	public static final String CONNECT_VERSION_1_2 = "v1_2";
	public static final String CONNECT_VERSION_1_4 = "v1_4";
	/**
	 * Position in this array is the ranking used by isConnectVersionOrHigher, so newer versions go
	 * at the end.
	 */
	public static final String[] ALL_CONNECT_VERSIONS = { CONNECT_VERSION_1_2, CONNECT_VERSION_1_4 };

	// Enumeration of the supported APIs, also has associated Connect API version
	public static final APIVersion VERSION_1_2 = new APIVersion("v1_2", CONNECT_VERSION_1_2);
	public static final APIVersion VERSION_1_4 = new APIVersion("v1_4", CONNECT_VERSION_1_4);
	/**
	 * Two API versions can share one Connect version; getAPIVersions("v1_4") returns both
	 * VERSION_1_4 and VERSION_12_2_27.
	 */
	public static final APIVersion VERSION_12_2_27 = new APIVersion("12.2.27", CONNECT_VERSION_1_4);

	// Array of all supported APIs
	// NOTE: Keep sorted by Connect API
	public static APIVersion[] ALL_SUPPORTED_VERSIONS = { VERSION_1_2, VERSION_1_4, VERSION_12_2_27 };

	private final String apiVersion;
	private final String connectVersion;

	private APIVersion(String apiVersion, String connectVersion) {
		this.apiVersion = apiVersion;
		this.connectVersion = connectVersion;
	}

	public String getAPIVersion() {
		return apiVersion;
	}

	public String getConnectVersion() {
		return connectVersion;
	}

	/**
	 * Compares positions in ALL_CONNECT_VERSIONS, not strings. Equal versions give true, and v1_4
	 * against v1_2 gives true. An unknown version on either side throws, naming this side's
	 * version first.
	 */
	public boolean isConnectVersionOrHigher(String connectVersion) {
		List<String> connectVersions = Arrays.asList(ALL_CONNECT_VERSIONS);
		int thisIndex = connectVersions.indexOf(getConnectVersion());
		int otherIndex = connectVersions.indexOf(connectVersion);
		if (thisIndex < 0 || otherIndex < 0)
			throw new IllegalArgumentException(
					String.format("Connect version '%s' is invalid", thisIndex < 0 ? getConnectVersion() : connectVersion));
		return thisIndex >= otherIndex;
	}

	public boolean isEnabled(RuntimeConfigurationProperties config) {
		// Identity comparison holds because the constructor is private and only the constants
		// exist.
		if (this == VERSION_1_2) {
			return true;
		}
		else if (this == VERSION_1_4 || this == VERSION_12_2_27) {
			return true;
		}

		// Default should never be reached.
		throw new IllegalArgumentException(String.format("API version '%s' is not supported", getAPIVersion()));
	}

	/**
	 * Resolves the API version to use for the configured minimum Connect version: the rulebase mapping's API
	 * version if it meets the minimum, otherwise the first enabled API version that does.
	 * @param rb Rulebase whose mapping file is checked first, may be null
	 * @param config Runtime configuration properties
	 * @return APIVersion meeting the configured minimum Connect version.
	 */
	public static APIVersion getAPIVersionWithMinimumConnectVersion(InterviewRulebase rb,
			RuntimeConfigurationProperties config) {
		List<APIVersion> enabledApiVersions = new ArrayList<>();
		for (APIVersion v : ALL_SUPPORTED_VERSIONS) {
			if (v.isEnabled(config))
				enabledApiVersions.add(v);
		}

		// The enabled list keeps the order of ALL_SUPPORTED_VERSIONS.
		return getAPIVersionWithMinimumConnectVersion(rb, config.getOSvCConnectAPIVersion(), enabledApiVersions);
	}

	public static APIVersion getAPIVersionWithMinimumConnectVersion(InterviewRulebase rb, String minConnectVersion,
			List<APIVersion> apiVersions) {
		if (rb != null) {
			// When it meets the minimum, the mapping file's version takes precedence over the
			// list.
			APIVersion apiVersion = MappingReader.getAPIVersion(rb.getMappingFile());
			if (apiVersion.isConnectVersionOrHigher(minConnectVersion)) {
				return apiVersion;
			}
		}
		for (APIVersion v : apiVersions) {
			if (v.isConnectVersionOrHigher(minConnectVersion))
				return v;
		}

		// Reached when the list is empty or no entry meets the minimum.
		throw new IllegalArgumentException(
				String.format("There are no enabled API versions with minimum connect version of '%s'", minConnectVersion));
	}

	/**
	 * Exact, case-sensitive match on the API version text, e.g. "12.2.27".
	 */
	public static APIVersion fromString(String text) {
		for (APIVersion v : APIVersion.ALL_SUPPORTED_VERSIONS) {
			if (v.getAPIVersion().equals(text))
				return v;
		}
		throw new IllegalArgumentException(String.format("API version '%s' not supported", text));
	}

	public static List<APIVersion> getAPIVersions(String connectVersion) {
		List<String> connectVersions = Arrays.asList(ALL_CONNECT_VERSIONS);
		int index = connectVersions.indexOf(connectVersion);
		// An unknown Connect version throws instead of yielding an empty list.
		if (index < 0)
			throw new IllegalArgumentException(String.format("Connect version '%s' is invalid", connectVersion));

		List<APIVersion> result = new ArrayList<>();
		for (APIVersion v : ALL_SUPPORTED_VERSIONS) {
			if (v.connectVersion.equals(connectVersion))
				result.add(v);
		}

		return result;
	}

	/**
	 * For example, [VERSION_1_4, VERSION_12_2_27] gives "v1_4,12.2.27", and an empty list gives
	 * "".
	 */
	public static String toText(List<APIVersion> apiVersions) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < apiVersions.size(); i++) {
			if (i > 0)
				builder.append(",");
			builder.append(apiVersions.get(i).getAPIVersion());
		}

		return builder.toString();
	}

}
