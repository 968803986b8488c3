package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one SOAP QueryCSV request of chained ROQL SELECTs. The inner writer and buffer share the
 * same StringBuffer.
 */
public class EmailDuplicateWriter extends XMLStringBufferWriter
{
  private final SaveModel model;
  private final StringBuffer buffer;
  private final XMLStringBufferWriter writer;
  private List<SaveModel.EmailUpdateSet> queriedEmailSets;

  public EmailDuplicateWriter(SaveModel model)
  {
    this.model = model;
    this.buffer = new StringBuffer();
    this.writer = new XMLStringBufferWriter(buffer, false);
  }

  public static void checkForEmailDuplication(SaveModel model) throws IOException, ContactSaveError
  {

    // No check is made when duplicates are allowed, no email is mapped, or the save links to an
    // existing contact.
    if (model.getContext().getAllowDuplicateEmails() || !model.hasEmailMapped() || model.getContext().getLinkToExistingContactId() != null)
    {
      return;
    }

    EmailDuplicateWriter writer = new EmailDuplicateWriter(model);
    EmailDuplicateParser parser = new EmailDuplicateParser(model);
    // Must run before getQueriedEmailsSets, because writing the query fills that list.
    String query = writer.writeEmailDuplicationCheck();

    try (HttpResponse connection =
      ConnectionUtils.executeRequest(model.getContext().getSoapWriterConfig(), "QueryCSV", query))
    {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        // A 500 response carries a SOAP fault, which is parsed into OPA-RN-109. Other status codes
        // report only the code and message.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
        {
          throw new ServiceCloudConnectorError("OPA-RN-109", "Faild to save data to Service Cloud. "
            + ResponseParser.parseError(connection.getInputStream()));
        }
        else
        {
          throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
        }
      }
      
      parser.parseEmailDuplicationResponse(connection.getInputStream(), writer.getQueriedEmailsSets());
      
      if (parser.hasError())
      {
        String error = parser.getError();
        if (error.contains("INVALID_REQUEST"))
        {
          throw new ServiceCloudConnectorError("OPA-RN-112", error);
        }
        else
        {
          throw new ServiceCloudConnectorError("OPA-RN-109", error);
        }
      }
    }

  }

  /**
   * Stays null when no updated contact has mapped emails, and the parser then skips that section.
   */
  public List<SaveModel.EmailUpdateSet> getQueriedEmailsSets()
  {
    return queriedEmailSets;
  }

  public String writeEmailDuplicationCheck()
  {
    // Clears the buffer so a repeated call does not append a second request to the first.
    this.buffer.setLength(0);

    SoapUtilities.openSoapQuery(model.getContext().getSoapWriterConfig(), this.writer);

    String emailEquals = "Contact.Emails.Address='";
    String or = " OR ";

    //See if the user is trying to use a new email address that is already
    //used by an existing contact.
    if (model.hasNewContactEmails())
    {
      this.buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");

      //For each email updated, make a query that concatenates < <column>='<value once escaped>' OR.../>
      //We'll give a select statement for this to make a single query we'll send to Service Cloud
      for (String newEmail : model.getNewContactEmailAddresses())
      {
        // Each address is escaped and quoted. For "a@x" and "b@y" the line becomes
        // "(Contact.Emails.Address='a@x' OR Contact.Emails.Address='b@y');" once the trailing OR
        // is cut.
        this.buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(newEmail)).append("'").append(or);
      }

      buffer.setLength(buffer.length() - or.length());
      buffer.append(");");
    }

    //See if an existing contact's address is being updated to an address
    //already used by another contact.
    if (model.hasUpdatedContactEmails())
    {
      //For each contact with email address updates we want query to see if the new email address is the primary or
      //alt address of a contact that isn't the one we are trying to update.
      for (Map.Entry<String, SaveModel.EmailUpdateSet> entry : model.getUpdatedContactEmailAddresses().entrySet())
      {
        String contactId = entry.getKey();
        SaveModel.EmailUpdateSet updateSet = entry.getValue();

        //If there are no mapped emails for this contact (neither primary or alt emails were mapped) then don't bother
        //doing a query for them.
        if (!updateSet.containsEmails())
        {
          // Skipped contacts are not added to queriedEmailSets, which keeps the parser's
          // three-tables-per-set loop aligned.
          continue;
        }

        if (queriedEmailSets == null)
        {
          queriedEmailSets = new ArrayList<>(model.getUpdatedContactEmailAddresses().size());
        }

        // The list order must match the order of the SELECT groups written below.
        queriedEmailSets.add(updateSet);

        this.buffer.append("SELECT Contact.Emails.Address FROM Contact WHERE (");
        //If the primary email has been mapped check for existing addresses matching that.
        if (updateSet.primaryEmail != null && !updateSet.primaryEmail.equals(""))
        {
          this.buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.primaryEmail)).append("'").append(or);
        }

        //If this is an update to an alt email then check that that email isn't already used by
        //another contact.
        if (updateSet.altEmail1 != null && !updateSet.altEmail1.equals(""))
        {
          this.buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail1)).append("'").append(or);
        }
        if (updateSet.altEmail2 != null && !updateSet.altEmail2.equals(""))
        {
          this.buffer.append(emailEquals).append(DataSourceUtil.sqlEscape(updateSet.altEmail2)).append("'").append(or);
        }

        buffer.setLength(buffer.length() - or.length());
        // Excludes the contact being updated, so its own current addresses do not count as
        // duplicates.
        buffer.append(") AND ID != ").append(contactId).append(";");

        //We also need to get the current alternate email data since we allow users to update just
        //the primary. Consequently these queries get alternate email address 1 and alternate
        //email address 2.
          /*
           *  Emails.EmailList.AddressType:
           *    1=Email Address 1 
           *    2=Email Address 2
           */
        buffer.append("SELECT Emails.EmailList.Address AS AlternateEmail1 ")
            .append("FROM Contact WHERE ID=").append(contactId)
            .append(" AND Emails.EmailList.AddressType=1;");
        // Both alternate queries are always written for each queried set, even when alternates are
        // supplied, because the parser expects three tables per set.
        buffer.append("SELECT Emails.EmailList.Address AS AlternateEmail2 ")
            .append("FROM Contact WHERE ID=").append(contactId)
            .append(" AND Emails.EmailList.AddressType=2;");
      }
    }

    SoapUtilities.closeSoapQuery(this.writer);

    return buffer.toString();
  }
}
