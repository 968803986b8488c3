/*
 * Holds one ROQL statement together with what the response parser needs to turn its CSV table into
 * rows: the entity mapping whose table gets the rows, whether the rows are entries of a flattened
 * list field, and the relationship to the parent statement's rows. Every field is fixed at
 * construction and read through getters. TableDataParser walks a list of these in the same order
 * as the CSV tables in the response, so each query is matched to its table by position alone.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;

/**
 * One ROQL statement built by {@link ROQLBuilder}, with what its parser needs to know about it.
 * The response holds one CSV table per statement, in the order the statements were sent.
 */
public class ROQLQuery
{
    private final EntityMapping mapping;
    private final String fieldPrefix;
    private final String roql;
    private final boolean postSubmitQuery;
    /**
     * When true, TableDataParser adds no rows for this statement; it only sets list-entry fields
     * on rows that an earlier statement for the same table already created.
     */
    private final boolean deflattened;
    /**
     * When null, the rows of this statement are added without links to any parent row.
     */
    private final RelationshipMapping parentLink;

    /**
     * @param mapping the mapping of the entity whose rows the statement reads
     * @param fieldPrefix the text put before the field names in the statement: empty for the
     *        statement that reads the context record of a mapping
     * @param roql the statement, ending with ';'
     * @param postSubmitQuery true if the statement reads back the global record after a submit
     * @param deflattened true if the statement reads the entries of a flattened list field
     * @param parentLink the relationship linking the rows to the rows of the parent statement, or
     *        null
     */
    public ROQLQuery(EntityMapping mapping, String fieldPrefix, String roql, boolean postSubmitQuery, boolean deflattened, RelationshipMapping parentLink)
    {
        this.mapping = mapping;
        this.fieldPrefix = fieldPrefix;
        this.roql = roql;
        this.postSubmitQuery = postSubmitQuery;
        this.deflattened = deflattened;
        this.parentLink = parentLink;
    }

    public String toROQL()
    {
        return roql;
    }

    public String getFieldPrefix()
    {
        return fieldPrefix;
    }

    public EntityMapping getMapping()
    {
        return mapping;
    }

    public boolean isPostSubmitQuery()
    {
        return postSubmitQuery;
    }

    public boolean isDeflattened()
    {
        return deflattened;
    }

    public RelationshipMapping getParentLink()
    {
        return parentLink;
    }
}
