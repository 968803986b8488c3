/*
 * Reads connector mapping XML by walking it with an XMLWalker cursor. getDataSourceType and
 * getDataSourceSummary open a stream and read only root attributes, while parseAdapterMapping and
 * parseAuditMappings work on a walker the caller has already positioned. Every successful
 * enterElement is matched by a leaveElement before the next sibling is tried; parseEntityMapping
 * and parseQuery are called while inside their element and return without leaving it, so the
 * caller closes it. parseQuery builds a QueryExpression tree recursively, and unknown expression
 * names stop the parse with a MappingException.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility to read the mapping configuration for a rulebase.
 * 
 */
public final class RulebaseMappingReader
{
	/**
	 * Retrieves the data source type configured in the mapping XML.
	 */
	public static String getDataSourceType(InputStream mappingStream)
	{
		// A null stream yields null instead of an exception.
		if (mappingStream == null) return null;
		
		XMLWalker xr = new XMLWalker(mappingStream);
		xr.enterRequiredElement(XmlMappingConstants.OPA_CONNECTOR_MAPPING);
		String dsType = xr.getAttribute(XmlMappingConstants.DATA_SOURCE_TYPE);
		xr.close();
		return dsType;
	}

	/**
	 * @return the DataSourceSummary configured in the mapping XML
	 */
	public static DataSourceSummary getDataSourceSummary(InputStream mappingStream)
	{
		if (mappingStream == null) return null;
		
		// try-with-resources closes the walker on return and on any exception from the reads.
		try (XMLWalker xr = new XMLWalker(mappingStream))
		{
			xr.enterRequiredElement(XmlMappingConstants.OPA_CONNECTOR_MAPPING);
			String dsType = xr.getAttribute(XmlMappingConstants.DATA_SOURCE_TYPE);
			String dsName = xr.getAttribute(XmlMappingConstants.DATA_SOURCE_NAME);
			return new DataSourceSummary(dsType, dsName);
		}
	}

	/**
	 * Parses the adapter mapping XML node.
	 * @return the adapter mapping.
	 */
	public static List<AdapterMapping> parseAdapterMapping(XMLWalker xr)
	{
		List<AdapterMapping> mappings = new ArrayList<AdapterMapping>();
		
		// The caller must have the walker where adapter-mappings is the next child; each mapping
		// child becomes one AdapterMapping, kept in document order.
		xr.enterRequiredElement("adapter-mappings");
		while (xr.enterElement("mapping"))
		{
			String optionalVal = xr.getAttribute("optional", "false");
			// Only the exact text "true" counts; "TRUE" or "yes" give false.
			boolean isOptional = optionalVal.equals("true");
			
			// Any type text other than the seven MappingType names makes fromString throw
			// IllegalArgumentException, e.g. "input" in lower case.
			MappingType type = MappingType.fromString(xr.getAttribute("type"));
			String rootTable = xr.getAttribute("context-table-target", null);
			String linkToIdentity = xr.getAttribute("relationship-to-identity", null);
			
			AdapterMapping mapping = new AdapterMapping(type, isOptional, rootTable, linkToIdentity);
			mappings.add(mapping);

			while (xr.enterElement("entity-mapping"))
			{
				parseEntityMapping(xr, mapping);
				xr.leaveElement();
			}

			xr.leaveElement(); // mapping
		}
		xr.leaveElement(); // adapter-mappings

		return mappings;
	}

