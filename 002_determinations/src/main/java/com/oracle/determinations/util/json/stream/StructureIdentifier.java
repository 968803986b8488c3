/*
 * Names a structure by string; the parser's stack holds this type.
 */
package com.oracle.determinations.util.json.stream;

public interface StructureIdentifier {
	public String getIdentifier();
}
