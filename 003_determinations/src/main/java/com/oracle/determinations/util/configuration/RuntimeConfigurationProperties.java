/*
 * Holds the runtime's operation settings, such as attachment limits, CORS allow lists, pool sizes,
 * API mode, feature flags and service URLs. Each builder owns one instance and writes into its
 * fields directly, and build() hands out that same instance. fromJSONObject passes a builder and
 * the JSON to JSONSerialiser.deserialise, then reads "featureFlags" itself into a map.
 * toJSONObject builds JSON from this instance and replaces both CORS lists with semicolon-joined
 * strings, which the CORS setters split on ";" again. Most boxed-type setters ignore null, so the
 * field keeps its declared default.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.CORSUtility;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the runtime configuration that configures operation properties
 */
public class RuntimeConfigurationProperties {
	
	/**
	 * Values for api_status, which defaults to WEB_SERVICE_API_RESTRICTED. setApiStatus stores any
	 * Integer it gets and does not check it against these two constants.
	 */
	public static final int 
			WEB_SERVICE_API_RESTRICTED = 1, 
			WEB_SERVICE_API_ANONYMOUS = 2;
	
	/**
	 * Defaults are 10 MB for a single attachment, 100 MB in total and 100 characters for a name.
	 * The builder replaces them only when it gets a non-null Integer.
	 */
	private int attachmentMaxMBSingle = 10, attachmentMaxMBTotal = 100, attachmentNameMaxChars = 100;
	private String osvcConnectVersion = "v1_2";
	private boolean osvcAllowDuplicateEmails = false;
	private boolean osvcAsynchronousCheckpoints = false;
	/**
	 * The builder's setters for these take a primitive long, so each call always overwrites the
	 * default.
	 */
	private long osvcIntegerMinimumValue = -2147483645, osvcIntegerMaximumValue = 2147483647;
	/**
	 * setOSvCFilenameInvalidChars assigns without a null check, so this can end up null even
	 * though it starts as an empty string.
	 */
	private String osvcFilenameInvalidChars = "";
	/**
	 * Both allow lists start as empty arrays rather than null, so toJSONObject and the match
	 * methods always have an array. The builder replaces an array only when given a non-blank
	 * string.
	 */
	private String[] interviewCORSWhitelist = new String[0];
	private String[] detSvrCORSWhitelist = new String[0];
	/**
	 * Pool sizes (proxy, interview fetch and flow service) all default to 20 and are replaced only
	 * by non-null builder values.
	 */
	private int proxyConnectionPoolSize = 20;
	private int interviewFetchConnectionPoolSize = 20;
	private boolean isTimeoutWarningEnabled = false;
	private boolean isEmployeesEnabled = false;
	private boolean isSessionsDisabled = false;
	private boolean isUsersDisabled = false;
	private boolean isChatServiceEnabled = true;
	private boolean isHubAuthEnabled = false;
	private boolean deploymentStatsEnabled = false;
	private boolean freeChatAPIEnabled = true;
	private boolean isOldApiAuthEnabled = false;
	private int api_status = WEB_SERVICE_API_RESTRICTED;
	private boolean request_validation = false;
	private boolean response_validation = false;
	private boolean assess_api_enabled = true;
	private int batch_request_max_mb = 10;
	private int batchSharedThreadCount = 0;
	private boolean batchConcurrencyLimitEnabled = false;
	/**
	 * These two limits have no initializer, so they stay 0 unless setConcurrentProcessingMax or
	 * setConcurrentQueuedMax is given a non-null value.
	 */
	private int concurrentProcessingMax, concurrentQueuedMax;
	private boolean enableSessionCluster = true;
	private boolean enableDebugMode = false;
	/**
	 * setClamdLocation ignores null, so once a location is set on a builder it cannot be cleared
	 * back to null through that builder.
	 */
	private String clamdLocation = null;
	private int detServerDecisionNodeLimit = 0;
	/**
	 * Starts as an immutable empty map, so isInteractionStatisticsEnabled returns false when no
	 * flags were supplied. setFeatureFlags stores whatever map reference it is given.
	 */
	private Map<String, Boolean> featureFlags = Collections.emptyMap();
	private String helpURL = null;
	private String signingJWK = null;
	private String siteId = null;
	private boolean anonymousEngagementCloudV1FeatureEnabled = false;
	private boolean engagementCloudV2FeatureEnabled = false;
	private String engagementCloudV2Url = null;
	private boolean devPudsSupportEnabled = false;
	private boolean rejectEmptyOpauniqueuserEnabled = false;
	private String decisionDelegateServiceCompatUrl = null;
	private String decisionDelegateServiceCompatPreviousUrl = null;
	private String flowServiceUrl = null;
	private String flowEngineCdnUrl = null;
	private int flowServicePoolSize = 20;
	private String testCaseSubmitEndpointURL = null;
	private String metricServiceUrl = null;

