/*
 * Turns Service Cloud QueryCSV responses into InputData tables for the rulebase. Both entry points
 * move an XMLWalker to the CSV tables and call parseTables, which pairs each ROQLQuery with the
 * next CSV table by position. Each row is keyed by its This_ID, linked to its parent row through
 * Parent_ID, and filled by setFields with the converted values of the mapped columns. Queries must
 * come in the order the statements were sent, and a parent's statement must come before its
 * children's, because links are made only to parent rows already in the data.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the CSV tables returned for the statements of {@link ROQLBuilder#buildTableQueryRequest}
 * into tables of rows: one table per mapped entity table, a row per This_ID, a field per mapped
 * attribute (converted to the attribute's type) and, on each parent row, a link to the rows of
 * each contained entity.
 */
public class TableDataParser
{
    /**
     * Reads a QueryCSV response, one CSV table per query, into the given data.
     *
     * @return the given data
     */
    public static InputData parseData(InputStream in, Rulebase rulebase, ConnectorMapping mapping, List<ROQLQuery> queries, InputData data)
    {
        // The walker is closed when parsing ends, even when it ends by an exception.
        try (XMLWalker walker = new XMLWalker(in))
        {
            // parseTables expects the walker to sit at the first CSV table, and leaves it after
            // the last one.
            QueryCSVResponseParser.enterCSVTables(walker);
            parseTables(walker, rulebase, mapping, queries, data);
            QueryCSVResponseParser.leaveCSVTables(walker);
        }
        return data;
    }

    /**
     * Reads a Batch response holding one QueryCSVResponseMsg per query set.
     *
     * @return the data of each query set, in order
     * @throws ServiceCloudConnectorError if a batch item reports a fault
     */
    public static List<InputData> parseBatchResponseData(InputStream in, Rulebase rulebase, ConnectorMapping mapping, List<List<ROQLQuery>> querySets)
    {
        // Sized for one InputData per query set.
        List<InputData> result = new ArrayList<InputData>(querySets.size());
        try (XMLWalker walker = new XMLWalker(in))
        {
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header"))
            {
                walker.leaveElement();
            }
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("BatchResponse");
            // One BatchResponseItem is expected per query set, in the same order, and each set is
            // read into a new InputData of its own.
            for (List<ROQLQuery> queries : querySets)
            {
                walker.enterRequiredElement("BatchResponseItem");
                // The item's single child is either the query result or a fault.
                String element = walker.enterRequiredElement();
                if (element.equals("QueryCSVResponseMsg"))
                {
                    walker.enterRequiredElement("CSVTableSet");
                    walker.enterRequiredElement("CSVTables");
                    InputData data = new InputData();
                    // Queries of one set never share rows or links with another set, since each
                    // set gets fresh data.
                    parseTables(walker, rulebase, mapping, queries, data);
                    result.add(data);
                    walker.leaveElement(); // CSVTables
                    walker.leaveElement(); // CSVTableSet
                }
                else if (element.equals("RequestErrorFault"))
                {
                    String code = null;
                    String message = null;
                    String el;
                    while ((el = walker.enterElement()) != null)
                    {
                        if (el.equals("exceptionCode"))
                            code = walker.getString();
                        else if (el.equals("exceptionMessage"))
                            message = walker.getString();
                        // Every child is left, whether or not it was read, so the loop stays at
                        // the fault's level.
                        walker.leaveElement();
                    }
                    // A fault in any item ends the whole parse, and the data of earlier items is
                    // not returned.
                    throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to load data from Service Cloud. " + code + " " + message);
                }
                else
                {
                    throw new ServiceCloudConnectorError("OPA-RN-108", "Unexpected element '" + element + "' in batch response");
                }
                walker.leaveElement(); // message
                walker.leaveElement(); // BatchResponseItem
            }
        }
        return result;
    }

