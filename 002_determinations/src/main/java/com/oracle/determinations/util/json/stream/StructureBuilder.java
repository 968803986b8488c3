/*
 * Declares a builder for one JSON structure during stream parsing: it handles parse steps with the
 * identifier stack, collects child values and yields a typed result.
 */
package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONException;

import java.util.Deque;

interface StructureBuilder<R> extends StructureIdentifier {
	public StructureBuilder accept(JSONStreamReader.ParseState s, Deque<StructureIdentifier> stack, JSONStreamReader reader) throws JSONException ;
	public void acceptChildValue(Object value)	throws JSONException ;
	public R getResult() ;
}
