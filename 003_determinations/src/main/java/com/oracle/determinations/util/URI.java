package com.oracle.determinations.util;

import com.w3c.encoding.URLUTF8Encoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extracts and stores the various components of the WebDeterminations and RDCS URLs received from client.
 */
public class URI
{

	/**
	 * Stands in for '/' inside one path segment. getEncodedURIPath writes it before encoding, and
	 * parseURLPath restores '/' after splitting, so the slash never starts a new segment.
	 */
	public static final String FORWARD_SLASH_SUBSTITUTE = "\u0153";
	
	public static final String SECURE_URL_PARAM = "secure";
	protected String action = null;
	// Set when the URL addresses a project (e.g. /project/<action>/... or a project "v2"/"display" action),
	// in which case a project version may follow the rulebase.
	private boolean projectAction = false;
	// The version used here is the version passed in as a part of the path.
	// Only "JSONChatStart" is one such version-ed call!
	// Defaults to null indicating the latest version
	protected String apiVersion = null;
	protected String rulebase = null;
	protected String rulebaseProjectVersion = null;
	// Locale is never initialized except for rulebase requests
	protected String locale = null;
	// 0 or more final HTTP URL Parameters.
	// This is any parameters after the action, rulebase and locale only.
	private String[] additionalParams = new String[] {};
	private String uriPath;
	private String queryString;
	private Map<String, String> queryParams = new HashMap<>();
	private boolean secure;
	private boolean isWebFlowRequest = false;
	private String sessionContextId = null;
	// Default deployment namespace is an empty string. To run WebFlows from a different product deployment, the 
	// deployment namespace must be provided in the URL. For ex: <host-name>/deterEngine/AT/investigate/...
	private String deploymentNamespace = "";
	
	private URI()
	{
		
	}
	
	/**
	 * This is exposed ONLY to enable tracing. The URIPath must NOT be used for any URI processing.
	 * 
	 * @return uriPath
	 */
	public String getUriPath()
	{
		return uriPath;
	}
	
	/**
	 * This is exposed ONLY to enable tracing. The queryString must NOT be used for parsing query parameters.
	 * 
	 * @return queryString
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Check if this is a valid Determinations Server URL.
	 * 
	 * @param action
	 *            part of the URL path
	 * @return boolean
	 */
	private static boolean isDeterminationsServerAction(final String action)
	{
		return "server".equals(action) || "interview".equals(action) || "answer".equals(action)
				|| "assess".equals(action) || "display".equals(action) || "v2".equals(action);
	}
	
	private static boolean isDeterminationsServerProjectAction(final String action)
	{
		return "v2".equals(action) || "display".equals(action);
	}
	
	private static boolean isProjectPath(final String action)
	{
		return "project".equals(action);
	}

	/**
	 * Check if this is a Web Determinations Url
	 * 
	 * @param action
	 *            part of the URL path
	 * @return boolean
	 */
	private static boolean isWebDeterminationsAction(final String action)
	{
		return "JSONDeploymentInfo".equals(action) || "investigate".equals(action) || "document".equals(action)
				|| "startsession".equals(action) || "JSONStartOrResumeSession".equals(action) 
				|| "JSONChatStart".equals(action) || "JSONChatInvestigate".equals(action)
				|| "resumesession".equals(action) || "resource".equals(action) || "remote.action".equals(action)
				|| "captcha".equals(action) || "ping".equals(action) || "JSONInvestigate".equals(action)
				|| "attachment".equals(action) || "staticresource".equals(action) || "v3".equals(action)
				|| "JSONFetchData".equals(action) || "authenticate".equals(action) || "compiledFlow".equals(action)
				|| "deploymentInfo".equals(action) || "verifySentData".equals(action) || "checkCookie".equals(action)
				|| "authorizeEmbed".equals(action) || "redirectQuery".equals(action);
	}
	
	/**
	 * Check if the Web Determinations action is followed by a rulebase (and locale) in the URL
	 * 
	 * @param action
	 *            required service from the server
	 * @return boolean
	 */
	private static boolean isWebDeteminationsRulebaseAction(final String action)
	{
		return !"staticresource".equals(action) && !"authenticate".equals(action) && !"v3".equals(action);
	}
	
