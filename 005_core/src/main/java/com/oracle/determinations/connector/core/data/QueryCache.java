package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.exceptions.DynamicDataLoadError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionBoolean;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.GenericIntegrationQueryExpression;
import com.oracle.determinations.connector.core.mapping.GenericIntegrationQueryParameter;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * This class is responsible for holding the cache of results from queries
 * executed by the adaptors.  The key of the cache is based on a serialised 
 * form of the query and the values that the query was executed with.<br>
 * <br>
 * This code is used to map query results to the instances and attributes on
 * those instances whilst keeping the results of those queries for subsequent
 * re-seeds of those instances and any of their contained child instances.
 */
public final class QueryCache
{
  /**
   * Keyed by query key (entity id, expression and bind values). Holds the ids of the rows each
   * query returned.
   */
  private HashMap<String,ExternalEntitySet> queryResults;
  /**
   * Keyed by entity id. Holds the tables merged from every query run for that entity.
   */
  private HashMap<String,InputData> dataCache;
  
  /**
   * Create a new, empty query cache.
   */
  public QueryCache()
  {
    queryResults = new HashMap<>();
    dataCache = new HashMap<>();
  }
  
  /**
   * This method constructs a String-based key that uniquely identifies the 
   * results of a query, built from the entity, the query expression and the
   * values of the bind parameters used by that expression.
   * 
   * @param entityMapping The mapping to the dynamic entity
   * @param params The values of the bind parameters
   * @return The cache key
   */
  private static String getQueryKey(EntityMapping entityMapping, Object[] params)
  {
    // For example, entity "e1" with a single comparator on field "name" using param 0 gives
    // "e1:;<op>%name%0%<value xml>". The ';' appears because the buffer is already non-empty.
    StringBuffer sb = new StringBuffer();
    
    sb.append(entityMapping.getEntityId());
    sb.append(':');
    buildQueryKey(sb, entityMapping.getTableQuery(), params);
    
    return sb.toString();
  }
  
  /**
   * A recursive method used to build a query key from the query it represents.
   * 
   * @param sb The {@link StringBuffer} into which the key is being built
   * @param expr The {@link QueryExpression} whose query we are encoding
   * @param params The values of the bind parameters
   */
  private static void buildQueryKey(StringBuffer sb, QueryExpression expr, Object[] params)
  {
    // Every expression node, including the first, is separated by ';' from what precedes it.
    if (sb.length() > 0)
      sb.append(';');
    // The operator name comes first, so different operators over the same fields produce different
    // keys.
    sb.append(expr.getOperatorName());
    
    if (expr instanceof ExpressionAndOr)
    {
      for (QueryExpression subExpr : ((ExpressionAndOr)expr).getChildExprs())
        buildQueryKey(sb, subExpr, params);
    }
    else if (expr instanceof ExpressionComparator ||
             expr instanceof ExpressionString)
    {
      //  The params for these expression types just get serialised into the key...
      int paramIdx;
      String field;
      Object val;
      if (expr instanceof ExpressionComparator)
      {
        paramIdx = ((ExpressionComparator)expr).getParamIndex();
        field = ((ExpressionComparator)expr).getFieldName();
        // The param index must lie within params; otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        val = params[paramIdx];
      }
      else
      {
        paramIdx = ((ExpressionString)expr).getParamIndex();
        field = ((ExpressionString)expr).getFieldName();
        val = params[paramIdx];
      }
      
      sb.append('%');  //$NON-NLS-1$
      sb.append(field);
      sb.append('%');  //$NON-NLS-1$
      sb.append(paramIdx);
      sb.append('%');  //$NON-NLS-1$
      XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
      // Values are written in GMT, so date and time values give the same key whatever the default
      // zone is.
      AttributeValueXmlUtils.writeAttributeValue(val, xw, TimeZone.getTimeZone("GMT"));  //$NON-NLS-1$
    }
    else if (expr instanceof ExpressionNull)
    {
      // Null tests have no bound value, so only the field name is encoded.
      sb.append('%');  //$NON-NLS-1$
      sb.append(((ExpressionNull)expr).getFieldName());
    }
    else if (expr instanceof ExpressionBoolean)
    {
      // Boolean expressions encode the index and value but no field name.
      int paramIndex = ((ExpressionBoolean)expr).getParamIndex();
      
      sb.append('%');  //$NON-NLS-1$
      sb.append(paramIndex);
      
      XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
      AttributeValueXmlUtils.writeAttributeValue(params[paramIndex], xw, TimeZone.getTimeZone("GMT"));  //$NON-NLS-1$
    }
    else if (expr instanceof GenericIntegrationQueryExpression)
    {
      //  Serialise every query parameter with its field name and value into the key
      
      for (GenericIntegrationQueryParameter parameter : ((GenericIntegrationQueryExpression)expr).getQueryParameters())
      {
        int paramIdx = parameter.getParamIdx();
        Object val = params[paramIdx];
        
        sb.append('%');            //$NON-NLS-1$
        // Here the index precedes the field name, the reverse of the comparator encoding.
        sb.append(paramIdx);
        sb.append('%');            //$NON-NLS-1$
        sb.append(parameter.getFieldName());
        sb.append('%');            //$NON-NLS-1$
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
        AttributeValueXmlUtils.writeAttributeValue(val, xw, TimeZone.getTimeZone("GMT"));  //$NON-NLS-1$
      }
    }
  }
  
