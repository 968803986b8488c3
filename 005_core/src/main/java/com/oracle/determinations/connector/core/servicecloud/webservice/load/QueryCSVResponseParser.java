/*
 * Moves an XMLWalker through the fixed nesting of a QueryCSV SOAP response. A reader calls
 * enterCSVTables once, then for each statement enterTableAndGetColumnNames, reads its rows and
 * calls leaveTable, and finally leaveCSVTables. Each leave call undoes one enter, so the calls
 * must come in exactly this pairing and order, or the walker ends up at the wrong level.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Steps through a QueryCSV response: Envelope, Header, Body, QueryCSVResponse, CSVTableSet and
 * CSVTables, then one CSVTable (Name, Columns, Rows of Row) per statement of the query.
 */
public class QueryCSVResponseParser
{
    /**
     * Leaves the walker inside CSVTables, before the first CSVTable.
     */
    public static void enterCSVTables(XMLWalker walker)
    {
        walker.enterRequiredElement("Envelope");
        // Header is optional and never read; entering and leaving it just moves the walker past
        // it.
        if (walker.enterElement("Header"))
        {
            walker.leaveElement();
        }
        walker.enterRequiredElement("Body");
        walker.enterRequiredElement("QueryCSVResponse");
        walker.enterRequiredElement("CSVTableSet");
        walker.enterRequiredElement("CSVTables");
    }

    /**
     * Leaves CSVTables and every element around it.
     */
    public static void leaveCSVTables(XMLWalker walker)
    {
        // Five leaves match the five required enters of enterCSVTables; the optional Header was
        // already left there.
        walker.leaveElement(); // CSVTables
        walker.leaveElement(); // CSVTableSet
        walker.leaveElement(); // QueryCSVResponse
        walker.leaveElement(); // Body
        walker.leaveElement(); // Envelope
    }

    /**
     * Enters the next CSVTable and reads its column names. The walker is left inside Rows, so the
     * caller can enter each Row in turn; a table without a Rows element is left inside CSVTable,
     * where no Row follows.
     *
     * @return the comma separated column names
     */
    public static String enterTableAndGetColumnNames(XMLWalker walker)
    {
        walker.enterRequiredElement("CSVTable");
        // The name is skipped; tables are told apart only by their position in the response.
        if (walker.enterElement("Name"))
        {
            walker.leaveElement();
        }
        walker.enterRequiredElement("Columns");
        String columns = walker.getString();
        walker.leaveElement();
        // The result is ignored on purpose: leaveTable later finds out from the current element
        // name whether Rows was entered.
        walker.enterElement("Rows");
        return columns;
    }

    /**
     * Leaves the table entered by {@link #enterTableAndGetColumnNames}, skipping any rows not read.
     */
    public static void leaveTable(XMLWalker walker)
    {
        // Uses the current element name instead of a flag, so the caller does not have to remember
        // whether the table had a Rows element.
        if ("Rows".equals(walker.getCurrentElementName()))
        {
            walker.leaveElement();
        }
        walker.leaveElement(); // CSVTable
    }
}
