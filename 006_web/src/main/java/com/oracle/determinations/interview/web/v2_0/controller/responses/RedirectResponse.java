/*
 * Assembles the path segments of a URI in a fixed order and passes them, with the URI's query
 * parameters, to URI.getEncodedURIPath. The context path is put in front of the encoded result
 * unchanged. The class only offers this static helper and cannot be instantiated.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.util.URI;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the encoded URLs that a client is sent to.
 *
 */
public final class RedirectResponse {
	
	private RedirectResponse() {
	}
	
	/**
	 * Writes the URI back as an encoded path under the context path, with its query parameters:
	 * [secure][/namespace]/action[/rulebase[/locale]][/additional parameters][?query]. For example
	 * the context path "/web" and investigate, rulebase "My RB", locale "en-US" and goal state
	 * "s1" give "/web/investigate/My+RB/en-US/s1".
	 */
	public static String makeEncodedURIString(String contextPath, URI uri) {
		ArrayList<String> parts = new ArrayList<>();
		if (uri.hasSecureParam()) {
			parts.add(URI.SECURE_URL_PARAM);
		}
		if (uri.getNamespace().length() > 0) {
			parts.add(uri.getNamespace());
		}
		parts.add(uri.getAction());
		if (uri.getRulebase().length() > 0) {
			parts.add(uri.getRulebase());
			// A locale is written only after a rulebase, so a URI that has a locale but no
			// rulebase has its locale left out.
			if (uri.getLocale().length() > 0) {
				parts.add(uri.getLocale());
			}
		}
		// Additional parameters always come after the rulebase and locale, in the order the URI
		// gives them.
		parts.addAll(Arrays.asList(uri.getAdditionalParams()));
		
		return contextPath + URI.getEncodedURIPath(uri.getQueryParams(), parts.toArray(new String[0]));
	}
}
