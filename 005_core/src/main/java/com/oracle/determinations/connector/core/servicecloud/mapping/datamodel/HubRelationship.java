/*
 * Plain holder of a relationship's tables and key fields, filled by setters after it is built with
 * the table that declares it. ROQLBuilder steps from a child table back to its parent through the
 * foreign key field, and takes the primary key field as the parent field that key holds, falling
 * back to the parent's primary key when this is null.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * A link from the records of a source table to records of a target table: the target's foreign
 * key field holds the source's primary key. It is declared on the table it starts from.
 */
public class HubRelationship extends HubObject
{
    /**
     * Fixed at construction; every other property starts as null or false until its setter is
     * called.
     */
    private final HubTable containingTable;
    private String sourceTable;
    private String targetTable;
    private String primaryKeyField;
    private String foreignKeyField;
    private boolean direct;

    public HubRelationship(HubTable containingTable)
    {
        this.containingTable = containingTable;
    }

    public void setSourceTable(String sourceTable)
    {
        this.sourceTable = sourceTable;
    }

    /**
     * @return the type name of the target table
     */
    public String getTargetTable()
    {
        return targetTable;
    }

    public void setTargetTable(String targetTable)
    {
        this.targetTable = targetTable;
    }

    public String getPrimaryKeyField()
    {
        return primaryKeyField;
    }

    public void setPrimaryKeyField(String primaryKeyField)
    {
        this.primaryKeyField = primaryKeyField;
    }

    /**
     * @return the name of the field of the target table that refers to the source record
     */
    public String getForeignKeyField()
    {
        return foreignKeyField;
    }

    public void setForeignKeyField(String foreignKeyField)
    {
        this.foreignKeyField = foreignKeyField;
    }

    public void setDirect(boolean direct)
    {
        this.direct = direct;
    }
}
