package com.oracle.determinations.engine.util;

import com.oracle.determinations.engine.AttributeValueResetEvent;

import java.util.EventListener;

/**
 * Listens for attribute value reset events.
 */
public interface AttributeValueResetListener extends EventListener
{
    /**
     * Handle attribute reset value event.
     *
     * @param event attribute value reset event
     */
    void handle ( AttributeValueResetEvent event );
}
