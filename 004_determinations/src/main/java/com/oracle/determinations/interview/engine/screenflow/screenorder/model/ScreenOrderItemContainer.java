/*
 * Screen-order item that owns an ordered list of child items; same-package code appends children,
 * and all other code sees them only through a read-only view.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ScreenOrderItemContainer extends ScreenOrderItem
{
    private final ArrayList<ScreenOrderItem> m_Items = new ArrayList<>();

    protected ScreenOrderItemContainer(ScreenOrderItemContainer parent)
    {
        super(parent);
    }

    public List<ScreenOrderItem> getItems()
    {
        return Collections.unmodifiableList(m_Items);
    }

    void addItem(ScreenOrderItem item)
    {
        m_Items.add(item);
    }
}