	/**
	 * Extracts Web Determinations URL parameters from the current HTTP request URL.
	 * Following parameters are optional and will
	 * default to their default value as assigned below if not present in the URL -
	 * <li><code>apiVersion</code> defaults to "latest"
	 * 
	 * @param path
	 * @param query
	 * @param namespaces valid deployment namespaces
	 * @return a new URI object
	 * @throws IllegalArgumentException
	 *             the request URL contains invalid query parameter(s)
	 */
	public static URI fromWebDeterminationsURL(final String path, final String query, final Set<String> namespaces)
	{
		// Example: "/flow/ns/abc/investigate/rb/x" with "ns" in namespaces gives a webflow with
		// namespace "ns", session context "abc", action "investigate", rulebase "rb", no locale
		// and additionalParams ["x"].
		URI uri = new URI();
		
		uri.uriPath = path;
		uri.queryString = query;
		uri.queryParams = parseQueryParams(query);

		String[] pathPieces = parseURLPath(path);
		int i = 0;
		// Check if this is a WebFlow Request. For eg. /flow/uma/attachment...
		// Set the flag and increment the parameter index.
		if (i < pathPieces.length && pathPieces[i].equals("flow"))
		{
			// Only one of "flow" and "secure" is consumed, so a webflow URL never sets secure.
			uri.isWebFlowRequest = true;
			i++;
		}
		else if (i < pathPieces.length && pathPieces[i].equals(URI.SECURE_URL_PARAM))
		{
			uri.secure = true;
			i++;
		}
		
		// Possible layouts:
		// 1. /<namespace>/<sessionContextId>/<action>/<abc>/<def>/...
		// 2. /<namespace>/<action>/<abc>/<def>/...
		// 3. /project/<action>/<abc>/<def>/...
		// 4. /<sessionContextId>/<action>/<abc>/<def>/...
		// 5. /<action>/<abc>/<def>/...
		if (i + 2 < pathPieces.length && namespaces.contains(pathPieces[i]) && isWebDeterminationsAction(pathPieces[i+2])) {
			// A namespace only counts when a known action follows it directly, or after one
			// segment that becomes the session context id. Otherwise the segment falls through to
			// the later layouts.
			uri.deploymentNamespace = pathPieces[i++];
			uri.sessionContextId = pathPieces[i++];
			uri.action = pathPieces[i++];
		}
		else if (i + 1 < pathPieces.length && namespaces.contains(pathPieces[i]) && isWebDeterminationsAction(pathPieces[i+1])) {
			uri.deploymentNamespace = pathPieces[i++];
			uri.action = pathPieces[i++];
		}
		// Handle URLs with a project name in case it happens to be an action name
		else if (i + 1 < pathPieces.length && isProjectPath(pathPieces[i])) {
			// The segment after "project" becomes the action without being checked against the
			// known action names.
			uri.action = pathPieces[i+1];
			uri.projectAction = true;
			i+=2;
		}
		else if (i + 1 < pathPieces.length && isWebDeterminationsAction(pathPieces[i+1])) {
			// Any segment followed by a known action is taken as a session context id, even on
			// non-flow URLs.
			uri.sessionContextId = pathPieces[i++];
			uri.action = pathPieces[i++];
		}
		else {
			// Fallback: the next segment is the action, whatever its value.
			uri.action = pathPieces[i++];
		}

		if (i < pathPieces.length)
		{
			// Only JSONChatStart carries a version segment. For every other action apiVersion
			// stays null and getApiVersion reports "latest".
			if (actionRequiresVersion(uri.action))
			{
				uri.apiVersion = pathPieces[i++];
			}
		}

		// Every action except staticresource, authenticate and v3 takes a rulebase and then,
		// outside webflows, a locale. Either one stays null if the path ends first.
		if (isWebDeteminationsRulebaseAction(uri.getAction()))
		{
			if (i < pathPieces.length)
			{
				uri.rulebase = pathPieces[i++];
			}

			// WebFlow URLs carry no locale after the rulebase
			if (!uri.isWebFlowRequest && i < pathPieces.length)
			{
				uri.locale = pathPieces[i++];
			}
		}

		// Unconsumed segments keep their order. With nothing left, additionalParams keeps its
		// empty default and is never null.
		if (i < pathPieces.length)
		{
			uri.additionalParams = Arrays.copyOfRange(pathPieces, i, pathPieces.length);
		}

		return uri;
	}

