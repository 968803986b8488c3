/*
 * Collects the fixed string names that the web layer shares: template file names, keys for objects
 * placed in the screen and template contexts, configuration file base names, an entity display
 * property, URL query parameters and session or request attribute names. Every member is a public
 * static final String, so the values are inlined at compile time and a change needs the code that
 * uses them recompiled.
 */
package com.oracle.determinations.interview.web.common.util;

/**
 * Constants used within the web component
 *
 */

public final class WebConstants {
	
	/**
	 * Relative location of the templates used
	 */

	public static final String CONTENT_TEMPLATE_KEY = "screen-content-template";
	/**
	 * Entries ending in .vm are template file names, while CONTENT_TEMPLATE_KEY above is a key
	 * rather than a file name.
	 */
	public static final String SCREEN_TEMPLATE = "screen.vm";
	public static final String INTERVIEW_CONTENT_VM = "interview-content.vm";
	public static final String ERROR_CONTENT_VM = "error-content.vm";
	public static final String WARNING_CONTENT_VM = "warning-content.vm";
	public static final String CHECKPOINT_CONTENT_VM = "checkpoint-content.vm";
	/**
	 * DEFAULT_PAGE and SWAGGER_JSON are bare file names with no path part.
	 */
	public static final String DEFAULT_PAGE = "index.html";
	public static final String SWAGGER_JSON = "swagger.json";
	
	/**
	 * Character encoding to use when encoding from / decoding to strings
	 */

	public static final String UTF8_CHARACTER_ENCODING = "utf-8";
	
	/*
	 * Screen context objects
	 */
	
	public static final String SCREEN_OBJECT = "screen";
	/**
	 * Screen context keys are lower-case and hyphenated, and lookups match the exact string, so
	 * changing a value breaks any template or code that uses the old literal.
	 */
	public static final String PROGRESS_OBJECT = "progress";
	public static final String DYNAMIC_CONDITIONS = "dynamic-conditions";
	public static final String LIST_FILTERS = "list-filters";
	public static final String RULEBASE_TIMEZONE = "rulebase-timezone";
	public static final String PROGRESS_HAS_STAGES = "progress-has-stages";
	public static final String PROGRESS_STAGES_OBJECT = "progress-stages";
	public static final String PROGRESS_STAGESCREENS_OBJECT = "progress-stagescreens";
	public static final String SCREEN_BACK_URL = "back-button-url";
	public static final String SCREEN_BACK_HAS_URL = "back-button-has-url";
	public static final String SCREEN_BEFORE_FENCE = "screen-before-fence";
	
	/**
	 * Velocity context variables
	 */

	public static final String ALTERNATE_STYLE_SHEET = "alternate-css-file";
	public static final String DISABLE_THEME_CONTROLS = "disable-theme-controls";
	public static final String EXTRA_CSS_FILES = "extra-css-files";
	public static final String EXTRA_JS_FILES = "extra-js-files";
	public static final String SESSION_ATTRIBUTES = "session-attributes";
	public static final String CONTEXT_ROOT_KEY = "context-root-path";
	public static final String STATIC_RESOURCES_ROOT_KEY = "static-resources-root";
	public static final String RESOURCES_ROOT_KEY = "resources-root";
	public static final String RULEBASE_KEY = "rulebase";
	public static final String LOCALE_KEY = "locale";
	public static final String ENCODER = "encoder";
	public static final String FORM_POST_URI_KEY = "post-uri";
	public static final String RULEBASE_VERSION = "rulebase-version";
	public static final String RULEBASE_BUILD_TIME = "rulebase-build-time";
	public static final String RULEBASE_RELEASE_VERSION = "rulebase-release-version";
	public static final String WARN_UNSUMBITTED_PAGE = "warn-unsubmitted-pages";
	public static final String VERSION = "version";
	public static final String GOAL_STATE_KEY = "goal-state";
	/**
	 * HTML_CONTENT_TYPE is a MIME type value, not a context key, even though it sits in this
	 * group.
	 */
	public static final String HTML_CONTENT_TYPE = "text/html";
	
	/**
	 * Configuration files
	 */

	public static final String APPEARANCE_CONFIGURATION = "appearance";
	public static final String REGIONAL_CONFIGURATION = "regional";
	public static final String MESSAGES_CONFIGURATION = "messages";
	/**
	 * Configuration names are base names, and appending PROPERTIES_EXTENSION gives the file name:
	 * for example, APPEARANCE_CONFIGURATION plus PROPERTIES_EXTENSION yields
	 * appearance.properties.
	 */
	public static final String PROPERTIES_EXTENSION = ".properties";
	/**
	 * TIMEOUT_WARNING_KEY is a key name and takes no extension.
	 */
	public static final String TIMEOUT_WARNING_KEY = "timeout-warning";
	
	
	
	/** Properties that can be set on an entity */
	public static final String PROPERTY_ENTITY_DISPLAY_STYLE_KEY = "__display-style";
	/**
	 * These are the values for the __display-style entity property, and only these two are defined
	 * here.
	 */
	public static final String PROPERTY_ENTITY_DISPLAY_STYLE_LANDSCAPE = "landscape";
	public static final String PROPERTY_ENTITY_DISPLAY_STYLE_PORTRAIT = "portrait";

	public static final String ID_SEPARATOR = "_";
	public static final String UNCERTAIN_OPTION = "";
	/**
	 * BLANK_OPTION differs from UNCERTAIN_OPTION, so the two cases can be told apart by string
	 * equality.
	 */
	public static final String BLANK_OPTION = "<!@?opa-blank?@!>";
	
	/**
	 * Used for determining whether to redirect use to HTTPS (or not)
	 */
	
	public static final String SECURE_URL_PARAM = "secure";
	
	/**
	 * Debug property name
	 */
	
	public static final String DEBUG_PROPERTY = "debug";
	
	/**
	 * URL Parameters
	 */
	
	public static final String QUERY_PARAM_ACS_IP_ADDRESS = "ACS-IP-Address";
	/**
	 * Query parameter names are mixed-case with hyphens and must be matched exactly as written.
	 */
	public static final String QUERY_PARAM_ACS_AGENT_ID = "ACS-Agent-ID";
	public static final String QUERY_PARAM_ACS_SESSION_ID = "ACS-Session-ID";
	public static final String QUERY_PARAM_ACS_DEPLOY_NAME = "ACS-Deploy-Name";
	
	/**
	 * ACS Keys used in session
	 */
	
	public static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";
	/**
	 * These are attribute names: the log record key is named for the request, while the JSON key
	 * and the two config keys are named for the session.
	 */
	public static final String ACS_LOG_RECORD_REQUEST_KEY = "ACSLogRecord";
	public static final String ACS_LOG_JSON_SESSION_KEY = "ACSLogJSON";
	public static final String ACS_LOG_CONFIG1_SESSION_KEY = "ACSLogConfig1";
	public static final String ACS_LOG_CONFIG2_SESSION_KEY = "ACSLogConfig2";
	
	
}
