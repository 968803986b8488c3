package com.oracle.determinations.assess;

/**
 * Enum to keep track whether boolean flags are set or not.
 */
public enum AssessDecisionReportFlags {
	/**
	 * Show silent rules in certification maps.
	 */
	ShowSilent,
	/**
	 * Show invisible attributes in certification maps.
	 */
	ShowInvisible,
	/**
	 * Show resolved relationships in certification maps.
	 */
	ResolveRels;
}
