/*
 * A rule script error that may carry the script source and the line number of the failure.
 */
package com.oracle.determinations.engine.exceptions;

public class RuleScriptException extends DeterminationsEngineException {
	
	private static final long serialVersionUID = 3582095331239085208L;

	public int line;
	
	public String source;
	
	/**
	 * With this constructor, source stays null and line stays 0.
	 */
	public RuleScriptException (String message) {
		super (message);
	}
	
	public RuleScriptException (String message, String source, int line) {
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
