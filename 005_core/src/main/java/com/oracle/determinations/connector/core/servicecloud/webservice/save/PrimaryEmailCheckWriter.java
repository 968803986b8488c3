package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.ConnectionUtils;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.DeflattenedObject;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Provides the logic for listing records corresponding to an email address.
 *
 */
public class PrimaryEmailCheckWriter extends XMLStringBufferWriter {

	private final SoapWriterConfig soapConfig;
	private final String primaryEmailAddress;
	private final StringBuffer buffer;
	private final XMLStringBufferWriter writer;
	
	/**
	 * 
	 * @param soapWriterConfig The SOAP config
	 * @param primaryEmail The primary email to check for
	 */
	public PrimaryEmailCheckWriter(SoapWriterConfig soapWriterConfig, String primaryEmail) {
		soapConfig = soapWriterConfig;
		primaryEmailAddress = primaryEmail;
		buffer = new StringBuffer();
		// The writer appends into the same buffer that the query text is appended to directly.
		// This lets the SOAP envelope and the query interleave in one string.
		writer = new XMLStringBufferWriter(buffer, false);
	}
	
	/**
	 * Get the contact with the given primary email
	 * @param context The connector context
	 * @param iSession The interview session
	 * @return The contact Id, or null if there are no primary emails to check for.
	 * @throws IOException
	 * @throws ContactSaveError
	 */
	public static String getContactForPrimaryEmail(ConnectorContext context, InterviewSession iSession)
		throws IOException, ContactSaveError
	{
		// A null result means no primary email is mapped or its value is empty. In that case no
		// request is sent and the caller gets null.
		String primaryEmail = getPrimaryEmailAttributeValue(context, iSession);
		if (primaryEmail == null)
			return null;
		
		PrimaryEmailCheckWriter writer = new PrimaryEmailCheckWriter(context.getSoapWriterConfig(), primaryEmail);
		PrimaryEmailCheckParser parser = new PrimaryEmailCheckParser();
		
		String query = writer.writePrimaryEmailAddressQuery();
		// try-with-resources closes the response on every path, including each of the throws
		// below.
		try (HttpResponse connection = ConnectionUtils.executeRequest(context.getSoapWriterConfig(), "QueryCSV", query)) {
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				parser.parseResponse(connection.getInputStream());
				if (parser.hasError()) {
					String error = parser.getError();
					// Parser errors whose text contains INVALID_REQUEST are reported as
					// OPA-RN-112. Every other parser error becomes OPA-RN-109.
					if (error.contains("INVALID_REQUEST")) {
						throw new ServiceCloudConnectorError("OPA-RN-112", error);
					}
					else throw new ServiceCloudConnectorError("OPA-RN-109", error);
				}
				return parser.getContactId();
			}
			else if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					// For a 500 response, the body is parsed for error detail. Any other status
					// that is not 200 is reported as OPA-RN-110 with the status code and message.
					throw new ServiceCloudConnectorError("OPA-RN-109",
						 "Faild to save data to Service Cloud. " + ResponseParser.parseError(connection.getInputStream()));
			}
			else throw new ServiceCloudConnectorError("OPA-RN-110",
				 connection.getResponseCode() + " " + connection.getResponseMessage());
		}
	}
	
	/**
	 * Gets the value of the primary email attribute for an interview session.
	 * Returns null if it wasn't defined in the BRE.
	 * @param context
	 * @param iSession
	 * @return The primary email address found, or null if it was not given.
	 */
	private static String getPrimaryEmailAttributeValue(ConnectorContext context, InterviewSession iSession) {
		EntityInstance globalInstance = iSession.getRuleSession().getGlobalEntityInstance();
		AdapterMapping identityOutputMapping = context.getConnectorMapping().getIdentityOutputMapping();
		Entity entity = globalInstance.getEntity();
		EntityMapping entityMapping = identityOutputMapping.getGlobalEntityMapping();
		HubTable table = context.getConnectorMapping().getHubTable(entityMapping.getTableName());
		DeflattenedObject obj;
		for (Attribute attr : entity.getAttributes()) {
			AttributeMapping attrMap = entityMapping.getAttributeMapping(attr.getName());
			if (attrMap == null)
				continue;
			
			HubField hubField = table.getField(attrMap.getFieldName());
			// Only flattened fields are considered. A DeflattenedObject is built for each one
			// before its email type is checked.
			if (hubField.isFlattened()) {
				obj =  new DeflattenedObject(context, table, entity, globalInstance, attrMap);
				if (SaveModel.getEmailAddressType(attrMap) == SaveModel.AddressType.Primary) {
					String primaryEmail = obj.getValue();
					// The first flattened field mapped as Primary decides the result, and later
					// mappings are never looked at. An empty value is treated as no email.
					return  (StringUtils.isEmpty(primaryEmail)) ? null : primaryEmail;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Writes the query for looking up the primary email address.
	 * @return The SOAP XML
	 */
	public String writePrimaryEmailAddressQuery() {
		
		// Clearing the buffer stops a second call from returning the previous envelope followed by
		// a new one.
		this.buffer.setLength(0);
		SoapUtilities.openSoapQuery(soapConfig, writer);
		// The address is passed through sqlEscape because it is placed inside a quoted literal.
		// The AddressType filter narrows the match to one address type.
		this.buffer.append("SELECT Contact.ID FROM Contact WHERE Contact.Emails.Address='").
		           append(DataSourceUtil.sqlEscape(primaryEmailAddress)).
		           append("' AND Emails.EmailList.AddressType=0");
		SoapUtilities.closeSoapQuery(writer);
		
		return this.buffer.toString();
	}
}
