package com.oracle.determinations.engine;

/**
 * Listens to events of a rulebase.
 */
interface RulebaseListener {

    /**
     * Called when a new session has been created for the rulebase, before its script context
     * exists.
     * @param session the new session
     */
    void sessionCreated(Session session);
}