	/**
	 * Parses the entity mapping.
	 * @param mapping The adapter mapping to add the entity to.
	 */
	private static void parseEntityMapping(XMLWalker xr, AdapterMapping mapping)
	{
		String entId = xr.getAttribute("ent-id");
		String tableName = xr.getAttribute("table-name");
		// The entity is registered before its children are read, so one with no query or mappings
		// still appears in the adapter mapping.
		EntityMapping entMapping = mapping.addEntity(entId, tableName);
		
		if (xr.enterElement("query"))
		{
			String limit = xr.getAttribute("limit", null);
			if (limit != null)
			{
				// A non-numeric limit throws NumberFormatException out of the whole parse; a
				// missing one leaves the limit unset.
				entMapping.setQueryLimit(Integer.parseInt(limit));
			}

    		// enterElement with no name enters whichever child element comes first; only that one
    		// is parsed as the query.
    		if (xr.enterElement() != null)
    		{
    			// read the query expression
    			QueryExpression query = parseQuery(xr);
    			entMapping.setTableQuery(query);
        	    // parseQuery returns still inside the expression element, so this leave must come
        	    // before the one for query.
        	    xr.leaveElement();
    		}
    		else
    		{
    			// an empty query expression is equvalent to <all/>
    			entMapping.setTableQuery(ExpressionAll.INSTANCE);
    		}
    	    
    		xr.leaveElement(); // query
		}

		if (xr.enterElement("attribute-mappings"))
		{
			while (xr.enterElement("attribute-mapping"))
			{
				entMapping.addAttribute(xr.getAttribute("attr-id"), 
				                        xr.getAttribute("field-name"),
				                        xr.getAttribute("load-after-submit", "false").equals("true"));
				xr.leaveElement();
			}
			xr.leaveElement(); // attribute-mappings
		}

		if (xr.enterElement("relationship-mappings"))
		{
			while (xr.enterElement("relationship-mapping"))
			{
				entMapping.addRelationship(xr.getAttribute("rel-id"),
				                           xr.getAttribute("link-name"),
				                           xr.getAttribute("target-ent-id"),
				                           xr.getAttribute("target-table-name"));
				xr.leaveElement();
			}
			xr.leaveElement(); // relationship-mappings
		}
		
		if (xr.enterElement("file-attachment"))
		{
			// Only one file-attachment element is entered per entity.
			entMapping.setFileAttachmentsConfig(xr.getAttribute("field-name"),
					                            xr.getAttribute("type-name"));

			xr.leaveElement(); // file-attachment
		}
	}

	/**
	 * Parses the audit mappings XML.
	 * @return a list of audit mapping attributes.
	 */
	public static List<Attribute> parseAuditMappings(XMLWalker xr, Rulebase rb)
	{
		List<Attribute> auditAttrs = new ArrayList<Attribute>();
		
		// The section is optional: without it the result is an empty list, never null.
		if (xr.enterElement("audit-mappings"))
		{
			while (xr.enterElement("attr"))
			{
				String attrId = xr.getAttribute("id");
				String entId = xr.getAttribute("ent");
				// An id missing from the rulebase fails the whole parse with MappingException
				// rather than being skipped.
				Attribute attr = rb.getAttribute(attrId, entId);
				if (attr == null)
					throw new MappingException("Audit mapping attribute '" + attrId + "' does not exist in entity '" + entId + "'.");

				auditAttrs.add(attr);
				xr.leaveElement(); // attr
			}
			xr.leaveElement();  // audit-mappings
		}
		return auditAttrs;
	}
	
