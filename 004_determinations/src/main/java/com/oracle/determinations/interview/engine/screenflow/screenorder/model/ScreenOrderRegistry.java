package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of screen orders.
 */
public final class ScreenOrderRegistry
{

    private final List<ScreenOrder> screenOrders = new ArrayList<>();
    private final String locale;
    /**
     * Keyed by screen order id and always holds the same entries as screenOrders.
     */
    private final Map<String, ScreenOrder> screenOrdersById = new HashMap<>();

    ScreenOrderRegistry(String locale)
    {
        this.locale = locale;
    }

    /**
     * @return the locale the screen orders are for.
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * @param name the name of the screen order to retrieve; looked up as its id.
     * @return the corresponding ScreenOrder in the registry with the provided id, or null if no such screen order exists.
     */
    public ScreenOrder getScreenOrderByName(String name)
    {
        return getScreenOrderById(name);
    }

    /**
     * @param id the id of the screen order to retrieve.
     * @return the corresponding ScreenOrder in the registry with the provided id, or null if no such screen order exists.
     */
    public ScreenOrder getScreenOrderById(String id)
    {
        return screenOrdersById.get(id);
    }

    /**
     * @return an unmodifiable list of all screen orders in the registry, in the order they were added.
     */
    public List<ScreenOrder> getAllScreenOrders()
    {
        return Collections.unmodifiableList(screenOrders);
    }

    /**
     * Ids must be unique. A duplicate throws before either collection is touched, so the list and
     * the map stay in step.
     */
    void addScreenOrder(ScreenOrder screenOrder)
    {
        if (screenOrdersById.containsKey(screenOrder.getId()))
        {
            throw new IllegalArgumentException("registry already contains screen order with public ID: " + screenOrder.getId());
        }
        screenOrders.add(screenOrder);
        screenOrdersById.put(screenOrder.getId(), screenOrder);
    }

    public ScreenOrder getDefaultScreenOrder()
    {
        // With exactly one screen order, that one is the default whatever its id. Otherwise the
        // order with id "Main" is used, or null if there is none.
        return (screenOrders.size() == 1) ? screenOrders.get(0) : screenOrdersById.get("Main");
    }
}
