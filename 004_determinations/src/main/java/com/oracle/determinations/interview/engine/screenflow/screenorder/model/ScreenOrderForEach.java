/*
 * Template block whose nested items are repeated once for each known target of its relationship
 * when a flow is built for a session.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Relationship;

public final class ScreenOrderForEach extends ScreenOrderItemContainer {
    private final Relationship m_Relationship;

    ScreenOrderForEach(ScreenOrderItemContainer container, Relationship relationship) {
        super(container);
        m_Relationship = relationship;
    }

    public Relationship getRelationship() {
        return m_Relationship;
    }
}
