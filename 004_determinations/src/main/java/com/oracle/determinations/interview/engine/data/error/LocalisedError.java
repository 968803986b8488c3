package com.oracle.determinations.interview.engine.data.error;

/**
 * Identifies error messages coming from an engine rule script
 * 
 */
public interface LocalisedError extends Error {

}
