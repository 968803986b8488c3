/*
 * Keeps two hash maps in step through add, one from attribute value to Service Cloud id and one
 * the other way, so each lookup is a single get.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.HashMap;

/**
 * Maps the values of an enumerated attribute to the ids of a Service Cloud menu (NAMED_ID) field
 * and back.
 */
public class EnumMapping
{
    private final String id;
    private final HashMap<String, String> valueToId = new HashMap<String, String>();
    private final HashMap<String, String> idToValue = new HashMap<String, String>();

    public EnumMapping(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    /**
     * A repeated value or id replaces only its own entry; for example add("A","1") then
     * add("B","1") leaves "A" still mapped to "1" while "1" maps back to "B".
     */
    public void add(String value, String datasourceId)
    {
        valueToId.put(value, datasourceId);
        idToValue.put(datasourceId, value);
    }

    /**
     * @return the attribute value for a data source id, or null if the id is not mapped
     */
    public String toAttrEnumVal(String datasourceId)
    {
        return idToValue.get(datasourceId);
    }

    /**
     * @return the data source id for an attribute value, or null if the value is not mapped
     */
    public String toDataSourceId(String value)
    {
        return valueToId.get(value);
    }

    /**
     * ROQLBuilder uses this to tell whether a query value is already a menu id, before trying to
     * translate it as an attribute value.
     */
    public boolean hasId(String datasourceId)
    {
        return idToValue.containsKey(datasourceId);
    }
}
