/*
 * One rule compile error: a message plus a location of strings, ints or two-int arrays, possibly
 * null.
 */
package com.oracle.determinations.compile;

public class RuleCompileError 
{
    final public Object[] location;
    final public String message;

    public RuleCompileError(Object[] location, String message)
    {
      this.location = location;
      this.message = message;
    }
}