	/**
	 * Extracts Determinations server URL parameters from the current HTTP request URL.
	 * Following parameters are optional and will
	 * default to their default value as assigned below if not present in the URL -
	 * <li><code>apiVersion</code> defaults to "latest"
	 * 
	 * @param path
	 * @param query 
	 * @param namespaces valid deployment namespaces
	 * @return a new URI object
	 * @throws IllegalArgumentException
	 *             the request URL contains invalid query parameter(s)
	 */
	public static URI fromDeterminationsServerURL(final String path, final String query, final Set<String> namespaces)
	{
		// path must be non-null. A null or empty query gives an empty, unmodifiable parameter map.
		URI uri = new URI();

		uri.uriPath = path;
		uri.queryString = query;
		uri.queryParams = parseQueryParams(query);
		
		// if there's no path string, then assume the "index" endpoint
		if (path.equals("") || path.equals("/") || path.equals("/index"))
		{
			uri.action = "index";
			return uri;
		}

		String[] pathPieces = parseURLPath(path);

		// endpoint specified as an initial resource folder
		if (pathPieces[0].equals("resource"))
		{
			// Everything after "resource" is kept as additionalParams, and no namespace, rulebase
			// or locale is read.
			uri.action = "resource";
			uri.additionalParams = Arrays.copyOfRange(pathPieces, 1, pathPieces.length);
			return uri;
		}

		int i = 0;
		
		// Batch URLs: /batch[/<namespace>][/<version> | /auth][/policy-models/<rulebase>]/...
		if (i < pathPieces.length && pathPieces[i].equals("batch"))
		{
			// "/batch/ns/12.2.27/policy-models/rb/x" gives namespace "ns", apiVersion "12.2.27",
			// rulebase "rb" and additionalParams ["x"]. An "auth" segment after the namespace is
			// not consumed, so it stays first in additionalParams.
			uri.action = pathPieces[i++];
			// A version only counts when validVersion accepts it, meaning "latest" or 12.2.7 and
			// above. A lower one such as "12.2.6" ends up in additionalParams.
			if (   i + 1 < pathPieces.length 
					&& namespaces.contains(pathPieces[i])
					&& (validVersion(pathPieces[i + 1]) || pathPieces[i + 1].equals("auth")))
			{
				uri.deploymentNamespace = pathPieces[i++];
				if (!pathPieces[i].equals("auth")) {
					uri.apiVersion = pathPieces[i++];
				}
			}
			else if (i < pathPieces.length && namespaces.contains(pathPieces[i]))
			{
				uri.deploymentNamespace = pathPieces[i++];
			}
			else if (i < pathPieces.length && validVersion(pathPieces[i]))
			{
				uri.apiVersion = pathPieces[i++];
			}
			if (i + 1 < pathPieces.length && pathPieces[i].equals("policy-models"))
			{
				uri.rulebase = pathPieces[i + 1];
				i += 2;
			}
		}
		// Check for case of /<namespace>/<action>/...
		else if (   i + 1 < pathPieces.length
		         && namespaces.contains(pathPieces[i])
		         && (isDeterminationsServerAction(pathPieces[i+1]) || isProjectPath(pathPieces[i+1]))) {
			// "project" is also accepted after a namespace so that the project check below can
			// still apply.
			uri.deploymentNamespace = pathPieces[i++];
			uri.action = pathPieces[i++];
		} else {
			// The first parameter can be either an action or namespace.
			if (namespaces.contains(pathPieces[i])) {
				// A listed first segment is taken as the namespace even with no action after it.
				// The action is then "" if the path ends.
				uri.deploymentNamespace = pathPieces[i++];
			}
			if (i < pathPieces.length) uri.action = pathPieces[i++];
			else                       uri.action = "";
		}
		
		// /project/<v2|display>/... marks a project action
		if (isProjectPath(uri.action) &&
		    i < pathPieces.length &&
		    isDeterminationsServerProjectAction(pathPieces[i])) {
		    // /project/v2 and /project/display become those actions with projectAction set. Any
		    // other segment after "project" leaves the action as "project".
		    uri.action = pathPieces[i++];
		    uri.projectAction = true;
		}
		
		// The trailing break ends this loop after one pass and before its increment, so it acts as
		// a single guarded step.
		for (; i < pathPieces.length; i++)
		{
			// check the action and then grab the relevant portion
			switch (uri.action)
			{
			
			case "display":
			case "v2":
				// optional rulebase, followed by the project version for project actions
				if (i < pathPieces.length) { uri.rulebase = pathPieces[i++]; }
				// Only project actions read a version after the rulebase, so "/project/v2/rb/3"
				// gives "3".
				if (uri.projectAction &&
				    i < pathPieces.length) { uri.rulebaseProjectVersion = pathPieces[i++]; }
			    break;
			case "interview":
			case "answer":
				// interview and answer expect /soap/<version>/<rulebase>
				if (i + 2 < pathPieces.length && pathPieces[i].equals("soap"))
				{
					// Soap, version and rulebase must all be present, otherwise nothing is
					// consumed here. The version is not checked by validVersion.
					// "/answer/soap/12.2/rb" gives version "12.2" and rulebase "rb".
					i++;
					// version is required as part of an otherwise null-versioned request
					uri.apiVersion = pathPieces[i++];
					uri.rulebase = pathPieces[i++];
				}
				break;
			case "assess":
				// assess expects /soap/generic/<version>/<rulebase>
				if (i + 3 < pathPieces.length && pathPieces[i].equals("soap") && pathPieces[i + 1].equals("generic"))
				{
					i += 2;
					uri.apiVersion = pathPieces[i++];
					uri.rulebase = pathPieces[i++];
				}
				break;
			case "server":
				// server just requires "soap" followed by version
				if (i + 1 < pathPieces.length && pathPieces[i].equals("soap"))
				{
					// server reads no rulebase, and anything after the version is additional.
					i++;
					// version is required as part of an otherwise null-versioned request
					uri.apiVersion = pathPieces[i++];
				}
				break;
			}
			break;
		}

		if (i < pathPieces.length)
		{
			uri.additionalParams = Arrays.copyOfRange(pathPieces, i, pathPieces.length);
		}

		return uri;
	}
	
