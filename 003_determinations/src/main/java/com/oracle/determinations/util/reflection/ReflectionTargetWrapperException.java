/*
 * Unchecked exception carrying a message and cause for failed reflective calls, so callers need no
 * throws clause.
 */
package com.oracle.determinations.util.reflection;

/**
 * Wraps an exception from a reflective call. When the called method or constructor itself threw,
 * the cause is what it threw.
 */
public class ReflectionTargetWrapperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReflectionTargetWrapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
