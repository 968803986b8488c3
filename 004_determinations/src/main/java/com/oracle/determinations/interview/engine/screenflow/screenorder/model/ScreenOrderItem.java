/*
 * Base of every screen order template item, recording the container it sits in; the root screen
 * order passes null.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

public abstract class ScreenOrderItem {
    private final ScreenOrderItemContainer m_Container;

    ScreenOrderItem(ScreenOrderItemContainer container) {
        this.m_Container = container;
    }

    public ScreenOrderItemContainer getContainer() {
        return m_Container;
    }
}