	/**
	 * Checks if version is of an expected form: [digit] + [.] + [0-9]+ ...
	 * and at least 12.2.7, or if it is "latest" (which we assume to be valid).
	 * 
	 * @param version text
	 * @return true if valid version, false otherwise.
	 */
	public static boolean validVersion(final String version) {
		// "latest" is tested first because isValidVersionNum rejects it. The format check runs
		// before compare, which would throw NumberFormatException on parts like "abc".
		return "latest".equals(version) || 
				VersionUtils.isValidVersionNum(version) && VersionUtils.isVersionOrHigher(version, "12.2.7");
	}

	/**
	 * Parses URL path and converts all parameters to UTF8
	 * 
	 * @param path
	 * @return string array containing parameters in the url
	 */
	private static String[] parseURLPath(final String path)
	{
		String uri = path;
		// remove any leading forward slashes
		if (uri.startsWith("/"))
		{
			// Only one leading slash is removed, so "//a" yields an empty first segment.
			uri = uri.substring(1);
		}
		// String.split drops trailing empty strings, so "/a/b/" gives ["a","b"], while an empty
		// path still gives one empty segment.
		String[] paths = uri.split("/");
		for (int i = 0; i < paths.length; i++) { 
			paths[i] = URLUTF8Encoder.decode(paths[i]).replace(URI.FORWARD_SLASH_SUBSTITUTE, "/");
		}
		return paths;
	}

	/**
	 * Parse URL query parameters
	 * @param queryString 
	 * @return a map containing all the parameters in the query string as encoded in the URL
	 */
	private static Map<String, String> parseQueryParams(final String queryString)
	{
		if (queryString == null || queryString.length() == 0)
		{
			// Unmodifiable, so callers must not add to what getQueryParams returns.
			return Collections.emptyMap();
		}
		Map<String, String> queryParams = new HashMap<>();
		// Splitting happens before decoding, so only literal '&' and '=' separate names and
		// values.
		String[] pairs = queryString.split("&");
		for (String currPair: pairs)
		{
			// allow "<param_name>" and "<param_name>=" -> empty param value
			String[] pair = currPair.split("=");
			// split drops a trailing empty part, so "a=" also has length 1. "=b" gives an empty
			// key, and the blank pair in "a&&b" adds "" mapped to "".
			if (pair.length == 1)
			{
				queryParams.put(URLUTF8Encoder.decode(pair[0]), "");
			}
			else if (pair.length == 2)
			{
				// A repeated name keeps the last value.
				queryParams.put(URLUTF8Encoder.decode(pair[0]), URLUTF8Encoder.decode(pair[1]));
			}
			else
			{
				// More than one '=' in a pair, as in "a=b=c", is rejected.
				throw new IllegalArgumentException("Invalid query parameter pair '" + currPair
						+ "'. Expected <param name>=<param value> pair.");
			}
		}
		return queryParams;
	}
	
