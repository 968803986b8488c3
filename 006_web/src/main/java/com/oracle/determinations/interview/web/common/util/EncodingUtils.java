/*
 * Escapes text for HTML output by copying it character by character into a builder, replacing the
 * five characters that have a meaning in markup with entity references and keeping every other
 * character as it is.
 */
package com.oracle.determinations.interview.web.common.util;

/**
 * Encoders for text written into pages. An instance is put into template contexts as "encoder".
 */
public class EncodingUtils
{
	/**
	 * Escapes the characters that have a meaning in HTML text and attribute values: &amp;, &lt;,
	 * &gt;, " and '. For example "a<b & 'c'" gives "a&lt;b &amp; &#39;c&#39;". Null gives null.
	 */
	public static String htmlEncode(String text)
	{
		if (text == null)
		{
			return null;
		}
		// The 16 extra chars leave room for a few entities before the builder has to grow, since
		// each entity adds four or five chars.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
