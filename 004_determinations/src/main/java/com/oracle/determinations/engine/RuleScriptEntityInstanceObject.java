package com.oracle.determinations.engine;

/**
 * A proxy interface that represents an EntityInstance object that was created in script.
 */
public interface RuleScriptEntityInstanceObject {
}