	/**
	 * Build an encoded URI path for the specified list of path elements.
	 * @param pathParams variable length String argument containing the parts of the path to apply encoding to
	 * @return the encoded path
	 */
	public static String getEncodedURIPath(String ... pathParams) {
		return getEncodedURIPath(null,pathParams);
	}
	
	/**
	 * Build an encoded URI path for the specified list of path elements, followed by an encoded query string.
	 * @param queryParams query parameters to append, may be null
	 * @param pathParams variable length String argument containing the parts of the path to apply encoding to
	 * @return the encoded path
	 */
	public static String getEncodedURIPath(Map<String,String> queryParams, String ... pathParams) {
		// Segments are joined with '/' after the leading one, and a '/' inside a segment is
		// replaced by FORWARD_SLASH_SUBSTITUTE before encoding. No segments gives "/".
		StringBuilder path = new StringBuilder("/");
		if (pathParams != null) {
			for (String param : pathParams) {
				if (path.length() > 1) path.append("/");
				String rawparam = param;
				if (rawparam.contains("/")) {
					rawparam = rawparam.replace("/", FORWARD_SLASH_SUBSTITUTE);
				}
				path.append(URLUTF8Encoder.encode(rawparam));
			}
		}
		if (queryParams != null && queryParams.size() > 0) {
			path.append('?')
			    .append(getEncodedQueryString(queryParams));
		}
		return path.toString();
	}
	
