/*
 * Leaf screen-order item pairing one screen template with its parent container, which is handed to
 * the base item.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

public final class ScreenOrderScreen extends ScreenOrderItem
{
    private final ScreenTemplate m_Screen;

    ScreenOrderScreen(ScreenTemplate screen, ScreenOrderItemContainer parent)
    {
        super(parent);
        m_Screen = screen;
    }

    public ScreenTemplate getScreen()
    {
        return m_Screen;
    }
}
