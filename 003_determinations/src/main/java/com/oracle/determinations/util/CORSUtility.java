package com.oracle.determinations.util;

public class CORSUtility {
	/**
	 * @param webapi_origin_header String window location protocol://host
	 * @param webapi_cors_list Array of Strings that represent the list of origins
	 *                         the website has trusted.
	 * @return boolean Either true  -- if the protocol://host variable shows
	 *                              		up in the CORS list
	 *                         false -- if the protocol://host variable does not
	 *                              		show up in the CORS List
	 */
	public static boolean matchesCORS(String webapi_origin_header, String[] webapi_cors_list) {
		// A missing Origin header never matches, not even against a "*" entry.
		if (webapi_origin_header == null)
			return false;
		
		// The first matching entry wins, and an empty list returns false.
		for (String c : webapi_cors_list) {
			// Support '*' or an exact match between the header value and CORS list
			if (c.equals(webapi_origin_header) == true || c.equals("*") == true) {
				return true;
			}
			// Support a single wildcard within an entry: the origin must start with the
			// text before the first '*' and end with the text after it.
			int wildcard_index = c.indexOf('*');
			if (wildcard_index >= 0) {
				String part1 = c.substring(0, wildcard_index);
				String part2 = c.substring(wildcard_index + 1);
				if (webapi_origin_header.startsWith(part1) == true &&
					webapi_origin_header.endsWith(part2) == true) {
					return true;
				}
			}
		}
		return false;
	}
}