  /**
   * Check if the given query has already been executed and if the
   * results are available (the container may be empty).  If the
   * results are cached they are returned, else the method returns
   * <code>null</code>.
   * 
   * @param entityMapping The mapping to the dynamic entity
   * @param params The values of the bind parameters
   * @return The results for the query as an {@link ExternalEntitySet}
   */
  public ExternalEntitySet getCacheResults(EntityMapping entityMapping, Object[] params)
  {
    // null means the query was never cached. An empty set means it was cached with no rows.
    String queryKey = getQueryKey(entityMapping, params);
    return queryResults.get(queryKey);
  }
  
  /**
   * Cache the results of a query.
   * 
   * @param entityMapping The mapping to the dynamic entity
   * @param params The values of the bind parameters
   * @param result The data returned by the query
   * @param completeness The completeness flag for the results
   */
  public void cacheQuery(EntityMapping entityMapping, Object[] params, InputData result, Object completeness)
  {
    // The entity's data entry is created even when this query key is already cached.
    String queryKey = getQueryKey(entityMapping, params);
    InputData data = dataCache.get(entityMapping.getEntityId());
    if (data == null)
    {
      data = new InputData();
      dataCache.put(entityMapping.getEntityId(), data);
    }
    
    // A repeated key is never overwritten, and its result tables are not merged again.
    if (queryResults.containsKey(queryKey))
      return;
    
    Table table = result.getTable(entityMapping.getTableName());
    
    // A missing result table caches a set with null ids.
    if (table == null)
    {
      //  The query is cached even when it returned nothing, so that
      //  getCacheResults() returns the empty external entity set and the
      //  query does not have to be executed again.
      
      queryResults.put(queryKey, new ExternalEntitySet(completeness, null));
    }
    else
    {
      Collection<Row> rows = table.getRows();
      // Ids are recorded in the table's row iteration order.
      String[] idAttrVals = new String[rows.size()];
      int idx = 0;
      for (Row r : rows)
        idAttrVals[idx++] = r.getId();
      
      ExternalEntitySet instSet = new ExternalEntitySet(completeness, idAttrVals);
      queryResults.put(queryKey, instSet);
    }
    
    // When the same row id is merged twice, the row seen first is kept.
    for (Table t : result.getTables())
    {
      Table existingTable = data.getTable(t.getName());
      if (existingTable != null)
      {
        for (Row r : t.getRows())
          if (existingTable.getRow(r.getId()) == null)
            existingTable.addRow(r);
      }
      else
      {
        data.addTable(t);
      }
    }
  }
  
  /**
   * Initialise the given instances with the cached data from the query that
   * created them.
   * 
   * @param instancesToPopulate The provided dynamic entity instances that need to be populated
   * @param queryMapping The {@link AdapterMapping} holding the mapping / query details
   * @return A map of dynamic instance identifiers to row ids in cached data
   */
  public HashMap<InterviewInstanceIdentifier,String> populateQueryInstances(EntityInstance[] instancesToPopulate, 
                                                                            AdapterMapping queryMapping)
  {
    // cacheQuery must already have run for each instance's entity. Each instance's identifying
    // attribute value (cast to String) is used as the row id.
    HashMap<InterviewInstanceIdentifier,String> instRowMapping = new HashMap<>(instancesToPopulate.length);
    
    for (EntityInstance inst : instancesToPopulate)
    {
      EntityMapping mapping = queryMapping.getEntity(inst.getEntity().getName());
      InputData data = dataCache.get(mapping.getEntityId());
      Table table = data.getTable(mapping.getTableName());
      
      String idAttrVal = (String)inst.getEntity().getIdentifyingAttribute().getValue(inst);
      Row row = table.getRow(idAttrVal);
      populateInstance(mapping, row, inst, data);
      
      instRowMapping.put(new InterviewInstanceIdentifier(inst), idAttrVal);
    }

    return instRowMapping;
  }
  
