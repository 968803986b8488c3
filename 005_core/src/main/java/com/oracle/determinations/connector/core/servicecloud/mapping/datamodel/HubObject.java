/*
 * Gives tables, fields and relationships a mutable name that starts as null until set; HubTable
 * keys its relationship map by it.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * Base of the named parts of the hub data model: tables, fields and relationships.
 */
public abstract class HubObject
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
