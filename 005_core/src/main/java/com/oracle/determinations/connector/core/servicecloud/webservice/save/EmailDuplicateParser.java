package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the response to EmailDuplicateWriter's query. First comes one table for new emails, if
 * there are any. Then come three tables per queried set, consumed in exactly the order they were
 * written.
 */
public class EmailDuplicateParser extends ResponseParser
{
  private final SaveModel model;

  public EmailDuplicateParser(SaveModel model)
  {
    this.model = model;
  }

  public void parseEmailDuplicationResponse(InputStream inStream, List<SaveModel.EmailUpdateSet> queriedEmailsSets)
  {
    // The walker is closed in finally. Errors from close are swallowed so they cannot replace a
    // ContactSaveError.
    XMLWalker walker = null;
    try
    {
      walker = new XMLWalker(inStream);
      QueryCSVResponseParser.enterCSVTables(walker);

      // If the user attempts to use a new email already in use by another contact
      // we'll check that the new data doesn't have any duplicates. An error is thrown if
      // a record is found in the database already using that email (either as the
      // primary address or the alt address).
      if (model.hasNewContactEmails())
      {
        // Any row means another contact already holds one of the new addresses.
        QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
        if (walker.enterElement("Row"))
        {
          throw new ContactSaveError("An email address supplied is already in use.");
        }
        QueryCSVResponseParser.leaveTable(walker);
      }

      // If the user attempts to update a contacts email to an address used by another
      // contact we throw an error. If any update to a contact's email address
      // would conflict with the primary or secondary address of another contact
      // then we disallow the update and throw an error.
      if (queriedEmailsSets != null)
      {
        for (SaveModel.EmailUpdateSet set : queriedEmailsSets)
        {
          // First check the primary email.
          QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
          // This table matches the primary and any supplied alternate addresses against other
          // contacts.
          if (walker.enterElement("Row"))
          {
            throw new ContactSaveError("An email address supplied is already in use.");
          }
          QueryCSVResponseParser.leaveTable(walker);

          // Next check the first alt email.
          // Note that an empty table is returned if there is no address in the supplied alt email slot.
          QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
          // When no new alternate 1 is supplied, the contact's current alternate 1 is compared
          // with the new primary. When one is supplied, the table's contents are not inspected.
          if (set.altEmail1 == null)
          {
            if (walker.enterElement("Row"))
            {
              String altEmail1 = walker.getString();
              if (altEmail1.equals(set.primaryEmail))
              {
                throw new ContactSaveError("An email address supplied is already in use.");
              }
              walker.leaveElement();
            }
          }
          else
          {
            walker.skip();
          }
          QueryCSVResponseParser.leaveTable(walker);

          // Finally check the second alt email.
          QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
          if (set.altEmail2 == null)
          {
            if (walker.enterElement("Row"))
            {
              String altEmail2 = walker.getString();
              if (altEmail2.equals(set.primaryEmail))
              {
                throw new ContactSaveError("An email address supplied is already in use.");
              }
              walker.leaveElement();
            }
          }
          else
          {
            walker.skip();
          }
          QueryCSVResponseParser.leaveTable(walker);
        }
      }
    }
    finally
    {
      if (walker != null)
      {
        try
        {
          walker.close();
        }
        catch (Exception e)
        {
          // Ignore the exception.
        }
      }
    }
  }
}
