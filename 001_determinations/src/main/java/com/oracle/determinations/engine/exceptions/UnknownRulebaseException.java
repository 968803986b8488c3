/*
 * An unknown-rulebase error that may carry a source text and line number alongside its message.
 */
package com.oracle.determinations.engine.exceptions;

public class UnknownRulebaseException extends DeterminationsEngineException {
	
	private static final long serialVersionUID = 3582095331239085208L;

	public int line;
	
	public String source;
	
	/**
	 * With this constructor, source stays null and line stays 0; only the three-argument
	 * constructor sets them.
	 */
	public UnknownRulebaseException (String message) {
		super (message);
	}
	
	public UnknownRulebaseException (String message, String source, int line) {
		super (message);
		
		this.source =  source;
		
		this.line = line;
	}

	public int getLine () {
		return this.line;
	}
	
	public String getSource () {
		return this.source;
	}
}
