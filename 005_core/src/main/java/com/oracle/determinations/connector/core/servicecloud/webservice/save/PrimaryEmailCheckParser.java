/*
 * Reads a QueryCSV SOAP response holding one table and keeps the first row's text as a contact ID,
 * which stays null when the table has no rows. Call parseResponse before getContactId.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;

public class PrimaryEmailCheckParser extends ResponseParser
{
  /**
   * Only set when a row is found, so a later call that finds no rows keeps the earlier value.
   */
  private String parsedContactId = null;

  public void parseResponse(InputStream inputStream)
  {
    XMLWalker walker = null;
    try
    {
      walker = new XMLWalker(inputStream);
      QueryCSVResponseParser.enterCSVTables(walker);

      QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
      // Only the first row is read.
      if (walker.enterElement("Row"))
      {
        parsedContactId = walker.getString();
        walker.leaveElement();
      }
      QueryCSVResponseParser.leaveTable(walker);
    }
    finally
    {
      if (walker != null)
      {
        try
        {
          // Close failures are swallowed so they cannot replace an exception thrown while parsing.
          walker.close();
        }
        catch (Exception e)
        {
          // Ignore the exception
        }
      }
    }
  }

  public String getContactId()
  {
    return parsedContactId;
  }
}