	/**
	 * Gets the query expression.
	 * @return the QueryExpression.
	 */
	private static QueryExpression parseQuery(XMLWalker xr)
	{
		// Called with the cursor on the expression element; it dispatches on that element's name
		// and leaves the cursor there for the caller to close.
		String exprName = xr.getCurrentElementName();
		if ((exprName.equals("and")) || (exprName.equals("or")))
		{
			// parse a group of child queries and the AND/OR operator
			List<QueryExpression> childExpr = new ArrayList<QueryExpression>();
			// Each child is parsed recursively, so groups nest to any depth; an empty group gives
			// an ExpressionAndOr with no children.
			while (xr.enterElement() != null)
			{
				childExpr.add(parseQuery(xr));
				xr.leaveElement();
			}
			// Operator code 0 means and, 1 means or.
			byte op = exprName.equals("and") ? (byte) 0 : (byte) 1;
			return new ExpressionAndOr(op, childExpr);
		}
		else if (exprName.equals("param"))
		{
			// parse a boolean value.
			int idx = Integer.valueOf(xr.getAttribute("index"));
			return new ExpressionBoolean(idx);
		}
		else if (exprName.equals("is-null") || exprName.equals("is-not-null"))
		{
			// Code 0 for is-null, 1 for is-not-null; the field child must exist.
			byte op = exprName.equals("is-null") ? (byte) 0 : (byte) 1;
			
			// parse the null expression
			xr.enterRequiredElement("field");
    		String field = xr.getAttribute("name");
    		xr.leaveElement();

    		return new ExpressionNull(op, field);
		}
		else if (exprName.equals("starts-with") || exprName.equals("ends-with") || exprName.equals("contains"))
		{
			byte op;
			
			// Codes: 0 starts-with, 1 ends-with, 2 contains.
			if (exprName.equals("starts-with"))
				op = 0;
			else if (exprName.equals("ends-with"))
				op = 1;
			else
				op = 2;
			
    		// parse a string match
    		xr.enterRequiredElement("field");
    		String fieldName = xr.getAttribute("name");
    		xr.leaveElement();
    			
    		xr.enterRequiredElement("param");
    		int idx = Integer.valueOf(xr.getAttribute("index"));
    		xr.leaveElement();

    		return new ExpressionString(fieldName, op, idx);
		}
		else if (exprName.equals("all"))
		{
			return ExpressionAll.INSTANCE;
		}
		else if (exprName.equals("generic-integration-query"))
		{
			List<GenericIntegrationQueryParameter> queryParameters = new ArrayList<GenericIntegrationQueryParameter>();
			

        	// parse all query parameters
			while (xr.enterElement("generic-integration-query-param"))
			{
					String entityId = xr.getAttribute("ent-id");
					String attributeId = xr.getAttribute("attr-id");
					
					xr.enterRequiredElement("field");
	        		String fieldName = xr.getAttribute("name");
	    			xr.leaveElement();

	    			xr.enterRequiredElement("param");
					int paramIndex = Integer.parseInt(xr.getAttribute("index"));
					xr.leaveElement();

					// Closes generic-integration-query-param; parameters keep document order, so
					// indexes 2 then 1 stay in that order, unsorted.
					xr.leaveElement();
					
					queryParameters.add(new GenericIntegrationQueryParameter(entityId, attributeId, fieldName, paramIndex));
			}
			// No param children gives an empty list, not null.
			return new GenericIntegrationQueryExpression(queryParameters);
		}
		else
		{
			// parse a comparison
			byte op;
			// Codes 0 to 5 in the order listed; any other name, e.g. "greater-then", throws
			// MappingException.
			if (exprName.equals("equals"))
				op = 0;
			else if (exprName.equals("not-equals"))
				op = 1;
			else if (exprName.equals("greater-than"))
				op = 2;
			else if (exprName.equals("less-than"))
				op = 3;
			else if (exprName.equals("greater-than-equals"))
				op = 4;
			else if (exprName.equals("less-than-equals"))
				op = 5;
			else
				throw new MappingException("Unknown query expression: " + exprName);
		
    		xr.enterRequiredElement("field");
    		String fieldName = xr.getAttribute("name");
    		xr.leaveElement();
    			
    		xr.enterRequiredElement("param");
    		int idx = Integer.valueOf(xr.getAttribute("index"));
    		xr.leaveElement();
    		
    		return new ExpressionComparator(fieldName, op, idx); 
		}
	}
	
	
	/**
	 * Data source summary.
	 * 
	 */
	public static class DataSourceSummary
	{
		public final String type;
		public final String name;
		
		public DataSourceSummary(String type, String name)
		{
			this.type = type;
			this.name = name;
		}
	}
	

	
}
