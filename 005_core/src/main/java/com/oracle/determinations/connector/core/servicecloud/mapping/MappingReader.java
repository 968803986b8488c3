/*
 * Reads a connector mapping XML document into a ConnectorMapping, walking it with XMLWalker one
 * element at a time. getAPIVersion reads only the api-version attribute of the root element.
 * importMapping parses the whole document and uses an APIVersion to rewrite the service namespaces
 * of hub tables. Both methods read the stream fully into a string, drop a leading byte order mark
 * and close the stream they were given, so each needs its own stream. Every private helper is
 * entered with the walker inside its parent element and returns with the walker still there.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.connector.core.servicecloud.APIVersion;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectionPropertyMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;

public class MappingReader {
	/**
	 * These are the namespace prefixes that versionNamespace recognises and rebuilds with the
	 * connect version of the API version in use.
	 */
	protected static final String RN_NS_MESSAGES = "urn:messages.ws.rightnow.com/";
	protected static final String RN_NS_GENERIC = "urn:generic.ws.rightnow.com/";
	protected static final String RN_NS_BASE = "urn:base.ws.rightnow.com/";
	protected static final String RN_NS_OBJECTS = "urn:objects.ws.rightnow.com/";
	
	public static APIVersion getAPIVersion(InputStream mappingFileStr)
			throws MappingException {
		XMLWalker xr = null;
		
		try {
			String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
			// Remove any leading byte order mark from the original text.
			if (xmlMappingString.startsWith("\uFEFF")) {
				xmlMappingString = xmlMappingString.substring(1);
			}
			StringReader strReader = new StringReader(xmlMappingString);
			xr = new XMLWalker(strReader);
			xr.enterRequiredElement("opa-connector-mapping");
			// A missing api-version attribute is read as v1_2.
			return APIVersion.fromString(xr.getAttribute("api-version", "v1_2"));
		} catch (XMLWalkerException e) {
			throw new MappingException(e.getMessage(), e);
		} catch (FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error rather than an Exception, so it needs its own
			// catch. It becomes a MappingException that keeps only the message.
			throw new MappingException(e.getMessage());
		} finally {
			// Closes the caller's stream as well as the walker. Any failure while closing is
			// ignored, so it cannot replace the returned result or the exception already being
			// thrown.
			try {
				if (mappingFileStr != null)
					mappingFileStr.close();
				if (xr != null)
					xr.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Parses the mapping in this order: root attributes, the required allowed-user-types element,
	 * the optional connection-property-mappings element, adapter mappings, the required
	 * opa-hub-data-model element, and finally the audit mappings, which are read against the
	 * rulebase.
	 */
	public static ConnectorMapping importMapping(InputStream mappingFileStr,
			Rulebase rb, APIVersion apiVersion) throws MappingException {
		XMLWalker xr = null;
		
		try {
			String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
			// Remove any leading byte order mark from the original text.
			if (xmlMappingString.startsWith("\uFEFF")) {
				xmlMappingString = xmlMappingString.substring(1);
			}
			StringReader strReader = new StringReader(xmlMappingString);
			xr = new XMLWalker(strReader);
			xr.enterRequiredElement("opa-connector-mapping");
			String dsType = xr.getAttribute("endpoint-type");
			// Only an endpoint-type of exactly RightNow is accepted. Any other value raises
			// InvalidMappingTypeException before anything else is read.
			if (!dsType.equals("RightNow")) {
				throw new InvalidMappingTypeException(dsType);
			}
			
			ConnectorMapping mapping = new ConnectorMapping();
			
			mapping.setDataSourceName(xr.getAttribute("data-source-name"));
			
			// Each flag defaults to false and counts as true only for the exact lowercase string
			// true, so True or TRUE is read as false.
			boolean supportsContactCheckpoints = xr.getAttribute("supports-contact-checkpoints","false").equals("true");
			mapping.setSupportsContactCheckpoints(supportsContactCheckpoints);
			
			boolean supportsAgentCheckpoints  = xr.getAttribute("supports-agent-checkpoints","false").equals("true");
			mapping.setSupportsAgentCheckpoints(supportsAgentCheckpoints);
			
			boolean deleteCheckpointAfterSubmit = xr.getAttribute("delete-checkpoint-after-submit","false").equals("true");
			mapping.setDeleteCheckpointAfterSubmit(deleteCheckpointAfterSubmit);
			
			boolean linkToExistingContact = xr.getAttribute("link-to-existing-contact", "false").contentEquals("true");
			mapping.setLinkToExistingContact(linkToExistingContact);
			
			xr.enterRequiredElement("allowed-user-types");
			parseAllowedUsers(xr, mapping);
			xr.leaveElement(); //Leave allowed-user-types
			
			if (xr.enterElement("connection-property-mappings")) {
				parseConnectionPropertyMappings(xr, mapping);
				xr.leaveElement(); //Leave connection-property-mappings
			}
            
            // The shared RulebaseMappingReader parses the adapter mappings from the walker's
            // current position, and each one is added to the mapping in turn.
            List<AdapterMapping> adapterMappings = RulebaseMappingReader.parseAdapterMapping(xr);
            
            for (AdapterMapping m: adapterMappings) {
                mapping.addAdapterMappping(m);
            }
			
			xr.enterRequiredElement("opa-hub-data-model");
			parseHubDataModel(xr, mapping, apiVersion);
			xr.leaveElement(); //Leave opa-hub-data-model
			
			mapping.setAuditAttrs(RulebaseMappingReader.parseAuditMappings(xr, rb));
			
			xr.leaveElement(); //Leave top level
			
			return mapping;
		} catch (XMLWalkerException e) {
			throw new MappingException(e.getMessage(), e);
		} catch (FactoryConfigurationError e) {
			throw new MappingException(e.getMessage());
		} finally {
			try {
				if (mappingFileStr != null)
					mappingFileStr.close();
				if (xr != null)
					xr.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Each user child switches on the flag for its type. Unknown types are ignored, repeating a
	 * type has no further effect, and a type with no user element stays disallowed. For example,
	 * users Contact and Mobile give setAllowedUsers(false, true, false, true).
	 */
	private static void parseAllowedUsers(XMLWalker xr, ConnectorMapping mapping)
	{
		boolean allowAnonymous = false;
		boolean allowContact = false;
		boolean allowAccount = false;
		boolean allowMobile = false;
		
		while (xr.enterElement("user")) {
			String type = xr.getAttribute("type");
			if (type.equals("Anonymous")) {
				allowAnonymous = true;
			} else if (type.equals("Contact")) {
				allowContact = true;
			} else if (type.equals("Account")) {
				allowAccount = true;
			} else if (type.equals("Mobile")) {
				allowMobile = true;
			}
			xr.leaveElement(); //user
		}
		mapping.setAllowedUsers(allowAnonymous, allowContact, allowAccount, allowMobile);
	}
	
	/**
	 * Each property-mappings element becomes one ConnectionPropertyMapping named by property-name,
	 * holding the text of each opm-id child in document order. A property with no opm-id child is
	 * still added, with no attribute mappings.
	 */
	private static void parseConnectionPropertyMappings(XMLWalker xr, ConnectorMapping mapping)
	{
		while(xr.enterElement("property-mappings")) {
			String propertyName = xr.getAttribute("property-name");
			ConnectionPropertyMapping propMapping = new ConnectionPropertyMapping(propertyName);
			
			while (xr.enterElement("opm-id")) {
			String attrId = xr.getString();
			propMapping.addAttributeMapping(attrId);
			xr.leaveElement(); //opm-id
			}
			mapping.addConnectionPropertyMapping(propMapping);
			xr.leaveElement(); //property-mappings
		}
	}
	
	/**
	 * Reads the required enumeration-maps section, then the required hub-tables section. Each
	 * enum-map becomes an EnumMapping keyed by its id, mapping each val-map value to its
	 * datasource-id.
	 */
	private static void parseHubDataModel(XMLWalker xr, ConnectorMapping connectorMapping, APIVersion apiVersion)
			throws XMLWalkerException, MappingException {
		
		xr.enterRequiredElement("enumeration-maps");
		while (xr.enterElement("enum-map")) {
			EnumMapping em = new EnumMapping(xr.getAttribute("id"));
			while (xr.enterElement("val-map")) {
				em.add(xr.getAttribute("value"), xr.getAttribute("datasource-id"));
				xr.leaveElement();
			}
			connectorMapping.addEnumMapping(em);
			xr.leaveElement();
		}
		xr.leaveElement();
		
		xr.enterRequiredElement("hub-tables");
		while (xr.enterElement("hub-table")) {
			// The table is created against the connector mapping but is only added to it after all
			// of its child sections have been parsed.
			HubTable table = new HubTable(connectorMapping);
			table.setName(xr.getAttribute("name"));
			// Boolean.valueOf ignores case and gives false for null or any other text, so
			// is-root-mappable and is-custom are true only for true in any letter case.
			table.setRootMappable(Boolean.valueOf(xr.getAttribute("is-root-mappable")));
			table.setCustom(Boolean.valueOf(xr.getAttribute("is-custom")));
			table.setTypeName(xr.getAttribute("type-name"));
			
			String namespace = xr.getAttribute("name-space");
			table.setNamespace(versionNamespace(namespace, apiVersion));
			
			String el = null;
			// Child sections may appear in any order and may repeat. hub-attachments-links and
			// hub-objects are skipped, and any other element name stops the import with a
			// MappingException.
			while ((el = xr.enterElement()) != null) {
				if (el.equals("hub-primary-keys"))
					parseHubFields(xr, table, XmlMappingFieldType.PrimaryKey);
				else if (el.equals("hub-list-fields"))
					parseHubFields(xr, table, XmlMappingFieldType.List);
				else if (el.equals("hub-fields"))
					parseHubFields(xr, table, XmlMappingFieldType.Field);
				else if (el.equals("hub-relationships"))
					parseHubRelationships(xr, table);
				else if (el.equals("hub-attachments-links")) xr.skip();
				else if (el.equals("hub-objects")) xr.skip();
				else
					throw new MappingException("Unexpected element in entity: "
							+ el);
				xr.leaveElement();
			}
			
			connectorMapping.addHubTable(table);
			xr.leaveElement();
		}
		xr.leaveElement();
	}
	
	/**
	 * Rebuilds a known service namespace as its prefix plus the connect version, dropping whatever
	 * followed the prefix. For example, urn:base.ws.rightnow.com/ followed by any version becomes
	 * urn:base.ws.rightnow.com/ plus apiVersion.getConnectVersion(). Namespaces with no known
	 * prefix are returned unchanged.
	 */
	private static String versionNamespace(String ns, APIVersion apiVersion) {
		if (ns.startsWith(RN_NS_BASE))
			return RN_NS_BASE + apiVersion.getConnectVersion();
		else if (ns.startsWith(RN_NS_GENERIC))
			return RN_NS_GENERIC + apiVersion.getConnectVersion();
		else if (ns.startsWith(RN_NS_MESSAGES))
			return RN_NS_MESSAGES + apiVersion.getConnectVersion();
		else if (ns.startsWith(RN_NS_OBJECTS))
			return RN_NS_OBJECTS + apiVersion.getConnectVersion();
		else
			return ns;
	}

	private static void parseHubFields(XMLWalker xr, HubTable table, XmlMappingFieldType fieldType)
			throws XMLWalkerException, MappingException {
		
		while (xr.enterElement("hub-field")) {
			HubField field = new HubField(table);
			field.setName(xr.getAttribute("name"));
			String typeStr = xr.getAttribute("type");
			final String ENUM_PREFIX = "ENUM:";
			// A type of ENUM:status, for example, gives RN field type string and enum mapping id
			// status.
			if (typeStr.startsWith(ENUM_PREFIX)) {
				String enumMappingId = typeStr.substring(ENUM_PREFIX.length());
				field.setRnFieldType("string");
				field.setEnumMappingId(enumMappingId);
			}
			else
				field.setRnFieldType(typeStr);
			field.setRequired(Boolean.valueOf(xr.getAttribute("is-required")));
			field.setCanBeInput(Boolean.valueOf(xr.getAttribute("can-be-input")));
			field.setCanBeOutput(Boolean
					.valueOf(xr.getAttribute("can-be-output")));
			field.setOnCreateOnly(Boolean.valueOf(xr.getAttribute("on-create-only")));
			field.setPrimaryKey(Boolean
					.valueOf(xr.getAttribute("is-primary-key")));
			// Only is-flattened has an explicit default. The other flags pass the attribute to
			// Boolean.valueOf, which gives false for null or for any text other than true in any
			// case.
			field.setFlattened(Boolean.valueOf(xr.getAttribute("is-flattened", "false")));
			
			field.setTypeName(xr.getAttribute("type-name"));
			// The field is placed in the table list chosen by fieldType before its constraints and
			// flattened settings are read. finaliseField runs only after all of them.
			switch (fieldType) {
			case PrimaryKey:
				table.addPrimaryKey(field);
				break;
			case List:
				table.addListField(field);
				break;
			case Field:
				table.addField(field);
				break;
			}
			
			addConstraints(xr, field);
			String el = null;
			// Only a flattened child is read; any other child is entered and left with no effect.
			// A second flattened child would overwrite the settings taken from the first.
			while ((el = xr.enterElement()) != null) {
				if (el.equals("flattened")) {
					field.setFlattenedObj(xr.getAttribute("obj"));
					field.setFlattenedReln(xr.getAttribute("reln"));
					field.setFlattenedType(xr.getAttribute("type"));
					field.setFlattenedValueField(xr.getAttribute("value-field"));
					field.setFlattenedValue(xr.getAttribute("value"));
				}
				xr.leaveElement();
			}
			
			field.finaliseField();
			xr.leaveElement(); //hub-field
		}
	}	
	
	/**
	 * Copies every attribute whose name begins with constraint- as a constraint with that prefix
	 * removed. For example, constraint-max-length="80" adds constraint max-length with value 80.
	 */
	private static void addConstraints(XMLWalker xr, HubField outField) {
		final String constraintPrefix = "constraint-";
		String[] names = xr.getAttributeNames();
		for (String name: names) {
			if (name.startsWith(constraintPrefix)) {
				outField.addConstraint(name.substring(constraintPrefix.length()), xr.getAttribute(name));
			}
		}
		
	}

	/**
	 * Adds each hub-relationship to the table with its source and target table names, source-key
	 * as the primary key field and target-key as the foreign key field. is-direct is true only for
	 * true in any letter case.
	 */
	private static void parseHubRelationships(XMLWalker xr,
			HubTable table) throws XMLWalkerException {
		
		while (xr.enterElement("hub-relationship")) {
			HubRelationship reln = new HubRelationship(table);
			reln.setName(xr.getAttribute("name"));
			reln.setSourceTable(xr.getAttribute("source"));
			reln.setTargetTable(xr.getAttribute("target"));
			reln.setPrimaryKeyField(xr.getAttribute("source-key"));
			reln.setForeignKeyField(xr.getAttribute("target-key"));
			reln.setDirect(Boolean.valueOf(xr.getAttribute("is-direct")));
			table.addRel(reln);
			xr.leaveElement();
		}
	}
	
	/**
	 * Chooses which HubTable list parseHubFields adds each field to.
	 */
	private enum XmlMappingFieldType {
		PrimaryKey,
		List,
		Field
	}
}
