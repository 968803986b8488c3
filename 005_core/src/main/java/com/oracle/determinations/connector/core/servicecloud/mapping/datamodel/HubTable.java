/*
 * Collects a table's fields and relationships in maps keyed by name and its primary keys in an
 * ordered list, all filled through the add methods and read back by name afterwards. Primary keys,
 * list fields and plain fields all land in the one field map, so getField finds any of them.
 * Adding a second item with a name already present replaces the first in its map, and an item
 * renamed after adding stays under its old key. ROQLBuilder reads the type name for FROM clauses
 * and the first primary key for the This_ID column.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Service Cloud object of the hub data model. The name is the object's own name and the
 * namespace its package (for example "CO") or its Connect namespace; the type name is the full
 * name queries use (for example "CO.Application") and the key the mapping finds the table by.
 */
public class HubTable extends HubObject
{
    /**
     * The mapping this table belongs to, fixed at construction so the table can reach the rest of
     * the data model.
     */
    private final ConnectorMapping mapping;
    private String typeName;
    private String namespace;
    private boolean rootMappable;
    private boolean custom;

    /**
     * Sized for the usual single key; getPrimaryKey only ever returns the first entry, and further
     * keys are still findable through getField.
     */
    private final List<HubField> primaryKeys = new ArrayList<HubField>(1);
    private final HashMap<String, HubField> fields = new HashMap<String, HubField>();
    private final HashMap<String, HubRelationship> relationships = new HashMap<String, HubRelationship>();

    public HubTable(ConnectorMapping mapping)
    {
        this.mapping = mapping;
    }

    public ConnectorMapping getMapping()
    {
        return mapping;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    /**
     * Root mappable objects are created, updated and destroyed on their own; the others only as
     * list entries of their parent object.
     */
    public boolean isRootMappable()
    {
        return rootMappable;
    }

    public void setRootMappable(boolean rootMappable)
    {
        this.rootMappable = rootMappable;
    }

    public void setCustom(boolean custom)
    {
        this.custom = custom;
    }

    /**
     * A primary key is also a field of the table.
     */
    public void addPrimaryKey(HubField field)
    {
        primaryKeys.add(field);
        fields.put(field.getName(), field);
    }

    /**
     * Stores the field just as addField does, so lookups cannot tell list fields from plain ones.
     */
    public void addListField(HubField field)
    {
        fields.put(field.getName(), field);
    }

    public void addField(HubField field)
    {
        fields.put(field.getName(), field);
    }

    /**
     * @return the field, list field or primary key of that name, or null
     */
    public HubField getField(String name)
    {
        return fields.get(name);
    }

    /**
     * @return the first primary key, or null if the table has none
     */
    public HubField getPrimaryKey()
    {
        return primaryKeys.isEmpty() ? null : primaryKeys.get(0);
    }

    public void addRel(HubRelationship rel)
    {
        relationships.put(rel.getName(), rel);
    }

    public HubRelationship getRelByName(String name)
    {
        return relationships.get(name);
    }
}
