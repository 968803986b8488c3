package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Reads a QueryCSV SOAP response into a new InterviewUserData. Each ROQLQuery consumes exactly one
 * CSV table, in list order.
 */
public class SoapParser extends QueryCSVResponseParser
{
  /**
   * Parse the SOAP messages that return CSV data for our ROQL queries.
   * @param in InputStream pointing to the CSV data.
   * @param queries List of ROQLQuery objects that defines how we'll get data back from Service Cloud.
   */
  public static InterviewUserData parseQueryCSVResponse(ConnectorContext context, InputStream in, List<ROQLQuery> queries)
  {
    InterviewUserData data = new InterviewUserData();

    // The walker is closed by try-with-resources even when a query throws part way through.
    try (XMLWalker walker = new XMLWalker(in))
    {
      enterCSVTables(walker);
      
      extractQueryData(context, data, walker, queries);

      leaveCSVTables(walker);
    }

    return data;
  }

  /**
   * Get entity and field data for each ROQL query result.
   * @param data InterviewUserData we'll be putting the returned data into.
   * @param walker XMLWalker to read the data from.
   * @param queries List of ROQL queries we are parsing data for.
   * @throws ServiceCloudConnectorError if no data exists for a global table.
   */
  public static void extractQueryData(ConnectorContext context, InterviewUserData data, XMLWalker walker, List<ROQLQuery> queries)
  {
    // Tables are matched to queries purely by position, so this list must be in the same order as
    // the queries that were sent.
    for (ROQLQuery query : queries)
    {
      boolean dataExists = extractEntityData(context, data, walker, query);

      // An empty field prefix marks the global query. That query must yield at least one Row
      // element, even if the row is later skipped for an empty This_ID.
      if (query.getFieldPrefix().length() == 0 && !dataExists)
      {
        throw new ServiceCloudConnectorError("OPA-RN-105", "No data exists for Intelligent Advisor global. It " +
          "is likely an invalid initID has been passed in.");
      }
    }
  }

  /**
   * Parses the column and row data in a QueryCSVResponse
   * @param columnData The column data (for keys)
   * @param rowData The row data
   * @param namesToValues Empty hashmap to store parsed data in.
   * @return if data exists (if This_ID is one of the columns and it has an empty/null entry the data is considered to
   *         not exist)
   * @throws ServiceCloudConnectorError: if the number of columns is not equal to the number of values
   */
  private static boolean parseRowColumnData(String columnData, String rowData, HashMap<String, String> namesToValues)
  {
    // Both lines are split with the same CSV rules, so column i pairs with value i. If a column
    // name repeats, the later value overwrites the earlier one in the map.
    List<String> names = CSVParser.parseCSV(columnData);
    List<String> values = CSVParser.parseCSV(rowData);

    if (names.size() != values.size())
    {
      throw new ServiceCloudConnectorError("OPA-RN-108",
        "Number of columns returned does not match number of data values");
    }

    boolean dataExists = false;
    boolean idColumnExists = false;

    for (int i = 0; i < names.size(); i++)
    {
      namesToValues.put(names.get(i), values.get(i));

      if (names.get(i).equals("This_ID"))
      {
        idColumnExists = true;
        if (values.get(i) != null && !values.get(i).equals(""))
        {
          dataExists = true;
        }
      }
    }

    // Columns "This_ID,Name" with values ",Bob" return false. Columns "Name" with values "Bob"
    // return true, because no ID column means nothing marks the row as empty.
    return (dataExists || !idColumnExists);
  }

