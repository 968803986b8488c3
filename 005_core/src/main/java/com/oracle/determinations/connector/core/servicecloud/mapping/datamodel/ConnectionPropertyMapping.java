/*
 * Collects, for one named connection property, the ids of the attributes bound to it;
 * ConnectorMapping stores each instance keyed by that name.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ConnectionPropertyMapping
{
    private final String propertyName;
    private final List<String> boundAttributeIds = new ArrayList<>(2);

    public ConnectionPropertyMapping(String propertyName)
    {
        super();
        this.propertyName = propertyName;
    }

    public String getPropertyType()
    {
        return propertyName;
    }

    public void addAttributeMapping(String attributeOpmId)
    {
        this.boundAttributeIds.add(attributeOpmId);
    }

    /**
     * Returns a fresh copy, so callers cannot alter the stored bindings; duplicate ids are kept in
     * the order they were added.
     */
    public List<String> getBoundAttributeIds()
    {
        return new ArrayList<>(this.boundAttributeIds);
    }
}