	/**
	 * Each call gives a new builder, and each builder owns its own new instance with every default
	 * in place.
	 */
	public static RuntimeConfigurationPropertiesBuilder builder() {
		return new RuntimeConfigurationPropertiesBuilder();
	}
	

	
	public int getAttachmentMaxMBSingle() {
		return attachmentMaxMBSingle;
	}

	public int getAttachmentMaxMBTotal() {
		return attachmentMaxMBTotal;
	}

	public int getAttachmentNameMaxChars() {
		return attachmentNameMaxChars;
	}

	public String getOSvCConnectAPIVersion() {
		return osvcConnectVersion;
	}

	public boolean getOSvCAllowDuplicateEmails() {
		return osvcAllowDuplicateEmails;
	}

	public boolean getOSvCAsynchronousCheckpoints() {
		return osvcAsynchronousCheckpoints;
	}

	public long getOSvCIntegerMinimumValue() {
		return osvcIntegerMinimumValue;
	}
	
	public long getOSvCIntegerMaximumValue() {
		return osvcIntegerMaximumValue;
	}
	
	public String getOSvCFilenameInvalidChars() {
		return osvcFilenameInvalidChars;
	}
	
	/**
	 * Hands the origin and the interview allow list to CORSUtility.matchesCORS; the match rules
	 * live there.
	 */
	public boolean matchesInterviewCORSAllowList(String origin) {
		return CORSUtility.matchesCORS(origin, interviewCORSWhitelist);
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that writes into it changes the
	 * list used by matchesInterviewCORSAllowList.
	 */
	public String[] getInterviewCORSWhitelist() {
		return interviewCORSWhitelist;
	}
	
	/**
	 * Same delegation as the interview check, but against the determinations server allow list.
	 */
	public boolean matchesDetSvrCORSAllowList(String origin) {
		return CORSUtility.matchesCORS(origin, detSvrCORSWhitelist);
	}

	public String[] getDetSvrCORSWhitelist() {
		return detSvrCORSWhitelist;
	}

	public String getClamdLocation() {
		return clamdLocation;
	}

	public boolean isTimeoutWarningEnabled() {
		return isTimeoutWarningEnabled;
	}

	public boolean isEmployeesEnabled() {
		return isEmployeesEnabled;
	}

	public boolean isSessionsDisabled() {
		return isSessionsDisabled;
	}
	
	public boolean isChatServiceEnabled() {
		return isChatServiceEnabled;
	}

	public boolean isUsersDisabled() {
		return isUsersDisabled;
	}
	
	public boolean isHubAuthEnabled() {
		return isHubAuthEnabled;
	}

	public int getApiStatus() {
		return api_status;
	}

	public boolean isRequestValidation() {
		return request_validation;
	}

	public boolean isResponseValidation() {
		return response_validation;
	}

	public boolean isAssessAPIEnabled() {
		return assess_api_enabled;
	}

	
	public int getProxyConnectionPoolSize() {
		return proxyConnectionPoolSize;
	}
	
	public int getBatchRequestMaxMB() {
		return batch_request_max_mb;
	}
	
	public int getBatchSharedThreadCount() {
		return batchSharedThreadCount;
	}

	public boolean isBatchConcurrencyLimitEnabled() {
		return batchConcurrencyLimitEnabled;
	}

	public int getConcurrentProcessingMax() {
		return concurrentProcessingMax;
	}

	public int getConcurrentQueuedMax() {
		return concurrentQueuedMax;
	}

	public boolean isSessionClusterEnabled() {
		return enableSessionCluster;
	}

	public boolean isDebugModeEnabled() {
		return enableDebugMode;
	}

	public boolean isDeploymentStatsEnabled() {
		return deploymentStatsEnabled;
	}

	public boolean isFreeChatAPIEnabled() {
		return freeChatAPIEnabled;
	}

	public int getDetServerDecisionNodeLimit() {
		return detServerDecisionNodeLimit;
	}

	public int getInterviewFetchConnectionPoolSize() {
		return interviewFetchConnectionPoolSize;
	}

	public Map<String, Boolean> getFeatureFlags() {
		return featureFlags;
	}

	public String getHelpURL() {
		return helpURL;
	}

	public String getSiteId() {
		return siteId;
	}

	public boolean isAnonymousEngagementCloudV1FeatureEnabled() {
		return anonymousEngagementCloudV1FeatureEnabled;
	}

	public boolean isEngagementCloudV2FeatureEnabled() {
		return engagementCloudV2FeatureEnabled;
	}

	public boolean isDevPudsSupportEnabled() {
		return devPudsSupportEnabled;
	}

	public boolean isRejectEmptyOpauniqueuserEnabled() {
		return rejectEmptyOpauniqueuserEnabled;
	}

	public String getEngagementCloudV2Url() {
		return engagementCloudV2Url;
	}
	
	public boolean isOldApiAuthEnabled() {
		return isOldApiAuthEnabled;
	}

	public String getSigningJWK() {
		return signingJWK;
	}

	public String getDecisionDelegateServiceCompatUrl() {
		return decisionDelegateServiceCompatUrl;
	}

	public String getDecisionDelegateServiceCompatPreviousUrl() {
		return decisionDelegateServiceCompatPreviousUrl;
	}

	public String getFlowServiceUrl() {
		return flowServiceUrl;
	}

	public int getFlowServicePoolSize() {
		return flowServicePoolSize;
	}


	public String getTestCaseSubmitEndpointURL() {
		return testCaseSubmitEndpointURL;
	}

	public String getFlowEngineCdnUrl() { return flowEngineCdnUrl; }

	/**
	 * Reads the "interactionStatistics" key from the feature flags and falls back to false when
	 * the key is absent. For example, flags {"interactionStatistics": true} give true, and the
	 * default empty map gives false.
	 */
	public boolean isInteractionStatisticsEnabled() {
		return featureFlags.getOrDefault("interactionStatistics", false);
	}

	/**
	 * Builds the JSON from this instance, then overwrites both CORS entries with single strings.
	 * The CORS setters take a string and split it, so fromJSONObject can read these strings back.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject(this);
		StringBuilder sb = new StringBuilder();
		// Puts ";" before every entry except the first: ["x", "y"] becomes "x;y". An empty array
		// becomes "".
		for(int i = 0 ; i < interviewCORSWhitelist.length ; i++) {
			if(i > 0) {
				sb.append(";");
			}
			sb.append(interviewCORSWhitelist[i]);
		}
		// put replaces any value the JSONObject constructor already stored under this key.
		json.put("interviewCORSWhitelist", sb.toString());
		// A fresh StringBuilder is needed here; reusing the old one would put the interview list
		// in front of the server list.
		sb = new StringBuilder();
		for(int i = 0 ; i < detSvrCORSWhitelist.length ; i++) {
			if(i > 0) {
				sb.append(';');
			}
			sb.append(detSvrCORSWhitelist[i]);
		}
		json.put("detSvrCORSWhitelist",  sb.toString());
		return json;
	}
	
	
	/**
	 * Rebuilds an instance from JSON shaped like toJSONObject's output. Settings absent from the
	 * JSON keep the builder defaults.
	 */
	public static RuntimeConfigurationProperties fromJSONObject(JSONObject obj) {
		RuntimeConfigurationPropertiesBuilder builder = new RuntimeConfigurationProperties.RuntimeConfigurationPropertiesBuilder();
		JSONSerialiser.deserialise(builder, obj);
		// Feature flags are read here as a nested object of booleans. Without the key, the flags
		// stay the default empty map.
		if(obj.has("featureFlags")) {
			JSONObject jsonFlags = obj.getJSONObject("featureFlags");
			// The map is sized to the number of flags in the JSON, and each key's value is read
			// with getBoolean.
			Map<String, Boolean> flags = new HashMap<>(jsonFlags.length());
			for(String k : jsonFlags.keySet()) {
				flags.put(k, jsonFlags.getBoolean(k));
			}
			builder.setFeatureFlags(flags);
		}
		return builder.build();
	}

	/**
	 * Setters write straight into result and return the builder for chaining. Because build()
	 * returns that same object, a setter called after build() still changes the instance already
	 * handed out.
	 */
	public static class RuntimeConfigurationPropertiesBuilder {
		RuntimeConfigurationProperties result = new RuntimeConfigurationProperties();
		
		/**
		 * A null argument leaves the current value, here the default of 10. Most setters below
		 * taking Integer, Boolean or String follow this same null-skip rule.
		 */
		public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBSingle(Integer maxSingleMB) {
			if(maxSingleMB != null) {
				result.attachmentMaxMBSingle  = maxSingleMB;
			}
			return this;
		}
		
		public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBTotal(Integer maxTotalMB) {
			if(maxTotalMB != null) {
				result.attachmentMaxMBTotal =  maxTotalMB;
			}
			return this;
		}
		
		public RuntimeConfigurationPropertiesBuilder setAttachmentNameMaxChars(Integer maxChars) {
			if(maxChars != null) {
				result.attachmentNameMaxChars =  maxChars;
			}
			return this;
		}
		
		public RuntimeConfigurationPropertiesBuilder setTimeoutWarningEnabled(Boolean enabled) {
			if(enabled != null) {
				result.isTimeoutWarningEnabled = enabled;
			}
			return this;
		}
		
		/**
		 * Ignores null or whitespace-only input and keeps the current list. Otherwise it splits on
		 * ";" without trimming entries, so "x; y" gives ["x", " y"]. String.split drops trailing
		 * empty strings, so "x;y;" gives ["x", "y"], while ";x" gives ["", "x"].
		 */
		public RuntimeConfigurationPropertiesBuilder setInterviewCORSWhitelist(String whiteList) {
			if(whiteList != null && whiteList.trim().length() != 0) {
				result.interviewCORSWhitelist = whiteList.split(";");
			}
			return this;
		}

		/**
		 * Follows the same rules as setInterviewCORSWhitelist: blank input is ignored, and entries
		 * are split on ";" without trimming.
		 */
		public RuntimeConfigurationPropertiesBuilder setDetSvrCORSWhitelist(String whiteList) {
			if(whiteList != null && whiteList.trim().length() != 0) {
				result.detSvrCORSWhitelist = whiteList.split(";");
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setProxyConnectionPoolSize(Integer poolSize) {
			if(poolSize != null) {
				result.proxyConnectionPoolSize = poolSize;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCConnectAPIVersion(String osvcVersion) {
			if(osvcVersion != null) {
				result.osvcConnectVersion = osvcVersion;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCAllowDuplicateEmails(Boolean allowDuplicateEmails) {
			if(allowDuplicateEmails != null) {
				result.osvcAllowDuplicateEmails = allowDuplicateEmails;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCAsynchronousCheckpoints(Boolean asynchronousCheckpoints) {
			if(asynchronousCheckpoints != null) {
				result.osvcAsynchronousCheckpoints = asynchronousCheckpoints;
			}
			return this;
		}

		/**
		 * A primitive long cannot be null, so this always overwrites the value, as does the
		 * maximum setter below.
		 */
		public RuntimeConfigurationPropertiesBuilder setOSvCIntegerMinimumValue(long minValue) {
			result.osvcIntegerMinimumValue = minValue;
			return this;
		}
		
		public RuntimeConfigurationPropertiesBuilder setOSvCIntegerMaximumValue(long maxValue) {
			result.osvcIntegerMaximumValue = maxValue;
			return this;
		}
		
		/**
		 * Unlike most String setters here, this one has no null check, so null replaces the
		 * empty-string default.
		 */
		public RuntimeConfigurationPropertiesBuilder setOSvCFilenameInvalidChars(String invalidChars) {
			result.osvcFilenameInvalidChars = invalidChars;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setEmployeesEnabled(Boolean enabled) {
			if(enabled != null) {
				result.isEmployeesEnabled = enabled;
			}
			return this;
		}
		
		/**
		 * Primitive boolean parameters in this setter and the next two mean every call overwrites
		 * the flag. The Boolean setters, by contrast, skip null.
		 */
		public RuntimeConfigurationPropertiesBuilder setChatServiceEnabled(boolean enabled) {
			result.isChatServiceEnabled = enabled;
			return this;
		}
		
		public RuntimeConfigurationPropertiesBuilder setHubAuthEnabled(boolean enabled) {
			result.isHubAuthEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOldApiAuthEnabled(boolean enabled) {
			result.isOldApiAuthEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setUsersDisabled(Boolean disabled) {
			if(disabled != null) {
				result.isUsersDisabled = disabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSessionsDisabled(Boolean disabled) {
			if(disabled != null) {
				result.isSessionsDisabled = disabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setBatchRequestMaxMB(Integer maxTotalMB) {
			if(maxTotalMB != null) {
				result.batch_request_max_mb = maxTotalMB;
			}
			return this;
		}

		/**
		 * Any integer is stored as is; only the two class constants have a meaning defined in this
		 * class.
		 */
		public RuntimeConfigurationPropertiesBuilder setApiStatus(Integer apiStatus) {
			if(apiStatus != null) {
				result.api_status = apiStatus;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setRequestValidation(Boolean enabled) {
			if(enabled != null) {
				result.request_validation = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setResponseValidation(Boolean enabled) {
			if(enabled != null) {
				result.response_validation = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setAssessAPIEnabled(Boolean enabled) {
			if(enabled != null) {
				result.assess_api_enabled = enabled;
			}
			return this;
		}

		/**
		 * The primitive int always overwrites the field, so passing 0 sets it back to the default
		 * of 0.
		 */
		public RuntimeConfigurationPropertiesBuilder setBatchSharedThreadCount(int threadCount) {
			result.batchSharedThreadCount = threadCount;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setBatchConcurrencyLimitEnabled(Boolean enabled) {
			if(enabled != null) {
				result.batchConcurrencyLimitEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setConcurrentProcessingMax(Integer max) {
			if(max != null) {
				result.concurrentProcessingMax = max;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setConcurrentQueuedMax(Integer max) {
			if(max != null) {
				result.concurrentQueuedMax = max;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSessionClusterEnabled(Boolean enabled) {
			if(enabled != null) {
				result.enableSessionCluster = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDebugModeEnabled(Boolean enabled) {
			if(enabled != null) {
				result.enableDebugMode = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setClamdLocation(String clamdLocation) {
			if(clamdLocation != null) {
				result.clamdLocation = clamdLocation;
			}
			return this;
		}

		/**
		 * Stores the caller's map without copying it, and null is not filtered. Later changes to
		 * that map show up in getFeatureFlags and isInteractionStatisticsEnabled.
		 */
		public RuntimeConfigurationPropertiesBuilder setFeatureFlags(Map<String, Boolean> flags) {
			result.featureFlags = flags;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDeploymentStatsEnabled(Boolean enabled) {
			if(enabled != null) {
				result.deploymentStatsEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setFreeChatAPIEnabled(Boolean enabled) {
			if(enabled != null) {
				result.freeChatAPIEnabled = enabled;
			}
			return this;
		}

		/**
		 * Assigned unconditionally, so null clears a previously set help URL. setSiteId,
		 * setSigningJWK and the other URL setters without a null check below behave the same way.
		 */
		public RuntimeConfigurationPropertiesBuilder setHelpURL(String helpURL) {
			result.helpURL = helpURL;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDetServerDecisionNodeLimit(Integer maxNodes) {
			if(maxNodes != null) {
				result.detServerDecisionNodeLimit = maxNodes;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setInterviewFetchConnectionPoolSize(Integer size) {
			if(size != null) {
				result.interviewFetchConnectionPoolSize = size;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSiteId(String siteId) {
			result.siteId = siteId;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setAnonymousEngagementCloudV1FeatureEnabled(Boolean enabled) {
			if (enabled != null) {
				result.anonymousEngagementCloudV1FeatureEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setEngagementCloudV2FeatureEnabled(Boolean enabled) {
			if (enabled != null) {
				result.engagementCloudV2FeatureEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setEngagementCloudV2Url(String engagementCloudV2Url) {
			result.engagementCloudV2Url = engagementCloudV2Url;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDevPudsSupportEnabled(Boolean enabled) {
			if (enabled != null) {
				result.devPudsSupportEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setRejectEmptyOpauniqueuserEnabled(Boolean enabled) {
			if (enabled != null) {
				result.rejectEmptyOpauniqueuserEnabled = enabled;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSigningJWK(String signingJWK) {
			result.signingJWK = signingJWK;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDecisionDelegateServiceCompatUrl(String decisionDelegateServiceCompatUrl) {
			result.decisionDelegateServiceCompatUrl = decisionDelegateServiceCompatUrl;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDecisionDelegateServiceCompatPreviousUrl(String decisionDelegateServiceCompatPreviousUrl) {
			result.decisionDelegateServiceCompatPreviousUrl = decisionDelegateServiceCompatPreviousUrl;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setFlowServiceUrl(String flowServiceUrl) {
			result.flowServiceUrl = flowServiceUrl;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setFlowServicePoolSize(Integer flowServicePoolSize) {
			if (flowServicePoolSize != null) {
				result.flowServicePoolSize = flowServicePoolSize;
			}
			return this;
		}

		/**
		 * Unlike the flow service and delegate URL setters, this one ignores null, so a URL
		 * already set cannot be cleared through the builder.
		 */
		public RuntimeConfigurationPropertiesBuilder setTestCaseSubmitEndpointURL(String endpointURL) {
			if(endpointURL != null) {
				result.testCaseSubmitEndpointURL = endpointURL;
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setMetricServiceUrl(String metricServiceUrl) {
			result.metricServiceUrl = metricServiceUrl;
			return this;
		}

		/**
		 * Skips null like setTestCaseSubmitEndpointURL, so flowEngineCdnUrl stays null only until
		 * a non-null value is given.
		 */
		public RuntimeConfigurationPropertiesBuilder setFlowEngineCdnUrl(String flowEngineUrl) {
			if (flowEngineUrl != null) {
				result.flowEngineCdnUrl = flowEngineUrl;
			}
			return this;
		}

		/**
		 * Returns the builder's own instance rather than a copy. Calling build() twice gives the
		 * same object.
		 */
		public RuntimeConfigurationProperties build() {
			return result;
		}
	}
	
}
