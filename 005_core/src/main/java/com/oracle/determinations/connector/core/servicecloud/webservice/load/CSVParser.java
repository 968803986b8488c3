/*
 * Turns QueryCSV text into values: parseCSV walks a line one character at a time with a single
 * in-quotes flag, and parseRowColumnData runs it on the column header and on one row, then pairs
 * the two lists by position into the caller's map. A null line fails with a NullPointerException
 * at the length call.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Splits the comma separated lines of a QueryCSV response. A value holding a comma or a double
 * quote is enclosed in double quotes, with each double quote inside it doubled.
 */
public class CSVParser
{
    /**
     * For example, <code>1,"Smith, John","say ""hi""",</code> gives "1", "Smith, John",
     * "say "hi"" and "". An empty line gives a single empty value.
     */
    public static List<String> parseCSV(String line)
    {
        List<String> values = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        // True between an opening quote and its closing quote; while it is set, commas are kept as
        // text instead of ending the value.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                if (c == '"')
                {
                    // A doubled quote inside quotes is one literal quote, and the index skips the
                    // second one so it does not close the value.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"')
                    {
                        value.append('"');
                        i++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    value.append(c);
                }
            }
            else if (c == '"')
            {
                // A quote need not start the value: in ab"c,d"e the quoted part joins the text
                // around it, giving the single value abc,de.
                quoted = true;
            }
            else if (c == ',')
            {
                values.add(value.toString());
                value.setLength(0);
            }
            else
            {
                value.append(c);
            }
        }
        // The last value has no comma after it, so it is added here; this is also why a trailing
        // comma yields a final empty value.
        values.add(value.toString());
        return values;
    }

    /**
     * Puts each value of a row into the map under its column name.
     *
     * @throws ServiceCloudConnectorError if the row does not have one value per column
     */
    public static void parseRowColumnData(String columnData, String rowData, HashMap<String, String> namesToValues)
    {
        List<String> names = parseCSV(columnData);
        List<String> values = parseCSV(rowData);
        // Checked before any put, so a row with the wrong number of values leaves the map
        // unchanged.
        if (names.size() != values.size())
        {
            throw new ServiceCloudConnectorError("OPA-RN-108", "Number of columns returned does not match number of data values");
        }
        for (int i = 0; i < names.size(); i++)
        {
            // A repeated column name keeps the value of its last occurrence, and keys already in
            // the map are overwritten.
            namesToValues.put(names.get(i), values.get(i));
        }
    }
}