    private static void parseTables(XMLWalker walker, Rulebase rulebase, ConnectorMapping mapping, List<ROQLQuery> queries, InputData data)
    {
        // Each query takes exactly one CSV table, so the order of the list must match the order of
        // the tables in the response.
        for (ROQLQuery query : queries)
        {
            String columns = QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
            EntityMapping entityMapping = query.getMapping();
            // Queries of the same entity table share one Table, so a later query adds rows to it
            // or adds fields to rows an earlier query created.
            Table table = data.getTable(entityMapping.getTableName());
            if (table == null)
            {
                table = new Table(entityMapping.getTableName());
                data.addTable(table);
            }

            // every parent row gets the link, so a parent without rows here has an empty one
            RelationshipMapping parentLink = query.getParentLink();
            // Null when the query has no parent link or when the parent's table has not been read
            // yet; the rows are then added without links.
            Table parentTable = (parentLink != null) ? data.getTable(parentLink.getSourceMapping().getTableName()) : null;
            if (parentTable != null)
            {
                // Adding the link before the rows are read gives a parent with no child rows an
                // empty link rather than none, and a link a previous query added is kept.
                for (Row parentRow : parentTable.getRows())
                {
                    if (parentRow.getLink(parentLink.getLinkName()) == null)
                    {
                        parentRow.setLink(parentLink.getLinkName(), new Link());
                    }
                }
            }

            while (walker.enterElement("Row"))
            {
                HashMap<String, String> values = new HashMap<String, String>();
                // The row's text is split into a map from the header's column names to their
                // values.
                CSVParser.parseRowColumnData(columns, walker.getString(), values);
                walker.leaveElement();

                String id = values.get("This_ID");
                // A row without an ID can't be keyed, so it is dropped.
                if (id == null || id.length() == 0)
                {
                    continue;
                }
                // An ID already in the table means another query read this record, so only its
                // fields are added and it is not linked again; a parent never gets the same
                // reference twice.
                Row row = table.getRow(id);
                if (row == null)
                {
                    // list entries are read without the record statement's LIMIT: skip those of records it left out
                    if (query.isDeflattened())
                    {
                        continue;
                    }
                    row = new Row(table, id, id);
                    table.addRow(row);
                    if (parentTable != null)
                    {
                        // A Parent_ID that matches no parent row leaves the new row unlinked.
                        Row parentRow = parentTable.getRow(values.get("Parent_ID"));
                        if (parentRow != null)
                        {
                            parentRow.getLink(parentLink.getLinkName()).addReference(id);
                        }
                    }
                }
                // Runs for both new and existing rows, so a record read by several queries gathers
                // the fields of all of them.
                setFields(rulebase, mapping, entityMapping, query.isDeflattened(), values, row);
            }
            QueryCSVResponseParser.leaveTable(walker);
        }
    }

    /**
     * Sets the fields of the row read by a query: the plain fields, or for the entries of a
     * flattened list the fields whose entry type the row holds.
     */
    private static void setFields(Rulebase rulebase, ConnectorMapping mapping, EntityMapping entityMapping, boolean deflattened,
                                  HashMap<String, String> values, Row row)
    {
        for (AttributeMapping attrMapping : entityMapping.getAttributes())
        {
            HubField field = MappingUtilities.getFieldForMapping(mapping, attrMapping);
            Attribute attr = attrMapping.getAttributeForMapping(rulebase);
            // A plain statement sets each non-flattened field whose alias is a column of the row;
            // a field without a column is left unset rather than given a null value.
            if (!deflattened && !field.isFlattened() && values.containsKey(field.getQueryAlias()))
            {
                row.setField(attrMapping.getFieldName(), new Field(DataTypeConverter.rnToOPA(field, values.get(field.getQueryAlias()), attr)));
            }
            else if (deflattened && field.isFlattened() && field.getFlattenedValue() != null
                     && field.getFlattenedValue().equals(values.get(field.getQueryFlattenedTypeAlias())))
            {
                // A list-entry row holds a type column and a value column, and only attributes
                // whose flattened value equals the row's type take its value. Example: two
                // attributes mapped to one list with flattened values A and B; a row of type A
                // sets only the first.
                row.setField(attrMapping.getFieldName(), new Field(DataTypeConverter.rnToOPA(field, values.get(field.getQueryFlattenedValueAlias()), attr)));
            }
        }
    }
}
