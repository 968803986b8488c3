/*
 * Unchecked rule script error with an optional source and line. With the message-only constructor,
 * source stays null and line stays 0.
 */
package com.oracle.determinations.engine.exceptions;

public class RuleScriptException extends DeterminationsEngineException
 {
  public RuleScriptException(String message)
  {
    super(message);
  }

  public RuleScriptException(String message, String source, int line)
   {
    super(message);
    this.source = source;
    this.line = line;
   }

  public int getLine()
   {
    return this.line;
   }

  public String getSource()
   {
    return this.source;
  }
  
  public int line;
  public String source;
  
  private static final long serialVersionUID = 3582095331239085208L;
 }
