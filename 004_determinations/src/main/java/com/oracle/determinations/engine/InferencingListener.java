package com.oracle.determinations.engine;

import java.util.EventListener;

/**
 * Defines the interface for Objects which are interested in the progress of forward chaining i.e. what rules are invoked. The engine defines three events:
 *
 * <ul>
 * <li> beginInferencing - which occurs when forward chaining begins.</li>
 * <li> endInferencing -  which occurs when forward chaining is complete.</li>
 * <li> ruleInferenced - which occurs after a forward chaining rule has fired.</li>
 * </ul>
 *
 * All events are passed to the listener via a {@link InferencingEvent} object.
 *
 * @see InferencingEvent
 */
public interface InferencingListener extends EventListener
{
    /**
     * Invoked when forward chaining begins.
     *
     * @param inferenceEvent    An {@link InferencingEvent} describing the inferencing event.
     */
    public void beginInferencing(InferencingEvent inferenceEvent);

    /**
     * Invoked when a forward chaining rule is fired.
     *
     * @param inferenceEvent    An {@link InferencingEvent} describing the fired rule.
     */
    public void ruleInferenced(InferencingEvent inferenceEvent);

    /**
     * Invoked when forward chaining ends.
     *
     * @param inferenceEvent    An {@link InferencingEvent} describing the inferencing event.
     */
    public void endInferencing(InferencingEvent inferenceEvent);
}