	/**
	 * Creates an encoded query string given a map of query parameter name to parameter values.
	 * <br>Note: This method does NOT prepend a question mark ('?').
	 * 
	 * @param queryParams
	 * @return The query string for a URL.
	 */
	public static String getEncodedQueryString(Map<String,String> queryParams) {
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's iteration order, and an empty map gives "".
		for (Map.Entry<String, String> entry : queryParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLUTF8Encoder.encode(entry.getKey()))
			  .append('=')
			  .append(URLUTF8Encoder.encode(entry.getValue()));
		}
		return sb.toString();
	}

	/*
	 * Helper function to determine if the specified action requires a version.
	 */
	private static boolean actionRequiresVersion(String a)
	{
		return a.equals("JSONChatStart");
	}

	/**
	 * These getters turn unset fields into "", except getApiVersion, which gives "latest". The
	 * fields themselves stay null.
	 */
	public String getAction()
	{
		// never return null
		if (action == null)
		{
			return "";
		}

		return action;
	}

	public String getRulebase()
	{
		if (rulebase == null)
		{
			return "";
		}

		return rulebase;
	}
	
	public String getRulebaseProjectVersion()
	{
		if (rulebaseProjectVersion == null)
		{
			return "";
		}

		return rulebaseProjectVersion;
	}

	/**
	 * Get the API version part of the URL. Returns "latest" by default (i.e. if the URL does not
	 * specify an API version explicitly).
	 */
	public String getApiVersion()
	{
		if (apiVersion == null)
		{
			return "latest";
		}

		return apiVersion;
	}

	public String getLocale()
	{
		if (locale == null)
		{
			return "";
		}

		return locale;
	}
	
	public Map<String, String> getQueryParams()
	{
		return queryParams;
	}

	/**
	 * Get the value of the query parameter specified by the passed in name. Throws {@link IllegalArgumentException} if no
	 * parameter of that name was specified in the URL's query string.
	 * @param paramName
	 * @return the parameter value
	 */
	public String getQueryParam(String paramName)
	{
		// A parameter given without a value returns "" instead of throwing.
		if (queryParams.containsKey(paramName))
		{
			return queryParams.get(paramName);
		}
		throw new IllegalArgumentException("No query parameter named '" + paramName + "' exists.");
	}
	
	/**
	 * Check if a query parameter is specified in the URL
	 * @param paramName
	 * @return true if the query string contains the specified parameter
	 */
	public boolean hasQueryParam(String paramName)
	{
		return queryParams.containsKey(paramName);
	}

	/**
	 * @return String[] array containing the HTTP URL path (after rulebase and locale).
	 */
	public String[] getAdditionalParams()
	{
		return additionalParams;
	}

	/**
	 * Lets us know if a given position in the additionalParams[] array
	 * in the URI has a parameter passed into the link or if it is null.
	 * @param pos the array index, basically starting right after the action.
	 * @return true if the parameter exists and is not null
	 */
	public boolean hasAdditionalParameter(int pos)
	{
		// Index 0 is the first segment left after action, version, rulebase and locale, not the
		// one right after the action.
		return (additionalParams != null && pos >= 0 && pos < additionalParams.length && additionalParams[pos] != null);
	}	
	
	/**
	 * Method called to get one of the additional parameters extracted from the HTTP request URL. Throws
	 * {@link IllegalArgumentException} if no additional parameters currently exist. Throws
	 * {@link IndexOutOfBoundsException} if the passed in index is out of bounds for the additionalParams array.
	 * 
	 * @param index
	 *            of the parameter to get
	 * @return additional parameter to be used in the web service call
	 */
	public String getAdditionalParameter(int index)
	{
		if (additionalParams == null)
		{
			throw new IllegalArgumentException("This does not contain any additional parameters");
		}

		if (index < 0 || index >= additionalParams.length)
		{
			throw new IndexOutOfBoundsException("Index '" + index
					+ "' out of bounds for additional parameters array of length " + additionalParams.length);
		}

		return additionalParams[index];
	}

	/**
	 * Returns the path of the requested resource based on the action
	 * 
	 * @return the resource path
	 */
	public String getResourcePath()
	{
		String path = "";

		// "/resource/rb/en/css/a.css" parsed by fromWebDeterminationsURL gives "en/css/a.css": the
		// locale, then each additional segment.
		if ("resource".equals(action))
		{
			path = getLocale();
			if (additionalParams != null)
			{
				for (int i = 0; i < additionalParams.length; i++)
				{
					if (locale != null || i > 0)
					{
						path = path + "/";
					}
					path = path.concat(additionalParams[i]);
				}
			}
		}
		else if ("staticresource".equals(action))
		{
			// Joined with '/' and no leading slash, so "/staticresource/js/x.js" gives "js/x.js".
			if (additionalParams != null)
			{
				for (int i = 0; i < additionalParams.length; i++)
				{
					if (i > 0)
					{
						path = path.concat("/");
					}
					path = path.concat(additionalParams[i]);
				}
			}
		}
		else
		{
			throw new RuntimeException("Invalid call to getResourcePath");
		}

		return path;
	}

	@Override
	public String toString()
	{
		return "URI { " +
				"action=" + this.getAction() + ", " +
				"rulebase=" + this.getRulebase() + ", " +
				"locale=" + this.getLocale() + ", " +
				"additionalParameters=" + Arrays.toString(this.getAdditionalParams()) + ", " +
				"queryParams=" + this.queryParams.toString() + " } ";
	}

	/**
	 * This method is only applicable for WebFlow URLs when the session context is
	 * available. Such Urls look like /flow/<session-context-ID>/<action>/...
	 * For example, /flow/ajsdfjkjkdgsd/document/....
	 * In the above, ajsdfjkjkdgsd is the session-context ID                
	 * @return the session context ID, or null if none was given
	 */
	public String getSessionContextId()
	{
		// fromWebDeterminationsURL sets this whenever a segment sits before a recognised action,
		// flow or not. Server URLs leave it null.
		return sessionContextId;
	}
	
	/**
	 *
	 *    Returns the "namespace" part of WebFlow URLs which is '' (empty) by default. 
	 *    
	 *    i.e. /flow/<deployment-namespace>/<session-context>/action/rulebase/locale/...
	 * @return The deployment namespace part of the URL.
	 */
	public String getNamespace()
	{
		// Empty unless a path segment matched one of the supplied namespaces.
		return deploymentNamespace;
	}
	
	/**
	 *    Returns whether the URL path starts with the "secure" segment
	 * @return boolean
	 */
	public boolean hasSecureParam()
	{
		return secure;
	}
	
	/**
	 * This is used to indicate if the url points to a project or some other rulebase.
	 * If this is true, then getRulebaseProjectVersion will
	 * return the Version of the project specified in the URL.
	 * @return boolean
	 */
	public boolean isProjectAction()
	{
		return projectAction;
	}
	
	public boolean isWebFlowRequest()
	{
		return isWebFlowRequest;
	}
}