  /**
   * Sets the attribute values for the Intelligent Advisor entity instance based on the mapping between Oracle and
   * Service Cloud
   * @param entityInst Entity instance
   * @param entity Intelligent Advisor entity
   * @param namesToValues Map of column names and their data from the result of the query
   * @param connectorMapping Mapping data
   * @param adapterMapping Adapter mapping the attributes are taken from
   * @param extractFlattenedValues "true" to set only flattened fields, "false" to set only non-flattened fields
   */
  private static void setAttributeValues
  (
      InterviewEntityInstance entityInst,
      Entity entity,
      HashMap<String, String> namesToValues,
      ConnectorMapping connectorMapping,
      AdapterMapping adapterMapping,
      boolean extractFlattenedValues
  )
  {
    // Handles only one kind of field per call, flattened or non-flattened, as chosen by
    // extractFlattenedValues.
    EntityMapping entMap = adapterMapping.getEntity(entity.getName());
    
    //Get the attribute mappings (Different depending on input/output, we want to use the after submit
    //output attributes on output/identity_output)
    boolean isOutputMapping = adapterMapping.getType() == MappingType.IDENTITY_OUTPUT || adapterMapping.getType() == MappingType.OUTPUT;
    
    // Output and identity-output mappings read their values from the after-submit attributes.
    for (AttributeMapping attrMap : isOutputMapping ? entMap.getAfterSubmitAttributes() : entMap.getAttributes())
    {
      Attribute attr = entity.getAttribute(attrMap.getAttributeId());
      HubField rnField = connectorMapping.getHubTable(entMap.getTableName()).getField(attrMap.getFieldName());
      if (extractFlattenedValues == false && rnField.isFlattened() == false)
      {
        String attrAlias = rnField.getQueryAlias();
        setAttributeValue(entityInst, rnField, attr, namesToValues.get(attrAlias));
      }
      else if (extractFlattenedValues == true && rnField.isFlattened() == true)
      {
        String actualFlattenedFieldValue = namesToValues.get(rnField.getQueryFlattenedTypeAlias());
        
        // A flattened field applies only when the row's type column equals the field's flattened
        // value. Rows of another type leave the attribute alone. Unlike setAttributeValue, this
        // overwrites any existing value.
        if (actualFlattenedFieldValue != null && actualFlattenedFieldValue.equals(rnField.getFlattenedValue()))
        {
          Object parsedValue = DataTypeConverter.rnToOPA(rnField, namesToValues.get(rnField.getQueryFlattenedValueAlias()), attr);
          entityInst.setAttribute(attr.getName(), parsedValue);
        }
      }
    }
  }

  /**
   * Helper method to set a single attribute to an entity instance.
   * 
   * @param entityInst The entity to add attribute data to.
   * @param rnField HubField
   * @param attr Attribute data.
   * @param value Value to extract.
   */
  private static void setAttributeValue(InterviewEntityInstance entityInst, HubField rnField, Attribute attr,
      String value)
  {
    String attrName = attr.getName();
    Object parsedValue = DataTypeConverter.rnToOPA(rnField, value, attr);

    // A value that is present and certain is kept, so the first query to supply a known value
    // wins. Only missing or uncertain values are replaced.
    boolean valueExists = entityInst.hasAttributeValue(attrName) && !entityInst.isAttributeUncertain(attrName);

    if (!valueExists)
    {
      entityInst.setAttribute(attrName, parsedValue);
    }

  }

  /**
   * Extracts entity instance data from QueryCSVResponse
   * @param context
   * @param data InterviewUserData we'll be putting the parsed data in.
   * @param walker XMLWalker we're reading data from.
   * @param query ROQL query associated with this data.
   * @return If there was data in the walker reading the entity.
   */
  private static boolean extractEntityData(ConnectorContext context, InterviewUserData data, XMLWalker walker, ROQLQuery query)
  {
    // Counts every Row element, including rows skipped because their This_ID is empty.
    int rowNumber = 0;
    // Entering the table here and leaving it only after all rows leaves the walker at the start of
    // the next query's table.
    String columnData = enterTableAndGetColumnNames(walker);

    Entity entity = context.getRulebase().getRulebase().getEntity(query.getMapping().getEntityId());
    Entity parentEntity = entity.getParentEntity();


    //Extract an entity instance for each row.
    while (walker.enterElement("Row"))
    {
      extractEntityInstanceData(context, data, walker, columnData, entity, parentEntity, rowNumber, query);
      walker.leaveElement();
      rowNumber++;
    }

    //Tell every parent instance in the data that their containment is complete.
    if (parentEntity != null)
    {
      // Every parent instance already in the data is marked, including parents that received no
      // child rows. This records their child list for this entity as fully loaded.
      List<InterviewEntityInstance> parentInstances = data.getAllInstancesByEntity().get(parentEntity.getName());

      if (parentInstances != null)
      {
        //For each instance of the parent type
        for (int inst = 0; inst < parentInstances.size(); inst++)
        {
          //Set that child containment complete.
          InterviewEntityInstance parentInst = parentInstances.get(inst);
          data.setContainmentComplete(parentInst.getIdentifier(), entity.getName(), true);
        }
      }
    }

    leaveTable(walker);
    
    // True if the table had any Row at all, not only rows that produced instances.
    return rowNumber > 0;
  }

