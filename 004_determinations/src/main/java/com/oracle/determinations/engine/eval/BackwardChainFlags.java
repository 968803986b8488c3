/*
 * Three backward-chaining modes, each printing as its lowercase description. isAll is true for ALL
 * and ALL_WITH_RELEVANCE and false for RELEVANT or null.
 */
package com.oracle.determinations.engine.eval;

public enum BackwardChainFlags {

	RELEVANT("relevant"), ALL("all"), ALL_WITH_RELEVANCE("all-with-relevance");

	private final String m_Description;

	BackwardChainFlags(String description) {
		m_Description = description;
	}

	@Override
	public String toString() {
		return m_Description;
	}

	public static boolean isAll(BackwardChainFlags flags) {
		return (flags == ALL) || (flags == ALL_WITH_RELEVANCE);
	}
}
