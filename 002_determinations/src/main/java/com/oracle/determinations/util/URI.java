/*
 * Turns a request path and query string into routing pieces: action, deployment namespace, session
 * context id, API version, rulebase, project version and locale, plus any leftover path segments.
 * It also builds encoded paths in the reverse direction. Instances come only from the two static
 * factories, one for each URL layout. Both split the path with parseURLPath and parse the query
 * with parseQueryParams, then walk the segments with a position counter that each recognised piece
 * moves forward. Fields are written only during that parse, and getters report unset pieces as the
 * empty string, or as "latest" for the API version.
 */
package com.oracle.determinations.util;

import com.w3c.encoding.URLUTF8Encoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class URI {

	// stands in for '/' inside a single encoded path segment
	public static final String FORWARD_SLASH_SUBSTITUTE = "\u0153";

	/**
	 * Path segment that fromWebDeterminationsURL accepts only directly after the optional "flow"
	 * segment, or first when there is no "flow".
	 */
	public static final String SECURE_URL_PARAM = "secure";

	protected String action = null;
	private boolean projectAction = false;
	protected String apiVersion = null;
	protected String rulebase = null;
	protected String rulebaseProjectVersion = null;
	protected String locale = null;
	private String[] additionalParams = new String[0];
	private String uriPath;
	private String queryString;
	/**
	 * Replaced during parsing; when the query string is null or empty it becomes an immutable
	 * empty map.
	 */
	private Map<String, String> queryParams = new HashMap<>();
	private boolean secure;
	private boolean isWebFlowRequest = false;
	private String sessionContextId = null;
	/**
	 * The empty string means the default namespace; it is set only when a segment matches one of
	 * the namespaces passed to a factory.
	 */
	private String deploymentNamespace = "";

	private URI() {}

	public String getUriPath() {
		return uriPath;
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * Besides naming valid actions, this is used as lookahead to decide whether earlier segments
	 * are a namespace or a session context id.
	 */
	private static boolean isWebDeterminationsAction(String action) {
		return
			"JSONDeploymentInfo".equals(action)
			|| "investigate".equals(action)
			|| "document".equals(action)
			|| "startsession".equals(action)
			|| "JSONStartOrResumeSession".equals(action)
			|| "JSONChatStart".equals(action)
			|| "JSONChatInvestigate".equals(action)
			|| "resumesession".equals(action)
			|| "resource".equals(action)
			|| "remote.action".equals(action)
			|| "captcha".equals(action)
			|| "ping".equals(action)
			|| "JSONInvestigate".equals(action)
			|| "attachment".equals(action)
			|| "staticresource".equals(action)
			|| "v3".equals(action)
			|| "JSONFetchData".equals(action)
			|| "compiledFlow".equals(action)
			|| "deploymentInfo".equals(action)
			|| "verifySentData".equals(action)
			|| "checkCookie".equals(action)
			|| "authorizeEmbed".equals(action)
			|| "redirectQuery".equals(action);
	}

	private static boolean isDeterminationsServerAction(String action) {
		return "server".equals(action)
			|| "interview".equals(action)
			|| "answer".equals(action)
			|| "assess".equals(action)
			|| "display".equals(action)
			|| "v2".equals(action);
	}

	private static boolean isDeterminationsServerProjectAction(String action) {
		return "v2".equals(action)
			|| "display".equals(action);
	}

	private static boolean isProjectPath(String path) {
		return "project".equals(path);
	}

	/**
	 * False only for staticresource and v3, whose URLs carry no rulebase or locale segments, so
	 * those segments go straight to additionalParams.
	 */
	private static boolean isWebDeteminationsRulebaseAction(String action) {
		return
			!(
				"staticresource".equals(action)
				|| "v3".equals(action)
			);
	}

	/**
	 * Example with namespaces {ns1}: "/flow/secure/ns1/abc/investigate/R" sets flow and secure,
	 * then namespace ns1, session abc, action investigate, rulebase R, and no locale because it is
	 * a flow request.
	 */
	public static URI fromWebDeterminationsURL(String path, String queryString, Set<String> namespaces) {
		URI uri = new URI();
		uri.uriPath = path;
		uri.queryString = queryString;
		uri.queryParams = parseQueryParams(queryString);

		String[] parts = parseURLPath(path);
		int pos = 0;

		// first check for flow path
		if (pos < parts.length && parts[pos].equals("flow")) {
			uri.isWebFlowRequest = true;
			pos++;
		}

		// second check for secure path
		if (pos < parts.length && parts[pos].equals(SECURE_URL_PARAM)) {
			uri.secure = true;
			pos++;
		}

		// The three-segment form is tried first; it applies only when the namespace is known and
		// the segment two places on is a recognised action.
		if ((pos + 2 < parts.length) && namespaces.contains(parts[pos]) && isWebDeterminationsAction(parts[pos + 2])) {
			uri.deploymentNamespace = parts[pos++];
			uri.sessionContextId = parts[pos++];
			uri.action = parts[pos++];
		}
		else if ((pos + 1 < parts.length) && namespaces.contains(parts[pos]) && isWebDeterminationsAction(parts[pos + 1])) {
			uri.deploymentNamespace = parts[pos++];
			uri.action = parts[pos++];
		}
		else if ((pos + 1 < parts.length) && isProjectPath(parts[pos])) {
			uri.action = parts[pos + 1];
			uri.projectAction = true;
			pos += 2;
		}
		else if ((pos + 1 < parts.length) && isWebDeterminationsAction(parts[pos + 1])) {
			uri.sessionContextId = parts[pos++];
			uri.action = parts[pos++];
		}
		else {
			uri.action = parts[pos++];
		}
		// Only JSONChatStart takes a version segment directly after the action.
		if (pos < parts.length && actionRequiresVersion(uri.action)) {
			uri.apiVersion = parts[pos++];
		}
		// The rulebase comes before the locale; flow requests carry no locale, so the segment that
		// would hold it stays in additionalParams.
		if (isWebDeteminationsRulebaseAction(uri.getAction())) {
			if (pos < parts.length) {
				uri.rulebase = parts[pos++];
			}
			if (!uri.isWebFlowRequest && pos < parts.length) {
				uri.locale = parts[pos++];
			}
		}
		if (pos < parts.length) {
			uri.additionalParams = Arrays.copyOfRange(parts, pos, parts.length);
		}
		return uri;
	}

	public static URI fromDeterminationsServerURL(String path, String queryString, Set<String> namespaces) {
		URI uri = new URI();
		uri.uriPath = path;
		uri.queryString = queryString;
		uri.queryParams = parseQueryParams(queryString);
		// These three paths return at once with only the query parsed; the path is never split.
		if (path.equals("") || path.equals("/") || path.equals("/index")) {
			uri.action = "index";
			return uri;
		}
		String[] parts = parseURLPath(path);

		// Everything after "resource" is kept as extra segments, with no namespace or version
		// parsing.
		if (parts[0].equals("resource")) {
			uri.action = "resource";
			uri.additionalParams = Arrays.copyOfRange(parts, 1, parts.length);
			return uri;
		}
		else {
			int pos = 0;

			// first check for batch path

			if (pos < parts.length && parts[pos].equals("batch")) {
				// Example with namespaces {ns1}: "/batch/ns1/latest/policy-models/Foo" gives
				// action batch, namespace ns1, API version latest and rulebase Foo.
				uri.action = parts[pos++];

				// second, check for a namespace and/or a valid dot version
				if (pos + 1 < parts.length && namespaces.contains(parts[pos]) && (validVersion(parts[pos + 1]) || parts[pos + 1].equals("auth"))) {
					uri.deploymentNamespace = parts[pos++];

					// only parse the api version if we are NOT in a namespace auth context
					if (!parts[pos].equals("auth"))
						uri.apiVersion = parts[pos++];

				} else if (pos < parts.length && namespaces.contains(parts[pos])) {
					uri.deploymentNamespace = parts[pos++];
				} else if (pos < parts.length && validVersion(parts[pos])) {
					uri.apiVersion = parts[pos++];
				}

				if ( (pos + 1 < parts.length) && parts[pos].equals("policy-models") ) {
					uri.rulebase = parts[pos + 1];
					pos += 2;
				}
			}
			else {

				// The leading namespace is taken here only when the next segment is a server
				// action or "project".
				if (pos + 1 < parts.length && namespaces.contains(parts[pos]) && (isDeterminationsServerAction(parts[pos + 1]) || isProjectPath(parts[pos + 1]))) {
					uri.deploymentNamespace = parts[pos++];
					uri.action = parts[pos++];
				}
				else {
					// Otherwise a known namespace is still consumed, and the action becomes
					// whatever follows, or "" if the path ends there.
					if (namespaces.contains(parts[pos])) {
						uri.deploymentNamespace = parts[pos++];
					}
					if (pos < parts.length) {
						uri.action = parts[pos++];
					} else {
						uri.action = "";
					}
				}
				// "project/display" or "project/v2" replaces the "project" action and marks the
				// URI as a project action.
				if (isProjectPath(uri.action) && pos < parts.length && isDeterminationsServerProjectAction(parts[pos])) {
					uri.action = parts[pos++];
					uri.projectAction = true;
				}
				switch (uri.action) {
				case "display":
				case "v2":
					if (pos < parts.length) {
						uri.rulebase = parts[pos++];
					}
					// The project version segment is read only in the project form, after the
					// rulebase.
					if (uri.projectAction && pos < parts.length) {
						uri.rulebaseProjectVersion = parts[pos++];
					}
					break;
				case "interview":
				case "answer":
					// Needs all three of "soap", version and rulebase; otherwise nothing is
					// consumed and the segments become additional parameters.
					if (pos + 2 < parts.length && (parts[pos].equals("soap"))) {
						pos++;
						uri.apiVersion = parts[pos++];
						uri.rulebase = parts[pos++];
					}
					break;
				case "assess":
					// Needs "soap/generic" followed by the version and the rulebase, so four
					// segments in total.
					if (pos + 3 < parts.length && (parts[pos].equals("soap")) && (parts[pos + 1].equals("generic"))) {
						pos += 2;
						uri.apiVersion = parts[pos++];
						uri.rulebase = parts[pos++];
					}
					break;
				case "server":
					if ((pos + 1 < parts.length) && (parts[pos].equals("soap"))) {
						pos++;
						uri.apiVersion = parts[pos++];
					}
					break;
				}

			}
			if (pos < parts.length) {
				uri.additionalParams = Arrays.copyOfRange(parts, pos, parts.length);
			}
			return uri;
		}
	}

	/**
	 * returns true if the specified part is either 'latest' or a legitimate dot version >= 12.2.7
	 * E.g. a component 19.0.4 or a release 21.2.30 would be a valid value
	 *
	 * @param part
	 * @return
	 */
	public static boolean validVersion(String part) {
		// "latest" returns before VersionUtils is consulted.
		return "latest".equals(part) || (VersionUtils.isValidVersionNum(part)  && VersionUtils.isVersionOrHigher(part, "12.2.7"));
	}

	/**
	 * Removes one leading slash and splits on "/". Because String.split drops trailing empty
	 * strings, "a/b/" gives [a, b], while "" gives a single empty segment.
	 */
	private static String[] parseURLPath(String uri) {
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		String[] pathPieces = uri.split("/");

		for (int idx = 0; idx < pathPieces.length; idx++) {
			// Decoding happens before the substitute is turned back into "/", reversing
			// getEncodedURIPath, so a slash inside a segment does not split it.
			pathPieces[idx] = URLUTF8Encoder.decode(pathPieces[idx]).replace(FORWARD_SLASH_SUBSTITUTE, "/");
		}

		return pathPieces;
	}

	/**
	 * Example: "a=1&b" gives {a=1, b=""}; "a=1=2" throws; when a name repeats, the later pair wins
	 * because of HashMap.put.
	 */
	private static Map<String, String> parseQueryParams(String queryString) {
		if (queryString == null || queryString.length() == 0) {
			return Collections.emptyMap();
		}
		HashMap<String, String> queryParams = new HashMap<>();

		for (String currPair : queryString.split("&")) {
			String[] pair = currPair.split("=");
			if (pair.length == 1) {
				queryParams.put(URLUTF8Encoder.decode(pair[0]), "");
			} else if (pair.length == 2) {
				queryParams.put(URLUTF8Encoder.decode(pair[0]), URLUTF8Encoder.decode(pair[1]));
			} else {
				throw new IllegalArgumentException("Invalid query parameter pair '" + currPair + "'. Expected <param name>=<param value> pair.");
			}
		}
		return queryParams;
	}

	public static String getEncodedURIPath(String... pathParams) {
		return getEncodedURIPath(null, pathParams);
	}

	/**
	 * A null pathParams gives "/"; the length check adds a separator before every parameter except
	 * the first.
	 */
	public static String getEncodedURIPath(Map<String, String> queryParams, String... pathParams) {
		StringBuilder path = new StringBuilder("/");
		if (pathParams != null) {
			for (String param : pathParams) {
				if (path.length() > 1) {
					path.append("/");
				}
				String rawparam = param;
				// Slashes are swapped for the substitute before encoding, so each parameter stays
				// a single segment that parseURLPath can restore.
				if (rawparam.contains("/")) {
					rawparam = rawparam.replace("/", FORWARD_SLASH_SUBSTITUTE);
				}
				path.append(URLUTF8Encoder.encode(rawparam));
			}
		}
		if (queryParams != null && queryParams.size() > 0) {
			path.append('?').append(getEncodedQueryString(queryParams));
		}
		return path.toString();
	}

	/**
	 * Pair order follows the map's iteration order, which a HashMap does not fix; an empty map
	 * gives "".
	 */
	public static String getEncodedQueryString(Map<String, String> queryParams) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : queryParams.entrySet()) {
			if (sb.length() > 0)
				sb.append("&");
			sb.append(URLUTF8Encoder.encode(entry.getKey())).append('=').append(URLUTF8Encoder.encode(entry.getValue()));
		}
		return sb.toString();
	}

	private static boolean actionRequiresVersion(String action) {
		return action.equals("JSONChatStart");
	}

	public String getAction() {
		if (action == null) {
			return "";
		}
		return action;
	}

	public String getRulebase() {
		if (rulebase == null) {
			return "";
		}
		return rulebase;
	}

	public String getRulebaseProjectVersion() {
		if (rulebaseProjectVersion == null) {
			return "";
		}
		return rulebaseProjectVersion;
	}

	public String getApiVersion() {
		if (apiVersion == null) {
			return "latest";
		}
		return apiVersion;
	}

	public String getLocale() {
		if (locale == null) {
			return "";
		}
		return locale;
	}

	/**
	 * Returns the stored map itself, which may be the immutable empty map.
	 */
	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	/**
	 * Throws for an absent name, so callers that are unsure should check hasQueryParam first.
	 */
	public String getQueryParam(String paramName) {

		if (queryParams.containsKey(paramName))
			return queryParams.get(paramName);

		throw new IllegalArgumentException("No query parameter named '" + paramName + "' exists.");
	}

	public boolean hasQueryParam(String paramName) {
		return queryParams.containsKey(paramName);
	}

	public String[] getAdditionalParams() {
		return additionalParams;
	}

	/**
	 * Bounds-checked form of getAdditionalParameter that returns false instead of throwing.
	 */
	public boolean hasAdditionalParameter(int index) {
		return (additionalParams != null && index >= 0 && index < additionalParams.length && additionalParams[index] != null);
	}

	public String getAdditionalParameter(int index) {
		if (additionalParams == null) {
			throw new IllegalArgumentException("This does not contain any additional parameters");
		}
		if (index < 0 || index >= additionalParams.length) {
			throw new IndexOutOfBoundsException("Index '" + index + "' out of bounds for additional parameters array of length " + additionalParams.length);
		}
		return additionalParams[index];
	}

	/**
	 * For "resource", the result is the locale followed by "/" plus each extra segment; with no
	 * locale, the segments alone joined with '/'. For "staticresource", the extra segments are
	 * joined with '/' and no leading slash, so ["css", "a.css"] gives "css/a.css". Any other
	 * action throws.
	 */
	public String getResourcePath() {
		String path = "";
		if ("resource".equals(action)) {
			path = getLocale();
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					// Example: the web URL "/resource/R/en/img/a.png" gives rulebase R, locale en
					// and extra [img, a.png], so the path is "en/img/a.png".
					path += (locale != null || i > 0 ? "/" : "") + additionalParams[i];
				}
			}
		} else if ("staticresource".equals(action)) {
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					if (i > 0) {
						path += "/";
					}
					path += additionalParams[i];
				}
			}
		} else {
			throw new RuntimeException("Invalid call to getResourcePath");
		}
		return path;
	}

	@Override
	public String toString() {
		// Leaves out namespace, session id, API version and flags, so two different URIs can print
		// the same.
		return "URI { " + "action=" + getAction() + ", " + "rulebase=" + getRulebase() + ", " + "locale=" + getLocale() + ", " + "additionalParameters=" + Arrays.toString(getAdditionalParams()) + ", " + "queryParams="
				+ queryParams.toString() + " } ";
	}

	/**
	 * returns the session context id, or null if the URL did not contain one.
	 */
	public String getSessionContextId() {
		return sessionContextId;
	}

	/**
	 * returns the namespace for the interview or the empty string for the default namespace.
	 */
	public String getNamespace() {
		return deploymentNamespace;
	}

	/**
	 * Check whether the web determinations URL path contained the secure segment.
	 *
	 * @return
	 */
	public boolean hasSecureParam() {
		return secure;
	}

	public boolean isWebFlowRequest() {
		return isWebFlowRequest;
	}

	/**
	 * Set only by the "project" prefix in a web URL, or by "project/display" or "project/v2" in a
	 * server URL.
	 */
	public boolean isProjectAction() {
		return projectAction;
	}
}