  /**
   * Extracts a single instance of entity data from a QueryCSVResponse
   * @param context 
   * @param data InterviewUserData to input parsed data into.
   * @param walker XMLWalker reading data from.
   * @param columns Column names.
   * @param entity Entity we'll be parsing data into.
   * @param parentEntity Parent entity of entity we're parsing data for, null if the entity we're parsing data for has no
   *          parent (ex. Global).
   * @param rowNumber Row number (sequential, starting from zero).
   * @param query ROQL query associated with this data.
   */
  private static void extractEntityInstanceData(
      ConnectorContext context,
      InterviewUserData data,
      XMLWalker walker,
      String columns,
      Entity entity,
      Entity parentEntity,
      int rowNumber,
      ROQLQuery query
  )
  {
    InterviewEntityInstance entityInst;

    String rowData = walker.getString();

    HashMap<String, String> namesToValues = new HashMap<String, String>();

    // Rows whose This_ID column is present but empty are dropped without creating an instance.
    boolean dataExists = parseRowColumnData(columns, rowData, namesToValues);

    if (!dataExists)
    {
      return;
    }

    /**
     * Global instance is a special case: the data always goes into the single global instance.
     */
    AdapterMapping mapping = query.getMapping().getAdapterMapping();  
    // Post-submit query rows always go into the global instance, whatever the query's entity is.
    if (query.isPostSubmitQuery())
    {
      entityInst = data.getGlobalInstance();
    }
    else if (entity.isGlobal())
    {
      entityInst = data.getGlobalInstance();
      // The agent ID comes from This_ID only for an agent connection using an IDENTITY mapping
      // with agent identity enabled.
      if (context.isAgentConnection() && mapping.getType().equals(MappingType.IDENTITY) && context.getConnectorMapping().isAgentIdentity()){
          context.setAgentId(namesToValues.get("This_ID"));
      }
      
      // Record the primary key of the global instance if it isn't known yet and the global is to be updated.
      if (context.getEntityInstanceID(entityInst.getEntityId(), entityInst.getInstanceName()) == null &&
          (mapping.getType().equals(MappingType.INPUT) && context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE ||
           context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.NONE && mapping.getType().equals(MappingType.IDENTITY)
           && context.getSaveTypeForIdentity() == ConnectorContext.SaveType.UPDATE)
           )
      {
        // The condition holds when no ID is recorded yet and either of two cases applies. The
        // first is an INPUT mapping with global save type UPDATE. The second is global save type
        // NONE with an IDENTITY mapping whose identity save type is UPDATE.
        context.setEntityInstanceID(entityInst.getEntityId(), entityInst.getInstanceName(), namesToValues.get("This_ID"));
      }
      
    }
    else
    {
      String origPrimaryKey = namesToValues.get("This_ID");
      
      String primaryKey;
      // A null value here means the This_ID column is absent, because empty values already
      // returned above. The row index then serves as the key, so the third row gets "2".
      if(origPrimaryKey == null) {
    	  primaryKey = rowNumber+"";
      } else {
    	  primaryKey = origPrimaryKey;
      }
      
      // The instance name is the entity name plus the key; for example "child" and "17" give
      // "child17".
      String instName = entity.getName() + primaryKey;

      
      // Deflattened queries create nothing. They look up the instance that was created under the
      // same name scheme.
      if (query.isDeflattened())
      {
        String entityID = namesToValues.get("This_ID");
        entityInst = data.findInstance(entity.getName(), entity.getName() + entityID);
      }
      else
      {
        InterviewInstanceIdentifier parentIdent = null;
  
        if (parentEntity != null)
        {
          //If the parent is a global entity the constant for globals
          if (parentEntity.isGlobal())
          {
            parentIdent = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
          }
          else
          {
            // The parent name is built the same way as instance names, so it matches the name the
            // parent got from its own row.
            String parentID = namesToValues.get("Parent_ID");
            String parentEntityName = entity.getParentEntity().getName();
            parentIdent = new InterviewInstanceIdentifier(parentEntityName, parentEntityName + parentID);
          }
        }
  
        
        // If a primary key is already recorded under this name, a random UUID is used instead so
        // the existing mapping is not reused.
        instName = context.getEntityInstanceID(entity.getName(), instName) == null ? instName : UUID.randomUUID().toString();
        entityInst = data.createInstance
          (
            new InterviewInstanceIdentifier(entity.getName(), instName),
            parentIdent,
            (byte) 2
          );
  
        //Map the instance to its primary key
        if (origPrimaryKey != null)
        {
          // Only rows that carry a real This_ID get a primary-key mapping. Names built from row
          // numbers get none.
          context.setEntityInstanceID(entity.getName(), instName, origPrimaryKey);
        }
  
        //Sync parent relationships in the context
        if (parentIdent != null)
        {
          context.setChildEntityInstanceParent
          (
            entityInst.getEntityId(),
            entityInst.getInstanceName(),
            parentIdent.getEntityId(),
            parentIdent.getInstanceName()
          );
        }
      }
    }

    // Deflattened queries set only flattened fields; all other queries set only non-flattened
    // fields.
    setAttributeValues(entityInst, entity, namesToValues, context.getConnectorMapping(),
        mapping,
        query.isDeflattened());
  }
}