  /**
   * Update a specific instance with the given data.
   * 
   * @param mapping The entity mapping
   * @param row The row holding the instance's data
   * @param inst The entity instance
   * @param data The overall data set
   */
  public static void populateInstance(EntityMapping mapping, Row row, EntityInstance inst, InputData data)
  {
    // Recurses through mapped containment relationships, populating child instances from the same
    // data.
    Session session = inst.getSession();
    
    Entity ent = inst.getEntity();
    for (AttributeMapping attrMap : mapping.getAttributes())
    {
      // Attributes the user set to a known value are kept. All others are overwritten, with null
      // when the field is absent.
      Attribute attr = ent.getAttribute(attrMap.getAttributeId());
      
      //  Leave attributes alone that the user has already set to a known value
      if (!attr.isUnknown(inst) && attr.isUserSet(inst))
        continue;
      
      Field field = row.getField(attrMap.getFieldName());
      
      try
      {
        //  A missing field sets the attribute to null
        attr.setValue(inst, (field != null) ? field.getValue() : null);
      }
      catch (RuntimeException ex)
      {
        // The exception is rethrown with field, row, table, attribute and instance names so the
        // failing mapping can be identified.
        throw new DynamicDataLoadError(
                    "Error setting value for field \"" + attrMap.getFieldName() + "\" in row \"" + row.getId() + "\" of table \"" + row.getTable().getName() + "\" " +
                    "into attribute \"" + attr.getName() + "\" of instance \"" + attr.getEntity().getName() + "[" + inst.getName() + "]\": " +  //$NON-NLS-1$  //$NON-NLS-2$
                    ex.getMessage(), ex
                  );
      }
    }
    
    for (RelationshipMapping relMap : mapping.getRelationships())
    {
      Relationship rel = relMap.getRelationshipForMapping(ent.getRulebase());
      // Only primary-direction containment relationships can be mapped; anything else throws.
      if (!rel.isContainmentRelationship() || !rel.isPrimaryDirection())
        throw new DynamicDataLoadError(
          "Can only map containment relationships of child instances of dynamically queried entity: " +  //$NON-NLS-1$
          rel.getName()
        );
      
      EntityMapping childMapping = relMap.getTargetEntityMapping();
      Link link = row.getLink(relMap.getLinkName());
      // A missing link, or one with null references, deletes every known child and passes false to
      // markContainmentComplete. A present link passes true.
      if (link == null || link.getReferences() == null)
      {
        //  No link means there are no members to populate, but any
        //  existing members have to be deleted
        
        for (EntityInstance ei : rel.getKnownTargets(inst))
          session.deleteEntityInstance(ei);
                
        inst.markContainmentComplete(false, rel.getTargetEntity());
      }
      else
      {
        Table childTable = data.getTable(childMapping.getTableName());
        
        HashSet<String> targetRows = new HashSet<>(link.getReferences());
        HashSet<String> existingInstances = new HashSet<>();
        // Deletions are collected and performed after the loop over the known targets.
        List<EntityInstance> instsToDelete = new ArrayList<>();
        
        //  Mark deletes for any instances that have disappeared, or update
        //  the field values on the instances that are those rows
        
        for (EntityInstance childInst : rel.getKnownTargets(inst))
        {
          String instName = childInst.getName();
          
          //  Instances created from rows are named "<encoded row id>@<name>"
          int idx = instName.indexOf('@');
          // A name without '@', or one starting with '@', yields no row id, so that child is
          // deleted. For example, "R1@x" maps to row "R1".
          String rowId = null;
          if (idx > 0)
            rowId = URLUTF8Encoder.decode(instName.substring(0, idx));
          
          if (rowId != null && targetRows.contains(rowId))
          {
            Row childRow = childTable.getRow(rowId);
            populateInstance(childMapping, childRow, childInst, data);
            
            // Marks the row as matched so the creation loop below skips it.
            existingInstances.add(rowId);
          }
          else
            instsToDelete.add(childInst);
        }
        
        //  Delete the instances that are not in the row set now
        
        for (EntityInstance childInst : instsToDelete)
          session.deleteEntityInstance(childInst);
        
        //  Initialise any new instances that weren't previously mapped
        
        for (String rowId : link.getReferences())
        {
          // References are iterated as given, so a new row id listed twice creates two instances.
          if (!existingInstances.contains(rowId))
          {
            Row childRow = childTable.getRow(rowId);
            // The instance is renamed after creation because its name uses the engine-assigned
            // name as a suffix.
            EntityInstance childInst = session.createEntityInstance(rel.getTargetEntity(), inst);
            
            //  Name the instance after its row and then populate its attributes
            
            String id = URLUTF8Encoder.encode(childRow.getId()) + '@' + childInst.getName();
            childInst.setName(id);
            populateInstance(childMapping, childRow, childInst, data);
          }
        }
        
        inst.markContainmentComplete(true, rel.getTargetEntity());
      }
    }
  }
}
